/*
 * Shows one product's details, reloading it from the local database by the id in the fragment
 * arguments and filling text, an image pager and a paged grid of sizes. The host activity must
 * implement OnActionTakenListener; onAttach stores it, onCreateView binds the views, and
 * onActivityCreated then needs both the views and the arguments. The chosen size is stored through
 * ProductManager and read back when the size pager is built. Buy now runs a stock check task that
 * may replace the product field and rebuild the size pager. If the chosen size is in stock, it
 * plays a chain of animations that hides the buy now button and a wrapper view and widens two
 * splitter views.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ScaleImageView;
import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.R;
import com.belvara.bijou.asynctasks.GetProductStockLevelsTask;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Brand;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.StockLevel;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Utils;
import com.belvara.bijou.views.DiamondPageIndicator;

import java.util.ArrayList;

/**
 * Any Activity that hosts this fragment must implement OnActionTakenListener; every button reports
 * to it.
 */
public class ProductInfoFragment extends Fragment {

	private ImageButton closeBtn;

	private ViewPager imagePager, sizePager;
	private TextView name, brandName, price, longdesc, addToBagButton, buyNowButton, sizeTitleText;
	private View addToWishlistButton, buttonShare, viewSplitter, viewSplitter2, viewWrapper, buyNowWrapper;

	private Product product;
	private ProductManager productManager;

	private Activity activity;

	private OnActionTakenListener onActionTakenListener;

