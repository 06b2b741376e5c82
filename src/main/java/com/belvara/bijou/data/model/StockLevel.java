/*
 * Per-size stock levels; Product and ProductSizeStock parse these lowercase names with valueOf.
 */
package com.belvara.bijou.data.model;

public enum  StockLevel
{
    ok,
    low,
    out
}
