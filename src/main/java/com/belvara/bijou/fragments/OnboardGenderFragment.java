/*
 * Onboarding step where the user picks men or women, and the choice goes straight into the shared
 * product filter. The filter is fetched from ProductManager when the view is created. Each tap
 * selects one button and clears the other, and save then copies the selected gender into the
 * filter and hands it back to ProductManager. save needs onViewCreated to have run, since it reads
 * the buttons and the filter set there.
 */
package com.belvara.bijou.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvara.bijou.IAnimatedFragment;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.ProductManager;

import java.util.ArrayList;

public class OnboardGenderFragment extends Fragment implements IAnimatedFragment {

    private TextView menBtn;
    private TextView womenBtn;

    private Filter filter = null;

    private ArrayList<TextView> buttons;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboard_gender, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menBtn = (TextView) view.findViewById(R.id.onb_men_btn);
        womenBtn = (TextView) view.findViewById(R.id.onb_women_btn);

        menBtn.setOnClickListener(onButtonClick);
        womenBtn.setOnClickListener(onButtonClick);

        buttons = new ArrayList<>();
        buttons.add(menBtn);
        buttons.add(womenBtn);

        filter = ProductManager.getInstance(getActivity()).getFilter();
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OnboardGenderFragment.this.setItemChecked(v);
        }
    };

    /**
     * Keeps a single selection by id: every button is cleared, only the one whose id matches the
     * tapped view is selected, and the choice is saved at once.
     */
    private void setItemChecked(View v) {
        for (TextView _view : buttons) {
            _view.setSelected(false);
            if (_view.getId() == v.getId()) {
                _view.setSelected(true);
            }
        }
        save();
    }

    @Override
    public void animate(float percentage) {}

    /**
     * If neither button is selected, the filter's gender is left as it was, but the filter is
     * still passed to setFilter.
     */
    public void save() {
        if (menBtn.isSelected()) {
            filter.setGender(Gender.men);
        } else if (womenBtn.isSelected()) {
            filter.setGender(Gender.women);
        }

        ProductManager.getInstance(getActivity()).setFilter(filter);
    }

}
