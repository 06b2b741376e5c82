/*
 * Lets the user pick a global maximum price on a seek bar in steps of 25 up to 500, where the last
 * step means no maximum. The bar starts at the filter's current global maximum. save writes the
 * chosen value back and raises the top of the filter's price range if it lies below that value.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvara.bijou.OnSettingsChangedListener;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.ProductManager;

public class SettingsMaxPriceFragment extends BaseSettingsFragment {

    private SeekBar priceRangeBar;
    private TextView priceText;
    /**
     * The last value computed by setPrice, which save writes; it is either a multiple of 25 or
     * Filter.NO_MAX_PRICE.
     */
    private int globalMaxPriceVal = 0;

    private OnSettingsChangedListener onSettingsChangedListener;

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags notify the host; setPrice runs on every change, so the label and the
            // value stay in step.
            if (fromUser) {
                if (onSettingsChangedListener != null) {
                    onSettingsChangedListener.onItemSelected();
                }
            }
            setPrice(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_maxprice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        priceRangeBar = (SeekBar) view.findViewById(R.id.onb_max_price);
        priceText = (TextView) view.findViewById(R.id.onb_max_price_text);
        int minPrice = 0;
        int maxPrice = 500;
        int priceDiff = maxPrice - minPrice;
        // One seek bar step per 25
        int tickCount = priceDiff / 25;
        // 500 / 25 gives a maximum of 20 steps.
        priceRangeBar.setMax(tickCount);
        int globalMax = ProductManager.getInstance(getActivity()).getFilter().getGlobalMaxPrice();
        tickCount = (globalMax - minPrice) / 25;
        // Step p stands for (p + 1) * 25, so the stored maximum maps back one step lower: a global
        // maximum of 100 gives 4 - 1, which is progress 3, and setPrice turns that back into 100.
        priceRangeBar.setProgress(tickCount - 1);
        setPrice(priceRangeBar.getProgress());
        // The listener is set after the initial progress, so loading does not count as a user
        // change; setPrice is called directly instead.
        priceRangeBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onSettingsChangedListener = (OnSettingsChangedListener) activity;
        }catch (ClassCastException ex){

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onSettingsChangedListener = null;
    }

    private void setPrice(int progress) {
        String priceStr;
        // The last step, 20, means no maximum and shows "£500+"; step 19 gives 19 * 25 + 25, which
        // is 500.
        if (progress >= priceRangeBar.getMax()) {
            globalMaxPriceVal = Filter.NO_MAX_PRICE;
            priceStr = "£500+";
        } else {
            globalMaxPriceVal = (progress) * 25 + 25;
            priceStr = "£" + globalMaxPriceVal;
        }
        priceText.setText(priceStr);
    }

    @Override
    public boolean save(Filter filter) {
        filter.setGlobalMaxPrice(globalMaxPriceVal);
        int[] priceRange = filter.getPriceRange();
        int maxPrice = priceRange[1];
        // Example: a range top of 200 with a global maximum of 300 lifts the top to 300, while a
        // higher top stays as it is. The method always returns false.
        if(maxPrice < globalMaxPriceVal){
            maxPrice = globalMaxPriceVal;
            priceRange[1] = maxPrice;
            filter.setPriceRange(priceRange);
        }
        return false;
    }
}
