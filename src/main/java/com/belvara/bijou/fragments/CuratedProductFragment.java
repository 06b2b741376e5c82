/*
 * Shows the products of one curated list as a deck of swipeable cards, where a right swipe puts a
 * product on the wishlist and a left swipe marks it unwanted. The list arrives as a fragment
 * argument, and start builds a card adapter from it, dropping as many leading products as the
 * saved swipe count for that list says. The fling listener updates product status, records
 * analytics and enables undo as cards leave. Undo puts the last swiped product back at the front
 * and animates a screenshot of its card back into place. onPause saves how far the user got and
 * writes the list back through the product manager.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnRequestProductInfoListener;
import com.belvara.bijou.R;
import com.belvara.bijou.adapters.CardAdapter;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;
import com.belvara.bijou.utils.Utils;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;

public class CuratedProductFragment extends Fragment {

    private static final String ARG_CURATED_LIST = "ARG_PRODUCTS_LIST";
    /**
     * Appended to the list id to form the preference key, so each curated list keeps its own swipe
     * count.
     */
    private static final String PREF_NUMBER_OF_ITEMS_SWIPED = "PREF_NUMBER_OF_ITEMS_SWIPED";
    private CardAdapter cardAdapter;
    /**
     * Holds one product only, so a single undo step exists. It is set when a card exits and
     * cleared when the undo animation finishes.
     */
    private Product lastProductSwiped;
    private ProductManager productManager;
    private Handler handler = new Handler();
    /**
     * When false, the next right exit skips logging and the status change, and is then reset to
     * true. performRightSwipe sets it.
     */
    private boolean updateProductStatus = true;
    private CuratedList curatedList = null;

    private View layoutEndOfCards;
    private View layoutActionButtons;
    private ImageButton undoButton;
    private View clearOverlay;
    private ImageView unswipeCardView;
    private ImageButton likeButton, dislikeButton, likeButtonBg, dislikeButtonBg;

    private View placeholder;
    private SwipeFlingAdapterView flingContainer;
    private Activity activity;
    private OnRequestProductInfoListener onRequestProductInfoListener;

    /**
     * The list travels as a parcelable argument and is read back in onViewCreated.
     */
    public static CuratedProductFragment newInstance(CuratedList curatedList) {
        CuratedProductFragment productFragment = new CuratedProductFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CURATED_LIST, curatedList);
        productFragment.setArguments(args);
        return productFragment;
    }

    public CuratedProductFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_curated_product, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            curatedList = getArguments().getParcelable(ARG_CURATED_LIST);
        }

        Logger.i("CuratedProducts", "onViewCreated, Number of items remaining = " + curatedList.getProductIdsList().size());

        layoutEndOfCards = view.findViewById(R.id.layout_end_of_list);
        Button buttonRestartCards = (Button) view.findViewById(R.id.button_restart_list);
        undoButton = (ImageButton) view.findViewById(R.id.button_undo);
        likeButton = (ImageButton) view.findViewById(R.id.like_button);
        dislikeButton = (ImageButton) view.findViewById(R.id.dislike_button);
        layoutActionButtons = view.findViewById(R.id.action_button_layout);

        likeButtonBg = (ImageButton) view.findViewById(R.id.like_button_bg);
        dislikeButtonBg = (ImageButton) view.findViewById(R.id.dislike_button_bg);
        // The highlighted button backgrounds start fully transparent, and onScroll fades them in
        // while a card is dragged.
        likeButtonBg.setImageAlpha(0);
        dislikeButtonBg.setImageAlpha(0);
        clearOverlay = view.findViewById(R.id.clear_overlay);
        placeholder = view.findViewById(R.id.placeholder);

        flingContainer = (SwipeFlingAdapterView) view.findViewById(R.id.fling_container);

        likeButton.setOnClickListener(onButtonClick);
        dislikeButton.setOnClickListener(onButtonClick);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoCardSwipe();

            }
        });
        // Stays disabled until the first card is removed from the adapter, because until then
        // there is nothing to undo.
        undoButton.setEnabled(false);
        unswipeCardView = (ImageView) view.findViewById(R.id.fakecard);


        // Rebuilds the deck from scratch. Reaching the end of the deck reset the saved count to 0,
        // so start shows the whole list again.
        buttonRestartCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutActionButtons.setVisibility(View.VISIBLE);
                layoutEndOfCards.setVisibility(View.GONE);
                start();
            }
        });

        setUpUnswipeCard();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The product manager must exist before any card can exit, since every fling callback uses
        // it.
        productManager = ProductManager.getInstance(activity);
        start();
    }


    @Override
    public void onPause() {
        super.onPause();

        // If the list has no cover image, the current top card's main image is used as its cover;
        // an empty deck has no top card, so the cover is then left as it is.
        if ((curatedList.getCoverImageURL() == null || curatedList.getCoverImageURL().isEmpty()) && !cardAdapter.isEmpty()) {
            curatedList.setCoverImageURL(cardAdapter.getItem(0).getMainImage());
        }

        // The count comes from the list's ids, not from the adapter's original size. For example,
        // with 20 ids and 15 cards left, 5 is saved.
        int numberOfItemsSwiped = curatedList.getProductIdsList().size() - cardAdapter.getCount();
        Prefs.saveIntToPref(getActivity(), curatedList.getId() + PREF_NUMBER_OF_ITEMS_SWIPED, numberOfItemsSwiped);
        // Marks the list as read even if no card was swiped.
        curatedList.setIsRead(true);
        Logger.i("CuratedProducts", "onPause, Number of items remaining = " + curatedList.getProductIdsList().size());
        productManager.updateCuratedList(curatedList);
    }


    /**
     * Fails fast when the host activity cannot receive product-info requests, which card taps
     * send.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            onRequestProductInfoListener = (OnRequestProductInfoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRequestProductInfoListener");
        }
        super.onAttach(activity);
    }




    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so the fragment keeps no reference to a detached activity.
        onRequestProductInfoListener = null;
    }

    private void setUpUnswipeCard() {
        // Re-posts itself every 500 ms for as long as no card is selected, including when the deck
        // is empty, until the view is destroyed. Once a card exists, the fake undo card is sized to
        // it, with its left taken from the on-screen rect and its top from the card's own margin.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                View selectedView = flingContainer.getSelectedView();
                if (selectedView == null) {
                    // The top card is not laid out yet, try again later while the view exists
                    if (getView() != null) {
                        setUpUnswipeCard();
                    }
                } else {
                    // rect.left is in window coordinates, while the top comes from the card's own
                    // layout margin inside the container.
                    selectedView.getGlobalVisibleRect(rect);

                    FrameLayout.LayoutParams selectedViewLayout = (FrameLayout.LayoutParams) selectedView.getLayoutParams();

                    // The fake card copies the live card's size so the screenshot bitmap lines up
                    // with it during undo.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(selectedView.getWidth(), selectedView.getHeight());
                    layoutParams.leftMargin = rect.left;
                    layoutParams.topMargin = selectedViewLayout.topMargin;
                    unswipeCardView.setLayoutParams(layoutParams);
                }
            }
        }, 500);
    }

    /**
     * Builds a fresh adapter on each call; the 10 ms delay posts the work behind pending
     * main-thread messages. Nothing happens when no list was passed.
     */
    private void start() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (curatedList != null) {
                    setCardAreaSize();
                    // A copy is made so that removing already swiped items never changes the list
                    // the CuratedList returns.
                    ArrayList<Product> productArrayList = new ArrayList<>(curatedList.getProductList());
                    int numberOfItemsSwiped = Prefs.getIntFromPref(getActivity(), curatedList.getId() + PREF_NUMBER_OF_ITEMS_SWIPED, 0);
                    // Skips products that were already swiped. For example, with a saved count of
                    // 3 and 10 products, the deck starts at the fourth. The size check stops
                    // removal once the copy is empty, even if the count is larger.
                    for (int i = 0; i < numberOfItemsSwiped; i++) {
                        if (productArrayList.size() > 0) {
                            productArrayList.remove(0);
                        }
                    }

                    // Replaces the field, and the fling listener reads the field at call time, so
                    // it always acts on the current adapter.
                    cardAdapter = new CardAdapter(productArrayList, getActivity(), getActivity().getLayoutInflater());
                    initialiseFlingContainer(cardAdapter);
                }
            }
        }, 10);
    }


    /**
     * Runs only while the static card height is unset, and the measured size is shared by every
     * instance and saved to preferences. If the placeholder measures 0, the height stays unset and
     * the next start tries again.
     */
    private void setCardAreaSize() {
        if (ProductManager.CARD_HEIGHT <= 0) {

                ProductManager.CARD_HEIGHT = placeholder.getMeasuredHeight();
                ProductManager.CARD_WIDTH = placeholder.getMeasuredWidth();
                Prefs.saveIntToPref(activity, "CARD_WIDTH1", ProductManager.CARD_WIDTH);
                Prefs.saveIntToPref(activity, "CARD_HEIGHT1", ProductManager.CARD_HEIGHT);

        }


    }


    private void initialiseFlingContainer(CardAdapter cardAdapter) {

        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            // The overlays are looked up once per top card and forgotten when that card is
            // removed. hasScreenshot limits a drag to one screenshot.
            ImageView dislikeOverlay = null;
            ImageView likeOverlay = null;
            boolean hasScreenshot = false;

            private void resetButtons() {
                likeButton.setImageAlpha(255);
                dislikeButton.setImageAlpha(255);

                dislikeButtonBg.setImageAlpha(0);
                likeButtonBg.setImageAlpha(0);

                if (dislikeOverlay != null) {
                    dislikeOverlay.setImageAlpha(0);
                }
                if (likeOverlay != null) {
                    likeOverlay.setImageAlpha(0);
                }
            }


            @Override
            public void onScroll(float scrollProgressPercent) {
                // The card is captured on the first scroll of a drag, while it still looks
                // untouched, so undo has an image to animate.
                if (!hasScreenshot) {
                    hasScreenshot = true;
                    screenshotCard();
                }
                // The progress is signed. For example, 0.4 gives 102 and fades in the like
                // overlay, and -0.4 gives -102 and fades in the dislike overlay.
                int alpha = (int) (255 * scrollProgressPercent);
                View view = flingContainer.getSelectedView();


                // The selected view changes after each removal, so the overlays are fetched again
                // once they have been cleared.
                if (likeOverlay == null || dislikeOverlay == null) {
                    likeOverlay = (ImageView) view.findViewById(R.id.product_overlay_like);
                    dislikeOverlay = (ImageView) view.findViewById(R.id.product_overlay_dislike);

                }

                likeOverlay.setImageAlpha(alpha > 0 ? alpha : 0);
                dislikeOverlay.setImageAlpha(alpha < 0 ? -alpha : 0);

                // At zero progress the card is back in the centre, so the buttons and overlays
                // return to their resting look.
                if (alpha == 0) {
                    resetButtons();
                } else if (alpha > 0) {
                    likeButton.setImageAlpha(-alpha);
                    likeButtonBg.setImageAlpha(alpha);
                } else {
                    dislikeButton.setImageAlpha(alpha);
                    dislikeButtonBg.setImageAlpha(-alpha);
                }

                // Fade the product image as the card moves away, but never below 60
                alpha = alpha >= 0 ? 255 - alpha : alpha + 255;
                // For example, 200 becomes 55 and is raised to 60, while -100 becomes 155.
                alpha = alpha < 60 ? 60 : alpha;

                ((ImageView) view.findViewById(R.id.product_image)).setImageAlpha(alpha);

            }

            @Override
            public void removeFirstObjectInAdapter() {
                hasScreenshot = false;
                CuratedProductFragment.this.cardAdapter.remove(0);
                resetButtons();
                likeOverlay = null;
                dislikeOverlay = null;
                if (!undoButton.isEnabled()) {
                    undoButton.setEnabled(true);
                }
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                Product product = (Product) dataObject;


                logLeftSwipe(product);
                // Whatever status a card is given here, undo later treats any status other than
                // wishlist as a left swipe.
                productManager.setProductStatus(product, Product.STATUS_UNWANTED);
                lastProductSwiped = product;
            }


            @Override
            public void onRightCardExit(Object dataObject) {

                // Right exits set the wishlist status only when allowed, and record the
                // swipe-right action here rather than in logRightSwipe.
                if (updateProductStatus) {
                    Product product = (Product) dataObject;
                    logRightSwipe(product);
                    productManager.performActionOnProduct(new Action(product.getId(), ActionType.SWIPE_RIGHT));
                    productManager.setProductStatus(product, Product.STATUS_WISHLIST);
                    lastProductSwiped = product;
                }

                updateProductStatus = true;
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {

                // Only the fully empty case shows the end screen. The saved count is reset so the
                // deck reopens from the start.
                if (itemsInAdapter == 0) {
                    layoutEndOfCards.setVisibility(View.VISIBLE);
                    layoutActionButtons.setVisibility(View.INVISIBLE);
                    Prefs.saveIntToPref(getActivity(), curatedList.getId() + PREF_NUMBER_OF_ITEMS_SWIPED, 0);
                }
            }
        });

        // Optionally add an OnItemClickListener
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {

                Product product = (Product) dataObject;
                // Tapping a card asks the host activity to show details for that product.
                onRequestProductInfoListener.onRequestProductInfo(product, null);

            }
        });

        flingContainer.setAdapter(cardAdapter);
        // Refreshes the container so it lays out cards from the adapter it was just given.
        cardAdapter.notifyDataSetChanged();

    }

    /**
     * Takes the screenshot before the card leaves, because a button swipe may not report any
     * scroll progress.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            screenshotCard();
            int id = v.getId();
            if (id == likeButton.getId()) {
                rightSwipe();
            } else if (id == dislikeButton.getId()) {
                leftSwipe();
            }
        }
    };

    private void rightSwipe() {
        // Does nothing on an empty deck. Clicks on the like button are blocked until the delayed
        // swipe has run, so repeated taps cannot queue extra swipes.
        if (!flingContainer.getAdapter().isEmpty()) {
            likeButton.setClickable(false);
            View view = flingContainer.getSelectedView();
            if (view != null) {
                ImageView likeOverlay = (ImageView) view.findViewById(R.id.product_overlay_like);
                // The full overlay and dimmed image are shown first, so the 100 ms delay lets the
                // user see the choice before the card flies out.
                likeOverlay.setImageAlpha(255);

                view.findViewById(R.id.product_image).setAlpha(.3f);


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

    private void leftSwipe() {
        // Mirrors rightSwipe, using the dislike overlay and a left fling.
        if (!flingContainer.getAdapter().isEmpty()) {
            dislikeButton.setClickable(false);
            View view = flingContainer.getSelectedView();
            if (view != null) {
                ImageView dislikeOverlay = (ImageView) view.findViewById(R.id.product_overlay_dislike);
                dislikeOverlay.setImageAlpha(255);

                view.findViewById(R.id.product_image).setAlpha(.3f);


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
     * Sends analytics tagged with the list title and records the swipe-left action in the product
     * manager.
     */
    private void logLeftSwipe(Product product) {

        ArrayMap<String, String> metaData = new ArrayMap<String, String>();
        metaData.put(Constants.Analytics.MetaData.CURATED_LIST_NAME, curatedList.getTitle());
        ((BijouApp) getActivity().getApplication()).recordSwipeMetricsForProduct(product, ActionType.SWIPE_LEFT, Constants.Analytics.Screens.CURATED_LIST, metaData);
        productManager.performActionOnProduct(new Action(product.getId(), ActionType.SWIPE_LEFT));
    }

    /**
     * Sends analytics and an add-to-wishlist event. The swipe-right action itself is recorded by
     * onRightCardExit.
     */
    private void logRightSwipe(Product product) {
        ArrayMap<String, String> metaData = new ArrayMap<String, String>();
        metaData.put(Constants.Analytics.MetaData.CURATED_LIST_NAME, curatedList.getTitle());
        ((BijouApp) getActivity().getApplication()).recordSwipeMetricsForProduct(product, ActionType.SWIPE_RIGHT, Constants.Analytics.Screens.CURATED_LIST, metaData);
        FacebookLogging.logAddToWishlist(getActivity(), product);
    }

    /**
     * Lets another component trigger a like. Passing false makes that swipe skip the status change
     * and logging. The click runs after 300 ms through the same path as a tap on the button.
     */
    public void performRightSwipe(boolean updateStatus) {
        updateProductStatus = updateStatus;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                likeButton.performClick();
            }
        }, 300);

    }

    /**
     * Without a selected card, the previous screenshot stays on the fake card.
     */
    private void screenshotCard() {
        if (flingContainer.getSelectedView() != null) {
            unswipeCardView.setImageBitmap(Utils.viewToBitmap(flingContainer.getSelectedView()));
        }
    }

    /**
     * Undoes only the most recent swipe, and only once, since the button is disabled and the
     * product is cleared when the animation ends.
     */
    private void undoCardSwipe() {

        if (lastProductSwiped != null) {
            undoButton.setEnabled(false);
            final ActionType actionType = ActionType.UNDO_SWIPE;
            // The direction comes from the status the exit gave the product: wishlist means right,
            // and anything else means left.
            final boolean isLeftSwipe = lastProductSwiped.getStatus() != Product.STATUS_WISHLIST;

            // Returns the product to having no status, based on the status it has now.
            productManager.updateProductStatusFromOldStatus(lastProductSwiped, Product.STATUS_NONE, lastProductSwiped.getStatus());
            productManager.performActionOnProduct(new Action(lastProductSwiped.getId(), actionType, Utils.getCurrentTimeInMilliseconds()));
            // Puts the product back at the front of the data before any view shows it again.
            cardAdapter.addProductToFront(lastProductSwiped);

            // The target x is the left margin set by setUpUnswipeCard, so the fake card ends
            // exactly over the real card's place.
            float endPosition = ((FrameLayout.LayoutParams) unswipeCardView.getLayoutParams()).leftMargin;
            ObjectAnimator slideCard, rotateCard;
            int[] dimension = Utils.getScreenDimensions(getActivity());
            if (isLeftSwipe) {
                // Starts fully off screen on the swiped side. For example, with a 1080 px screen
                // and a 900 px card, it slides from -1980 to the target while rotating from -40
                // degrees to 0.
                slideCard = ObjectAnimator.ofFloat(unswipeCardView, "x", 0 - dimension[0] - unswipeCardView.getWidth(), endPosition);
                rotateCard = ObjectAnimator.ofFloat(unswipeCardView, "rotation", -40f, 0f);
            } else {
                slideCard = ObjectAnimator.ofFloat(unswipeCardView, "x", dimension[0] + unswipeCardView.getWidth(), endPosition);
                rotateCard = ObjectAnimator.ofFloat(unswipeCardView, "rotation", 40f, 0f);

            }

            // Recomputed after the product is re-added, so the count drops by one. It is saved
            // only when positive.
            int numberOfItemsSwiped = curatedList.getProductIdsList().size() - cardAdapter.getCount();
            if (numberOfItemsSwiped > 0) {
                Prefs.saveIntToPref(getActivity(), curatedList.getId() + PREF_NUMBER_OF_ITEMS_SWIPED, numberOfItemsSwiped);
            }

            // Shown for the length of the animation and hidden 50 ms after it ends.
            clearOverlay.setVisibility(View.VISIBLE);
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(slideCard, rotateCard);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.setDuration(300);
            animSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    unswipeCardView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The short delay runs the cleanup after the animation's final frame.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearOverlay.setVisibility(View.GONE);
                            lastProductSwiped = null;
                            unswipeCardView.setVisibility(View.INVISIBLE);
                            // Forces the container to recreate its card views from the adapter, so
                            // the restored product becomes the real top card under the hidden fake
                            // one.
                            flingContainer.removeAllViewsInLayout();
                            cardAdapter.notifyDataSetChanged();

                        }
                    }, 50);


                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animSet.start();
        }
    }


}
