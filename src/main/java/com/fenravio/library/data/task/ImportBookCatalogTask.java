/*
 * Downloads a book's catalog XML over HTTP on a background thread and parses it into a CatalogInfo
 * that carries the book's id. Callers build the argument with createParams. doInBackground parses
 * only on an HTTP 200 response and passes any exception to setException. It returns null whenever
 * no catalog was parsed.
 */
package com.fenravio.library.data.task;

import android.content.Context;

import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.CatalogInfo;
import com.fenravio.library.data.parser.FenraVioCatalogXmlParser;
import com.drarerio.android.framework.task.AbstractBaseTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class ImportBookCatalogTask extends AbstractBaseTask<ImportBookCatalogTask.Params, Void, CatalogInfo> {

    public Context getContext() {
        return mContext;
    }

    private final Context mContext;

    public static class Params {
        protected BookInfo bookInfo;
    }

    public ImportBookCatalogTask(Context context) {
        mContext = context;
    }

    @Override
    protected CatalogInfo doInBackground(Params... params) {
        // Only the first Params is used. This read sits outside the try, so calling with no
        // arguments throws instead of reaching setException.
        Params param = params[0];
        CatalogInfo result = null;
        HttpURLConnection conn = null;
        try {
            URL targetUrl = new URL(param.bookInfo.getIndexXmlUrl());
            conn = (HttpURLConnection) targetUrl.openConnection();
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // parse the catalog info from xml
                FenraVioCatalogXmlParser parser = new FenraVioCatalogXmlParser();
                result = parser.parse(conn.getInputStream());
                result.setBookId(param.bookInfo.getId());

            }
        } catch (Exception e) {
            setException(e);
        } finally {
            // conn stays null when building the URL or opening the connection fails, so there is
            // nothing to disconnect.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    public static ImportBookCatalogTask.Params createParams(BookInfo book) {
        ImportBookCatalogTask.Params param = new ImportBookCatalogTask.Params();
        param.bookInfo = book;
        return param;
    }
}
