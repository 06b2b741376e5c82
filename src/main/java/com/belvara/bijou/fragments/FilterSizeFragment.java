/*
 * Lets the user toggle any combination of small, medium and large sizes in the filter settings.
 * onViewCreated marks each button selected when its SizeGroup is in the filter's stored set, and
 * each tap simply flips that button's selected state, so the views themselves hold the pending
 * choice. save() rebuilds a set from the three buttons, writes it to the filter only when it
 * differs from the set read at creation, and reports whether it did.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.SizeGroup;

import java.util.HashSet;
import java.util.Set;

public class FilterSizeFragment extends BaseSettingsFragment {
    /**
     * Set read from the filter in onViewCreated and kept for comparison in save(); it may be null.
     */
    private Set<SizeGroup> sizeGrouping;
    private TextView smallBtn, mediumBtn, largeBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_size, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        smallBtn = (TextView) view.findViewById(R.id.button_size_filter_small);
        mediumBtn = (TextView) view.findViewById(R.id.button_size_filter_medium);
        largeBtn = (TextView) view.findViewById(R.id.button_size_filter_large);

        smallBtn.setOnClickListener(onButtonClick);
        mediumBtn.setOnClickListener(onButtonClick);
        largeBtn.setOnClickListener(onButtonClick);

        Filter filter = ProductManager.getInstance(getActivity()).getFilter();

        sizeGrouping = filter.getSizeGrouping();

        // A null stored set leaves all three buttons unselected.
        if (sizeGrouping != null) {
            if (sizeGrouping.contains(SizeGroup.S)) {
                smallBtn.setSelected(true);
            }

            if (sizeGrouping.contains(SizeGroup.M)) {
                mediumBtn.setSelected(true);
            }

            if (sizeGrouping.contains(SizeGroup.L)) {
                largeBtn.setSelected(true);
            }
        }
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap toggles only this button, so any mix of sizes, including none, can be
            // chosen.
            v.setSelected(!v.isSelected());
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean save(Filter filter) {
        boolean changed = false;
        // Built fresh from the button states, so deselecting everything yields an empty set rather
        // than null.
        HashSet<SizeGroup> newSizeGrouping = new HashSet<>();

        if (smallBtn.isSelected()) {
            newSizeGrouping.add(SizeGroup.S);
        }

        if (mediumBtn.isSelected()) {
            newSizeGrouping.add(SizeGroup.M);
        }

        if (largeBtn.isSelected()) {
            newSizeGrouping.add(SizeGroup.L);
        }

        // Set equality ignores order: a stored {S} with buttons S and M selected gives {S, M},
        // which differs and is written. A null stored set never equals the new set, so even an
        // empty selection is then written and reported as a change.
        if (!newSizeGrouping.equals(sizeGrouping)) {
            changed = true;
            filter.setSizeGrouping(newSizeGrouping);
        }
        return changed;
    }

}
