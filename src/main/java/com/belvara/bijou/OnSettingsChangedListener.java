package com.belvara.bijou;

/**
 * Told when the user changes a preference on a settings panel.
 */
public interface OnSettingsChangedListener {
    void onItemSelected();
}
