/*
 * An empty fragment: its content is a bare View with no layout, and animate ignores the progress
 * value it receives. So it shows nothing and reacts to no animation.
 */
package com.belvara.bijou.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvara.bijou.IAnimatedFragment;

public class BlankFragment extends Fragment implements IAnimatedFragment {

    public BlankFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    @Override
    public void animate(float percentage) {

    }
}
