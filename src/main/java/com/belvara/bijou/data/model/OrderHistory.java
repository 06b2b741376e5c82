package com.belvara.bijou.data.model;

import com.belvara.bijou.utils.Constants;

import java.util.ArrayList;

/**
 * A past order: the server's order id, the products bought and when (epoch milliseconds).
 */
public class OrderHistory {
    private long id;
    private String orderId;
    private ArrayList<Product> products;
    private long timeStamp;

    public OrderHistory(long id, String orderId, ArrayList<Product> products, long timeStamp) {
        this.id = id;
        this.orderId = orderId;
        this.products = products;
        this.timeStamp = timeStamp;
    }

    public String getOrderId() {
        return orderId;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    /**
     * The product ids joined with {@link Constants#SEPARATOR}, as stored in the DB.
     */
    public String getProductIds() {
        StringBuilder ids = new StringBuilder();
        for (Product product : products) {
            if (ids.length() > 0) {
                ids.append(Constants.SEPARATOR);
            }
            ids.append(product.getId());
        }
        return ids.toString();
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
