/*
 * Shows past orders as one flat list in which each order is a date heading followed by one row per
 * ordered product. The constructor flattens the orders into a single Object list, putting each
 * order's timestamp before its products. getItemViewType tells the two kinds apart by whether an
 * entry is a Long, and getView builds either a heading or a bag-style row from that. Product
 * images are sized to a quarter of the screen in each direction.
 */
package com.belvara.bijou.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Brand;
import com.belvara.bijou.data.model.OrderHistory;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.utils.Utils;

import java.util.ArrayList;

public class OrderHistoryAdapter extends BaseAdapter {
    /**
     * View type ids must lie in 0..getViewTypeCount()-1, which is why they are 0 and 1 with a
     * count of 2.
     */
    private final int HEADING = 0;
    private final int PRODUCT = 1;
    private ArrayList<Object> items;
    private Context context;
    private ProductManager manager;
    private LayoutInflater inflater;
    private int width = 0;
    private int height = 0;

    public OrderHistoryAdapter(ArrayList<OrderHistory> orderList, Context context, LayoutInflater inflater) {
        this.items = new ArrayList<>();
        this.context = context;
        this.manager = ProductManager.getInstance(context);
        // The insertion order is what puts a heading before its products; an order with no
        // products still adds a heading with no rows after it.
        for (OrderHistory order : orderList) {
            this.items.add(order.getTimeStamp());
            ArrayList<Product> products = order.getProducts();
            for (Product product : products) {
                this.items.add(product);
            }
        }

        this.inflater = inflater;
        int[] dimen = Utils.getScreenDimensions(context);
        // Example: a 1080 by 1920 screen gives images of 270 by 480.
        this.width = dimen[0] / 4;
        this.height = dimen[1] / 4;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        // Any entry that is not a Long, including whatever add or setProducts put in, is treated
        // as a Product and cast as one in getView.
        return obj instanceof Long ? HEADING : PRODUCT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void remove(int index) {
        if (!items.isEmpty()) {
            this.items.remove(index);
            notifyDataSetChanged();
        }
    }

    public void add(Object object) {
        this.items.add(object);
        notifyDataSetChanged();
    }

    public void addAllProducts(ArrayList<Object> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Unlike the constructor, this takes the caller's list itself instead of building a new one.
     */
    public void setProducts(ArrayList<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == HEADING) {
            // A heading is inflated fresh on every call and convertView is ignored; the layout's
            // root is the TextView itself.
            long timestamp = (Long)getItem(position);
            convertView = this.inflater.inflate(R.layout.layout_order_history_heading, parent, false);
            TextView heading = (TextView) convertView;
            heading.setText(Utils.convertDateToFormat(Utils.getDateFromUnixTime(timestamp), "dd MMM yyyy"));
        } else {
            ViewHolder holder;
            // Because there are two view types, a recycled view reaching this branch came from a
            // product row and carries its holder.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_bag_item, parent, false);
                holder = new ViewHolder();
                holder.productName = (TextView) convertView.findViewById(R.id.bag_title);
                holder.designer = (TextView) convertView.findViewById(R.id.bag_make);
                holder.sizeAndColor = (TextView) convertView.findViewById(R.id.bag_size);
                holder.price = (TextView) convertView.findViewById(R.id.bag_price);
                holder.productImage = (ImageView) convertView.findViewById(R.id.bag_image);
                holder.stockBanner = (ImageView)convertView.findViewById(R.id.stock_banner);
                View trash = convertView.findViewById(R.id.bag_bin);
                // The bin button from the shared bag row layout is hidden but keeps its space,
                // since this adapter attaches no remove action to it.
                trash.setVisibility(View.INVISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Product product = (Product) getItem(position);
            Brand brand = manager.getBrand(product.getBrandId());
            if (brand != null) {
                holder.designer.setText(brand.getName());
            } else {
                holder.designer.setText("");
            }
            Utils.loadImage(context, holder.productImage, width, height, product.getMainImage(), null, null);
            holder.productName.setText(product.getTitle());
            StringBuilder builder = new StringBuilder();
            ProductSizeStock size = product.getUserSelectedSize();
            // A selected size is shown only when it is not NA, in any letter case; otherwise the
            // line is left empty.
            if (size != null && !size.getSize().toString().equalsIgnoreCase("NA")) {
                builder.append("Size ").append(size.getSize());
            }
            String text = builder.toString();
            holder.sizeAndColor.setText(Html.fromHtml(text));
            holder.price.setText(product.getPrice().toString());
            // The row shows no stock banner, whatever the product's stock status.
            holder.stockBanner.setVisibility(View.GONE);


        }
        return convertView;
    }

    private class ViewHolder {
        TextView productName;
        TextView designer;
        TextView price;
        TextView sizeAndColor;
        ImageView productImage;
        ImageView stockBanner;
    }
}
