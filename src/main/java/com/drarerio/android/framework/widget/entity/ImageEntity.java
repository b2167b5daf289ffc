package com.drarerio.android.framework.widget.entity;

import com.drarerio.android.framework.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image described in JSON by its address and size.
 */
public class ImageEntity {
    private final String url;
    private final int width;
    private final int height;

    public ImageEntity(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads "url", "width" and "height". A missing or null url gives null, and a missing size
     * gives 0.
     */
    public static ImageEntity fromJSONObject(JSONObject obj) throws JSONException {
        // A missing or non-numeric width or height reads as 0, so 0 means "size unknown" and not a
        // real size.
        return new ImageEntity(JSONUtils.optString(obj, "url"), obj.optInt("width"), obj.optInt("height"));
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
