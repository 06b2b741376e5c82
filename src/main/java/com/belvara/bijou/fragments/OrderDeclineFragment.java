/*
 * Declined-order screen with one try-again button whose taps are forwarded to the host activity
 * through OnButtonClick. The activity is cast in onAttach, so attaching to one that lacks the
 * interface throws ClassCastException, and the reference is dropped again in onDetach.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvara.bijou.R;

public class OrderDeclineFragment extends Fragment {

    private View tryAgainButton;

    private OnButtonClick onButtonClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_decline, container, false);
        // The button is looked up here so that onViewCreated can attach its listener.
        tryAgainButton = view.findViewById(R.id.button_try_again);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDeclineFragment.this.onButtonClick.onTryAgainClick(v);
            }
        });
    }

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
     * Implemented by the host activity, and onTryAgainClick receives the tapped button.
     */
    public interface OnButtonClick {

        void onTryAgainClick(View view);
    }

}
