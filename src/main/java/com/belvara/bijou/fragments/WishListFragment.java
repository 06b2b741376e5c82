/*
 * Shows the user's wishlist as category tabs in a pager and lets them remove selected products or
 * add them to the bag. onCreateView inflates the layout and finds its widgets. onActivityCreated
 * then wires the two buttons and asks ProductManager for the wishlist; the adapter is built only
 * when that load completes, sometimes after a short delay. The adapter reports back through
 * listChangedListener, which switches the empty view and the button bar. The hosting activity,
 * captured in onAttach, is told whenever the bag changes.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnLoadWishlistListener;
import com.belvara.bijou.OnShoppingBagUpdatedListener;
import com.belvara.bijou.R;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.adapters.WishListTabAdapter;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Constants;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class WishListFragment extends HomeFragment {

	protected static final String	TAG								= WishListFragment.class.getName();

	private Activity				activity;

	private View					removeFromWishListButton;
	private View					addToBagButton;
	/**
	 * Bar holding both buttons; it is hidden unless the adapter reports at least one ticked
	 * product.
	 */
	private View					buttonWrapper;
	private ProgressBar				progress;

	/**
	 * Used only to delay adapter setup until the slide animation is nearly over.
	 */
	private Handler					handler							= new Handler();
	/** Conformity to onShoppingBagUpdatedListener */
	private OnShoppingBagUpdatedListener	onShoppingBagUpdatedListener;

	/**
	 * Set only by initialiseAdapter once the wishlist has loaded; the button handlers and the
	 * public forwarding methods use it, so they assume that load has finished.
	 */
	protected WishListTabAdapter	wishListTabAdapter;

	private View noProducts;
	private ViewPager wishListViewPager;
	private View wishlistWrapper;

	private TitlePageIndicator	mIndicator;

	/**
	 * Receives the adapter's callbacks: an emptied list switches to the no-products view, the
	 * selection count shows or hides the button bar, and a tapped item is passed with its view to
	 * the hosting HomeActivity.
	 */
	private WishListTabAdapter.OnWishListChangedListener	listChangedListener	= new WishListTabAdapter.OnWishListChangedListener() {

																@Override
																public void onEmpty() {
																	showNoProducts();
																}

																@Override
																public void onProductsSelected(int count) {
																	// Zero selections use GONE, so the bar also gives up
																	// its layout space.
																	if (count > 0) {
																		buttonWrapper.setVisibility(View.VISIBLE);
																	} else {
																		buttonWrapper.setVisibility(View.GONE);
																	}
																}

																@Override
																public void onItemClicked(Product product, View v) {
																	((HomeActivity) getActivity()).onRequestProductInfo(product, v);
																}
															};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wishlist, container, false);

		this.wishListViewPager = (ViewPager) view.findViewById(R.id.wishlist_pager);
		this.mIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);

		this.progress = (ProgressBar) view.findViewById(R.id.progress);

		this.wishlistWrapper = view.findViewById(R.id.wishlist_wrapper);
		this.noProducts = view.findViewById(R.id.no_products_view);
		this.removeFromWishListButton = view.findViewById(R.id.wishlist_remove);
		this.addToBagButton = view.findViewById(R.id.wishlist_add);
		this.buttonWrapper = view.findViewById(R.id.button_layout);

		((BijouApp) view.getContext().getApplicationContext()).recordScreen(Constants.Analytics.Screens.WISH_LIST);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept for the click handlers and the load callback, which run later.
		activity = getActivity();

		removeFromWishListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BijouApp) activity.getApplication()).recordEvent(Constants.Analytics.Events.DELETE_WISHLIST);
				// With nothing ticked the tap only records the analytics event and no dialog
				// appears.
				int numberOfSelectedProducts = wishListTabAdapter.getNumberOfSelectedProducts();
				if (numberOfSelectedProducts != 0) {
					// Cancel has no listener, so it only dismisses the dialog; only Remove changes
					// the list.
					new AlertDialog.Builder(activity).setNegativeButton("Cancel", null).setMessage("Are you sure you want to remove the selected items from your wishlist?").setPositiveButton("Remove",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									wishListTabAdapter.removeSelectedProductsFromWishlist();
									// Refreshes the pager pages after the adapter's data has
									// changed.
									wishListTabAdapter.notifyDataSetChanged();
								}
							}).show();
				}
			}
		});

		addToBagButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BijouApp) activity.getApplication()).recordEvent(Constants.Analytics.Events.ADD_TO_BAG);
				int numberOfSelectedProducts = wishListTabAdapter.getNumberOfSelectedProducts();
				if (numberOfSelectedProducts != 0) {
					// Adds all ticked products and refreshes the pages, then tells the hosting
					// activity; the listener is null once the fragment is detached.
					wishListTabAdapter.addSelectedProductsToBag();
					wishListTabAdapter.notifyDataSetChanged();
					if (onShoppingBagUpdatedListener != null) {
						onShoppingBagUpdatedListener.onBagUpdated();
					}
				}
			}
		});

		// The load is asynchronous; the progress bar stays until onComplete runs, and onError only
		// shows a toast.
		final ProductManager productManager = ProductManager.getInstance(activity);
		productManager.getWishlist(new OnLoadWishlistListener() {

			@Override
			public void onError(BijouError error) {
				Toast.makeText(activity, "Could not load the wishlist", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(final HashMap<Category, ArrayList<Product>> wishList) {
				
				// Left before the load ended: nothing is shown and no adapter setup is posted.
				if (!isAdded()) {
					return;
				}
				progress.setVisibility(View.GONE);
				// An empty map, meaning no categories, shows the empty view, and no adapter is
				// created.
				if (wishList.isEmpty()) {
					showNoProducts();
				} else {
					showWishList();
					// Waits for the slide animation less 100 ms before building the pages. A 400
					// ms duration gives a 300 ms delay, while 100 ms or less builds them at once.
					int delay = getResources().getInteger(R.integer.slide_anim_duration) - 100;
					if (delay > 0) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								initialiseAdapter(wishList);
							}
						}, delay);
					} else {
						initialiseAdapter(wishList);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initialiseAdapter(HashMap<Category, ArrayList<Product>> wishList) {
		wishListTabAdapter = new WishListTabAdapter(activity, wishList, activity.getLayoutInflater(), listChangedListener);
		wishListViewPager.setAdapter(wishListTabAdapter);
		// Keeps every category page alive: with 3 categories the limit is 3, so no tab is
		// destroyed while swiping.
		wishListViewPager.setOffscreenPageLimit(wishList.size());
		// The indicator is bound only after the pager has its adapter, since it takes its tab
		// titles from that adapter.
		mIndicator.setViewPager(wishListViewPager);
	}

	/**
	 * Forwards to the adapter, so the wishlist must already have loaded.
	 */
	public void updateProductAsPurchased(Product product) {
		wishListTabAdapter.updateProductAsPurchased(product);
	}

	private void showWishList() {
		wishlistWrapper.setVisibility(View.VISIBLE);
		noProducts.setVisibility(View.GONE);
	}

	private void showNoProducts() {
		wishlistWrapper.setVisibility(View.GONE);
		noProducts.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast happens at attach time, so a host without the interface fails at once; the
			// rethrown exception names the activity.
			onShoppingBagUpdatedListener = (OnShoppingBagUpdatedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShoppingBagUpdatedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment holds no reference to a detached activity; the add-to-bag
		// handler checks for null.
		onShoppingBagUpdatedListener = null;
	}

	public void addProductToBag(Product product) {
		wishListTabAdapter.addProductToBag(product);
	}

}
