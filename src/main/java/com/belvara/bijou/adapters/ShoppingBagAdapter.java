/*
 * Shows the items in a shopping bag as rows with an image, brand, title, price, stock banner and a
 * size or stock message, plus a bin button that reports removals. The product list is shared with
 * the caller and edited in place. setUpdateProducts also replaces the per-product stock messages,
 * which setMessage prefers over size hints. The OnBagItemClickedListener is left to carry out
 * removal and receives the row position through the bin button's tag.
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

import com.belvara.bijou.OnBagItemClickedListener;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Brand;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ShoppingBagAdapter extends BaseAdapter {
    private ArrayList<Product> products;
    private Context context;
    private ProductManager manager;
    private LayoutInflater inflater;
    private OnBagItemClickedListener onBagItemClickedListener;
    /**
     * Messages keyed by product id; when this map has any entry, setMessage shows only these
     * messages and no size hints for any row.
     */
    private HashMap<String, String> outOfStockMessages = new HashMap<>();

    private int width = 0;
    private int height = 0;

    public ShoppingBagAdapter(Context context, LayoutInflater inflater,
                              ArrayList<Product> bagItems,
                              OnBagItemClickedListener removeListener) {
        this.context = context;
        this.manager = ProductManager.getInstance(this.context);
        this.inflater = inflater;
        // Kept by reference, so setUpdateProducts, insert and remove change the caller's list too.
        this.products = bagItems;
        this.onBagItemClickedListener = removeListener;
        int[] dimen = Utils.getScreenDimensions(context);
        this.width = dimen[0] / 4;
        this.height = dimen[1] / 4;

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
        return position;
    }

    /**
     * A null message map leaves the map empty, which switches setMessage back to size hints.
     */
    public void setUpdateProducts(ArrayList<Product> items, HashMap<String, String> outOfStockMessages) {
        this.outOfStockMessages.clear();
        if (outOfStockMessages != null) {
            this.outOfStockMessages.putAll(outOfStockMessages);
        }
        this.products.clear();
        this.products.addAll(items);
        notifyDataSetChanged();
    }

    public void insert(int position, Product product) {
        products.add(position, product);
        notifyDataSetChanged();
    }

    /**
     * Removes the first element equal to product; if none matches, only the refresh happens.
     */
    public void remove(Product product) {
        products.remove(product);
        notifyDataSetChanged();
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.list_bag_item, parent, false);
            holder.productName = (TextView)convertView.findViewById(R.id.bag_title);
            holder.designer = (TextView)convertView.findViewById(R.id.bag_make);
            holder.sizeAndColor = (TextView)convertView.findViewById(R.id.bag_size);
            holder.price = (TextView)convertView.findViewById(R.id.bag_price);
            holder.productImage = (ImageView)convertView.findViewById(R.id.bag_image);
            holder.stockBanner = (ImageView)convertView.findViewById(R.id.stock_banner);
            holder.removeButton = convertView.findViewById(R.id.bag_bin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Product product = getItem(position);
        Brand brand = manager.getBrand(product.getBrandId());
        if (brand != null) {
            holder.designer.setText(brand.getName());
        } else {
            holder.designer.setText("");
        }
        Utils.loadImage(context, holder.productImage, width, height, product.getMainImage(), null, null);
        holder.productName.setText(product.getTitle());

        int overallStockStatus = product.getOverallStockStatus();
        // An out-of-stock product always gets the fixed red notice and banner, which skips
        // setMessage and any message held for it.
        if (overallStockStatus == Product.STOCK_OUT) {
            String outOfStockMsg = "<font color='red'>This product is no longer in stock,<br>please remove it from your bag</font>";
            holder.sizeAndColor.setText(Html.fromHtml(outOfStockMsg));
            holder.stockBanner.setVisibility(View.VISIBLE);
            holder.stockBanner.setImageResource(R.drawable.bag_outofstock);
        } else if (overallStockStatus == Product.STOCK_LOW) {
            holder.stockBanner.setVisibility(View.VISIBLE);
            holder.stockBanner.setImageResource(R.drawable.bag_lowstock_black);
            setMessage(product, holder);
        } else {
            holder.stockBanner.setVisibility(View.GONE);
            setMessage(product, holder);
        }
        holder.price.setText(product.getPrice().toString());
        // The tag is reset on every bind so that a recycled row reports its current position, not
        // the one it was first made for.
        holder.removeButton.setTag(Integer.valueOf(position));
        holder.removeButton.setOnClickListener(onRemoveFromBag);
        return convertView;
    }

    /**
     * Decides the second text line. Example: with a non-empty message map, a product whose id has
     * no entry gets an empty line; with an empty map, a product with three sizes and none chosen
     * gets a red Select size, and one with size M chosen gets Selected size M.
     */
    private void setMessage(Product product, ViewHolder holder) {
        if (outOfStockMessages.size() > 0) {
            String message = outOfStockMessages.get(product.getId());
            if (message != null) {
                String outOfStockMsg = "<font color='red'>" + message + "</font>";
                holder.sizeAndColor.setText(Html.fromHtml(outOfStockMsg));
            } else {
                holder.sizeAndColor.setText("");
            }
        } else {
            StringBuilder builder = new StringBuilder();
            // A product with exactly one size needs no choice, so the line stays empty.
            if (product.getProductSizeStocks().size() == 1) {
                builder.append("");
            } else {
                ProductSizeStock size = product.getUserSelectedSize();
                if (size == null) {
                    // user has not selected size yet
                    builder.append("<font color='red'>Select size</font>");
                } else if (!size.getSize().toString().equalsIgnoreCase("NA")) {
                    builder.append("Selected size ").append(size.getSize());
                }
            }
            String text = builder.toString();
            holder.sizeAndColor.setText(Html.fromHtml(text));
        }
    }

    private View.OnClickListener onRemoveFromBag = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This is the position stored in getView; the listener is given this index, not the
            // Product.
            int id = (Integer)view.getTag();
            if (onBagItemClickedListener != null) {
                onBagItemClickedListener.onItemRemoved(id);
            }
        }
    };

    /**
     * Child views of one bag row, kept as the row's tag.
     */
    private class ViewHolder {
        TextView productName;
        TextView designer;
        TextView price;
        TextView sizeAndColor;
        ImageView productImage;
        ImageView stockBanner;
        View removeButton;
    }
}
