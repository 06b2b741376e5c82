/*
 * Drives the four top-level category buttons of the filter panel and a sliding panel of
 * subcategories beneath them. setUpCategories reads the shared filter from ProductManager, picks
 * button images by gender, and splits the filter's active categories into per-button sets held in
 * activeCatagoryLists. Each button gets a SelectableCategory tag and the shared click listener.
 * Clicking a button with children swaps in a FilterSubCatergoriesFragment seeded from that map and
 * grows the wrapper if no panel was open. Clicking the open button again, or a childless one,
 * collapses the panel after saving its picks back into the map. save merges every set in the map
 * and writes the result to the filter only when it differs from what the filter held.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.CategoryEnum;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.ProductManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterCatergoriesFragment extends BaseSettingsFragment {

	/**
	 * Stored as each button's view tag, and the listeners read categoryEnum from it to learn which
	 * top-level category a button stands for. isSelected is written only at setup; later toggles
	 * use the view's own selected state instead.
	 */
	public class SelectableCategory {
		public CategoryEnum categoryEnum;
		public boolean isSelected;
	}

	private ProductManager productManager;
	private ImageView clothesBtn;
	private ImageView shoeBtn;
	private ImageView bagBtn;
	private ImageView acessoriesBtn;
	/**
	 * Button whose subcategory panel is open, or null when none is open; a second click on this
	 * same button closes the panel.
	 */
	private View prevSelectedView;

	private LinearLayout subCatagoriesWrapper;

	/**
	 * Open subcategory fragment; it is null when the panel is closed or collapsing, and
	 * replaceSubCategories uses that null to decide whether to animate the wrapper open.
	 */
	private FilterSubCatergoriesFragment subCatagoriesFragment;
	private ArrayList<View> categoryButtons = new ArrayList<View>();
	/**
	 * Maps a top-level id (a CategoryEnum's toString) to the subcategories picked under it. It is
	 * the only source save reads, and setUpCategories rebuilds it from the filter.
	 */
	HashMap<String, Set<Category>> activeCatagoryLists = new HashMap<String, Set<Category>>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_filter_categories, container, false);
	}

	/**
	 * The views must be bound before setUpCategories runs, because it sets images, tags and
	 * listeners on them.
	 */
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		clothesBtn = (ImageView) v.findViewById(R.id.filter_dress_btn);
		shoeBtn = (ImageView) v.findViewById(R.id.filter_shoe_btn);
		bagBtn = (ImageView) v.findViewById(R.id.filter_bag_btn);
		acessoriesBtn = (ImageView) v.findViewById(R.id.filter_accesories_btn);
		subCatagoriesWrapper = (LinearLayout) v.findViewById(R.id.sub_catagories_wrapper);
		productManager = ProductManager.getInstance(v.getContext());
		setUpCategories();

	}

	/**
	 * FilterFragment also calls this after a gender change to redraw images and selection for the
	 * new gender. The map is replaced, so picks not yet written to the filter are dropped.
	 */
	public void setUpCategories () {
		activeCatagoryLists = new HashMap<String, Set<Category>>();

		Filter filter = productManager.getFilter();
		Gender selectedGender = filter.getGender();
		// For a gender other than men or women, the button images are left unchanged.
		if (selectedGender.equals(Gender.men)){
			clothesBtn.setImageResource(R.drawable.button_category_clothes_men);
			shoeBtn.setImageResource(R.drawable.button_category_shoes_men);
			bagBtn.setImageResource(R.drawable.button_category_bags_men);
			acessoriesBtn.setImageResource(R.drawable.button_category_accessories_men);
		}else if (selectedGender.equals(Gender.women)){
			clothesBtn.setImageResource(R.drawable.button_category_clothes_women);
			shoeBtn.setImageResource(R.drawable.button_category_shoes_women);
			bagBtn.setImageResource(R.drawable.button_category_bags_women);
			acessoriesBtn.setImageResource(R.drawable.button_category_accessories_women);
		}

		Set<Category> activeCategories = filter.getGenderSpecificCategories();

		final List<String> topLevelCategoryIds = CategoryEnum.getCatagoryList();

		// Each id is handed to setUpCategoryButton; an id matching none of the four buttons is
		// skipped there.
		for (String topLevelCategoryId : topLevelCategoryIds) {
			boolean isActive = isTopLevelCategoryButtonActive(topLevelCategoryId, activeCategories);
			setUpCategoryButton(topLevelCategoryId, isActive);
		}
	}

	/**
	 * Matching is by substring: any active subcategory whose id contains the top-level id counts
	 * under it, and one match makes the button active. As a side effect, the matched subset is
	 * stored in activeCatagoryLists even when it is empty. With null or empty input nothing is
	 * stored and the result is false.
	 */
	private boolean isTopLevelCategoryButtonActive(String topLevelCategoryId, Set<Category> activeSubcategories) {
		boolean result = false;
		if (activeSubcategories != null && !activeSubcategories.isEmpty()) {
			Set<Category> subset = new HashSet<>();
			for (Category activeSubcategory : activeSubcategories) {
				if (activeSubcategory.getId().contains(topLevelCategoryId)) {
					result = true;
					subset.add(activeSubcategory);
				}
			}
			activeCatagoryLists.put(topLevelCategoryId, subset);
		}
		return result;
	}

	/**
	 * Pairs the id with its button and records the button in categoryButtons, which the
	 * subcategory listener scans to update selection.
	 */
	private void setUpCategoryButton(String topLevelCategoryId, boolean isSelected) {
		if (topLevelCategoryId.equals(CategoryEnum.clothes.toString())) {
			setupButton(clothesBtn, isSelected, CategoryEnum.clothes);
			categoryButtons.add(clothesBtn);
		} else if (topLevelCategoryId.equals(CategoryEnum.bags.toString())) {
			setupButton(bagBtn, isSelected, CategoryEnum.bags);
			categoryButtons.add(bagBtn);
		} else if (topLevelCategoryId.equals(CategoryEnum.shoes.toString())) {
			setupButton(shoeBtn, isSelected, CategoryEnum.shoes);
			categoryButtons.add(shoeBtn);
		} else if (topLevelCategoryId.equals(CategoryEnum.accessories.toString())) {
			setupButton(acessoriesBtn, isSelected, CategoryEnum.accessories);
			categoryButtons.add(acessoriesBtn);
		}
	}

	/**
	 * The shared click listener casts the tag to SelectableCategory, so every button passed here
	 * must be tagged before it can be clicked.
	 */
	private void setupButton(View view, boolean isSelected, CategoryEnum category) {
		view.setOnClickListener(onOpenCategoryClick);
		SelectableCategory selectableCategory = new SelectableCategory();
		selectableCategory.isSelected = isSelected;
		selectableCategory.categoryEnum = category;
		view.setTag(selectableCategory);
		view.setSelected(isSelected);
	}

	/**
	 * The picks of the panel being replaced are saved under oldCategoryId first, because the
	 * fragment reference is overwritten below. The grow animation is built only when no panel is
	 * open; switching between categories keeps the current height.
	 */
	private void replaceSubCategories (String oldCategoryId, String mainCategoryId) {
		saveCatagories(oldCategoryId);
		ValueAnimator anim = null;
		if (subCatagoriesFragment == null) {
			float SCALE = getResources().getDisplayMetrics().density;
			// The target height is 152 dp in pixels; at density 2.0 this gives 152*2 - 0.5 =
			// 303.5, which is truncated to 303.
			int newHeight = (int) (152*SCALE - 0.5f);

			// The animation runs from the wrapper's current measured height, and each frame writes
			// the value into its layout params so the wrapper resizes.
			anim = ValueAnimator.ofInt(subCatagoriesWrapper.getMeasuredHeight(), newHeight);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int val = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = subCatagoriesWrapper.getLayoutParams();
					layoutParams.height = val;
					subCatagoriesWrapper.setLayoutParams(layoutParams);
				}
			});
			anim.setDuration(300);
			anim.setStartDelay(30);
		}

		Bundle args = new Bundle();
		args.putString("MainCatagoryId", mainCategoryId);

		// The new fragment receives this category's stored picks as a parcelable array, or an
		// empty array when the map has no entry.
		Set<Category> activeSubcatSet = activeCatagoryLists.get(mainCategoryId);
		Category [] activeSubcats;
		if (activeSubcatSet != null) {
			activeSubcats = activeSubcatSet.toArray(new Category[activeSubcatSet.size()]);
		} else {
			activeSubcats = new Category[0];
		}
		args.putParcelableArray("ActiveSubcatagories", activeSubcats);

		FragmentManager fm = getFragmentManager();
		subCatagoriesFragment = new FilterSubCatergoriesFragment();
		subCatagoriesFragment.setOnSubcategoryClickedListener(onSubcategoryClickedListener);
		subCatagoriesFragment.setArguments(args);

		// The animation starts only after the replace is committed, so the wrapper grows while the
		// new fragment is being attached.
		fm.beginTransaction().replace(subCatagoriesWrapper.getId(), subCatagoriesFragment).commit();


		if (anim != null) {
			anim.start();
		}
	}

	/**
	 * Copies the open fragment's current selection into the map under the given id. It does
	 * nothing when no panel is open or the id is null, as on the first click.
	 */
	private void saveCatagories (String oldCategoryId) {
		if (subCatagoriesFragment != null && oldCategoryId != null) {
			Set<Category> cats = subCatagoriesFragment.getSelectedCatagories();
			activeCatagoryLists.put(oldCategoryId, cats);
		}
	}

	private View.OnClickListener onOpenCategoryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The previously focused button loses its focused background before the decision, so
			// only the newly opened button ends up highlighted.
			String selectedCategoryId = ((SelectableCategory)v.getTag()).categoryEnum.toString();
			String previousCategoryId = null;
			if (prevSelectedView != null) {
				previousCategoryId = ((SelectableCategory)prevSelectedView.getTag()).categoryEnum.toString();
				prevSelectedView.setBackgroundResource(R.drawable.btn_category_unfocused);
			}

			// Buttons are compared by view id, so clicking the button that is already open
			// collapses its panel.
			if (prevSelectedView != null && prevSelectedView.getId() == v.getId()) {
				closeSubCatagories();
			}else {
				Category cat = productManager.getTopLevelCategory(selectedCategoryId);
				// Only a category that ProductManager returns with at least one child opens a
				// panel; a missing or childless category toggles directly instead.
				if (cat != null && cat.getChildren().size() > 0) {
					replaceSubCategories(previousCategoryId, selectedCategoryId);
					v.setBackgroundResource(R.drawable.btn_category_focused);
					prevSelectedView = v;
				} else {
					// Category without subcategories toggles directly
					Set<Category> singleCat = new HashSet<Category>();
					// If the button is already selected, its entry is dropped so save leaves it
					// out. Otherwise the entry becomes a set holding only the top-level category
					// itself.
					if (v.isSelected()) {
						activeCatagoryLists.remove(selectedCategoryId);
					} else {
						Category category = ProductManager.getInstance(v.getContext()).getTopLevelCategory(selectedCategoryId);
						singleCat.add(category);
						activeCatagoryLists.put(selectedCategoryId, singleCat);
					}
					v.setSelected(!v.isSelected());
					// Closing here also saves and collapses any panel left open from another
					// category.
					closeSubCatagories();
				}
			}
		}
	};

	/**
	 * Stores the open category's picks before the panel collapses. The reference is cleared at
	 * once, so a category opened during the collapse gets a new panel that grows again; the
	 * closing fragment is removed when the collapse ends.
	 */
	private void closeSubCatagories () {
		if (prevSelectedView != null) {
			prevSelectedView.setBackgroundResource(R.drawable.btn_category_unfocused);
			CategoryEnum oldCategoryEnum = ((SelectableCategory)prevSelectedView.getTag()).categoryEnum;
			saveCatagories(oldCategoryEnum.toString());
			prevSelectedView = null;
		}

		if (subCatagoriesFragment != null) {
			final FilterSubCatergoriesFragment closingFragment = subCatagoriesFragment;
			subCatagoriesFragment = null;
			ValueAnimator anim = ValueAnimator.ofInt(subCatagoriesWrapper.getMeasuredHeight(), 0);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int val = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = subCatagoriesWrapper.getLayoutParams();
					layoutParams.height = val;
					subCatagoriesWrapper.setLayoutParams(layoutParams);
				}
			});
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					FragmentManager fm = getFragmentManager();
					fm.beginTransaction().remove(closingFragment).commit();
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			anim.setDuration(300);
			anim.start();
		}
	}

	/**
	 * The subcategory fragment reports a top-level id and its pick count. A positive count selects
	 * the matching button and zero clears it. Only the button's look changes here; the map is
	 * updated later by saveCatagories.
	 */
	private FilterSubCatergoriesFragment.OnSubcategoryClickedListener onSubcategoryClickedListener = new FilterSubCatergoriesFragment.OnSubcategoryClickedListener() {
		@Override
		public void onClick(String superCategoryId, int count) {
			boolean selected = (count>0 ? true: false);

			for (View button : categoryButtons) {
				String viewCatId = ((SelectableCategory)button.getTag()).categoryEnum.toString();
				if (viewCatId.equals(superCategoryId)) {
					button.setSelected(selected);
				}
			}
		}
	};

	/**
	 * Unions every non-empty set in the map. Empty sets, such as those stored by
	 * isTopLevelCategoryButtonActive or left by a panel with nothing picked, add nothing, and the
	 * HashSet removes duplicate categories.
	 */
	private Set<Category> getFinalSetOfSelectedCategories () {

		ArrayList<Set<Category>> catsList = new ArrayList<Set<Category>>(activeCatagoryLists.values());
		Set<Category> finalCategoryIds = new HashSet<Category>();

		for (Set<Category> cats : catsList) {
			if (cats.size() > 0) {
				finalCategoryIds.addAll(cats);
			}
		}
		return finalCategoryIds;
	}

	/**
	 * Closing the panel first moves its current picks into the map before the merge. The filter is
	 * written, and true returned, only when the merged set differs from the filter's
	 * gender-specific categories.
	 */
	@Override
	public boolean save(Filter filter) {

		closeSubCatagories();
		boolean changed;
		Set<Category> orgCats = filter.getGenderSpecificCategories();

		Set<Category> newCats = getFinalSetOfSelectedCategories();

		if (!isIdenticalSet(orgCats, newCats)) {
			changed = true;
		} else {
			changed = false;
		}
		if (changed) {
			filter.setCategories(newCats);
		}
		return changed;
	}

	/**
	 * When the sizes match, each col1 item is removed from a copy of col2, and the first item
	 * missing from the copy returns false. Because sets hold no duplicates, equal size with every
	 * item found means equal contents. For example, {a,b} against {b,c} has size 2 on both sides
	 * but a is not found, so the result is false.
	 */
	private boolean isIdenticalSet(Set<Category> col1, Set<Category> col2) {
		boolean identical = false;
		if (col1.size() == col2.size()) {

			Set<Category> clone = new HashSet<Category>(col2);

			for (Category item : col1) {
				if (clone.contains(item)) {
					clone.remove(item);
				} else {
					return identical;
				}
			}
			identical = true;
		}
		return identical;
	}

}
