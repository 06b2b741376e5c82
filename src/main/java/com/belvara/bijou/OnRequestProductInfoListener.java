package com.belvara.bijou;

import android.view.View;

import com.belvara.bijou.data.model.Product;

/**
 * Implemented by hosts that open the product details screen. The view, when not null, is the one
 * the details screen scales up from.
 */
public interface OnRequestProductInfoListener {
    void onRequestProductInfo(Product product, View v);
}
