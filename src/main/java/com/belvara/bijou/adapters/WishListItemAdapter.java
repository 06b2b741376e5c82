/*
 * Shows wishlist products in a grid of cells that can each be ticked for selection or tapped to
 * open. Ticking a cell adds the product to selectedProducts or drops it, reports a +1 or -1 change
 * to the listener, and records the new wishlist status through ProductManager. The checkbox itself
 * is redrawn from the product's own isSelected flag. Every notifyDataSetChanged, including the one
 * inside setItems, empties selectedProducts first, so a refresh leaves getSelectedItems empty.
 */
package com.belvara.bijou.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WishListItemAdapter extends BaseAdapter {
    private List<Product> products;
    private LayoutInflater inflater;
    private Activity activity;
    private Resources res;
    private OnWishListAdapterChangedListener onAdapterChangedListener;
    private Category category;
    private ArrayList<Product> selectedProducts = new ArrayList<>();

    private int width = 0;
    private int height = 0;

    public interface OnWishListAdapterChangedListener {
        /**
         * Receives a change of +1 or -1 for each checkbox tap, not a total, so the implementer
         * keeps the running count.
         */
        void onProductsSelected(int count);
        void onItemClicked(Product product, View view);
    }

    public interface OnWishlistItemChanged {
        void onItemChanged(Product product);
    }


    public WishListItemAdapter(Activity activity, Category category, List<Product> items,
                               LayoutInflater inflater, OnWishListAdapterChangedListener listener) {
        this.activity = activity;
        this.res = this.activity.getResources();
        this.products = items;
        this.category = category;
        this.inflater = inflater;
        this.onAdapterChangedListener = listener;
        int[] screenDimen = Utils.getScreenDimensions(activity);
        // Example: a 1080 by 1920 screen gives images of 270 by 480.
        this.width = screenDimen[0] / 4;
        this.height = screenDimen[1] / 4;
    }

    /**
     * Removes without notifying observers, so the grid changes only at the next notification.
     */
    public void removeItem(Product product) {
        products.remove(product);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    public void setItems(List<Product> items) {
        products.clear();
        products.addAll(items);
        notifyDataSetChanged();
    }

    public List<Product> getItems() {
        return products;
    }

    public List<Product> getSelectedItems() {
        return selectedProducts;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Runs on every refresh, including setItems; any earlier selection in getSelectedItems is
     * lost, while the products' own flags stay as they are.
     */
    @Override
    public void notifyDataSetChanged() {
        this.selectedProducts.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.layout_wishlist_item, parent, false);
            holder = new ViewHolder();
            holder.wrapper = (FrameLayout) convertView.findViewById(R.id.wishlist_wrapper);
            holder.image = (ImageView) convertView.findViewById(R.id.wishlist_item_image);
            holder.bagIcon = (ImageView) convertView.findViewById(R.id.wishlist_bag);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.wishlist_item_radio);
            holder.productName = (TextView) convertView.findViewById(R.id.product_name);
            holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Product product = getItem(position);
        Utils.loadImage(activity, holder.image, width, height, product.getMainImage(), null, null);
        // A product already in the bag can't be ticked: its checkbox is hidden, the bag icon is
        // shown and a different foreground is drawn.
        if (product.isInBag()) {
            holder.checkBox.setVisibility(View.GONE);
            holder.bagIcon.setVisibility(View.VISIBLE);
            holder.wrapper.setForeground(this.res.getDrawable(R.drawable.fg_wishlist_item_basket));
        } else {
            holder.wrapper.setForeground(this.res.getDrawable(R.drawable.grid_item_selector));
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.bagIcon.setVisibility(View.GONE);
        }

        holder.productName.setText(product.getTitle());
        holder.productPrice.setText(product.getPrice().toString());
        if (product.isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // Tags are rebound every time so that a recycled cell's listeners act on the product now
        // shown.
        holder.checkBox.setTag(product);
        holder.checkBox.setOnClickListener(checkBoxClick);
        holder.wrapper.setTag(product);
        holder.wrapper.setOnClickListener(itemClick);

        return convertView;
    }

    private View.OnClickListener checkBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Product product = (Product) view.getTag();
            CheckBox cb = (CheckBox) view;
            // A CheckBox toggles its checked state before the click listener runs, so isChecked is
            // already the new state.
            if (cb.isChecked()) {
                selectedProducts.add(product);
                // The listener is called without a null check, so the adapter needs a non-null
                // listener before any tap.
                onAdapterChangedListener.onProductsSelected(1);
                ProductManager.getInstance(activity).setProductStatus(product, Product.STATUS_WISHLIST_SELECTED);
            } else {
                selectedProducts.remove(product);
                onAdapterChangedListener.onProductsSelected(-1);
                ProductManager.getInstance(activity).setProductStatus(product, Product.STATUS_WISHLIST);
            }
        }
    };

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Product product = (Product) view.getTag();
            onAdapterChangedListener.onItemClicked(product, view);
        }
    };

    /**
     * Child views of one wishlist cell, kept as the cell's tag.
     */
    private class ViewHolder {
        TextView productName;
        TextView productPrice;
        ImageView image;
        CheckBox checkBox;
        ImageView bagIcon;
        FrameLayout wrapper;
    }
}
