package com.belvara.bijou.data.model;

import android.content.Context;
import android.database.DatabaseUtils;

import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The user's product filter, kept in the app preferences under the Constants.PREF_FILTER_* keys.
 * Categories are kept per gender; an empty set of categories, colours, sizes or brands means no
 * restriction. Prices are whole pounds, and 250000 stands for "no upper bound".
 */
public class Filter {

    public static final int NO_MAX_PRICE = 250000;

    private static final String TAG = "Filter";

    private Gender gender = Gender.women;
    private Set<Category> menCategories = new HashSet<>();
    private Set<Category> womenCategories = new HashSet<>();
    private Set<String> colors = new HashSet<>();
    /**
     * Null means all brands.
     */
    private Set<String> brandIds = null;
    private Set<SizeGroup> sizeGrouping = new HashSet<>();
    private int minPrice = 0;
    private int maxPrice = NO_MAX_PRICE;
    private int globalMaxPrice = NO_MAX_PRICE;

    /**
     * Reads the stored filter; anything not stored yet takes its default.
     */
    public static Filter retrieve(Context context) {
        Filter filter = new Filter();

        String gender = Prefs.getStringFromPref(context, Constants.PREF_FILTER_GENDER, null);
        if (gender != null) {
            try {
                filter.gender = Gender.valueOf(gender);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "Unknown stored gender " + gender);
            }
        }

        filter.menCategories = readCategories(context, Constants.PREF_FILTER_ACTIVE_CATAGORIES_MEN);
        filter.womenCategories = readCategories(context, Constants.PREF_FILTER_ACTIVE_CATAGORIES_WOMEN);
        filter.colors = new HashSet<>(Prefs.getStringSetFromPref(context, Constants.PREF_FILTER_COLORS));

        // A missing key reads as an empty set, which like null means all brands.
        Set<String> brands = Prefs.getStringSetFromPref(context, Constants.PREF_FILTER_BRANDS);
        filter.brandIds = brands.isEmpty() ? null : new HashSet<>(brands);

