/*
 * Abstract fragment whose subclasses implement save, which takes a Filter and returns a boolean.
 */
package com.belvara.bijou.fragments;

import android.app.Fragment;

import com.belvara.bijou.data.model.Filter;

public abstract class BaseSettingsFragment extends Fragment {
    abstract public boolean save(Filter filter);
}
