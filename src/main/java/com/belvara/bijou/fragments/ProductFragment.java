/*
 * Runs the home screen's swipeable deck of product cards. onActivityCreated gets the
 * ProductManager and calls start(), which either binds its card adapter or shows a message image
 * and waits for local broadcasts from the ProductManager or the network receiver. Each swipe,
 * whether dragged or done with the like and dislike buttons, is reported to the ProductManager and
 * to BijouApp analytics and is remembered so one undo can animate a screenshot of the card back
 * in. The filter and curated-list buttons swap a blank fragment in the overlay container for their
 * own fragment, and switch off HomeActivity swiping until the overlay reports it has closed.
 * One-shot boolean fields (updateProductStatus, animateWishlistIcon, canShowLoadingView) let one
 * caller suppress the next exit record, wiggle or loading image.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnRequestProductInfoListener;
import com.belvara.bijou.R;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.adapters.CardAdapter;
import com.belvara.bijou.data.db.CuratedListDataSource;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.network.NetworkClient;
import com.belvara.bijou.receiver.NetworkStateReceiver;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;
import com.belvara.bijou.utils.Utils;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

/**
 * The host activity must implement OnRequestProductInfoListener, which onAttach checks, and the
 * overlay callbacks also cast it to HomeActivity.
 */
public class ProductFragment extends HomeFragment {

    /**
     * The view whose measured size setCardAreaSize stores as the shared card dimensions.
     */
    private View placeholder;

    private ImageButton likeButton;

    private ImageButton dislikeButton;

    private ImageButton undoButton;

    private SwipeFlingAdapterView flingContainer;

    private ProductManager productManager;

    private Activity activity;

    private ImageView messageView;

    /**
     * One-shot flag: when false, the next right exit records nothing, and onRightCardExit sets it
     * back to true whether or not it recorded.
     */
    private boolean updateProductStatus = true;

    /**
     * One-shot flag read by animateWishlistIcon(View): false skips one wiggle and is then reset to
     * true.
     */
    private boolean animateWishlistIcon = true;

    /**
     * The product undo restores; set on every left exit and on each recorded right exit, and
     * cleared 250 ms after the undo animation ends.
     */
    private Product lastProductSwiped = null;

    private Handler handler = new Handler();

    /**
     * One-shot suppressor: while false, the next showLoadingView call shows nothing and only sets
     * this back to true.
     */
    private boolean canShowLoadingView = true;

    /**
     * Occupies the overlay container while no overlay is open; the extras buttons replace it and
     * the close listeners put it back.
     */
    private BlankFragment blankFragment;

    private CuratedListFragment curatedListFragment;

    private FilterFragment filterFragment;

    /**
     * True from an extras button click until the matching close listener runs; also reported by
     * isCuratedListShowing.
     */
    private boolean isOverlayOpen = false;

    private CuratedListDataSource curatedListDataSource;

    private TextView filterButton;

    private TextView curatedListButton;

    private ImageButton likeButtonBg;

    private ImageButton dislikeButtonBg;

    private View filterOverlayView;

    private View clearOverlay;

    /**
     * Holds a bitmap of the top card taken before it leaves; undoCardSwipe slides it back in from
     * the side the card left.
     */
    private ImageView unswipeCardView;

    private View cardLayoutWrapper;

    private OnRequestProductInfoListener onRequestProductInfoListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_product, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        undoButton = (ImageButton) view.findViewById(R.id.button_undo);
        likeButton = (ImageButton) view.findViewById(R.id.like_button);
        dislikeButton = (ImageButton) view.findViewById(R.id.dislike_button);

        likeButtonBg = (ImageButton) view.findViewById(R.id.like_button_bg);
        dislikeButtonBg = (ImageButton) view.findViewById(R.id.dislike_button_bg);

        // Image alpha 0 hides the highlighted button backgrounds; onScroll raises them as a card
        // is dragged, and resetButtons returns them to 0.
        likeButtonBg.setImageAlpha(0);
        dislikeButtonBg.setImageAlpha(0);

        messageView = (ImageView) view.findViewById(R.id.message_view);

        cardLayoutWrapper = view.findViewById(R.id.card_layout);
        filterOverlayView = view.findViewById(R.id.filter_overlay);
        clearOverlay = view.findViewById(R.id.clear_overlay);
        placeholder = view.findViewById(R.id.placeholder);
        curatedListButton = (TextView) view.findViewById(R.id.curated_list_button);
        filterButton = (TextView) view.findViewById(R.id.filter_button);

