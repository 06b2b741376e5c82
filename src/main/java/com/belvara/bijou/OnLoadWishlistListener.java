package com.belvara.bijou;

import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Product;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wishlist products grouped by top-level category; the null key holds every product.
 */
public interface OnLoadWishlistListener {
    void onComplete(HashMap<Category, ArrayList<Product>> wishList);

    void onError(BijouError error);
}
