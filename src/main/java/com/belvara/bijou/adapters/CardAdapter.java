/*
 * Supplies fixed-size product cards, one per Product in a list that the caller passes in and the
 * adapter then changes in place. The constructor fixes card width and height once: it uses a
 * measured height held in ProductManager, or, when none is set, the screen size and a
 * density-based fraction from getRatio. getView fills a new or recycled card, measures the brand
 * and title text with getHeight, and gives the image whatever height is left. The list-editing
 * methods change that shared list and, except addProductToFront, notify observers.
 */
package com.belvara.bijou.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Brand;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Utils;

import java.util.ArrayList;

public class CardAdapter extends BaseAdapter {
    private ArrayList<Product> productList;
    private Context context;
    private ProductManager manager;
    private LayoutInflater inflater;
    private int cardWidth;
    private int cardHeight;
    private int screenWidth;
    private float textPadding;

    /**
     * The list is kept by reference, not copied, so the edits below also change the caller's list.
     */
    public CardAdapter(ArrayList<Product> items, Context context, LayoutInflater inflater) {
        this.productList = items;
        this.context = context;
        this.manager = ProductManager.getInstance(context);
        this.inflater = inflater;
        this.textPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, context.getResources().getDisplayMetrics());
        Logger.i("CardAdapter", "ProductManager.CARD_HEIGHT: " + ProductManager.CARD_HEIGHT);
        Logger.i("CardAdapter", "ProductManager.CARD_WIDTH: " + ProductManager.CARD_WIDTH);
        int[] dimen = Utils.getScreenDimensions(context);
        screenWidth = dimen[0];
        // no measured card size yet: derive it from the screen size and density
        if (ProductManager.CARD_HEIGHT <= 0) {
            // Example: on a 1080 by 1920 screen at 320 dpi, getRatio gives 0.61, so the card is
            // 972 wide and (int)(1920 * 0.61) = 1171 high.
            float percent = getRatio();
            cardWidth = (int) (dimen[0] * 0.9f);
            cardHeight = (int) (dimen[1] * percent);
        } else {
            // With a measured height of 1000, the card is 990 high and (int)(990 * 0.65) = 643
            // wide, so here the width follows the height, not the screen.
            cardHeight = (int) (ProductManager.CARD_HEIGHT * 0.99);
            cardWidth = (int) (cardHeight * 0.65f);
        }
    }

    @Override
    public int getCount() {
        return productList.size();
    }

    @Override
    public Product getItem(int position) {
        return productList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes once items before it are added or removed.
        return position;
    }

    public ArrayList<Product> getProductList() {
        return productList;
    }

    /**
     * On an empty list this does nothing; otherwise index must lie in 0..size-1, as
     * ArrayList.remove throws for any other index.
     */
    public void remove(int index) {
        if (!productList.isEmpty()) {
            this.productList.remove(index);
            notifyDataSetChanged();
        }
    }

    public void add(Product object) {
        this.productList.add(object);
        notifyDataSetChanged();
    }

    public void refreshAdapter() {
        this.productList.clear();
        notifyDataSetChanged();
    }

    public void addAllProducts(ArrayList<Product> items) {
        this.productList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Clears then copies into the same list object, so anyone holding getProductList sees the new
     * contents.
     */
    public void setProducts(ArrayList<Product> items) {
        this.productList.clear();
        this.productList.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new card is inflated and its child views are looked up once and kept in a ViewHolder
        // tag; recycled cards reuse that holder.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.layout_card, parent, false);
            holder = new ViewHolder();
            holder.productName = (TextView) convertView.findViewById(R.id.product_name);
            holder.designer = (TextView) convertView.findViewById(R.id.product_designer);
            holder.price = (TextView) convertView.findViewById(R.id.product_price);
            holder.image = (ImageView) convertView.findViewById(R.id.product_image);
            holder.overlayLike = (ImageView) convertView.findViewById(R.id.product_overlay_like);
            holder.overlayDislike = (ImageView) convertView.findViewById(R.id.product_overlay_dislike);
            holder.progress = convertView.findViewById(R.id.image_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Product product = getItem(position);
        Brand brand = manager.getBrand(product.getBrandId());
        // Stays 0 when the brand is unknown, so the hidden designer line takes no height away from
        // the image.
        int brandHeight = 0;
        if (brand != null) {
            holder.designer.setVisibility(View.VISIBLE);
            holder.designer.setText(brand.getName());
            brandHeight = getHeight(context, brand.getName(), holder.designer.getTextSize(), cardWidth);
        } else {
            holder.designer.setVisibility(View.GONE);
        }
        holder.productName.setText(product.getTitle());
        holder.price.setText(product.getPrice().toString());
        // 0 means it's transparent
        holder.overlayLike.setImageAlpha(0);
        holder.overlayDislike.setImageAlpha(0);
        // The title is measured at 70% of the card width. Example: a card height of 990, a brand
        // line of 50 and a title of 100 leave an image height of 840.
        int nameHeight = getHeight(context, product.getTitle(), holder.productName.getTextSize(), (int) (cardWidth * 0.7f));
        int imgHeight = cardHeight - brandHeight - nameHeight;

        Utils.loadImage(context, holder.image, cardWidth, imgHeight, product.getMainImage(),
                holder.progress, null);
        // Layout params exist because the card was inflated against parent; overwriting them gives
        // every card the size fixed in the constructor.
        convertView.getLayoutParams().height = cardHeight;
        convertView.getLayoutParams().width = cardWidth;
        return convertView;
    }

    public void clear() {
        productList.clear();
        notifyDataSetChanged();
    }

    /**
     * Inserts at index 0 without calling notifyDataSetChanged, so the new card shows only after a
     * later notification.
     */
    public void addProductToFront(Product product) {
        productList.add(0, product);
    }

    /**
     * Measures how tall text would be when wrapped at deviceWidth with a pixel text size, using a
     * throwaway TextView that is never attached; at the same width, longer text gives a taller
     * result.
     */
    public static int getHeight(Context context, String text, float textSize, int deviceWidth) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);//sets TextSize in PX
        //text view requires a fixed width to calculate height
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();
    }

    /**
     * Returns the fraction of screen height a card takes, chosen by exact density bucket; any
     * other densityDpi value, such as one between buckets, gets 0.6.
     */
    private float getRatio() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        float percent;
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                Logger.i("CardAdapter", "DENSITY_MEDIUM");
                percent = 0.53f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Logger.i("CardAdapter", "DENSITY_HIGH");
                percent = 0.57f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Logger.i("CardAdapter", "DENSITY_XHIGH");
                percent = 0.61f;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Logger.i("CardAdapter", "DENSITY_XXHIGH");
                percent = 0.63f;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                Logger.i("CardAdapter", "DENSITY_XXXHIGH");
                percent = 0.67f;
                break;
            default:
                Logger.i("CardAdapter", "DENSITY_UNKNOWN");
                percent = 0.6f;
                break;

        }
        return percent;
    }


    /**
     * Child views of one card, stored as the card's tag so getView skips repeated findViewById
     * calls.
     */
    private class ViewHolder {
        TextView productName;
        TextView designer;
        TextView price;
        ImageView image;
        ImageView overlayLike;
        ImageView overlayDislike;
        View progress;
    }
}
