/*
 * Shows the user's curated lists as swipe-to-dismiss cards under a pull-to-refresh layout, and
 * slides the screen in from below and back out. In onResume it loads lists from ProductManager and
 * registers a local broadcast receiver; onPause unregisters it, so the receiver only updates the
 * cards between those calls. Tapping a card opens CuratedProductsActivity with that list. Swiping
 * a card away deletes the list through ProductManager. Shortly after the view is created, a popup
 * offers curated-list notifications if they are not already on.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnLoadCuratedListsListener;
import com.belvara.bijou.R;
import com.belvara.bijou.activities.CuratedProductsActivity;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Utils;
import com.belvara.bijou.views.ToasterPopup;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

public class CuratedListFragment extends Fragment
{
    /**
     * Inflated root; the notification popup is attached to it.
     */
    private FrameLayout rootView;
    /**
     * Non-null only while the receiver is registered; stopListeningForProductManagerMessages
     * clears it again.
     */
    private LocalBroadcastManager localProductBroadcastManager;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the fragment; used to delay the notification popup.
     */
    private Handler handler = new Handler();
    private TextView closeButton;
    private SwipeRefreshLayout swipeLayout;
    private CuratedAdapter adapter;
    private EnhancedListView listView;
    private View emptyView;
    private View progress;
    private ToasterPopup popup;

    /**
     * Optional; while it is null, the close button does nothing.
     */
    private OnListClosedListener onListClosedListener;

    /**
     * Handles ProductManager messages; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver mProductMessageReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Runs before the intent is checked, so any message, including an error, stops the
            // pull-to-refresh spinner.
            swipeLayout.setRefreshing(false);
            if(intent != null)
            {
                if(intent.hasExtra(ProductManager.INTENT_GET_CURATED_LIST))
                {
                    Logger.i("receiver", "Got message: ProductQueueManager.INTENT_GET_ADAPTER");
                    // Passes false, which on this file's usage asks for the stored lists rather
                    // than a new fetch; the broadcast itself signals that the lists changed.
                    ProductManager.getInstance(getActivity()).getCuratedLists(false, new OnLoadCuratedListsListener()
                    {
                        @Override public void onComplete(ArrayList<CuratedList> curatedLists)
                        {
                            // An empty result hides the list and shows the message view; the
                            // adapter is still given the empty list, so both stay in step.
                            if(curatedLists.size() == 0)
                            {
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);

                            }
                            else
                            {
                                listView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);

                            }
                            adapter.updateItems(curatedLists);
                        }
                    });

                }
                else if(intent.hasExtra(ProductManager.INTENT_ERROR))
                {
                    Logger.e("receiver", "Got message: ProductQueueManager.INTENT_ERROR");
                    BijouError error = (BijouError)intent.getSerializableExtra(ProductManager.INTENT_ERROR);
                    String message = intent.getStringExtra(ProductManager.INTENT_ERROR_MESSAGE);
                    // On failure the progress view is hidden and the message view replaces the
                    // list; the error and message extras are read here but not shown.
                    progress.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        Animator animator;
        // Index 1 of the screen dimensions is used as the slide distance, so the content starts or
        // ends exactly one screen height below its resting place.
        int height = Utils.getScreenDimensions(getActivity())[1];

        if(enter)
        {
            // Entering moves from height to 0 with a mild overshoot; exiting reverses it with no
            // interpolator set, and both take 500 ms.
            animator = ObjectAnimator.ofFloat(this,"translationY", height, 0);
            animator.setInterpolator(new OvershootInterpolator(0.7f));
        }
        else
        {
            animator = ObjectAnimator.ofFloat(this,"translationY", 0, height);
        }

        animator.setDuration(500);
        return animator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (FrameLayout)inflater.inflate(R.layout.fragment_curated_list, container, false);

        return rootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        ((BijouApp)view.getContext().
                getApplicationContext()).recordScreen(Constants.Analytics.Screens.CURATED_LIST);

        closeButton = (TextView)view.findViewById(R.id.curated_list_button);
        // This layout's filter button has no use in this screen.
        view.findViewById(R.id.filter_button).setVisibility(View.GONE);

        emptyView = view.findViewById(R.id.message_view);
        // Hidden until a load or an error shows there is nothing to display.
        emptyView.setVisibility(View.GONE);

        progress = view.findViewById(R.id.progress);
        listView = (EnhancedListView)view.findViewById(R.id.grid_view);
        // Cards can be swiped only toward the start edge, and only the view with id curated_card
        // moves under the finger.
        listView.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        listView.setSwipingLayout(R.id.curated_card);
        listView.setDismissCallback(onDismissCallback);
        listView.enableSwipeToDismiss();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The holder is fetched but not used; the list is taken from the adapter by
                // position instead.
                CuratedListViewHolder holder = (CuratedListViewHolder)view.getTag();
                Intent intent = new Intent(getActivity(), CuratedProductsActivity.class);
                // The new activity scales up from the tapped card's own bounds, from its top-left
                // corner to its full width and height.
                Bundle options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                intent.putExtra(Constants.INTENT_CURATED_LIST, adapter.getItem(position));
                startActivity(intent, options);
            }
        });

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(onRefreshListener);
        swipeLayout.setColorSchemeResources(R.color.primary);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The popup is dismissed before the listener is notified, so it does not outlive
                // the closed screen.
                if(onListClosedListener != null)
                {
                    if(popup != null)
                        popup.dismiss();
                    onListClosedListener.onClosed();
                }
            }
        });

        // Only the "Yes" button gets a handler, which turns on curated-list notifications; "No"
        // passes null.
        popup = Notifier.getPopupView(getActivity(), rootView, "Would you like to receive notifications for new Editors' Choice items?", "Yes", "No", new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Notifier.activateNotification(getActivity(), Notifier.NotificationType.CURATED_LISTS);
            }
        }, null);
        // The popup is shown 200 ms later rather than at once; by then getActivity() may return
        // null, which showNotificationPopup checks for.
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                showNotificationPopup(getActivity(), false);
            }
        }, 200);
    }

    @Override public void onResume()
    {
        // Loads the stored lists first, then starts listening, and both run before
        // super.onResume().
        refreshAdapter(false);
        listenForProductManagerMessages();
        super.onResume();
    }

    @Override public void onPause()
    {
        stopListeningForProductManagerMessages();
        super.onPause();
    }

    /**
     * With fetchNew true (pull-to-refresh) the request asks ProductManager for new data; with
     * false it reads what is stored. The adapter is created on the first callback, even for an
     * empty list, and reused after that.
     */
    private void refreshAdapter(boolean fetchNew)
    {
        ProductManager.getInstance(listView.getContext()).getCuratedLists(fetchNew, new OnLoadCuratedListsListener()
        {
            @Override public void onComplete(final ArrayList<CuratedList> curatedLists)
            {
                if(curatedLists.size() == 0)
                {
                    // An empty result starts a fetch and shows the message view; the receiver
                    // reloads the cards when a curated-list message arrives.
                    ProductManager.getInstance(listView.getContext()).fetchCuratedList(true);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                }
                else
                {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // An empty result leaves an existing adapter's items as they are; only the
                // visibility switch hides them.
                if(adapter != null && curatedLists.size() > 0)
                {
                    adapter.updateItems(curatedLists);
                    listView.scrollTo(0, 5);
                }
                else if(adapter == null)
                {
                    adapter = new CuratedAdapter(curatedLists, listView.getContext());
                    listView.setAdapter(adapter);
                    listView.scrollTo(0, 5);
                }
            }
        });
    }

    /**
     * Behaves like a tap on the close button, so it also does nothing while no listener is set.
     */
    public void closeFragment()
    {
        closeButton.performClick();
    }

    private void showNotificationPopup(Context context, boolean force)
    {
        if(context != null)
        {
            boolean notificationsOn = Notifier.isActive(context, Notifier.NotificationType.CURATED_LISTS);
            // Passing force shows the popup even when notifications are already active; this file
            // passes false only.
            if(force || !notificationsOn)
            {
                popup.show();
            }
        }
    }


    public void setOnListClosedListener(OnListClosedListener listener)
    {
        onListClosedListener = listener;
    }

    private void stopListeningForProductManagerMessages()
    {
        // The null check makes a second call harmless, and clearing the field lets the next listen
        // call fetch the manager again.
        if(localProductBroadcastManager != null)
        {
            localProductBroadcastManager.unregisterReceiver(mProductMessageReceiver);
            localProductBroadcastManager = null;
        }
    }

    private void listenForProductManagerMessages()
    {
        // The manager is kept once it has been fetched; a new filter is built and registered on
        // each call.
        if(localProductBroadcastManager == null)
        {
            localProductBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ProductManager.ACTION_PRODUCT_MANAGER_MESSAGE);
        localProductBroadcastManager.registerReceiver(mProductMessageReceiver, intentFilter);
    }

    private EnhancedListView.OnDismissCallback onDismissCallback = new EnhancedListView.OnDismissCallback()
    {
        // The item is read before it is removed so the deleted list can still be passed to
        // ProductManager; returning null offers no undo.
        @Override public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position)
        {
            CuratedList curatedList = adapter.getItem(position);
            adapter.removeItem(position);
            ProductManager.getInstance(listView.getContext()).deleteCuratedList(curatedList);
            adapter.notifyDataSetChanged();
            // When the last card is dismissed, the message view takes the list's place.
            if(adapter.getCount() == 0)
            {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            return null;
        }
    };
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            refreshAdapter(true);
        }
    };

    /**
     * Shows one card per CuratedList. Every card's image is sized to the screen width minus 32 dp,
     * at a 3:2 width-to-height ratio.
     */
    private class CuratedAdapter extends BaseAdapter
    {
        private ArrayList<CuratedList> curatedLists = new ArrayList<>();
        private int width = 0;
        private int height = 0;
        private LayoutInflater inflater;

        public CuratedAdapter(ArrayList<CuratedList> items, Context context)
        {
            // Holds the given list itself rather than a copy, so updateItems and removeItem change
            // that same list.
            curatedLists = items;
            inflater = LayoutInflater.from(context);
            int[] screenDimen = Utils.getScreenDimensions(context);
            width = screenDimen[0] - Utils.dpToPx(32, context);
            // Example: a 1080 px screen at density 3 gives 1080 - 96 = 984 px wide and 984 / 1.5 =
            // 656 px high.
            height = (int)(width / 1.5f);

            Logger.i("CuratedList", "W:"+width+" - H:"+height);
        }

        @Override public int getCount()
        {
            return curatedLists.size();
        }

        @Override public CuratedList getItem(int position)
        {
            return curatedLists.get(position);
        }

        /**
         * Ids are positions, so a row's id changes when an earlier row is removed.
         */
        @Override public long getItemId(int position)
        {
            return position;
        }

        public void updateItems(ArrayList<CuratedList> curatedLists)
        {
            // Clears the held list and copies the new items into it, keeping the list object the
            // adapter already shows.
            this.curatedLists.clear();
            this.curatedLists.addAll(curatedLists);
            notifyDataSetChanged();
        }

        /**
         * Does not notify the list; the caller must call notifyDataSetChanged, as the dismiss
         * callback does.
         */
        public void removeItem(int position)
        {
            curatedLists.remove(position);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            CuratedListViewHolder holder;
            CuratedList curatedList = getItem(position);

            // Child views are looked up once per inflated card and kept in the tag; recycled cards
            // reuse that holder.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.layout_cruated_item_card, parent, false);
                holder = new CuratedListViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.item_name);
                holder.description = (TextView)convertView.findViewById(R.id.item_description);
                holder.author = (TextView)convertView.findViewById(R.id.item_author);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                holder.newBanner = (ImageView)convertView.findViewById(R.id.image_new_banner);
                holder.progress = convertView.findViewById(R.id.progress);
                // The image height is fixed at inflation, so recycled cards keep the 3:2 size.
                holder.image.getLayoutParams().height = height;
                convertView.setTag(holder);
            }
            else
            {
                holder = (CuratedListViewHolder)convertView.getTag();
            }

            holder.position = position;
            holder.title.setText(curatedList.getTitle());
            holder.description.setText(curatedList.getDescription());
            holder.author.setText(curatedList.getAuthor());

            // The "new" banner is shown for lists not yet marked read and hidden otherwise, set
            // each time because views are recycled.
            if(curatedList.isRead())
                holder.newBanner.setVisibility(View.GONE);
            else
                holder.newBanner.setVisibility(View.VISIBLE);

            // The cover is requested at the card's computed size, and the card's progress view is
            // handed to the loader with it.
            Utils.loadImage(convertView.getContext(), holder.image, width, height, curatedList.getCoverImageURL(), holder.progress, null);

            return convertView;
        }
    }

    private static class CuratedListViewHolder
    {
        /**
         * Set to the row's position each time the card is bound.
         */
        int position;
        TextView title, description, author;
        ImageView image, newBanner;
        View progress;
    }

    /**
     * Implemented by the host so it can remove or hide this fragment when the close button is
     * pressed.
     */
    public interface OnListClosedListener
    {
        public void onClosed();
    }
}
