/*
 * Supplies a Bitmap for a Context, either fetched or taken from a cache.
 */
package com.drarerio.android.framework.widget.smartimageview;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
    Bitmap fetchBitmap(Context context);

    Bitmap getCachedBitmap(Context context);
}
