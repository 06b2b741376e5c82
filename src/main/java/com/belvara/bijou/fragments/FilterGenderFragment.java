/*
 * Shows a men/women toggle in the filter settings and preselects whichever gender the shared
 * ProductManager filter already holds. onViewCreated wires both TextView buttons to one click
 * handler and tags each with its Gender, so the handler reads the choice straight from the tapped
 * view. A tap on an unselected button makes it the only selected one and passes the new gender to
 * the registered listener at once. save() only compares genders and writes nothing to the filter.
 */
package com.belvara.bijou.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.ProductManager;

import java.util.ArrayList;

public class FilterGenderFragment extends BaseSettingsFragment {
    /**
     * Receives the tapped button's Gender tag each time the selection actually changes.
     */
    public interface OnGenderChangedListener {
        void onGenderChanged(Gender gender);
    }

    private OnGenderChangedListener onGenderChangedListener;
    ProductManager productManager;
    /**
     * Gender read from the filter when the view was built; save() compares the filter's current
     * gender against this reference.
     */
    private Gender previouslySelectedGender;
    private ArrayList<TextView> buttons;

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on the already selected button do nothing, so the listener is never told about
            // a repeat choice.
            if (!v.isSelected()) {
                setItemChecked(v);

                if (onGenderChangedListener != null) {
                    onGenderChangedListener.onGenderChanged((Gender)v.getTag());
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_gender, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        productManager = ProductManager.getInstance(view.getContext());

        TextView menBtn = (TextView) view.findViewById(R.id.onb_men_btn),
                 womenBtn = (TextView) view.findViewById(R.id.onb_women_btn);

        menBtn.setOnClickListener(onButtonClick);
        womenBtn.setOnClickListener(onButtonClick);

        // The click handler casts these tags back to Gender, so every button in buttons must carry
        // one.
        menBtn.setTag(Gender.men);
        womenBtn.setTag(Gender.women);

        buttons = new ArrayList<>();
        buttons.add(menBtn);
        buttons.add(womenBtn);

        // preselect the gender stored in the filter
        Filter filter = productManager.getFilter();
        previouslySelectedGender = filter.getGender();

        // A null filter gender leaves both buttons unselected until the first tap.
        if (previouslySelectedGender != null) {
            if (previouslySelectedGender.equals(Gender.men)) {
                menBtn.setSelected(true);
            } else if (previouslySelectedGender.equals(Gender.women)) {
                womenBtn.setSelected(true);
            }
        }

    }

    public void setOnGenderChangedListener(OnGenderChangedListener listener) {
        onGenderChangedListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener stops a detached fragment from calling back into its former host.
        onGenderChangedListener = null;
    }


    private void setItemChecked(View buttonChecked) {
        for (View v : buttons) {
            v.setSelected(false);

            // Matching is by view id, so the two buttons need distinct ids; every other button
            // ends up deselected.
            if (v.getId() == buttonChecked.getId()) {
                v.setSelected(true);
            }
        }
    }

    @Override
    public boolean save(Filter filter) {
        // Compares by reference: true when the filter now holds a different Gender object than was
        // read in onViewCreated, for example men was read and the filter now holds women.
        return filter.getGender() != previouslySelectedGender;
    }
}
