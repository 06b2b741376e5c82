// Stand-in for the old subsampling-scale-image-view ScaleImageView (no served version has it).
// The served SubsamplingScaleImageView does the work; setImageBitmap hands the bitmap to it.
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class ScaleImageView extends SubsamplingScaleImageView {

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bitmap; null clears the view. */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            recycle();
            return;
        }
        setImage(ImageSource.bitmap(bitmap));
    }
}
