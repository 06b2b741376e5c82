/*
 * Presents wish-listed products as pager pages, one grid per category, with the page for the
 * null-category entry (every product) placed first. Each page's grid is backed by a
 * WishListItemAdapter created once in the constructor. The pager inflates and discards only the
 * GridView, so the item adapters and their lists persist across page swipes. A running selection
 * total is built from the item adapters' callbacks and pushed to the outer listener. Bulk actions
 * walk every adapter, record each affected product with ProductManager and analytics, and then
 * reset that total to zero.
 */
package com.belvara.bijou.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WishListTabAdapter extends PagerAdapter {

	/**
	 * Callbacks to the hosting screen; onProductsSelected is given the running total across all
	 * pages, not a per-page change.
	 */
	public interface OnWishListChangedListener {

		public void onProductsSelected(int selectedProducts);

		public void onEmpty();

		public void onItemClicked(Product product, View clickedView);
	}

	protected static final String TAG = WishListTabAdapter.class.getName();
	private ArrayList<WishListItemAdapter> adapters = new ArrayList<WishListItemAdapter>();
	/**
	 * Running total of selected products: seeded from the all-products list, adjusted by each item
	 * adapter's reports, and set to zero after a bulk action.
	 */
	private int selectedProductCount;
	private OnWishListChangedListener onListChangedListener;
	private Activity activity;
	private LayoutInflater inflater;

	/**
	 * The map must hold a null key with the all-products list, because countSelectedProducts reads
	 * that entry directly; the listener hears the starting total before construction ends.
	 */
	public WishListTabAdapter(Activity context, HashMap<Category, ArrayList<Product>> productWishListByCategory, LayoutInflater inflater, OnWishListChangedListener listEmptyListener) {
		this.activity = context;
		this.inflater = inflater;
		this.onListChangedListener = listEmptyListener;

		initAllAdapters(productWishListByCategory);
		countSelectedProducts(productWishListByCategory);
		onListChangedListener.onProductsSelected(selectedProductCount);
	}

	@Override
	public int getCount() {
		return adapters.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public GridView instantiateItem(ViewGroup container, int position) {
		// A fresh grid is inflated whenever the pager asks, but it is bound to the long-lived
		// adapter for this position, so the page's items survive view recycling; the grid itself
		// is the page key checked by isViewFromObject.
		GridView wishListGridView = (GridView) inflater.inflate(R.layout.layout_wishlist_grid, container, false);
		WishListItemAdapter adapter = adapters.get(position);

		wishListGridView.setAdapter(adapter);
		container.addView(wishListGridView);
		return wishListGridView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		GridView gridView = (GridView) object;
		container.removeView(gridView);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// generate page titles for each page
		Category category = adapters.get(position).getCategory();
		// The null category becomes "ALL"; other names are upper-cased with UK locale rules so the
		// result doesn't vary with the device locale, e.g. "Shoes" gives "SHOES".
		return category == null ? "ALL" : category.getName().toUpperCase(Locale.UK);
	}

	/**
	 * A HashMap yields entries in no fixed order, so category pages appear in that arbitrary
	 * order; only the all-products page is pinned, by inserting it at index 0.
	 */
	private void initAllAdapters(HashMap<Category, ArrayList<Product>> productWishListByCategory) {
		for (Map.Entry<Category, ArrayList<Product>> wishList : productWishListByCategory.entrySet()) {
			ArrayList<Product> productList = wishList.getValue();
			Category category = wishList.getKey();
			WishListItemAdapter adapter = initAdapter(category, productList);

			if (category == null) {
				adapters.add(0, adapter);
			} else {
				adapters.add(adapter);
			}
		}
	}

	private WishListItemAdapter initAdapter(Category category, List<Product> products) {
		return new WishListItemAdapter(activity, category, products, inflater, new WishListItemAdapter.OnWishListAdapterChangedListener() {

			@Override
			public void onProductsSelected(int selected) {
				// Every page feeds this one counter; e.g. a total of 2 plus a report of 1 gives 3,
				// which is passed straight to the outer listener.
				selectedProductCount += selected;
				onListChangedListener.onProductsSelected(selectedProductCount);
			}

			@Override
			public void onItemClicked(Product product, View clickedView) {
				onListChangedListener.onItemClicked(product, clickedView);
			}

		});
	}

	/**
	 * Recomputes the total from the products' own flags instead of reading selectedProductCount;
	 * gives 0 when no page has a null category.
	 */
	public int getNumberOfSelectedProducts() {
		int count = 0;
		for (WishListItemAdapter adapter : adapters) {
			// only count the "ALL" category to prevent from double counting
			if (adapter.getCategory() == null) {
				List<Product> products = adapter.getItems();
				for (Product product : products) {
					if (product.isSelected()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	public void removeSelectedProductsFromWishlist() {
		// remove from the items from each of the category adapters

		// first keep track of which items are left in each of the categories
		// then reset the items accordingly

		ArrayList<Product> allProductsToKeep = new ArrayList<Product>();
		ArrayList<Action> actions = new ArrayList<Action>();

		// Stays null if there is no all-products page, in which case only the category pages are
		// rebuilt.
		WishListItemAdapter allAdapter = null;

		for (WishListItemAdapter adapter : adapters) {
			if (adapter.getCategory() == null) {
				// save off the all adapter to be updated at the end
				allAdapter = adapter;
				// skip this this one for now
				continue;
			}
			ArrayList<Product> toKeep = new ArrayList<Product>();
			List<Product> products = adapter.getItems();
			for (Product product : products) {
				if (product.isSelected()) {
					// if it's selected mark it as removed
					ProductManager.getInstance(activity).setProductStatus(product, Product.STATUS_UNWANTED);
					actions.add(new Action(product.getId(), ActionType.REMOVED));

					((BijouApp)activity.getApplication()).recordSwipeMetricsForProduct(product, ActionType.REMOVED, Constants.Analytics.Screens.WISH_LIST, null);
				} else {
					// if it's unselected add it to the toKeep list
					toKeep.add(product);
				}
			}
			//now update the adapter with only those items to keep
			adapter.setItems(toKeep);
			// and add them to the allProductsToKeep list
			allProductsToKeep.addAll(toKeep);
		}

		// The all-products page is rebuilt from the union of what the category pages kept, so
		// onEmpty fires exactly when no category page kept anything.
		if (allProductsToKeep.size() == 0) {
			onListChangedListener.onEmpty();
		}
		// and now update the 'all adapter '
		if (allAdapter != null)
			allAdapter.setItems(allProductsToKeep);

		ProductManager productManager = ProductManager.getInstance(activity);
		// Status changes and analytics happen per product inside the loop, but the removal actions
		// go to ProductManager as one batch after every page is processed.
		productManager.performActionsOnProducts(actions);
		selectedProductCount = 0;
		onListChangedListener.onProductsSelected(0);
	}

	public void addSelectedProductsToBag() {
		// Unlike removal, the lists are not rebuilt: products stay in place with in-bag status and
		// each adapter is only refreshed. A selected product shown on both its category page and
		// the all-products page is processed once for each page.
		for (WishListItemAdapter adapter : adapters) {
			List<Product> products = adapter.getItems();
			for (Product product : products) {
				if (product.isSelected()) {
					FacebookLogging.logAddToBag(activity, product);
					ProductManager.getInstance(activity).setProductStatus(product, Product.STATUS_IN_BAG);
					ProductManager.getInstance(activity).performActionOnProduct(new Action(product.getId(), ActionType.ADD_TO_BAG));

					((BijouApp)activity.getApplication()).recordSwipeMetricsForProduct(product, ActionType.ADD_TO_BAG, Constants.Analytics.Screens.WISH_LIST, null);

				}
			}
			// update each adapter
			adapter.notifyDataSetChanged();
		}
		selectedProductCount = 0;
		onListChangedListener.onProductsSelected(0);
	}
	
	
	public void updateProductAsPurchased(Product purchasedProduct) {
		for (WishListItemAdapter adapter : adapters) {
			// Iterates over a copy because removeItem may change the adapter's list while it is
			// being walked; every equal entry is removed from every page.
			List<Product> products = new ArrayList<Product>(adapter.getItems());
			for (Product product : products) {
				if (product.equals(purchasedProduct)) {
					adapter.removeItem(product);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Mark product as added to bag and refresh every adapter
	 * 
	 * @param product
	 */
	public void addProductToBag(Product product) {
		// Only the all-products page and the page whose category id equals the product's category
		// id are searched; other pages get an empty list but are still refreshed. The break stops
		// at the first equal item on each page.
		for (WishListItemAdapter adapter : adapters) {
			List<Product> products;

			Category category = adapter.getCategory();
			if (category == null) {
				// This is the all category, so flag the product there too
				products = adapter.getItems();
			} else if (category.getId().equals(product.getCategoryId())) {
				// This is the category the product belongs to
				products = adapter.getItems();
			} else {
				// this is not the category this product belongs to
				// so there is nothing to mark here
				products = new ArrayList<Product>();
			}

			for (Product productInList : products) {
				if (product.equals(productInList)) {
					ProductManager.getInstance(activity).setProductStatus(productInList, Product.STATUS_IN_BAG);
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void countSelectedProducts(HashMap<Category, ArrayList<Product>> productWishListByCategory) {
		selectedProductCount = 0;
		ArrayList<Product> products = productWishListByCategory.get(null);
		for (Product product : products) {
			if (product.isSelected()) {
				selectedProductCount++;
			}
		}
	}
}
