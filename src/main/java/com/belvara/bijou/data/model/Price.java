package com.belvara.bijou.data.model;

import android.os.Parcel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A price in pounds. The raw value is kept as plain numeric text (e.g. "45.00"), because it is
 * stored in a REAL column and compared with BETWEEN.
 */
public class Price extends Measurement {

    private static final String DEFAULT_UNIT = "GBP";

    public static final Creator<Price> CREATOR = new Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel in) {
            return new Price(in);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };

    private String unit;

    /**
     * @param raw the amount, e.g. "45.00"; any currency sign or grouping comma is dropped
     */
    public Price(String raw) {
        this(DEFAULT_UNIT, raw);
    }

    /**
     * @param unit the currency code; null or empty means GBP
     * @param raw  the amount, e.g. "45.00"
     */
    public Price(String unit, String raw) {
        this.unit = (unit == null || unit.trim().isEmpty()) ? DEFAULT_UNIT : unit.trim();
        this.rawValue = raw.replaceAll("[^0-9.\\-]", "");
    }

    private Price(Parcel in) {
        unit = in.readString();
        rawValue = in.readString();
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public BigDecimal getValue() {
        return new BigDecimal(rawValue);
    }

    /**
     * Display text, e.g. "£45.00".
     */
    @Override
    public String toString() {
        if (DEFAULT_UNIT.equals(unit)) {
            return getPriceString(getValue());
        }
        return unit + " " + format(getValue());
    }

    /**
     * Display text of an amount in pounds, e.g. 1250 gives "£1,250.00".
     */
    public static String getPriceString(BigDecimal value) {
        return "\u00A3" + format(value);
    }

    private static String format(BigDecimal value) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.UK));
        return format.format(value.setScale(2, RoundingMode.HALF_UP));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(unit);
        dest.writeString(rawValue);
    }
}
