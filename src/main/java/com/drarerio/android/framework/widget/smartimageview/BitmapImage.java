package com.drarerio.android.framework.widget.smartimageview;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Trivial class wrapping a Bitmap for use with the SmartImageView.
 */
public class BitmapImage implements SmartImage {
    /**
     * The same bitmap is returned whether fetched or read from cache.
     */
    private Bitmap bitmap;

    public BitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap fetchBitmap(Context context) {
        return bitmap;
    }

    @Override
    public Bitmap getCachedBitmap(Context context) {
        return bitmap;
    }

}
