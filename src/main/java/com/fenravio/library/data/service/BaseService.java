/*
 * Keeps the ContentResolver given to its constructor and hands it to subclasses through
 * getContentResolver.
 */
package com.fenravio.library.data.service;

import android.content.ContentResolver;

public abstract class BaseService {
    public BaseService(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    private ContentResolver mContentResolver;

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }
}
