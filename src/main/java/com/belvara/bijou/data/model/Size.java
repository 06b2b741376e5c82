/*
 * Wraps a raw size label read from JSON or a Parcel, giving a trimmed display form, a digits-only
 * form for ordering, and case-insensitive equality. It has no numeric value: getValue always
 * throws UnsupportedOperationException.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class Size extends Measurement
{
    public static final Creator CREATOR = new Creator() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };

    public Size(String value)
    {
        rawValue = value;
    }

    public Size(Parcel in)
    {
        rawValue = in.readString();
    }

    @Override
    public String toString()
    {
        return rawValue.trim();
    }

    /**
     * Keeps only digits and dots and pads a single character with a leading zero, so string
     * comparison puts "8" as "08" before "10"; a label with no digits, such as "M", gives an empty
     * string.
     */
    public String forCompare()
    {
        String val = rawValue.replaceAll("[^\\d.]", "");
        if (val.length() == 1)
        {
            val = '0' + val;
        }
        return val;
    }

    @Override
    public BigDecimal getValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rawValue);
    }

    @Override
    public boolean equals(Object o) {
        // Compares untrimmed raw values ignoring case, so " M" differs from "M". Null or a
        // non-Size argument is not equal.
        if (!(o instanceof Size)) return false;
        Size size = (Size) o;
        return size.rawValue.equalsIgnoreCase(rawValue);
    }
}
