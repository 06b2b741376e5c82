/*
 * All constructors lead to the three-argument one, which reads the typefaceAsset attribute and
 * applies the matching font. The cache is static, so every instance shares it and each font file
 * is read from assets only once. Layout previews skip the lookup.
 */
package com.belvara.bijou.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belvara.bijou.R;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView that loads its typeface from the assets "fonts/" folder and caches
 * created typefaces by path.
 */
public class TypefaceTextView extends TextView {

    private static final String pathToFonts = "fonts/";
    /**
     * Created by the first view constructed and never cleared, so loaded fonts stay in memory for
     * the life of the process.
     */
    private static Map<String, Typeface> mTypefaces;

    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (mTypefaces == null)
            mTypefaces = new HashMap<String, Typeface>();

        // Typeface is not applied in edit mode
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TypefaceTextView);
        if (a == null) {
            return;
        }

        // A filename under fonts/, e.g. "x.ttf" becomes "fonts/x.ttf"; without it the default
        // typeface stays.
        String typefaceAssetFilename = a.getString(R.styleable.TypefaceTextView_typefaceAsset);

        if (typefaceAssetFilename != null) {
            typefaceAssetFilename = pathToFonts + typefaceAssetFilename;

            Typeface typeface;
            if (mTypefaces.containsKey(typefaceAssetFilename)) {
                typeface = mTypefaces.get(typefaceAssetFilename);
            } else {
                AssetManager assets = context.getAssets();
                // Typeface.createFromAsset throws a RuntimeException if the file is missing, so a
                // wrong name in layout XML fails at inflation.
                typeface = Typeface.createFromAsset(assets, typefaceAssetFilename);
                mTypefaces.put(typefaceAssetFilename, typeface);

            }
            setTypeface(typeface);
        }

        // Returns the TypedArray to the system for reuse; it must not be read after this.
        a.recycle();
    }

}
