package com.belvara.bijou;

/**
 * Told when the logo on the settings screen is pressed.
 */
public interface OnLogoPressedListener {
    void onPressed();
}
