package com.belvara.bijou.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.ProductManager;

import java.util.Arrays;

/**
 * Price range picker on ticks 25 apart. A maximum of 250000 stands for an open "500+" upper bound.
 */
public class FilterPriceFragment extends BaseSettingsFragment {
    private RangeBar rangeBar;
    private TextView minPriceText;
    private TextView maxPriceText;
    private Activity activity;
    private int newMinValue = 0;
    private int newMaxValue = 0;
    private int tickCount;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_price_range, container, false);

        rangeBar = (RangeBar) view.findViewById(R.id.price_range_bar);
        minPriceText = (TextView) view.findViewById(R.id.filter_min_price);
        maxPriceText = (TextView) view.findViewById(R.id.filter_max_price);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        setUpRangeBar();
    }

    private void setUpRangeBar() {
        Filter filter = ProductManager.getInstance(activity).getFilter();
        int maxAvailablePrice = filter.getGlobalMaxPrice();
        int minAvailablePrice = 0;
        // The right tick i stands for a maximum of (i + 1) * 25, so the right index is shifted back
        // by one
        int rightIndexModifier = -1;

        int userMinPrice = filter.getMinPrice();
        int userMaxPrice = filter.getMaxPrice();

        // Any stored maximum other than the open bound is capped at the global maximum, e.g. 400
        // with a global maximum of 300 becomes 300.
        if (userMaxPrice != Filter.NO_MAX_PRICE && userMaxPrice >= maxAvailablePrice) {
            userMaxPrice = maxAvailablePrice;
        }
        // A stored minimum at or above the global maximum (lowered in the preferences since) would
        // put the left thumb off the bar, so the range starts at 0 again.
        if (userMinPrice >= maxAvailablePrice) {
            userMinPrice = 0;
        }

        // a global max of 250000 stands for an open upper bound; the bar then ends one tick
        // past 500
        if (maxAvailablePrice == Filter.NO_MAX_PRICE) {
            // 525 is 500 plus one tick, giving 21 ticks, and the last one means "500+".
            maxAvailablePrice = 525;
        }

        // set these values for retrieval later
        newMinValue = userMinPrice;
        newMaxValue = userMaxPrice;


        // tickValue = (after range)max - min to get number ticks along rangebar
        int tickValue = maxAvailablePrice - minAvailablePrice;

        // E.g. a global maximum of 300 gives 12 ticks. Below 50 this yields 0 or 1, which is
        // raised to 2 below.
        tickCount = tickValue/25;

        String displayMaxPrice;

        if (userMaxPrice > 500) {
            displayMaxPrice = "500+";
        } else {
            displayMaxPrice = "" + userMaxPrice;
        }

        if (tickCount <= 1) {
            // the range bar needs at least 2 ticks
            tickCount = 2;
        }

        rangeBar.setTickCount(tickCount);
        minPriceText.setText("\u00A3" + userMinPrice);
        maxPriceText.setText("\u00A3" + displayMaxPrice);


        int leftIndex = 0, rightIndex = tickCount;

        // preset the index
        if (userMinPrice > 0) leftIndex = userMinPrice/25;
        // Indices are price / 25, e.g. 100 gives 4 and 200 gives 8. A maximum at or above the
        // bar's end keeps the right index at tickCount.
        if (userMaxPrice < maxAvailablePrice) rightIndex = userMaxPrice/25;

        // if the right index may be out of bounds, pull it back by one
        if (rightIndex + rightIndexModifier >= tickCount) {
            rangeBar.setThumbIndices(leftIndex, rightIndex - 1);
        } else {
            rangeBar.setThumbIndices(leftIndex, rightIndex + rightIndexModifier);
        }

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int left, int right) {

                boolean updateIndexes = false;

                // Out-of-range thumbs are put back on the bar. This call only corrects the thumbs
                // and leaves the stored prices unchanged.
                if (right > (tickCount-1)) {
                    updateIndexes = true;
                    right = tickCount-1;
                }
                if (left < 0) {
                    updateIndexes = true;
                    left = 0;
                }

                if (updateIndexes) {
                    rangeBar.setThumbIndices(left, right);
                } else {

                    // keep the thumbs from collapsing onto the same tick
                    if (right == 0 && tickCount > 2) {
                        rangeBar.setThumbIndices(left, right+1);
                    } else if (right == left) {
                        if (left == 0) {
                            rangeBar.setThumbIndices(left, right+1);
                        } else {
                            rangeBar.setThumbIndices(left-1, right);
                        }
                    } else {
                        // These locals shadow the TextView fields, which is why the fields are
                        // reached through FilterPriceFragment.this below.
                        String minPriceText = "", maxPriceText = "";
                        int minValue = 0;

                        // get min price text
                        if (tickCount > 2) minValue = left * 25;
                        minPriceText = "\u00A3" + minValue;
                        newMinValue = minValue;

                        // get max price and text values
                        int maxValue;

                        // we only need one tick to be inclusive on the left side, not both sides
                        int leftInclude = 1;
                        if (right == 1 && tickCount == 2) leftInclude = 0;
                        // The right tick marks the top of its band of 25, e.g. right 7 gives 200.
                        // On a two-tick bar, right 1 gives 25.
                        maxValue = (right + leftInclude) * 25;

                        // Index 20 on the 525 bar gives 525, which is stored as the 250000 open
                        // bound that setUpRangeBar reads back.
                        if (maxValue > 500) {
                            maxValue = Filter.NO_MAX_PRICE;
                            maxPriceText = "\u00A3500+";
                        } else {
                            maxPriceText = "\u00A3" + maxValue;
                        }

                        newMaxValue = maxValue;

                        FilterPriceFragment.this.minPriceText.setText(minPriceText);
                        FilterPriceFragment.this.maxPriceText.setText(maxPriceText);

                    }

                }

            }
        });
    }

    private int[] getPriceRange() {
        return new int[]{newMinValue, newMaxValue};
    }

    @Override
    public boolean save(Filter filter) {
        // Writes the range when the filter has none or when it differs. Until a thumb moves, the
        // values are the ones read from the filter, with the maximum capped as above.
        int[] orgPriceRng = filter.getPriceRange();
        int[] newPriceRng = getPriceRange();

        if (orgPriceRng == null) {
            filter.setPriceRange(newPriceRng);
            return true;
        }

        if (!Arrays.equals(orgPriceRng, newPriceRng)) {
            filter.setPriceRange(newPriceRng);
            return true;
        }

        return false;
    }

}
