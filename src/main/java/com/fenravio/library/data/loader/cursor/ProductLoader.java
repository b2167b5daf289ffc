/*
 * CursorLoader subclass whose background load is left entirely to CursorLoader, so it queries
 * whatever URI and projection are set on it.
 */
package com.fenravio.library.data.loader.cursor;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

public class ProductLoader extends CursorLoader {

    /**
     * The context-only constructor sets no URI, so the URI must be set before the load starts.
     */
    public ProductLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        return super.loadInBackground();
    }
}
