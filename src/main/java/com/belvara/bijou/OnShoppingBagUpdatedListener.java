package com.belvara.bijou;

/**
 * Told when products were added to or removed from the bag, e.g. to redraw the bag count.
 */
public interface OnShoppingBagUpdatedListener {
    void onBagUpdated();
}