        curatedListButton.setOnClickListener(onExtrasButtonClick);
        filterButton.setOnClickListener(onExtrasButtonClick);

        flingContainer = (SwipeFlingAdapterView) view.findViewById(R.id.frame);
        unswipeCardView = (ImageView) view.findViewById(R.id.fakecard);

        likeButton.setOnClickListener(onButtonClick);
        dislikeButton.setOnClickListener(onButtonClick);

        // The overlay container starts with this blank fragment so the filter and curated-list
        // transactions have something to replace.
        blankFragment = new BlankFragment();
        getFragmentManager()
                .beginTransaction()
                .add(R.id.overlay_fragment_container, blankFragment)
                .commit();

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                undoCardSwipe();
            }
        });

        // Undo stays off until the fling listener removes the first card, so it cannot run before
        // a product has been swiped.
        undoButton.setEnabled(false);

        BijouApp bijouApp = (BijouApp) view.getContext().getApplicationContext();

        bijouApp.recordScreen(Constants.Analytics.Screens.HOME_SCREEN);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Both fields must be set before start(), because its delayed runnable reads them.
        activity = getActivity();

        productManager = ProductManager.getInstance(activity);

        start();
    }

    @Override
    public void onResume() {

        // Recomputes the editor's-choice label each time the fragment resumes, so read items no
        // longer count as unread.
        updateCuratedListUnreadCount(curatedListButton.getContext(), 0);

        super.onResume();
    }

    @Override
    public void onDestroyView() {

        // Kept through a pause, so a message sent while the app is in the background still
        // reaches the deck; released with the view.
        stopListeningForProductManagerMessages();

        stopListeningForConnectionChanges();

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {

        // A host that doesn't implement the listener fails here at attach time, with a message
        // naming the activity, instead of failing later when a card is tapped.
        try {

            onRequestProductInfoListener = (OnRequestProductInfoListener) activity;
        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() +
                    " must implement OnRequestProductInfoListener");
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        super.onDetach();

        onRequestProductInfoListener = null;
    }

    public void closeDrawer() {

        // Only one overlay is closed: the filter if it exists, otherwise the curated list; each
        // one's close listener then resets the overlay state.
        if (filterFragment != null) {

            filterFragment.closeFragment();
        } else if (curatedListFragment != null) {

            curatedListFragment.closeFragment();
        }

        updateCuratedListUnreadCount(getActivity(), 0);
    }

    public void openCuratedList() {

        // Clicking is skipped while an overlay is open, so a second overlay fragment never
        // replaces one that is already showing.
        if (!isOverlayOpen) {

            curatedListButton.performClick();
        }
    }

    /**
     * Creates the data source once, using the first context passed in, then sets the button label
     * from the unread count plus withSearchItem; for example 3 unread and 0 shows the label
     * followed by " (3)", while 0 shows the bare label.
     */
    private void updateCuratedListUnreadCount(Context context, int withSearchItem) {

        if (curatedListDataSource == null) {

            curatedListDataSource = new CuratedListDataSource(context);
        }

        long unread = curatedListDataSource.getUnreadCount() + withSearchItem;

        if (unread > 0) {

            curatedListButton.setText(getString(R.string.button_editors_choice) +
                    " (" + unread + ")");
        } else {

            curatedListButton.setText(R.string.button_editors_choice);
        }
    }

    /**
     * Set once setUndoCardSize has measured a top card; until then each card removal schedules
     * another measurement.
     */
    boolean isUnodCardSizeSet = false;

    /**
     * Shows the cards if an adapter is available, otherwise waits for product data
     */
    public void start() {

        // Hides the cards and message during the 300 ms wait so nothing stale shows before the
        // decision below.
        showNothing();

        // Read before the delay and stored as false at the end of the runnable, so only the first
        // launch without an adapter shows the loading image.
        final boolean isFirstTime = Prefs.getBooleanFromPref(activity,
                Constants.IS_FIRST_TIME, true);

        // Runs after a delay so that setCardAreaSize, which reads the placeholder's measured size,
        // gets values from a layout pass.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                setCardAreaSize();

                boolean connected = NetworkClient.isConnected(activity);

                CardAdapter cardAdapter = productManager.getCardAdapter();

                // Three cases: online but no adapter yet waits for product messages; an existing
                // adapter is bound and faded in; offline with no adapter waits for both a
                // connection change and product messages.
                if (cardAdapter == null && connected) {

                    listenForProductManagerMessages();
                    canShowLoadingView = isFirstTime;
                    showLoadingView();
                } else if (cardAdapter != null) {

                    // With cards already queued, for example 5, this becomes false, so the next
                    // loading-view request, such as one caused by a refresh, is skipped once.
                    canShowLoadingView = cardAdapter.getCount() == 0;

                    initialiseFlingContainer(cardAdapter);
                    showCards(true);
                } else {

                    listenForConnectionChanges();
                    listenForProductManagerMessages();
                }

                Prefs.saveBooleanToPref(activity, Constants.IS_FIRST_TIME, false);
            }
        }, 300);
    }

    /**
     * CARD_HEIGHT and CARD_WIDTH are static on ProductManager, so they are measured once per
     * process and also saved to prefs; a measured height of 0 leaves the condition true, so the
     * next call measures again.
     */
    private void setCardAreaSize() {

        if (ProductManager.CARD_HEIGHT <= 0) {

            ProductManager.CARD_HEIGHT = placeholder.getMeasuredHeight();

            ProductManager.CARD_WIDTH = placeholder.getMeasuredWidth();

            Prefs.saveIntToPref(activity, "CARD_WIDTH1",
                    ProductManager.CARD_WIDTH);

            Prefs.saveIntToPref(activity, "CARD_HEIGHT1",
                    ProductManager.CARD_HEIGHT);
        }
    }

    /**
     * Dims the screen in step with the filter panel's transition, up to an alpha of 0.6; for
     * example, halfway (0.5) gives 0.3.
     */
    private void showOverlay(float percentageComplete) {

        filterOverlayView.setAlpha(0.6f * percentageComplete);
    }

    private void showCards(boolean showAnimation) {

        // The animated path makes the wrapper visible when the 400 ms fade from 0 to 1 starts, so
        // the fade runs from fully transparent.
        if (showAnimation) {

            ObjectAnimator cardAnimation = ObjectAnimator.ofFloat(cardLayoutWrapper, "alpha", new float[] {0f, 1f});

            cardAnimation.setDuration(400);

            cardAnimation.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                    cardLayoutWrapper.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            cardAnimation.start();
        } else {

            cardLayoutWrapper.setVisibility(View.VISIBLE);
        }

        // The fling container and message are set at once in both paths; only the wrapper fades
        // in.
        flingContainer.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    private void showNothing() {

        cardLayoutWrapper.setVisibility(View.INVISIBLE);
        flingContainer.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.GONE);
    }

    private void showLoadingView() {

        // Clears a pending suppression instead of showing, so exactly one request is skipped after
        // something sets the flag false.
        if (canShowLoadingView) {

            cardLayoutWrapper.setVisibility(View.INVISIBLE);
            flingContainer.setVisibility(View.INVISIBLE);

            messageView.setVisibility(View.VISIBLE);
            messageView.setImageResource(R.drawable.empty_home1);
        } else {

            canShowLoadingView = true;
        }
    }

    /**
     * Shown for the no-products broadcast and for any error other than NO_CONNECTION.
     */
    private void showNoProductsView() {

        cardLayoutWrapper.setVisibility(View.INVISIBLE);
        flingContainer.setVisibility(View.INVISIBLE);

        messageView.setVisibility(View.VISIBLE);
        messageView.setImageResource(R.drawable.empty_home2);
    }

    private void showNoConnectionView() {

        cardLayoutWrapper.setVisibility(View.INVISIBLE);
        flingContainer.setVisibility(View.INVISIBLE);

        messageView.setVisibility(View.VISIBLE);
        messageView.setImageResource(R.drawable.empty_connection);
    }

    private void stopListeningForProductManagerMessages() {

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mProductMessageReceiver);
    }

    /**
     * Listens for both product-manager and curated-list actions; the receiver tells them apart by
     * the extras the intent carries.
     */
    private void listenForProductManagerMessages() {

        IntentFilter filter = new IntentFilter();

        filter.addAction(ProductManager.ACTION_PRODUCT_MANAGER_MESSAGE);
        filter.addAction(ProductManager.ACTION_CURATED_LIST_MESSAGE);

        LocalBroadcastManager.getInstance(activity).registerReceiver(mProductMessageReceiver, filter);
    }

    private void listenForConnectionChanges() {

        IntentFilter filter = new IntentFilter();

        filter.addAction(NetworkStateReceiver.ACTION_CONNECTION_CHANGE);

        LocalBroadcastManager.getInstance(activity).registerReceiver(mConnMessageReceiver, filter);
    }

    private void stopListeningForConnectionChanges() {

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mConnMessageReceiver);
    }

    private void animateWishlistIcon(View view) {

        // Wiggles only when a view is given and the flag is set; a null view also resets the flag
        // to true.
        if (view != null && animateWishlistIcon) {

            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.wiggle);
            view.startAnimation(animation);
        } else {

            animateWishlistIcon = true;
        }
    }

    /**
     * The flag is set now, but the like click runs 300 ms later, so the next right exit is the one
     * that reads it; passing false keeps that exit from recording a status or metrics.
     */
    public void performRightSwipe(boolean isProductStatusUpdated) {

        updateProductStatus = isProductStatusUpdated;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                likeButton.performClick();
            }
        }, 300);
    }

    /**
     * Clears both one-shot flags before removing the top card through the fling library, so a
     * right exit caused by this call records nothing and the next wiggle is skipped.
     */
    public void removeFirstCard() {

        updateProductStatus = false;
        animateWishlistIcon = false;

        flingContainer.getTopCardListener().onSelected(false, 0f, 0);
    }

    private void initialiseFlingContainer(CardAdapter cardAdapter) {

        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {

            // Overlay images of the current top card, looked up lazily in onScroll and cleared
            // when that card leaves.
            ImageView dislikeOverlay = null;
            ImageView likeOverlay = null;

            // Makes onScroll take one screenshot per card, on its first movement.
            boolean hasScreenshot = false;

            @Override
            public void removeFirstObjectInAdapter() {

                // Order matters: the card is removed from the manager and the buttons are reset
                // while these overlay fields still point at the leaving card, and then the fields
                // are cleared for the next card.
                hasScreenshot = false;

                productManager.removeItemFromAdapter();

                resetButtons();

                likeOverlay = null;
                dislikeOverlay = null;

                if (!undoButton.isEnabled()) {

                    undoButton.setEnabled(true);
                }

                // Keeps scheduling the undo-card measurement until one succeeds.
                if (!isUnodCardSizeSet) {
                    setUndoCardSize();
                }
            }

            @Override
            public void onLeftCardExit(Object dataObject) {

                // Left exits are always recorded; they don't check updateProductStatus the way
                // right exits do.
                Product product = (Product) dataObject;

                BijouApp bijouApp = (BijouApp) getActivity().getApplication();
                bijouApp.recordSwipeMetricsForProduct(product, ActionType.SWIPE_LEFT, Constants.Analytics.Screens.HOME_SCREEN, null);

                productManager.performActionOnProduct(new Action(product.getId(), ActionType.SWIPE_LEFT));
                // STATUS_UNWANTED here versus STATUS_WISHLIST on the right tells undoCardSwipe
                // which side the card left from.
                productManager.setProductStatus(product, Product.STATUS_UNWANTED);

                lastProductSwiped = product;
            }

            @Override
            public void onRightCardExit(Object dataObject) {

                // Skipped once when performRightSwipe(false) or removeFirstCard cleared the flag,
                // for example when the status was already set elsewhere.
                if (updateProductStatus) {

                    Product product = (Product) dataObject;

                    BijouApp bijouApp = (BijouApp) getActivity().getApplication();
                    bijouApp.recordSwipeMetricsForProduct(product, ActionType.SWIPE_RIGHT, Constants.Analytics.Screens.HOME_SCREEN, null);

                    productManager.performActionOnProduct(new Action(product.getId(), ActionType.SWIPE_RIGHT));
                    productManager.setProductStatus(product, Product.STATUS_WISHLIST);

                    FacebookLogging.logAddToWishlist(activity, product);

                    lastProductSwiped = product;
                }

                updateProductStatus = true;
            }

            // At zero cards left it starts listening for product messages and either waits for a
            // connection or shows the loading view; in every case it asks the manager for more
            // products.
            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {

                Logger.i("ProductFragment", "onAdapterAboutToEmpty - Remaining products " + itemsInAdapter);

                if (itemsInAdapter == 0) {

                    listenForProductManagerMessages();

                    if (!NetworkClient.isConnected(activity)) {

                        listenForConnectionChanges();
                    } else {

                        showLoadingView();
                    }
                }

                productManager.getMoreProducts();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {

                // The first movement of each card copies it into unswipeCardView, so a dragged
                // card can be undone too.
                if (!hasScreenshot) {

                    hasScreenshot = true;
                    screenshotCard();
                }

                // The sign of the progress gives the direction: positive is toward like, negative
                // toward dislike; for example 0.5 gives 127 and -0.4 gives -102.
                int alpha = (int) (255 * scrollProgressPercent);
                View view = flingContainer.getSelectedView();
                ImageView imageView = null;

                // The overlays are looked up again only while one is missing, for the card
                // currently selected.
                if (view != null && (likeOverlay == null || dislikeOverlay == null)) {

                    likeOverlay = ((ImageView) view.findViewById(R.id.product_overlay_like));

                    dislikeOverlay = ((ImageView) view.findViewById(R.id.product_overlay_dislike));
                }

                if (likeOverlay != null && dislikeOverlay != null) {

                    // Only one overlay shows at a time: the like overlay for positive values, and
                    // the dislike overlay for the size of negative ones.
                    likeOverlay.setImageAlpha(alpha > 0 ? alpha : 0);
                    dislikeOverlay.setImageAlpha(alpha < 0? -alpha : 0);

                    if (alpha == 0) {

                        resetButtons();
                    } else if (alpha > 0) {

                        // Both buttons are turned off while a card is off-centre, so a tap can't
                        // start a second swipe; resetButtons turns them back on at zero or on
                        // removal.
                        likeButton.setEnabled(false);
                        dislikeButton.setEnabled(false);

                        likeButton.setImageAlpha(-alpha);
                        likeButtonBg.setImageAlpha(alpha);
                    } else {

                        likeButton.setEnabled(false);
                        dislikeButton.setEnabled(false);

                        dislikeButton.setImageAlpha(alpha);
                        dislikeButtonBg.setImageAlpha(-alpha);
                    }

                    // The product image fades as the card moves, the inverse of the overlay: 127
                    // becomes 128 and -102 becomes 153.
                    if (alpha < 0) {

                        alpha = alpha + 255;
                    } else {

                        alpha = 255 - alpha;
                    }

                    // A floor of 60 keeps the image faintly visible at a full swipe, where 255
                    // would otherwise become 0.
                    if (alpha < 60) alpha = 60;

                    if (view != null) {

                        imageView = ((ImageView) view.findViewById(R.id.product_image));

                        imageView.setImageAlpha(alpha);
                    }
                }
            }

            // Restores both buttons, hides their highlighted backgrounds and clears whichever
            // overlays are cached for the current card.
            private void resetButtons() {

                likeButton.setImageAlpha(255);
                dislikeButton.setImageAlpha(255);

                dislikeButtonBg.setImageAlpha(0);
                likeButtonBg.setImageAlpha(0);

                likeButton.setEnabled(true);
                dislikeButton.setEnabled(true);

                if (dislikeOverlay != null) {

                    dislikeOverlay.setImageAlpha(0);
                }

                if (likeOverlay != null) {

                    likeOverlay.setImageAlpha(0);
                }
            }
        });

        /* Handle click on product card */
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {

            // A tap records a product-detail metric, then asks the host activity to show the
            // product.
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {

                Product product = (Product) dataObject;

                BijouApp bijouApp = (BijouApp) getActivity().getApplication();
                bijouApp.recordSwipeMetricsForProduct(product, ActionType.PRODUCT_DETAIL, Constants.Analytics.Screens.HOME_SCREEN, null);

                onRequestProductInfoListener.onRequestProductInfo(product, null);
            }
        });

        // notifyDataSetChanged makes the container lay out cards from an adapter that already has
        // data.
        flingContainer.setAdapter(cardAdapter);

        cardAdapter.notifyDataSetChanged();
    }

    private void setUndoCardSize() {

        // After 1500 ms the undo card is sized to match the current top card, positioned at the
        // card's on-screen left edge and given its top margin; with no top card the flag stays
        // false and a later removal tries again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Rect frame = new Rect();
                View selectedView = flingContainer.getSelectedView();

                if (selectedView != null) {

                    selectedView.getGlobalVisibleRect(frame);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedView.getLayoutParams();

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(selectedView.getWidth(), selectedView.getHeight());

                    lp.leftMargin = frame.left;
                    lp.topMargin = layoutParams.topMargin;

                    unswipeCardView.setLayoutParams(lp);

                    isUnodCardSizeSet = true;
                }
            }
        }, 1500);
    }

    /**
     * Simulate a left-to-right swipe of the top card
     */
    private void rightSwipe() {

        // Does nothing when the deck is empty; the like button stays unclickable for the 100 ms
        // until the swipe fires.
        if (flingContainer != null && !flingContainer.getAdapter().isEmpty()) {

            likeButton.setClickable(false);

            View view = flingContainer.getSelectedView();

            if (view != null) {

                View likeImage = view.findViewById(R.id.product_overlay_like);
                View productImage = view.findViewById(R.id.product_image);

                ((ImageView) likeImage).setImageAlpha(255);
                productImage.setAlpha(.3f);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    flingContainer.getTopCardListener().selectRight();

                    likeButton.setClickable(true);
                }
            }, 100);
        }
    }

    /**
     * Simulate a right-to-left swipe of the top card
     */
    private void leftSwipe() {

        // Mirror of rightSwipe for the dislike side; it blocks dislike clicks for 100 ms and
        // throws the card left.
        if (flingContainer != null && !flingContainer.getAdapter().isEmpty()) {

            dislikeButton.setClickable(false);

            View view = flingContainer.getSelectedView();

            if (view != null) {

                View dislikeImage = view.findViewById(R.id.product_overlay_dislike);
                View productImage = view.findViewById(R.id.product_image);

                ((ImageView) dislikeImage).setImageAlpha(255);
                productImage.setAlpha(.3f);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    flingContainer.getTopCardListener().selectLeft();

                    dislikeButton.setClickable(true);
                }
            }, 100);
        }
    }

    /**
     * Called on the first drag of each card and before each button swipe, so unswipeCardView holds
     * the card that is about to leave.
     */
    private void screenshotCard() {

        try {

            unswipeCardView.setImageBitmap(Utils.viewToBitmap(flingContainer.getSelectedView()));
        } catch (NullPointerException e) {

            // ignored when there is no card to capture
        }
    }

    /**
     * Reset the status of the last swiped product and swipe in the
     * product card from the side it was originally dismissed
     */
    private void undoCardSwipe() {

        if (lastProductSwiped != null) {

            // Undo is turned off until the next card removal turns it back on, and
            // lastProductSwiped is cleared later, so one swipe can be undone only once.
            undoButton.setEnabled(false);
            // Suppresses the loading image once, in case the adapter refresh after the animation
            // asks for it.
            canShowLoadingView = false;

            ActionType actionType = ActionType.UNDO_SWIPE;

            // Any status other than STATUS_WISHLIST counts as a left swipe, which decides the side
            // the card slides back from.
            boolean isLeftSwipe = lastProductSwiped.getStatus() != Product.STATUS_WISHLIST;

            BijouApp bijouApp = (BijouApp) getActivity().getApplication();
            bijouApp.recordSwipeMetricsForProduct(lastProductSwiped, actionType, Constants.Analytics.Screens.HOME_SCREEN, null);

            // Sets the product back to STATUS_NONE, passing its current status as the old one,
            // before the undo action is sent with a timestamp.
            productManager.updateProductStatusFromOldStatus(lastProductSwiped, Product.STATUS_NONE, lastProductSwiped.getStatus());

            productManager.performActionOnProduct(new Action(lastProductSwiped.getId(),
                    actionType,
                    Utils.getCurrentTimeInMilliseconds()));

            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) unswipeCardView.getLayoutParams();

            // The resting x comes from the left margin setUndoCardSize gave the undo card, so the
            // card ends where the top card sits.
            float endPosition = layoutParams.leftMargin;

            int[] dimen = Utils.getScreenDimensions(getActivity());
            ObjectAnimator slideCard;
            ObjectAnimator rotateCard;

            // The card starts fully off the side it left from: with dimen[0] of 1080 and a card
            // width of 900 it starts at x = -1980 on the left or 1980 on the right, and it turns
            // from -40 or 40 degrees to 0 over 300 ms.
            if (isLeftSwipe) {

                slideCard = ObjectAnimator.ofFloat(unswipeCardView, "x",
                        new float[] {0 - dimen[0] - unswipeCardView.getWidth(), endPosition});

                rotateCard = ObjectAnimator.ofFloat(unswipeCardView, "rotation", new float[] { -40f, 0 });
            } else {

                slideCard = ObjectAnimator.ofFloat(unswipeCardView, "x",
                        new float[] { dimen[0] + unswipeCardView.getWidth(), endPosition });

                rotateCard = ObjectAnimator.ofFloat(unswipeCardView, "rotation", new float[] { 40f, 0 });
            }

            // clearOverlay is shown for the animation and hidden 250 ms after it ends, together
            // with the undo card.
            clearOverlay.setVisibility(View.VISIBLE);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(slideCard, rotateCard);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.setDuration(300);
            animSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                    unswipeCardView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {


                    // The card adapter is refreshed when the slide ends, and the undo image stays
                    // visible 250 ms longer before it and lastProductSwiped are cleared.
                    productManager.getCardAdapter().refreshAdapter();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            clearOverlay.setVisibility(View.GONE);
                            lastProductSwiped = null;
                            unswipeCardView.setVisibility(View.INVISIBLE);
                        }
                    }, 250);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });

            animSet.start();
        }
    }

    public boolean isCuratedListShowing() {

        // True for either overlay, not just the curated list.
        return isOverlayOpen;
    }

    //
    // region Callbacks
    //
    private View.OnClickListener onExtrasButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // While an overlay is open, HomeActivity swiping and its side buttons are off. Both
            // close listeners clear the flag and turn them back on.
            isOverlayOpen = true;

            Activity activity = getActivity();

            activity.findViewById(R.id.home_right_button).setEnabled(false);
            activity.findViewById(R.id.home_left_button).setEnabled(false);

            ((HomeActivity) activity).setSwipeEnabled(false);

            // Each click builds a new overlay fragment and swaps it in for the blank one; the
            // filter panel's transition progress also drives the dimming overlay.
            int id = view.getId();

            if (id == curatedListButton.getId()) {

                curatedListFragment = new CuratedListFragment();
                curatedListFragment.setOnListClosedListener(onListClosedListener);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.overlay_fragment_container, curatedListFragment)
                        .remove(blankFragment)
                        .commit();
            } else if (id == filterButton.getId()) {

                filterFragment = new FilterFragment();
                filterFragment.setOnFilterClosedListener(onFilterClosedListener);

                filterFragment.setOnAnimatingTransition(new FilterFragment.OnAnimatingTransition() {

                    @Override
                    public void onAnimate(float percentageComplete, boolean isOpening) {

                        showOverlay(percentageComplete);
                    }
                });

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.overlay_fragment_container, filterFragment)
                        .remove(blankFragment)
                        .commit();
            }
        }
    };

    private CuratedListFragment.OnListClosedListener onListClosedListener =
            new CuratedListFragment.OnListClosedListener() {
        // Undoes the open step: turns swiping and the side buttons back on, puts the blank
        // fragment back, refreshes the unread label and drops the fragment reference so
        // closeDrawer no longer sees it.
        @Override
        public void onClosed() {

            isOverlayOpen = false;

            Activity activity = getActivity();

            activity.findViewById(R.id.home_right_button).setEnabled(true);
            activity.findViewById(R.id.home_left_button).setEnabled(true);

            ((HomeActivity) activity).setSwipeEnabled(true);

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.overlay_fragment_container, blankFragment)
                    .remove(curatedListFragment)
                    .commit();

            updateCuratedListUnreadCount(activity, 0);

            curatedListFragment = null;
        }
    };

    private FilterFragment.OnFilterClosedListener onFilterClosedListener =
            new FilterFragment.OnFilterClosedListener() {
                @Override
                public void onClosed(boolean didUpdateFilter, Filter filter) {

                    // Restores the same state as the curated-list close, then acts on the filter
                    // only if it changed.
                    isOverlayOpen = false;
                    Activity activity = getActivity();
                    activity.findViewById(R.id.home_right_button).setEnabled(true);
                    activity.findViewById(R.id.home_left_button).setEnabled(true);

                    ((HomeActivity) activity).setSwipeEnabled(true);

                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.overlay_fragment_container, blankFragment)
                            .remove(filterFragment)
                            .commit();

                    filterFragment = null;

                    if (didUpdateFilter) {

                        productManager.setFilter(filter);
                        // Once the count for the new filter is known, the deck listens for product
                        // messages and refreshes, fading out the visible cards first over 250 ms.
                        productManager.getRemainingProductsCountForFilter(new ProductManager.GetIntegerValueCallback() {

                            @Override
                            public void onValueReturned(final int remainingProducts) {

                                listenForProductManagerMessages();

                                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                                alphaAnimation.setDuration(250);

                                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                        // With no products left for the filter the loading view is
                                        // requested; otherwise it is suppressed once so the
                                        // refresh doesn't flash it.
                                        if (remainingProducts == 0) {

                                            showLoadingView();
                                        } else {

                                            canShowLoadingView = false;
                                        }

                                        productManager.refreshAdapter();
                                    }
                                });

                                if (flingContainer.getVisibility() == View.VISIBLE) {

                                    showCards(false);

                                    flingContainer.startAnimation(alphaAnimation);
                                } else {

                                    // If the cards aren't showing there is nothing to fade, so the
                                    // same choice is made and the adapter refreshed at once.
                                    if (remainingProducts == 0) {

                                        showLoadingView();
                                    } else {

                                        canShowLoadingView = false;
                                    }

                                    productManager.refreshAdapter();
                                }
                            }
                        });
                    }
                }
            };

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The screenshot is taken before the simulated swipe so the undo card shows the card
            // being swiped away.
            screenshotCard();

            int id = v.getId();

            if (id == likeButton.getId()) {

                rightSwipe();
            } else if (id == dislikeButton.getId()) {

                leftSwipe();
            }
        }
    };

    private BroadcastReceiver mConnMessageReceiver = new BroadcastReceiver() {
        // One-shot: any connection-change broadcast requests the loading view and unregisters,
        // after which product messages drive the screen.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                showLoadingView();
            }

            stopListeningForConnectionChanges();
        }
    };

    private BroadcastReceiver mProductMessageReceiver = new BroadcastReceiver() {

        // Handles one extra per intent, checked in this order; every branch except the
        // curated-list one unregisters, so a new listen call is needed to hear the next message.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                // The adapter is ready: start() runs again and now finds it and binds it, and the
                // undo card is measured.
                if (intent.hasExtra(ProductManager.INTENT_GET_ADAPTER)) {

                    Logger.i("receiver", "Got message: ProductQueueManager.INTENT_GET_ADAPTER");

                    stopListeningForProductManagerMessages();

                    setCardAreaSize();

                    start();

                    setUndoCardSize();
                } else if (intent.hasExtra(ProductManager.INTENT_ADAPTER_UPDATED)) {

                    Logger.i("receiver", "Got message: ProductQueueManager.INTENT_ADAPTER_UPDATED");

                    stopListeningForProductManagerMessages();

                    // New cards arrived for an existing adapter; they are shown without a fade if
                    // the wrapper was hidden.
                    if (cardLayoutWrapper.getVisibility() != View.VISIBLE) {

                        showCards(false);
                    }

                    setUndoCardSize();
                } else if (intent.hasExtra(ProductManager.INTENT_NO_PRODUCTS)) {

                    Logger.w("receiver", "Got message: ProductQueueManager.INTENT_NO_PRODUCTS");

                    stopListeningForProductManagerMessages();

                    showNoProductsView();
                } else if (intent.hasExtra(ProductManager.INTENT_GET_CURATED_LIST)) {

                    Logger.w("receiver", "Got message: ProductQueueManager.INTENT_GET_CURATED_LIST");

                    updateCuratedListUnreadCount(context, 0);
                } else if (intent.hasExtra(ProductManager.INTENT_ERROR)) {

                    Logger.e("receiver", "Got message: ProductQueueManager.INTENT_ERROR");

                    BijouError error = (BijouError) intent.getSerializableExtra(ProductManager.INTENT_ERROR);

                    String errorMessage = intent.getStringExtra(ProductManager.INTENT_ERROR_MESSAGE);

                    // A NO_CONNECTION error shows the connection image; any other error shows its
                    // message as a toast and the no-products image.
                    if (error.equals(BijouError.NO_CONNECTION)) {

                        showNoConnectionView();
                    } else {

                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();

                        showNoProductsView();
                    }
                }
            }
        }
    };
    // endregion
}
