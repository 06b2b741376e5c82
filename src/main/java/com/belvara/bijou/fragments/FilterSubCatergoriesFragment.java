/*
 * Shows the child categories of one top-level category as a paged grid of toggle buttons, twelve
 * per page in three rows of four, and tracks which ones the user picks. The arguments supply the
 * top-level id and the subcategories already active; onActivityCreated keeps only children whose
 * gender matches the filter's or is unisex and hands them to the inner pager adapter. The adapter
 * splits them into pages, marks the preselected ones, and keeps a running list of active
 * categories that every tap updates before the new count is reported to the listener.
 * getSelectedCatagories reads that list, so onActivityCreated must have run first.
 */
package com.belvara.bijou.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.views.DiamondPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FilterSubCatergoriesFragment extends Fragment {
    private ViewPager categoriesPager;
    private DiamondPageIndicator pageIndicator;
    private Activity activity;
    private ProductCategoryPagerAdapter categoryPagerAdapter;
    private ProductManager productManager;
    private View mainView;
    /**
     * Id read from the "MainCatagoryId" argument and passed back with every click notification.
     */
    private String superCatagoryId;
    private OnSubcategoryClickedListener onSubcategoryClickedListener;

    /**
     * Called after each toggle with the top-level category id and the number of subcategories now
     * active on this screen.
     */
    public interface OnSubcategoryClickedListener {
        void onClick(String superCategoryId, int numberSelected);
    }

    public void setOnSubcategoryClickedListener(OnSubcategoryClickedListener listener) {
        this.onSubcategoryClickedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_filter_subcategories, container, false);

        ViewTreeObserver viewTreeObserver = mainView.getViewTreeObserver();

        // Runs on every layout pass, so the pivot follows size changes; pinning it to the
        // bottom-left corner makes scale or rotation of this view anchor there.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float height = mainView.getMeasuredHeight();
                mainView.setPivotX(0.0f);
                mainView.setPivotY(height);
            }
        });

        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        categoriesPager = (ViewPager) view.findViewById(R.id.catagory_pager);
        pageIndicator = (DiamondPageIndicator) view.findViewById(R.id.catagory_pager_indicator);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing; keeps clicks from reaching views behind this one
            }
        });

        // Returning false leaves the touch unconsumed, so normal handling, including the click
        // listener above, still runs.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity is set in onAttach, which runs before onActivityCreated, so it is available
        // here.
        productManager = ProductManager.getInstance(activity);

        superCatagoryId = getArguments().getString("MainCatagoryId");

        // Arguments restored from a parcel hold a plain Parcelable array, so it is copied.
        Parcelable[] activeSubcategories = getArguments().getParcelableArray("ActiveSubcatagories");
        // Arrays.copyOf with Category[].class throws ArrayStoreException if any element is not a
        // Category.
        Category[] activeSubcategoryIds =
                Arrays.copyOf(activeSubcategories, activeSubcategories.length, Category[].class);

        Category mainCatagory = productManager.getTopLevelCategory(superCatagoryId);
        ArrayList<Category> allSubcategories = mainCatagory.getChildren();
        Gender selectedGender = productManager.getFilter().getGender();

        // filter out subcatagories unrelated to the selected gender
        ArrayList<Category> subcategories = new ArrayList<>();

        for (Category category : allSubcategories) {
            if (category.getGender().equals(selectedGender)
                    || category.getGender().equals(Gender.unisex)) {
                subcategories.add(category);
            }
        }

        categoryPagerAdapter = new ProductCategoryPagerAdapter(activity, subcategories, activeSubcategoryIds);

        // A limit equal to the subcategory count is at least the page count, so the pager keeps
        // every page's views alive instead of destroying and rebuilding them.
        categoriesPager.setOffscreenPageLimit(subcategories.size());

        categoriesPager.setAdapter(categoryPagerAdapter);

        pageIndicator.setViewPager(categoriesPager);

        // With a single page there is nothing to page through, so the indicator is hidden and its
        // space reclaimed.
        if (categoryPagerAdapter.getCount() == 1) {
            pageIndicator.setVisibility(View.GONE);

            // Remove the page indicators height from the viewpagers height to prevent
            // unnecessary layout space
            int pageIndicatorHeight = pageIndicator.getLayoutParams().height;

            // Works on the declared layout param heights, shrinking the pager by exactly the
            // indicator's declared height.
            categoriesPager.getLayoutParams().height =
                    categoriesPager.getLayoutParams().height - pageIndicatorHeight;

            categoriesPager.requestLayout();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Copies the adapter's live active list into a new set, so duplicate entries collapse and
     * later taps do not change the returned set.
     */
    public Set<Category> getSelectedCatagories() {
        ArrayList<Category> selectedCategories = categoryPagerAdapter.getSelectedItems();
        Set<Category> newCats = new HashSet<>();

        for (Category category : selectedCategories) {
            newCats.add(category);
        }

        return newCats;
    }

    /**
     * Each page is a view built in instantiateItem from a list of CustomCategory entries, padded
     * with nulls that become invisible buttons to keep the grid shape.
     */
    private class ProductCategoryPagerAdapter extends PagerAdapter {
        private ArrayList<ArrayList<CustomCategory>> categoryPages;
        /**
         * Categories currently selected; filled with the preselected ones while the constructor
         * organises pages, then updated by each tap.
         */
        private ArrayList<Category> activeCategories = new ArrayList<>();
        private LayoutInflater inflater;

        // final variables for layout dimensions
        final float SCALE = getResources().getDisplayMetrics().density;
        /**
         * ITEMS_PER_PAGE below is therefore 12; page splitting in organiseSubCatagories and row
         * breaks in instantiateItem both rely on these counts.
         */
        final float ROWS = 3f, ITEMS_PER_ROW = 4f;
        /**
         * Dimensions in dp are converted to pixels with the screen density, most of them rounded
         * by adding 0.5; at density 2, PADDING_BETWEEN is (int) 12.5 = 12 and ITEM_HEIGHT is 64.
         */
        final int PADDING_AROUND = (int)(14*SCALE), PADDING_BETWEEN = (int)(6*SCALE + 0.5f),
        PADDING_WITHIN = (int)(4*SCALE + 0.5f), ITEM_HEIGHT = (int)(32*SCALE + 0.5f);
        final float ITEMS_PER_PAGE = ROWS * ITEMS_PER_ROW;

        /**
         * The tag is the same CustomCategory object held in the page data, so flipping its
         * isSelected here survives the page being rebuilt.
         */
        View.OnClickListener onCategoryClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomCategory customCategory = (CustomCategory) v.getTag();

                boolean newSelectedState = !customCategory.isSelected;
                Category category = customCategory.category;

                customCategory.isSelected = newSelectedState;
                v.setTag(customCategory);
                v.setSelected(newSelectedState);

                // Since every tap flips the state, adding on select and removing on deselect keeps
                // activeCategories in step with the buttons.
                if (newSelectedState) {
                    activeCategories.add(category);
                } else {
                    activeCategories.remove(category);
                }

                if (onSubcategoryClickedListener != null) {
                    onSubcategoryClickedListener.onClick(superCatagoryId, activeCategories.size());
                }
            }
        };

        /**
         * The outer fragment's resources are read as the fields initialise, so the adapter must be
         * created while the fragment is attached.
         */
        public ProductCategoryPagerAdapter(
                Context context,
                ArrayList<Category> subcategories,
                Category[] activeSubcatagories) {

            // activeCategories is initialised before this body runs, so organiseSubCatagories can
            // record preselected categories in it.
            categoryPages = organiseSubCatagories(subcategories, activeSubcatagories);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One page per list built in organiseSubCatagories; zero when no subcategories are
            // shown.
            return categoryPages.size();
        }

        public ArrayList<Category> getSelectedItems() {
            // Returns the live list itself, not a copy.
            return activeCategories;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup group, int position) {
            ArrayList<CustomCategory> customCategories = categoryPages.get(position);

            // Create two layouts, a wrapper and a row layout. The wrapper contains all the row
            // layouts and will completely fill the page. Each row contains one line of
            // buttons. Each button shows one subcategory.
            LinearLayout wrapper, row = null;


            // Wrapping layout initialisation
            wrapper = new LinearLayout(activity);
            LinearLayout.LayoutParams paramsWrapper =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

            wrapper.setLayoutParams(paramsWrapper);
            wrapper.setPadding(PADDING_AROUND, PADDING_AROUND, PADDING_AROUND, 0);

            wrapper.setOrientation(LinearLayout.VERTICAL);

            // Button layout initialisation and population
            int numberOfItemsInPage = customCategories.size();
            // Adds the remainder modulo 4 as extra slots; a last page of 5 categories padded to 7
            // entries gets 7 + 3 = 10 slots, laid out as rows of 4, 4 and 2.
            numberOfItemsInPage = numberOfItemsInPage + (int)(numberOfItemsInPage % ITEMS_PER_ROW);
            int lineNumber = 0;

            for (int i = 0; i < numberOfItemsInPage; i++) {
                // start a new row at the beginning of each line
                if (i == 0 || i == ITEMS_PER_ROW || i == (ITEMS_PER_ROW * lineNumber)) {
                    // Rows start at slots 0, 4 and 8; lineNumber counts the rows begun so far and
                    // drives the end-of-row checks below.
                    lineNumber ++;
                    row = new LinearLayout(activity);
                    LinearLayout.LayoutParams paramsLineWrapper =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsLineWrapper.bottomMargin = PADDING_BETWEEN;

                    row.setLayoutParams(paramsLineWrapper);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setWeightSum(1);
                }

                CustomCategory customCategory = null;

                // Slots past the end of the page list land here and stay null, just like the
                // padding entries.
                try { customCategory = customCategories.get(i); }
                catch (IndexOutOfBoundsException e) { }

                // weight sum of each layout is 1, and each item has a 0.25 weight, allowing
                //   the layout to be modeled and populated with ease
                LinearLayout.LayoutParams paramsButton =
                        new LinearLayout.LayoutParams(
                                0,
                                ITEM_HEIGHT,
                                0.25f);

                TextView button = (TextView) inflater.inflate(
                        R.layout.layout_size_button,
                        row,
                        false);

                // buttons get a fixed right margin for equal spacing, except the last
                //   button of a row
                if (
                        i != (ITEMS_PER_ROW * lineNumber) - 1 &&
                        i != 11 && // on [0-11] index, 11 is the last item on the page
                        i != numberOfItemsInPage - 1)
                {
                    // Only gaps between buttons get a margin; the last slot of a row, slot 11 and
                    // the final slot get none, so rows end flush with the page padding.
                    paramsButton.rightMargin = PADDING_BETWEEN;
                } else {
                    paramsButton.rightMargin = 0;
                }

                button.setPadding(
                        PADDING_WITHIN,
                        PADDING_WITHIN,
                        PADDING_WITHIN,
                        PADDING_WITHIN);

                button.setLayoutParams(paramsButton);
                button.setOnClickListener(onCategoryClick);

                // Null slots keep their space but are invisible, so the visible buttons keep their
                // column width.
                if (customCategory != null) {
                    if (customCategory.isSelected) {
                        button.setSelected(true);
                    }

                    button.setTag(customCategory);
                    button.setText(customCategory.category.getName());
                } else {
                    button.setVisibility(View.INVISIBLE);
                }

                row.addView(button);

                // Uses the same end-of-row rule as the margin, so each row is attached once, right
                // after its last button.
                if (i == (ITEMS_PER_ROW * lineNumber) - 1 ||
                    i == 11 || // on [0-11] index, 11 is the last item on the page
                    i == numberOfItemsInPage - 1)
                {
                    wrapper.addView(row);
                }

            }

            // The pager holds this page view until destroyItem removes it.
            group.addView(wrapper);
            return wrapper;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the wrapper returned by instantiateItem, so removing it drops the
            // whole page.
            container.removeView((View) object);
        }

        /**
         * Matching uses String.contains, so a subcategory counts as active when any active id
         * occurs within its own id; the loop stops at the first hit.
         */
        private boolean isSubcategorySelected(
                Category subcategory,
                Category[] activeSubcategories) {
            boolean isSelected = false;

            for (int j = 0; j < activeSubcategories.length; j++) {
                if (subcategory.getId().contains(activeSubcategories[j].getId())) {
                    isSelected = true;
                    break;
                }
            }

            return isSelected;
        }

        /**
         * Splits the subcategories into pages of CustomCategory items and pads the last page
         * with null entries.
         *
         * @param  allSubcategories    the subcategories to show
         * @param  activeSubcatagories the subcatagories that are active in the current filter
         */
        private ArrayList<ArrayList<CustomCategory>> organiseSubCatagories(
                ArrayList<Category> allSubcategories,
                Category[] activeSubcatagories) {

            // Completed pages; customCatagories gathers the page currently being filled.
            ArrayList<ArrayList<CustomCategory>> allCatagories = new ArrayList<>();
            ArrayList<CustomCategory> customCatagories = new ArrayList<>();

            // 1-based position of the current item on its page, reset to 1 after each page closes.
            int catagoryNumberOnPage = 1;
            int size = allSubcategories.size();

            for (int i = 0; i < size; i++) {
                int page = allCatagories.size();

                Category subcategory = allSubcategories.get(i);

                boolean alreadySelected = isSubcategorySelected(subcategory, activeSubcatagories);

                CustomCategory customCategory =
                        new CustomCategory(
                                subcategory,
                                alreadySelected,
                                i,
                                catagoryNumberOnPage - 1,
                                page
                        );

                customCatagories.add(customCategory);

                // Preselected categories start in the active list, so the first count reported
                // after a tap includes them.
                if (alreadySelected) {
                    activeCategories.add(subcategory);
                }

                // close the page when it is full or the last subcatagory was reached
                if (catagoryNumberOnPage == ITEMS_PER_PAGE ||
                    catagoryNumberOnPage == size ||
                    i == size-1)
                {
                    // pad the last page with empty items
                    if ((catagoryNumberOnPage == size || i == size-1) &&
                        catagoryNumberOnPage != 0)
                    {
                        // Pads by 12 modulo the item count on the last page: 5 items get 2 nulls,
                        // while 3, 6 or 12 items get none.
                        int missingCategories = (int)(ITEMS_PER_PAGE % catagoryNumberOnPage);

                        for (int j = 0; j < missingCategories; j++) {
                            customCatagories.add(null);
                        }
                    }

                    // Page boundaries: 14 subcategories close one page at item 12 and a second at
                    // the last item, which holds 2 and gets 12 % 2 = 0 padding.
                    catagoryNumberOnPage = 1;
                    allCatagories.add(customCatagories);
                    customCatagories = new ArrayList<>();
                } else {
                    catagoryNumberOnPage++;
                }
            }

            return allCatagories;
        }

        /**
         * Pairs a category with its mutable selection flag; the same instance serves as a page
         * entry and as a button tag.
         */
        private class CustomCategory {
            private Category category;
            private boolean isSelected;

            public CustomCategory(
                    Category category,
                    boolean alreadySelected,
                    int itemIndex,
                    int catagoryNumberOnPage,
                    int pageId) {

                this.category = category;
                this.isSelected = alreadySelected;
            }
        }

    }
}
