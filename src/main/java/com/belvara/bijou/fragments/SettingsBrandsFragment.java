/*
 * Lets the user pick which brands to include in a filter. Brands are read from a database on a
 * background thread, sorted by name with one promoted brand moved to the front, and shown in a
 * list with sticky letter headers. Each row toggles a brand's active flag, and a button flips
 * every displayed brand at once. A search bar feeds the adapter's filter, which narrows the
 * displayed list while a master list keeps every brand; both lists hold the same Brand objects, so
 * flags set while searching are kept. save turns the active flags into the filter's brand set and
 * writes each flag back to the database.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.db.BrandDataSource;
import com.belvara.bijou.data.model.Brand;
import com.belvara.bijou.data.model.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SettingsBrandsFragment extends BaseSettingsFragment {

    /**
     * Null until loading finishes with at least one brand; the listeners and save check it before
     * use.
     */
    private BrandsAdapter adapter;
    private StickyListHeadersListView listView;
    private TextView selectDeselectButton, subtitle;
    /**
     * Running count of active brands in the displayed list. It is compared with adapter.getCount(),
     * so it must change whenever a flag or the displayed list changes, or the select-all label goes
     * out of step.
     */
    private int numberOfSelectedItems = 0;
    /**
     * Set by the load task when the promoted brand was found and moved to index 0; the header
     * methods then give position 0 its own header.
     */
    private boolean isPromoted = false;
    private View closeSearchButton, openSearchButton, defaultLayout, searchLayout;
    private OnSearchPressed onSearchPressed;
    private EditText searchBar;
    private ProgressBar progress;
    /**
     * Bound to the looper of the thread that creates the fragment; it runs the delayed search-bar
     * steps.
     */
    private Handler handler = new Handler();

    /**
     * Select-all/none toggle. The button's tag is true when every displayed brand is active, so a
     * click inverts it and applies the new state to the displayed list only; while a search is
     * open, hidden brands keep their flags.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Neither the tag nor the adapter exists before the brands have loaded.
            if (adapter == null) {
                return;
            }
            boolean isSelected = !(boolean) v.getTag();
            ArrayList<Brand> brands = adapter.getList();
            for (Brand brand : brands) {
                brand.setIsActive(isSelected);
            }
            // The count can be set directly because every displayed brand now has the same flag.
            if (isSelected) {
                numberOfSelectedItems = brands.size();
            } else {
                numberOfSelectedItems = 0;
            }
            setSelectDeselectButton(isSelected);
            adapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener onOpenSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleSearchView();
        }
    };
    private View.OnClickListener onCloseSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the query right away makes the filter restore the full list; the delayed
            // close step clears it again.
            toggleSearchView();
            searchBar.setText("");
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change starts an asynchronous filter pass using the whole current text, not
            // just the edit.
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_brands, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (StickyListHeadersListView) view.findViewById(R.id.brands_list);
        listView.setFastScrollEnabled(true);
        selectDeselectButton = (TextView) view.findViewById(R.id.selct_deselet_button);
        selectDeselectButton.setOnClickListener(onClick);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        closeSearchButton = view.findViewById(R.id.close_search);
        openSearchButton = view.findViewById(R.id.open_search);
        searchBar = (EditText) view.findViewById(R.id.search_bar);
        searchBar.addTextChangedListener(textWatcher);
        openSearchButton.setOnClickListener(onOpenSearchClick);
        closeSearchButton.setOnClickListener(onCloseSearchClick);
        defaultLayout = view.findViewById(R.id.default_layout);
        searchLayout = view.findViewById(R.id.search_layout);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        // Loading comes last because onPostExecute uses listView, progress and the header controls
        // found above.
        loadBrands();
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            onSearchPressed = (OnSearchPressed) activity;
        } catch (Exception ex) {

        }
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // The delayed search toggles would otherwise run after the screen has gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        onSearchPressed = null;
        super.onDetach();
    }

    /**
     * Closing hides the keyboard first and swaps the layouts after 350 ms; opening swaps them at
     * once, focuses the bar and forces the keyboard after 550 ms. Both paths notify the host
     * through onSearchPressed.
     */
    public void toggleSearchView() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchLayout.setVisibility(View.INVISIBLE);
                    defaultLayout.setVisibility(View.VISIBLE);
                    searchBar.setText("");
                    onSearchPressed.onSearchPressed();
                }
            }, 350);
        } else {
            onSearchPressed.onSearchPressed();
            defaultLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchBar.requestFocus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }, 550);
        }
    }

    /**
     * The tag mirrors the label: true shows "select none". onClick reads it.
     */
    private void setSelectDeselectButton(boolean isSelectedAll) {
        if (isSelectedAll) {
            selectDeselectButton.setText(R.string.button_select_none);
        } else {
            selectDeselectButton.setText(R.string.button_select_all);
        }
        selectDeselectButton.setTag(isSelectedAll);
    }

    private void loadBrands() {
        new AsyncTask<Void, Void, ArrayList<Brand>>() {
            @Override
            protected ArrayList<Brand> doInBackground(Void... params) {
                // If opening the source fails, the task returns null, which onPostExecute handles
                // like an empty list.
                BrandDataSource bds = new BrandDataSource(getActivity());
                ArrayList<Brand> list = null;
                try {
                    bds.open();

                } catch (Exception e) {
                    return list;
                }
                list = bds.getListOfBrands();
                bds.close();
                // Compares trimmed names without case, so " adidas" and "Adidas" sort together and
                // each letter header groups cleanly.
                Collections.sort(list, new Comparator<Brand>() {
                    @Override
                    public int compare(Brand s1, Brand s2) {
                        return s1.getName().trim().compareToIgnoreCase(s2.getName().trim());
                    }
                });
                // The promoted brand is moved to the top of the list
                Brand specialBrand = null;
                for (Brand brand : list) {
                    if (brand.getName().toLowerCase().equals("Jordan Sample".toLowerCase())) {
                        specialBrand = brand;
                        break;
                    }
                }
                // When no name matched, specialBrand is null and remove normally finds nothing, so
                // the order and isPromoted stay unchanged.
                if (list.remove(specialBrand)) {
                    list.add(0, specialBrand);
                    isPromoted = true;
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Brand> brands) {
                progress.setVisibility(View.GONE);
                if (brands != null && brands.size() > 0) {
                    adapter = new BrandsAdapter(brands, LayoutInflater.from(listView.getContext()));
                    boolean isAllSelected = true;
                    // Counts active brands so the label starts in step: for example, 12 brands
                    // with all 12 active gives "select none" and a count of 12.
                    numberOfSelectedItems = 0;
                    for (Brand brand : brands) {
                        if (!brand.isActive()) {
                            isAllSelected = false;
                        } else {
                            numberOfSelectedItems++;
                        }
                    }
                    setSelectDeselectButton(isAllSelected);
                    listView.setAdapter(adapter);
                } else {
                    // With nothing to show, the select button, subtitle and search opener are
                    // hidden.
                    selectDeselectButton.setVisibility(View.GONE);
                    subtitle.setVisibility(View.GONE);
                    openSearchButton.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Always returns false. An empty or unloaded list leaves the filter untouched. Every loaded
     * brand counts, also those an open search hides.
     */
    @Override
    public boolean save(Filter filter) {
        if (adapter != null) {
            final ArrayList<Brand> brands = adapter.brandsMaster;
            if (brands != null && brands.size() != 0) {
                // Example: of 5 loaded brands, the ids of the 3 active ones go in; with all 5
                // active, the set becomes null below.
                Set<String> union = new HashSet<String>();
                for (Brand brand : brands) {
                    if (brand.isActive()) {
                        union.add(brand.getId());
                    }
                }
                // All brands selected means no brand restriction
                if (union.size() == brands.size()) {
                    union = null;
                }
                filter.setBrands(union);
                // Stores every brand's flag, selected or not, inside one transaction. The source
                // is closed in finally even if an update throws. It is made here, as the task may
                // run after the screen has gone.
                final BrandDataSource bds = new BrandDataSource(getActivity());
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        bds.open();
                        try {
                            bds.beginTransaction();
                            for (Brand brand : brands) {
                                bds.updateBrandActiveState(brand);
                            }
                            bds.setTransactionSuccessful();
                        } finally {
                            bds.endTransaction();
                            bds.close();
                        }
                        return null;
                    }
                }.execute();
            }
        }
        return false;
    }

    /**
     * Holds two lists. brands is what the list shows and what the filter rewrites; brandsMaster is
     * a copy made at construction that keeps every loaded brand in load order.
     */
    private class BrandsAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

        private LayoutInflater inflater;
        private ArrayList<Brand> brands;
        private ArrayList<Brand> brandsMaster;
        private BrandFilter filter;

        public BrandsAdapter(ArrayList<Brand> brands, LayoutInflater inflater) {
            this.brands = brands;
            this.brandsMaster = new ArrayList<>();
            brandsMaster.addAll(brands);
            this.inflater = inflater;
        }

        public ArrayList<Brand> getList() {
            return brands;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Brand getItem(int position) {
            return brands.get(position);
        }

        @Override
        public int getCount() {
            return brands.size();
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag. Each bind sets a fresh
         * click listener, so a recycled row toggles the brand it now shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Brand brand = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_brand_list, parent, false);
                holder.brandName = (TextView) convertView.findViewById(R.id.brand_name);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.brandName.setText(brand.getName());
            holder.checkbox.setChecked(brand.isActive());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCheck(brand, v);
                }
            });
            return convertView;
        }

        /**
         * Flips the brand and its checkbox, then moves the count by one. Example: 10 shown and 9
         * active; tapping the inactive one makes 10 equal getCount(), so the button turns to
         * "select none". v is the row view whose tag holds the ViewHolder.
         */
        private void toggleCheck(Brand brand, View v) {
            brand.setIsActive(!brand.isActive());
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.checkbox.setChecked(brand.isActive());
            if (brand.isActive()) {
                numberOfSelectedItems++;
            } else {
                numberOfSelectedItems--;
            }
            boolean isAllSelected = (numberOfSelectedItems == getCount());
            setSelectDeselectButton(isAllSelected);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            ViewHolderHeader holder;
            if (convertView == null) {
                holder = new ViewHolderHeader();
                convertView = inflater.inflate(R.layout.layout_brand_list_header, parent, false);
                holder.header = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderHeader) convertView.getTag();
            }
            // Trimmed so leading spaces don't become the header letter; an empty name gets a blank
            // header.
            final String str = getItem(position).getName().trim();
            if (position == 0 && isPromoted) {
                holder.header.setText("Promoted");
            } else if (str.length() > 0) {
                holder.header.setText(str.toUpperCase(Locale.UK).subSequence(0, 1).toString());
            } else {
                holder.header.setText("");
            }
            return convertView;
        }

        /**
         * Rows with the same id share one header. The promoted row gets -2, a blank name gets -1,
         * and any other name gets the char code of its upper-cased first letter, so "nike" gives
         * 'N', which is 78. Char codes are never negative, so the ids don't collide.
         */
        @Override
        public long getHeaderId(int position) {
            long l = -1;
            if (position == 0 && isPromoted) {
                l = -2;
            } else {
                final String str = getItem(position).getName().trim();
                if (str.length() > 0) {
                    String ch = str.toUpperCase(Locale.UK).subSequence(0, 1).toString();
                    l = ch.charAt(0);
                }
            }
            return l;
        }

        @Override
        public android.widget.Filter getFilter() {
            // One filter instance is created on first use and reused after that.
            if (filter == null)
                filter = new BrandFilter();
            return filter;
        }

        private class BrandFilter extends android.widget.Filter {

            @Override
            protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {
                android.widget.Filter.FilterResults results = new android.widget.Filter.FilterResults();
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Brand> filtered = new ArrayList<Brand>();

                    // Every query searches the full master list, which this worker thread only
                    // reads; the displayed list is changed on the main thread in publishResults.
                    for (int i = 0; i < BrandsAdapter.this.brandsMaster.size(); i++) {
                        Brand br = BrandsAdapter.this.brandsMaster.get(i);
                        // Case-insensitive substring match using UK upper-casing on both sides, so
                        // "ke" matches "Nike".
                        if (br.getName().toUpperCase(Locale.UK).contains(constraint.toString().toUpperCase(Locale.UK))) {
                            filtered.add(br);
                        }
                    }

                    results.values = filtered;
                    results.count = filtered.size();
                } else {
                    // An empty query yields the master list itself, which restores every brand.
                    results.values = BrandsAdapter.this.brandsMaster;
                    results.count = BrandsAdapter.this.brandsMaster.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results) {
                // brands is a separate list from brandsMaster, so clearing it before addAll does
                // not empty the results being copied.
                if (results.count == 0) {
                    BrandsAdapter.this.brands.clear();
                } else {
                    BrandsAdapter.this.brands.clear();
                    BrandsAdapter.this.brands.addAll((ArrayList<Brand>) results.values);
                }
                // The count and the select-all label follow the newly displayed list.
                numberOfSelectedItems = 0;
                for (Brand brand : BrandsAdapter.this.brands) {
                    if (brand.isActive()) {
                        numberOfSelectedItems++;
                    }
                }
                setSelectDeselectButton(numberOfSelectedItems == getCount());
                BrandsAdapter.this.notifyDataSetChanged();
            }

        }

        private class ViewHolder {
            TextView brandName;
            CheckBox checkbox;
        }

        private class ViewHolderHeader {
            TextView header;
        }
    }

    public interface OnSearchPressed {
        void onSearchPressed();
    }
}