        for (String name : Prefs.getStringSetFromPref(context, Constants.PREF_FILTER_SIZE_GROUPING)) {
            try {
                filter.sizeGrouping.add(SizeGroup.valueOf(name));
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "Unknown stored size group " + name);
            }
        }

        filter.minPrice = Prefs.getIntFromPref(context, Constants.PREF_FILTER_PRICE_RANGE_MIN, 0);
        filter.maxPrice = Prefs.getIntFromPref(context, Constants.PREF_FILTER_PRICE_RANGE_MAX, NO_MAX_PRICE);
        filter.globalMaxPrice = Prefs.getIntFromPref(context, Constants.PREF_FILTER_GLOBAL_MAX_PRICE, NO_MAX_PRICE);
        return filter;
    }

    /**
     * Writes every field, so the stored filter equals this one afterwards.
     */
    public void store(Context context) {
        Prefs.saveStringToPref(context, Constants.PREF_FILTER_GENDER, gender.toString());
        writeCategories(context, Constants.PREF_FILTER_ACTIVE_CATAGORIES_MEN, menCategories);
        writeCategories(context, Constants.PREF_FILTER_ACTIVE_CATAGORIES_WOMEN, womenCategories);
        Prefs.saveStringSetToPref(context, Constants.PREF_FILTER_COLORS, new HashSet<>(colors));

        if (brandIds == null || brandIds.isEmpty()) {
            Prefs.removeFromPref(context, Constants.PREF_FILTER_BRANDS);
        } else {
            Prefs.saveStringSetToPref(context, Constants.PREF_FILTER_BRANDS, new HashSet<>(brandIds));
        }

        Set<String> sizeNames = new HashSet<>();
        for (SizeGroup sizeGroup : sizeGrouping) {
            sizeNames.add(sizeGroup.name());
        }
        Prefs.saveStringSetToPref(context, Constants.PREF_FILTER_SIZE_GROUPING, sizeNames);

        Prefs.saveIntToPref(context, Constants.PREF_FILTER_PRICE_RANGE_MIN, minPrice);
        Prefs.saveIntToPref(context, Constants.PREF_FILTER_PRICE_RANGE_MAX, maxPrice);
        Prefs.saveIntToPref(context, Constants.PREF_FILTER_GLOBAL_MAX_PRICE, globalMaxPrice);
    }

    private static Set<Category> readCategories(Context context, String key) {
        Set<Category> categories = new HashSet<>();
        for (String json : Prefs.getStringSetFromPref(context, key)) {
            try {
                categories.add(new Category(new JSONObject(json)));
            } catch (JSONException | IllegalArgumentException e) {
                Logger.w(TAG, "Skipping stored category " + json);
            }
        }
        return categories;
    }

    private static void writeCategories(Context context, String key, Set<Category> categories) {
        Set<String> jsons = new HashSet<>();
        for (Category category : categories) {
            try {
                jsons.add(category.toJSON().toString());
            } catch (JSONException e) {
                Logger.w(TAG, "Skipping category " + category.getId());
            }
        }
        Prefs.saveStringSetToPref(context, key, jsons);
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        if (gender != null) {
            this.gender = gender;
        }
    }

    /**
     * The selected categories of the current gender; empty means all.
     */
    public Set<Category> getGenderSpecificCategories() {
        return gender == Gender.men ? menCategories : womenCategories;
    }

    /**
     * Replaces the selected categories of the current gender. Null entries are dropped.
     */
    public void setCategories(Set<Category> categories) {
        Set<Category> copy = new HashSet<>();
        if (categories != null) {
            for (Category category : categories) {
                if (category != null) {
                    copy.add(category);
                }
            }
        }
        if (gender == Gender.men) {
            menCategories = copy;
        } else {
            womenCategories = copy;
        }
    }

    public Set<String> getColors() {
        return colors;
    }

    public void setColors(Set<String> colors) {
        this.colors = colors == null ? new HashSet<String>() : new HashSet<>(colors);
    }

    /**
     * @return the selected brand ids, or null for all brands
     */
    public Set<String> getBrandIds() {
        return brandIds;
    }

    /**
     * @param brandIds the selected brand ids; null (or empty) means all brands
     */
    public void setBrands(Set<String> brandIds) {
        this.brandIds = brandIds == null || brandIds.isEmpty() ? null : new HashSet<>(brandIds);
    }

    public Set<SizeGroup> getSizeGrouping() {
        return sizeGrouping;
    }

    public void setSizeGrouping(Set<SizeGroup> sizeGrouping) {
        this.sizeGrouping = sizeGrouping == null ? new HashSet<SizeGroup>() : new HashSet<>(sizeGrouping);
    }

    public int getGlobalMaxPrice() {
        return globalMaxPrice;
    }

    public void setGlobalMaxPrice(int globalMaxPrice) {
        this.globalMaxPrice = globalMaxPrice;
    }

    public int getMinPrice() {
        return minPrice;
    }

    /**
     * The upper price bound in effect: the chosen maximum, capped by the global maximum price
     * preference unless that is "no upper bound".
     */
    public int getMaxPrice() {
        if (globalMaxPrice != NO_MAX_PRICE && maxPrice > globalMaxPrice) {
            return globalMaxPrice;
        }
        return maxPrice;
    }

    /**
     * A new {min, max} array of the range in effect (see {@link #getMaxPrice()}); never null.
     */
    public int[] getPriceRange() {
        return new int[]{getMinPrice(), getMaxPrice()};
    }

    /**
     * @param priceRange {min, max}; null resets to the whole range
     */
    public void setPriceRange(int[] priceRange) {
        if (priceRange == null || priceRange.length < 2) {
            minPrice = 0;
            maxPrice = NO_MAX_PRICE;
        } else {
            minPrice = priceRange[0];
            maxPrice = priceRange[1];
        }
    }

    public String getCategoryIdsForDb() {
        Set<String> ids = new HashSet<>();
        for (Category category : getGenderSpecificCategories()) {
            ids.add(category.getId());
        }
        return toSqlList(ids);
    }

    public String getColorsForDb() {
        return toSqlList(colors);
    }

    public String getBrandIdsForDb() {
        return brandIds == null ? "" : toSqlList(brandIds);
    }

    /**
     * Escaped, comma separated SQL literals, e.g. 'a','b'.
     */
    private static String toSqlList(Collection<String> values) {
        StringBuilder list = new StringBuilder();
        for (String value : values) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(DatabaseUtils.sqlEscapeString(value));
        }
        return list.toString();
    }

    /**
     * The "filters" object of the products request. The "brands" key is left out for all brands.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gender", gender.toString());

        Set<String> categoryIds = new TreeSet<>();
        for (Category category : getGenderSpecificCategories()) {
            categoryIds.add(category.getId());
        }
        json.put("categories", new JSONArray(categoryIds));

        json.put("minPrice", getMinPrice());
        json.put("maxPrice", getMaxPrice());
        json.put("colors", new JSONArray(new TreeSet<>(colors)));

        Set<String> sizes = new TreeSet<>();
        for (SizeGroup sizeGroup : sizeGrouping) {
            sizes.add(sizeGroup.name());
        }
        json.put("sizes", new JSONArray(sizes));

        if (brandIds != null && !brandIds.isEmpty()) {
            json.put("brands", new JSONArray(new TreeSet<>(brandIds)));
        }
        return json;
    }
}
