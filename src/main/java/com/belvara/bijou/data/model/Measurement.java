package com.belvara.bijou.data.model;

import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * A value kept as the text it came in, such as a size or a price.
 */
public abstract class Measurement implements Parcelable {

    protected String rawValue;

    public String getRawValue() {
        return rawValue;
    }

    public abstract BigDecimal getValue();

    @Override
    public int describeContents() {
        return 0;
    }
}
