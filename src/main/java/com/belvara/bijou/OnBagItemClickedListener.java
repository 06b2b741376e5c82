package com.belvara.bijou;

/**
 * Told when the remove button of a bag row is tapped, with the row's position.
 */
public interface OnBagItemClickedListener {
    void onItemRemoved(int position);
}
