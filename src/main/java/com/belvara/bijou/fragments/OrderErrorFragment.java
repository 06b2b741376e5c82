/*
 * Failed-order panel whose single button hands off to the host activity's onExitClick. The host is
 * cast to OnButtonClick in onAttach, which throws ClassCastException with a message if it does not
 * implement it, and it is released in onDetach.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvara.bijou.R;

/**
 * Error panel for a failed order. It gives the user an option to exit and try again
 */
public class OrderErrorFragment extends Fragment {

    private View tryAgainButton;

    private OnButtonClick onButtonClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_error, container, false);
        tryAgainButton = view.findViewById(R.id.button_try_again);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button with id button_try_again triggers onExitClick, and the activity
                // decides how exit and retry are handled.
                OrderErrorFragment.this.onButtonClick.onExitClick(v);
            }
        });
    }

    /**
     * The cast runs before super.onAttach, so an unsuitable host fails straight away.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            onButtonClick = (OnButtonClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnButtonClick");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onButtonClick = null;
    }

    /**
     * Implemented by the host activity to handle the exit button
     */
    public interface OnButtonClick {

        void onExitClick(View view);
    }

}
