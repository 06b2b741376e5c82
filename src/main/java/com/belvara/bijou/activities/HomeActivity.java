/*
 * Hosts four screens (settings, products, wish list and shopping bag) laid out left to right as
 * fragments swapped into one container, with CURRENT_SCREEN recording which one is showing.
 * Navigation comes from the three action bar buttons, from edge flings caught by a touch-intercept
 * view and the gesture detector, and from curated-list notification intents. Each route calls an
 * attach method, which replaces the fragment, sets movingLeft on the outgoing and incoming
 * fragments, and slides the buttons. The slide animations' end callbacks read CURRENT_SCREEN to
 * pick the new icons, so each attach method sets it while the slide is still running.
 */
package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnLogoPressedListener;
import com.belvara.bijou.OnRequestProductInfoListener;
import com.belvara.bijou.OnShoppingBagUpdatedListener;
import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.fragments.ProductFragment;
import com.belvara.bijou.fragments.SettingsFragment;
import com.belvara.bijou.fragments.ShoppingBagFragment;
import com.belvara.bijou.fragments.WishListFragment;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Utils;

/**
 * Receives product-info requests, bag-update events and logo presses through the three listener
 * interfaces it implements.
 */
public class HomeActivity extends Activity implements OnRequestProductInfoListener, 
		OnShoppingBagUpdatedListener, OnLogoPressedListener {

	@Override
	public void onPressed() {
		// If the fragment exists and products is already showing, the switch in
		// attachProductFragment reaches default, so nothing is swapped.
		attachProductFragment();
	}

	/**
	 * Screen indices in left-to-right order; CURRENT_SCREEN holds one of them, and every switch in
	 * this class keys on it.
	 */
	protected static final int SETTINGS = 0;
	protected static final int PRODUCTS = 1;
	protected static final int WISHLIST = 2;
	protected static final int BAG = 3;

	/**
	 * Starts as PRODUCTS, which matches the fragment attached in onCreate.
	 */
	private int CURRENT_SCREEN = PRODUCTS;
	private ImageButton leftButton, rightButton, centreButton;
	/**
	 * Bag icons with the item count drawn in, rebuilt in updateBagIcon; they stay null until the
	 * first count arrives.
	 */
	private Bitmap bagBitmapSelected, bagBitmapUnselected;

	/**
	 * Fragments are created lazily and kept, so returning to a screen reuses the same instance.
	 */
	private ProductFragment productsFragment;
	private WishListFragment wishlistFragment;
	private ShoppingBagFragment bagFragment;
	private SettingsFragment settingsFragment;

	private GestureDetector detector;
	
	/**
	 * Pixel size from Utils, used by the edge-band and fling thresholds.
	 */
	private int screenWidth,screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		ActionBar actionBar = getActionBar();

		// The three navigation buttons come from the custom action bar layout, not from the
		// activity layout.
		if (getActionBar() != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.custom_action_bar);

			centreButton = (ImageButton) actionBar.getCustomView()
					.findViewById(R.id.home_centre_button);
			leftButton = (ImageButton) actionBar.getCustomView().findViewById(
					R.id.home_left_button);
			rightButton = (ImageButton) actionBar.getCustomView()
					.findViewById(R.id.home_right_button);
		}
		
		screenWidth = Utils.getScreenDimensions(this)[0];
		screenHeight = Utils.getScreenDimensions(this)[1];
		detector = new GestureDetector(this, gestureListener);
		
		View touchInterceptView = findViewById(R.id.touch_intercept_view);

		// productsFragment is still null here, so this creates it without animation and sets
		// CURRENT_SCREEN to PRODUCTS before the button listeners exist.
		attachProductFragment();
		
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Steps one screen left: products to settings, wish list to products, bag to wish
				// list. On settings nothing happens.
				switch (CURRENT_SCREEN) {
				case PRODUCTS:

					attachSettingsFragment();
					break;

				case WISHLIST:
					attachProductFragment();
					break;
				case BAG:
					attachWishlistFragment();
					break;

				default:
					break;
				}
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Steps one screen right: settings to products, products to wish list, wish list
				// to bag. On bag nothing happens.
				switch (CURRENT_SCREEN) {
				case PRODUCTS:
					attachWishlistFragment();
					break;
				case SETTINGS:
					attachProductFragment();
					break;
				case WISHLIST:
					attachBagFragment();
					break;

				default:
					break;
				}

			}
		});

		centreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Acts only on the products screen, where it closes the curated list drawer if it
				// is open.
				switch (CURRENT_SCREEN) {

				case PRODUCTS:
					if (productsFragment != null) {
						if (productsFragment.isCuratedListShowing()) {
							productsFragment.closeDrawer();
						}
					}
					break;

				case BAG:

					break;

				case WISHLIST:

					break;
				default:
					break;
				}
			}
		});

		centreButton.setClickable(true);
		
		// Only touches near the left or right screen edge are passed to the gesture detector
		touchInterceptView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The edge band is 5% of the width. On a 1080-pixel screen that is 54, so touches
				// with x below 54 or above 1026 go to the detector and are consumed, and all other
				// touches return false and pass through.
				int screenThreshold = (int)(0.05 * screenWidth); 
				
				if(event.getX() < screenThreshold || event.getX() > (screenWidth - screenThreshold)) {
					detector.onTouchEvent(event);
					
					return true;
				}
				else {
					return false;
				}
			}
		});
			
		// A launch from a notification carries a NotificationType under "type"; only CURATED_LISTS
		// opens the list.
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("type")) {
				Notifier.NotificationType type = (Notifier.NotificationType) getIntent()
						.getSerializableExtra("type");
				if (type.equals(Notifier.NotificationType.CURATED_LISTS)) {
					openCuratedListScreen();
				}
			}
		}
		
		// Calls Notifier.activateNotification for CURATED_LISTS after any launch intent has been
		// handled, on every creation.
		Notifier.activateNotification(this, Notifier.NotificationType.CURATED_LISTS);
	}
	
	/*
	 * Notification that curated list is available. Activity is already running. 
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Repeats the check in onCreate but reads the intent passed in, because getIntent() still
		// returns the intent that created the activity.
		if (intent != null) {
			if (intent.hasExtra("type")) {
				Notifier.NotificationType type = (Notifier.NotificationType) intent
						.getSerializableExtra("type");
				if (type.equals(Notifier.NotificationType.CURATED_LISTS)) {
					openCuratedListScreen();
				}
			}
		}
	};

	@Override
	protected void onPause() {
		// Activation is logged false before the superclass pause, and true on resume.
		FacebookLogging.logAppActivation(this, false);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		FacebookLogging.logAppActivation(this, true);
		// Reloads the bag count on every resume, so the badge reflects changes made in other
		// activities such as product info.
		updateBagIcon();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open curated list drawer; otherwise the default back handling runs.
		if (productsFragment != null) {
			if (productsFragment.isCuratedListShowing()) {
				productsFragment.closeDrawer();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void openCuratedListScreen() {
		((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.NOTIFICATION_EDITORS_PICK);
		
		// commit() runs asynchronously, so the 300 ms delay lets a freshly committed product
		// fragment be attached before openCuratedList is called on it.
		long delay = 300;
		if(CURRENT_SCREEN != PRODUCTS) { attachProductFragment(); }

		new Handler().postDelayed(new Runnable() {
			public void run() {
				productsFragment.openCuratedList();
			}
		}, delay);
	}
	
	private void updateBagIcon() {
		ProductManager manager = ProductManager.getInstance(HomeActivity.this);

		// The count arrives in a callback under "count". Errors are ignored, which leaves the
		// previous icons in place.
		manager.getShoppingBagCount(new OnTaskCompleteListener() {
			
			@Override
			public void onError(BijouError error, String message) {
			}
			
			@Override
			public void onComplete(Bundle data) {
				int count = data.getInt("count");
				bagBitmapUnselected = Utils.getBagIcon(
						HomeActivity.this, count,
						R.drawable.btn_bag);
				bagBitmapSelected = Utils.getBagIcon(
						HomeActivity.this, count,
						R.drawable.btn_bag_selected);
				
				// Only the button currently showing the bag is updated: the centre one on bag, the
				// right one on wish list. The other screens pick up the bitmaps when a slide ends.
				if(CURRENT_SCREEN == BAG) {
					centreButton.setImageBitmap(bagBitmapSelected);
				}
				else if(CURRENT_SCREEN == WISHLIST) {
					rightButton.setImageBitmap(bagBitmapUnselected);
				}
			}
		});
	}

	/**
	 * Called only from the wish list screen, so both the wish list and bag fragments are marked as
	 * moving left.
	 */
	private void attachBagFragment() {
		if (bagFragment == null){
			bagFragment = new ShoppingBagFragment();
		}
		
		bagFragment.movingLeft = true;
		wishlistFragment.movingLeft = true;

		getFragmentManager().beginTransaction()
				.replace(R.id.tab_layout, bagFragment).commit();

		centreButton.startAnimation(scrollActionBarLeft(centreButton));
		rightButton.startAnimation(scrollActionBarLeft(rightButton));
		leftButton.startAnimation(scrollActionBarLeft(leftButton));

		CURRENT_SCREEN = BAG;
	}

	/**
	 * Products to wish list slides everything left, and bag to wish list slides it right. From any
	 * other screen no fragment is swapped, but CURRENT_SCREEN still becomes WISHLIST.
	 */
	protected void attachWishlistFragment() {
		if (wishlistFragment == null)
			wishlistFragment = new WishListFragment();

		switch (CURRENT_SCREEN) {
		case PRODUCTS:
			productsFragment.movingLeft = true;
			wishlistFragment.movingLeft = true;

			getFragmentManager().beginTransaction()
					.replace(R.id.tab_layout, wishlistFragment).commit();

			centreButton.startAnimation(scrollActionBarLeft(centreButton));
			rightButton.startAnimation(scrollActionBarLeft(rightButton));
			leftButton.startAnimation(scrollActionBarLeft(leftButton));
			break;

		case BAG:
			bagFragment.movingLeft = false;
			wishlistFragment.movingLeft = false;

			getFragmentManager().beginTransaction()
					.replace(R.id.tab_layout, wishlistFragment).commit();

			centreButton.startAnimation(scrollActionBarRight(centreButton));
			rightButton.startAnimation(scrollActionBarRight(rightButton));
			leftButton.startAnimation(scrollActionBarRight(leftButton));

			break;
		default:
			break;
		}

		CURRENT_SCREEN = WISHLIST;
	}

	private void attachProductFragment() {
		// The first call attaches the new fragment with animate false and no button slide. Later
		// calls swap it in from the current screen.
		if (productsFragment == null) {

			productsFragment = new ProductFragment();
			productsFragment.animate = false;

			getFragmentManager().beginTransaction()
					.replace(R.id.tab_layout, productsFragment).commit();

			CURRENT_SCREEN = PRODUCTS;
		} else {

			// WISHLIST, SETTINGS and BAG (a notification opened there) swap the fragment.
			switch (CURRENT_SCREEN) {
			// Falls through into the WISHLIST case after clearing the bag flag, so both use the
			// same right slide, which also writes wishlistFragment.movingLeft.
			case BAG:
				bagFragment.movingLeft = false;
			case WISHLIST:
				productsFragment.movingLeft = false;
				wishlistFragment.movingLeft = false;

				getFragmentManager().beginTransaction()
						.replace(R.id.tab_layout, productsFragment).commit();

				centreButton.startAnimation(scrollActionBarRight(centreButton));
				rightButton.startAnimation(scrollActionBarRight(rightButton));
				leftButton.startAnimation(scrollActionBarRight(leftButton));
				break;

			case SETTINGS:

				// Products lies to the right of settings, so the content and buttons move left.
				productsFragment.movingLeft = true;
				settingsFragment.movingLeft = true;

				getFragmentManager().beginTransaction()
						.replace(R.id.tab_layout, productsFragment).commit();

				centreButton.startAnimation(scrollActionBarLeft(centreButton));
				rightButton.startAnimation(scrollActionBarLeft(rightButton));
				leftButton.startAnimation(scrollActionBarLeft(leftButton));
				break;

			// Reached on PRODUCTS, where no swap or animation happens.
			default:
				break;
			}

			CURRENT_SCREEN = PRODUCTS;
		}
	}

	/**
	 * Called only from products, so both fragments are marked as moving right.
	 */
	protected void attachSettingsFragment() {
		if (settingsFragment == null) {
			settingsFragment = new SettingsFragment();
		}

		productsFragment.movingLeft = false;
		settingsFragment.movingLeft = false;

		getFragmentManager().beginTransaction()
				.replace(R.id.tab_layout, settingsFragment).commit();

		centreButton.startAnimation(scrollActionBarRight(centreButton));
		rightButton.startAnimation(scrollActionBarRight(rightButton));
		leftButton.startAnimation(scrollActionBarRight(leftButton));

		CURRENT_SCREEN = SETTINGS;
	}

	private TranslateAnimation scrollActionBarRight(final View view) {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		// Shifts right by half the screen width, minus half the button width, minus 8. On a
		// 1080-pixel screen with a 120-pixel button that is 540 - 60 - 8 = 472 pixels. The y
		// offset stays constant at view.getY().
		TranslateAnimation anim = new TranslateAnimation(0,
				(width / 2) - (view.getWidth() / 2) - 8, view.getY(), view
						.getY());

		anim.setDuration(getResources().getInteger(
				R.integer.slide_ab_anim_duration));
		anim.setFillBefore(true);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// All three buttons stop taking clicks while sliding, so no new navigation starts
				// mid-animation.
				leftButton.setClickable(false);
				centreButton.setClickable(false);
				rightButton.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				leftButton.setClickable(true);
				centreButton.setClickable(true);
				rightButton.setClickable(true);

				// Icons follow CURRENT_SCREEN, already set by the attach method. Right slides end
				// on settings, wish list or products.
				switch (CURRENT_SCREEN) {
				case HomeActivity.SETTINGS:
					leftButton.setImageDrawable(null);
					centreButton.setImageResource(R.drawable.btn_settings_selected);
					rightButton.setImageResource(R.drawable.btn_b);
					break;
				case HomeActivity.WISHLIST:
					leftButton.setImageResource(R.drawable.btn_b);
					centreButton.setImageResource(R.drawable.btn_wishlist_selected);
					rightButton.setImageBitmap(bagBitmapUnselected);
					break;
				case HomeActivity.PRODUCTS:
					leftButton.setImageResource(R.drawable.btn_settings);
					centreButton.setImageResource(R.drawable.home_logo);
					rightButton.setImageResource(R.drawable.btn_wishlist);
					break;
				}

				// A 1 ms zero-offset animation replaces the finished slide on this view.
				Animation a = new TranslateAnimation(0, 0, 0, 0);
				a.setDuration(1);
				view.startAnimation(a);
			}
		});
		return anim;
	}

	private TranslateAnimation scrollActionBarLeft(final View view) {
		// Every button shifts by 8 minus the centre button's x, whichever view is passed. With the
		// centre button at x=480 the offset is -472.
		TranslateAnimation anim = new TranslateAnimation(0, 8
				- centreButton.getX(), view.getY(), view.getY());

		anim.setDuration(getResources().getInteger(
				R.integer.slide_ab_anim_duration));
		anim.setFillBefore(true);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				leftButton.setClickable(false);
				centreButton.setClickable(false);
				rightButton.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				leftButton.setClickable(true);
				centreButton.setClickable(true);
				rightButton.setClickable(true);

				// Left slides end on products, wish list or bag.
				switch (CURRENT_SCREEN) {
				case HomeActivity.PRODUCTS:
					leftButton.setImageResource(R.drawable.btn_settings);
					centreButton.setImageResource(R.drawable.home_logo);
					rightButton.setImageResource(R.drawable.btn_wishlist);
					break;
				case HomeActivity.WISHLIST:
					leftButton.setImageResource(R.drawable.btn_b);
					centreButton.setImageResource(R.drawable.btn_wishlist_selected);
					rightButton.setImageBitmap(bagBitmapUnselected);
					break;
				case HomeActivity.BAG:
					leftButton.setImageResource(R.drawable.btn_wishlist);
					centreButton.setImageBitmap(bagBitmapSelected);
					rightButton.setImageDrawable(null);
					break;
				}

				Animation a = new TranslateAnimation(0, 0, 0, 0);
				a.setDuration(1);
				view.startAnimation(a);
			}
		});
		return anim;
	}

	/**
	 * Request code that onActivityResult checks to recognise results from ProductInfoActivity.
	 */
	public static final int REQUEST_PROD_INFO = 1000;

	@Override
	public void onRequestProductInfo(Product product, View v) {
		Intent intent = new Intent(this, ProductInfoActivity.class);
		intent.putExtra(Constants.INTENT_PRODUCT, product);
		// With a source view, the detail screen scales up from that view's bounds; without one, it
		// opens with the default transition.
		if (v != null) {
			ActivityOptionsCompat options = ActivityOptionsCompat
					.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
			startActivityForResult(intent, REQUEST_PROD_INFO,
					options.toBundle());
		} else {
			startActivityForResult(intent, REQUEST_PROD_INFO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful product-info results are handled, according to the screen showing on
		// return. Products removes the first card if the item was bought, or else calls
		// performRightSwipe(false). Wish list marks the item purchased or adds it to the bag. Bag
		// reloads its contents.
		if (resultCode == RESULT_OK && requestCode == REQUEST_PROD_INFO) {

			Product product = data
					.getParcelableExtra(Constants.INTENT_PRODUCT);

			if (CURRENT_SCREEN == PRODUCTS) {
				if (product != null) {
					boolean isItemBought = data.getBooleanExtra(
							Constants.INTENT_IS_BUY_NOW, false);
					if (isItemBought) {
						// item is purchased
						productsFragment.removeFirstCard();
					} else {
						productsFragment.performRightSwipe(false);
					}
				}
			} else if (CURRENT_SCREEN == WISHLIST) {
				if (product != null) {
					boolean isItemBought = data.getBooleanExtra(
							Constants.INTENT_IS_BUY_NOW, false);
					if (isItemBought) {
						wishlistFragment.updateProductAsPurchased(product);
					} else {
						wishlistFragment.addProductToBag(product);
					}
				}
			} else if (CURRENT_SCREEN == BAG) {
				bagFragment.refreshBag(null);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBagUpdated() {
		updateBagIcon();
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Flings are ignored while setSwipeEnabled(false) is in effect.
			if (!isSwipeEnabled())
				return false;

			// Check swipe direction + get swiped edge
			int screenThreshold = (int) (0.04 * screenWidth);
			// A fling counts only if it starts within 4% of an edge, moves more than a quarter of
			// the width horizontally and less than a quarter of the height vertically. On
			// 1080x1920 that means start x below 43 or above 1037, |dx| over 270 and |dy| under
			// 480.
			int maxVertical = (int)( 0.25 * screenHeight);
			boolean rightSwipe = false;
			boolean validSwipe = false;
			if (e1 == null || e2 == null)
				return false;

			float yDiff = e1.getY() - e2.getY();
			if(yDiff < 0) {
				yDiff = -1 * yDiff;
			}
			float xDiff = e1.getX() - e2.getX();
			if(xDiff < 0) {
				xDiff = -1 * xDiff;
			}
			
			if (yDiff < maxVertical && xDiff > (0.25 * screenWidth)) {
				// rightSwipe names the starting edge, not the finger's direction, which is never
				// checked: a left-edge start gives false and a right-edge start gives true.
				if (e1.getX() < screenThreshold) {
					rightSwipe = false;
					validSwipe = true;
				} else if (e1.getX() > screenWidth - screenThreshold) {
					rightSwipe = true;
					validSwipe = true;
				}
			}
			if(validSwipe) {
				performSwipeAction(rightSwipe);
			}
			// Any fling with both events present is reported as consumed, whether or not it was
			// valid.
			return true;
		}
	};

	boolean isSwipeEnabled = true;

	private boolean isSwipeEnabled() {
		return isSwipeEnabled;
	}

	public void setSwipeEnabled(boolean isSwipeEnabled) {
		this.isSwipeEnabled = isSwipeEnabled;
	}
	
	private void performSwipeAction(boolean rightSwipe) {
		// A right-edge fling moves one screen right and a left-edge fling moves one screen left.
		// Flings past either end (right on bag, left on settings) do nothing.
		switch (CURRENT_SCREEN) {
		case SETTINGS:
			if (rightSwipe) {
				attachProductFragment();
			}
			break;
		case PRODUCTS:
			if (rightSwipe) {
				attachWishlistFragment();
			}
			else {
				attachSettingsFragment();
			}
			break;
		case WISHLIST:
			if (rightSwipe) {
				attachBagFragment();
			}
			else {
				attachProductFragment();
			}
			break;
		case BAG:
			if (!rightSwipe) {
				attachWishlistFragment();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the activity's views leave unhandled also reach the detector, besides those the
		// intercept view passes on.
		detector.onTouchEvent(event);
		
		return super.onTouchEvent(event);
	}
}
