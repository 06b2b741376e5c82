package com.belvara.bijou;

import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Product;

import java.util.ArrayList;

/**
 * The products in the shopping bag.
 */
public interface OnLoadBagListener {
    void onComplete(ArrayList<Product> products);

    void onError(BijouError error);
}