	/**
	 * Callbacks the host activity gets; onClose receives true only when a size was chosen on a
	 * product with more than one size.
	 */
	public interface OnActionTakenListener {
		public void onClose(boolean changesNeedToBeSaved);
		public void onBuyFromPayPal(Product p);
		public void onBuyNow(Product p);
		public void onAddToWishlist(Product p);
		public void onAddToBag(Product p);
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// A host that doesn't implement the interface makes this cast fail, so the error comes
			// at attach time instead of at the first click.
			onActionTakenListener = (OnActionTakenListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRequestProductInfoListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Dropped on detach so the fragment keeps no reference to an activity it has left.
		onActionTakenListener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment framework adds the returned view itself, so attachToRoot is false.
		View view = inflater.inflate(R.layout.fragment_product_info, container, false);
		imagePager = (ViewPager) view.findViewById(R.id.info_pager);
		sizePager = (ViewPager) view.findViewById(R.id.size_pager);
		closeBtn = (ImageButton) view.findViewById(R.id.info_close_btn);
		name = (TextView) view.findViewById(R.id.product_name);
		brandName = (TextView) view.findViewById(R.id.product_brand);
		longdesc = (TextView) view.findViewById(R.id.info_long_desc);
		price = (TextView) view.findViewById(R.id.product_price);
		addToWishlistButton = view.findViewById(R.id.button_add_to_wishlist);
		addToBagButton = (TextView) view.findViewById(R.id.button_add_to_bag);
		buyNowButton = (TextView) view.findViewById(R.id.button_buy_now);
		sizeTitleText = (TextView) view.findViewById(R.id.size_title);
		buttonShare = view.findViewById(R.id.info_share_btn);
		viewSplitter = view.findViewById(R.id.view_splitter);
		viewSplitter2 = view.findViewById(R.id.view_splitter_2);
		viewWrapper = view.findViewById(R.id.view_wrapper);
		buyNowWrapper = view.findViewById(R.id.wrapper_buy_now);
		
		// Both purchase buttons pass whatever product the field holds at click time, which a
		// finished stock check may have replaced.
		view.findViewById(R.id.button_buy_paypal).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onActionTakenListener.onBuyFromPayPal(product);
			}
		});
		
		view.findViewById(R.id.button_buy_cc).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onActionTakenListener.onBuyNow(product);
			}
		});

		buttonShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				share();
			}
		});

		((BijouApp)view.getContext().getApplicationContext())
			.recordScreen(Constants.Analytics.Screens.PRODUCT_DETAILS);
		
		// Buy now is labelled and disabled outside the UK; onSizeClick checks the same test again,
		// so picking a size can't enable it there.
		if (!Utils.isUserInUK(view.getContext())) {
			buyNowButton.setText(buyNowButton.getText() + " (UK ONLY)");
			buyNowButton.setEnabled(false);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();

		// Only the id of the parcelled product is used, because the stored copy holds the current
		// status and chosen size.
		product = (Product) getArguments().getParcelable(Constants.INTENT_PRODUCT);

		// The data source is opened for this single read and closed straight after it.
		ProductDataSource pds = new ProductDataSource(activity);
		pds.open();

		// Reload the product from the DB
		product = pds.getProduct(product.getId());

		pds.close();
		
		// With several sizes and none chosen, buy now stays disabled until onSizeClick enables it.
		if (product.getProductSizeStocks().size() > 1 && product.getUserSelectedSize() == null) {
			buyNowButton.setEnabled(false);
		}
		
		// Any status other than STATUS_NONE hides the wishlist button; STATUS_IN_BAG also hides
		// add to bag and the whole buy now wrapper.
		int productStatus = product.getStatus();
		if (productStatus != Product.STATUS_NONE) {
			addToWishlistButton.setVisibility(View.GONE);
		}
		if (productStatus == Product.STATUS_IN_BAG) {
			addToBagButton.setVisibility(View.GONE);
			buyNowWrapper.setVisibility(View.GONE);
		}

		productManager = ProductManager.getInstance(activity);

		Brand brand = productManager.getBrand(product.getBrandId());
		// With no matching brand the brand text keeps its layout default.
		if (brand != null) {
			brandName.setText(brand.getName());
		}

		name.setText(product.getTitle());
		longdesc.setText(product.getLongDesc());
		price.setText(product.getPrice().toString());

		addToBagButton.setOnClickListener(onAddToBagListener);
		addToWishlistButton.setOnClickListener(onAddToWishlistListener);
		buyNowButton.setOnClickListener(buyNowListener);

		ArrayList<String> imageUrls = product.getImageURLs();

		closeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onClose();
			}
		});

		// A first entry that is empty counts as having no extra images.
		if (imageUrls == null || imageUrls.get(0).isEmpty()) {
			// Fall back to the main product image when there are no extra images
			imageUrls = new ArrayList<String>();
			imageUrls.add(0, product.getMainImage());
		}

		ProductImagesPagerAdapter adapter = new ProductImagesPagerAdapter(activity, imageUrls);

		imagePager.setAdapter(adapter);
		// The page indicator is looked up through the activity.
		DiamondPageIndicator indicator = (DiamondPageIndicator) activity.findViewById(R.id.pager_indicator);
		indicator.setViewPager(imagePager);
		
		// Keeps up to three pages on each side of the current image alive, so nearby images are
		// not reloaded while swiping.
		imagePager.setOffscreenPageLimit(3);
		
		// One image needs no page indicator.
		if (adapter.getCount() == 1) {
			indicator.setVisibility(View.GONE);
		}
		
		setUpSizePager();
	}
	
	private void share() {
		// The pager's current size is used as the size for the shared image.
		Utils.shareImage(activity, imagePager.getWidth(), imagePager.getHeight(), product.getMainImage(),
				product.getTitle(),
				"Saw this on "+getString(R.string.app_name)+" app & love it! Check it out here http://goo.gl/v2nDd6");
	}

	/**
	 * Example: three sizes with index 1 chosen gives true; a single size gives false whatever the
	 * index is.
	 */
	public void onClose() {
		boolean hasChanged = false;
		if (product.getProductSizeStocks().size() > 1 && product.getUserSelectedSizeIndex() > -1)
			hasChanged = true;
		onActionTakenListener.onClose(hasChanged);
	}

	/**
	 * Called from onActivityCreated and again after each stock check, each time building a new
	 * adapter from the current product's sizes.
	 */
	private void setUpSizePager() {
		DiamondPageIndicator sizeIndicator = (DiamondPageIndicator) activity.findViewById(R.id.size_pager_indicator);

		ArrayList<ProductSizeStock> productSizes = product.getProductSizeStocks();

		final int selectedSizeIndex = product.getUserSelectedSizeIndex();
		// Clears a stored selection whose size is now out of stock, and buy now waits for another
		// size (a product whose only size is out has none). This runs before the adapter is built,
		// so organiseSizes never marks a disabled button as selected.
		if (selectedSizeIndex >= 0 && productSizes.get(selectedSizeIndex).getStockLevel().equals(StockLevel.out)) {
			productManager.setProductUserSelectedSizeIndex(product, -1);
			buyNowButton.setEnabled(false);
		}

		// The adapter, the page limit and the indicator only come into play when there is more
		// than one size.
		int sizeCount = productSizes.size();

		if (sizeCount > 1) {
			ProductSizePagerAdapter sizePagerAdapter = new ProductSizePagerAdapter(activity, productSizes);
			// The offscreen limit equals the page count, so every page of sizes stays built and
			// one selected button can be cleared when another page is tapped.
			sizePager.setOffscreenPageLimit(sizePagerAdapter.getCount());
			sizePager.setAdapter(sizePagerAdapter);
			sizeIndicator.setViewPager(sizePager);
			// Eight sizes fit on one page, so the indicator only shows from nine sizes on, when a
			// second page exists.
			if (sizeCount <= 8) {
				sizeIndicator.setVisibility(View.GONE);
			}
		} else {
			// With one size or none there is nothing to choose, so the pager, its indicator and
			// its title are all hidden.
			sizePager.setVisibility(View.GONE);
			sizeIndicator.setVisibility(View.GONE);
			sizeTitleText.setVisibility(View.GONE);
		}
	}

	private OnClickListener onAddToWishlistListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The status is set first; then the SWIPE_RIGHT action and the swipe metric are
			// recorded, and the host is told last.
			ProductManager.getInstance(activity).setProductStatus(product, Product.STATUS_WISHLIST);
			ProductManager.getInstance(activity).performActionOnProduct(
					new Action(product.getId(), ActionType.SWIPE_RIGHT));

			((BijouApp) activity.getApplication()).recordSwipeMetricsForProduct(product, ActionType.SWIPE_RIGHT, Constants.Analytics.Screens.PRODUCT_DETAILS, null);
			
			onActionTakenListener.onAddToWishlist(product);
		}
	};

	private OnClickListener onAddToBagListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			ProductManager manager = ProductManager.getInstance(activity);
			// Must be read before the status is set to STATUS_IN_BAG below, otherwise it would always
			// be false.
			boolean isProductNew = product.getStatus() == Product.STATUS_NONE;
			// A product seen for the first time gets both SWIPE_RIGHT and ADD_TO_BAG actions; one
			// already on the wishlist gets only ADD_TO_BAG.
			if (isProductNew) {
				manager.performActionOnProduct(new Action(product.getId(), ActionType.SWIPE_RIGHT));
			}
			manager.performActionOnProduct(new Action(product.getId(), ActionType.ADD_TO_BAG));

			((BijouApp) activity.getApplication()).recordSwipeMetricsForProduct(product, ActionType.ADD_TO_BAG, Constants.Analytics.Screens.PRODUCT_DETAILS, null);
			
			// Set after the actions and metric, so those see the status the product had before the
			// click.
			manager.setProductStatus(product, Product.STATUS_IN_BAG);
			
			onActionTakenListener.onAddToBag(product);
		}
	};

	private OnClickListener buyNowListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog can be cancelled, which stops the task through the cancel listener set
			// below.
			final ProgressDialog progressDialog = new ProgressDialog(
					getActivity());

			progressDialog.setTitle(null);
			progressDialog.setMessage("Verifying Stock Levels");
			progressDialog.setIndeterminate(true);

			final GetProductStockLevelsTask task = new GetProductStockLevelsTask(
					getActivity(), new OnTaskCompleteListener() {

						@Override
						public void onComplete(Bundle b) {
							progressDialog.dismiss();
							buyNowButton.setClickable(true);

							// Update product
							product = b.getParcelable("product");
							// Rebuilding the size pager checks the stored size against the new
							// stock levels and clears it if that size is now out.
							setUpSizePager();

							boolean isSizeOutOfStock = b
									.getBoolean("isSizeOutOfStock");
							// With the chosen size out of stock, buy now stays disabled until
							// another size is tapped.
							if (isSizeOutOfStock) {
								buyNowButton.setEnabled(false);
								String message = b
										.getString("message");
								if (message != null) {
									Toast.makeText(getActivity(), message,
											Toast.LENGTH_LONG).show();
								}
							} else {
								// In stock: buy now gives way through the animation chain.
								animateBuyNowButton();
							}
						}

						@Override
						public void onError(BijouError error, String reason) {
							// Any failure only brings back the button and shows a generic toast;
							// product and size pager keep their old state.
							buyNowButton.setClickable(true);
							Toast.makeText(getActivity(), "Error",
									Toast.LENGTH_LONG).show();
							progressDialog.dismiss();
						}

					});

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog also cancels the stock check, so no completion
							// callback updates the view afterwards; buy now can be tapped again.
							task.cancel(true);
							buyNowButton.setClickable(true);
						}
					});

			progressDialog.show();
			// The task looks up stock by product id.
			task.execute(product.getId());
			// Blocks repeat taps while the stock check runs. onComplete, onError and cancelling the
			// dialog make the button clickable again.
			buyNowButton.setClickable(false);
		}
	};

	/**
	 * Pages of zoomable product images; tapping an image closes the fragment like the close button
	 * does.
	 */
	private class ProductImagesPagerAdapter extends PagerAdapter {

		private ArrayList<String> imageUrls;

		private LayoutInflater inflater;

		public ProductImagesPagerAdapter(Context context,
				ArrayList<String> imageUrls) {
			this.imageUrls = imageUrls;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page when the data set changes, since
			// pages keep no item to match.
			return POSITION_NONE;
		}

		@Override
		public View instantiateItem(ViewGroup view, final int position) {

			View layout = inflater.inflate(R.layout.layout_extra_image, view,
					false);

			ScaleImageView image = (ScaleImageView) layout
					.findViewById(R.id.product_image);
			
			// Zoom runs from 1x to 5x, and a double tap jumps to 3x.
			image.setMaxScale(5.0f);
			image.setDoubleTapZoomScale(3.0f);
			image.setMinScale(1.0f);
			
			View progress = layout.findViewById(R.id.progress);
			
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onClose();
				}
			});
			
			// Images are decoded at 2.5 times the screen size for detail when zoomed; a 1080x1920
			// screen asks for 2700x4800.
			int[] dimen = Utils.getScreenDimensions(image.getContext());
			int width = (int) (dimen[0] * 2.5);
			int height = (int) (dimen[1] * 2.5);
			
			// The page is added to the container before its bitmap loads; the progress view is
			// passed along with the image.
			view.addView(layout);
			
			Utils.getImageBitmap(image.getContext().getApplicationContext(),
							image,
							width, height,
							imageUrls.get(position),
							progress
							);
			
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Lays out sizes as pages of up to eight buttons, two rows of four, each page built from one
	 * list made by organiseSizes.
	 */
	private class ProductSizePagerAdapter extends PagerAdapter {
		final float ITEMS_PER_PAGE = 8f;
		final float ITEMS_PER_ROW = 4f;

		/**
		 * One list per page; a page's list may end in nulls that stand for empty grid cells.
		 */
		private ArrayList<ArrayList<CustomSize>> allCustomSizes;

		private LayoutInflater inflater;

		private float scale;

		/**
		 * Shared across all pages, so only one size button in the pager is selected at a time.
		 */
		private View previouslyCheckedView;

		public ProductSizePagerAdapter(Context context,
				ArrayList<ProductSizeStock> sizes) {

			allCustomSizes = organiseSizes(sizes);

			inflater = LayoutInflater.from(context);
			scale = getResources().getDisplayMetrics().density;
		}

		@Override
		public int getCount() {
			return allCustomSizes.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ArrayList<CustomSize> customSizes = allCustomSizes.get(position);

			// Line spacing
			final int lineSpacing = (int) (6 * scale + 0.5f);
			// Set the height of each item
			final int ITEM_HEIGHT = (int) (40 * scale + 0.5f);

			LinearLayout wrapper = new LinearLayout(activity);
			LinearLayout.LayoutParams paramsWrapper = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			wrapper.setLayoutParams(paramsWrapper);
			wrapper.setOrientation(LinearLayout.VERTICAL);

			int lineNumber = 0;
			LinearLayout line = null;

			int numberOfItemsInPage = customSizes.size();

			for (int i = 0; i < numberOfItemsInPage; i++) {
				// Starts a new row at index 0 and at each multiple of four: index 0 makes
				// lineNumber 1, then index 4 makes lineNumber 2.
				if (i == 0 || i == ITEMS_PER_ROW
						|| i == (ITEMS_PER_ROW * lineNumber)) {
					lineNumber++;
					line = new LinearLayout(activity);
					LinearLayout.LayoutParams paramsLineWrapper = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					paramsLineWrapper.bottomMargin = lineSpacing;
					line.setLayoutParams(paramsLineWrapper);
					line.setOrientation(LinearLayout.HORIZONTAL);
					line.setWeightSum(1);
				}

				CustomSize customSize = customSizes.get(i);

				// Width 0 with weight 0.25 out of a weight sum of 1 gives each button a quarter of
				// the row.
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						0, ITEM_HEIGHT, 1f / ITEMS_PER_ROW);

				TextView button = (TextView) inflater.inflate(
						R.layout.layout_size_button, line, false);

				// No right margin on the last button of a row, the eighth on the page or the last
				// entry; at index 3 with lineNumber 1, 4*1-1 is 3, so that button gets none.
				if (i != (ITEMS_PER_ROW * lineNumber) - 1
						&& i != ITEMS_PER_PAGE - 1
						&& i != (numberOfItemsInPage - 1)) {
					paramsButton.rightMargin = lineSpacing;
				} else {
					paramsButton.rightMargin = 0;
				}

				button.setLayoutParams(paramsButton);

				button.setOnClickListener(onSizeClick);

				// A null padding entry becomes an invisible button, which keeps its cell so the
				// columns stay aligned.
				if (customSize != null) {
					button.setText(customSize.size.getSize().toString());
					button.setTag(customSize);
					// Out of stock is checked first, so a disabled size is never shown as
					// selected.
					if (customSize.size.getStockLevel().equals(StockLevel.out)) {
						button.setEnabled(false);
						button.setAlpha(0.35f);
					} else if (customSize.isSelected) { // Check whether it is the already selected size
						button.setSelected(true);
						previouslyCheckedView = button;
					}
				} else {
					button.setVisibility(View.INVISIBLE);
				}

				line.addView(button);

				// A row is added once it is complete, and only if its first button is visible;
				// with three sizes, the single padding entry left for a second row makes that row
				// invisible, so it is dropped.
				if ((i == (ITEMS_PER_ROW * lineNumber) - 1 || i == ITEMS_PER_PAGE - 1 || i == (numberOfItemsInPage - 1)) &&
						line.getChildCount() > 0 && line.getChildAt(0).getVisibility() == View.VISIBLE) {

						wrapper.addView(line);

				}

			}

			container.addView(wrapper);

			return wrapper;
		}

		/**
		 * Saves the tapped size's index in the full size list, moves the selected state onto this
		 * button, and enables buy now only if it is shown and the user is in the UK.
		 */
		OnClickListener onSizeClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomSize customSize = (CustomSize) v.getTag();
				ProductManager.getInstance(activity)
						.setProductUserSelectedSizeIndex(product,
								customSize.sizeIndex);

				if (previouslyCheckedView != null) {
					previouslyCheckedView.setSelected(false);
				}
				previouslyCheckedView = v;
				previouslyCheckedView.setSelected(true);

				if (buyNowButton.getVisibility() != View.GONE) {
					buyNowButton.setEnabled(Utils.isUserInUK(buyNowButton.getContext()));
				}
			}
		};

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * A size with its place in the paged grid; sizeIndex points into the product's full size
		 * list and is what a click stores.
		 */
		private class CustomSize {
			private ProductSizeStock size;
			private boolean isSelected;
			private int sizeIndex;
			private int positionInPage;
			private int pageNumber;

			public CustomSize(ProductSizeStock size, boolean isSelected,
					int sizeIndex, int positionInPage, int pageNumber) {
				this.size = size;
				this.isSelected = isSelected;
				this.sizeIndex = sizeIndex;
				this.positionInPage = positionInPage;
				this.pageNumber = pageNumber;
			}

		}

		/**
		 * Splits sizes into pages of eight, marking the stored selection and padding the last page
		 * with nulls.
		 */
		private ArrayList<ArrayList<CustomSize>> organiseSizes(
				ArrayList<ProductSizeStock> sizes) {
			ArrayList<ArrayList<CustomSize>> allSizes = new ArrayList<ArrayList<CustomSize>>();
			ArrayList<CustomSize> customSizes = new ArrayList<CustomSize>();

			int userSelectedSizeIndex = product.getUserSelectedSizeIndex();

			// A 1-based counter inside the current page; a page closes when it reaches eight or on
			// the last size, and the counter starts over.
			float positionInPage = 1;
			final int sizeCount = sizes.size();
			for (int i = 0; i < sizeCount; i++) {
				int pageNumber = allSizes.size();
				ProductSizeStock size = sizes.get(i);

				boolean isSelected = false;
				if (userSelectedSizeIndex == i) {
					isSelected = true;
				}

				CustomSize customSize = new CustomSize(size, isSelected, i,
						(int) positionInPage - 1, pageNumber);

				customSizes.add(customSize);

				// Example with ten sizes: sizes 0 to 7 fill page 0; sizes 8 and 9 form page 1,
				// where the counter ends at 2.
				if (positionInPage == ITEMS_PER_PAGE
						|| positionInPage == sizeCount ||
						i == (sizeCount - 1)) {
					if ((positionInPage == sizeCount || i == (sizeCount - 1)) &&
							positionInPage != 0) {
						// Add null objects to the array to make up the empty spaces in the last page
						int missingSizes = ((int) ITEMS_PER_PAGE) % (int) positionInPage;
						for (int j = 0; j < missingSizes; j++) {
							customSizes.add(null);
						}
					}
					positionInPage = 1;

					allSizes.add(customSizes);
					customSizes = new ArrayList<CustomSize>();
				} else {
					positionInPage++;
				}
			}

			return allSizes;
		}

	}

	/**
	 * Used by the split and second fade animations; the first fade runs for 100 ms.
	 */
	private int animationDuration = 200;

	/**
	 * Fade out the buy now button, then run the split and wrapper fade
	 * animations.
	 */
	private void animateBuyNowButton() {
		// Fades buy now out over 100 ms; only when that ends do the two splits and the wrapper
		// fade start together.
		ObjectAnimator firstFadeAnimation = ObjectAnimator.ofFloat(
				buyNowButton, "alpha", 1f, 0f);
		firstFadeAnimation.setDuration(100);
		
		firstFadeAnimation.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				// The button can't be clicked while fading; a cancelled fade restores its click
				// and opacity.
				buyNowButton.setClickable(false);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				animateSplit();
				animateSplit2();
				animateSecondFade();
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				buyNowButton.setClickable(true);
				buyNowButton.setAlpha(1);
			}
		});

		firstFadeAnimation.start();
	}

	/**
	 * Hides buy now, then animates the first splitter's x from 0 to 10dp and sets its width each
	 * frame to the animated fraction of 10dp; at density 2 that is 20 pixels, so 10 pixels halfway
	 * through.
	 */
	private void animateSplit() {
		buyNowButton.setVisibility(View.GONE);
		final float widthOfSpacing = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		ObjectAnimator splitAnimation = ObjectAnimator.ofFloat(viewSplitter, "x", 0, widthOfSpacing);
		splitAnimation.setDuration(animationDuration);
		splitAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float percentComplete = animation.getAnimatedFraction();
				ViewGroup.LayoutParams params = viewSplitter
						.getLayoutParams();
				params.width = (int) (percentComplete * widthOfSpacing);
				viewSplitter.setLayoutParams(params);
				viewSplitter.invalidate();
			}
		});
		splitAnimation.start();
	}

	/**
	 * Does the same for the second splitter; setting buy now to GONE again has no further effect.
	 */
	private void animateSplit2() {
		buyNowButton.setVisibility(View.GONE);
		final float widthOfSpacing = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		ObjectAnimator splitAnimation = ObjectAnimator.ofFloat(viewSplitter2, "x", 0, widthOfSpacing);
		splitAnimation.setDuration(animationDuration);
		splitAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float percentComplete = animation.getAnimatedFraction();
				ViewGroup.LayoutParams params = viewSplitter2
						.getLayoutParams();
				params.width = (int) (percentComplete * widthOfSpacing);
				viewSplitter2.setLayoutParams(params);
				viewSplitter2.invalidate();
			}
		});
		splitAnimation.start();
	}

	/**
	 * Fades the wrapper out over 200 ms and then makes it GONE, so it no longer takes up layout
	 * space.
	 */
	private void animateSecondFade() {
		ObjectAnimator secondFadeAnimation = ObjectAnimator.ofFloat(
				viewWrapper, "alpha", 1f, 0f);
		secondFadeAnimation.setDuration(animationDuration);
		secondFadeAnimation.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				viewWrapper.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		
		secondFadeAnimation.start();
	}

}
