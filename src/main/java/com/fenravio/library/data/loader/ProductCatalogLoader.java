/*
 * Loads the product list on the loader's background thread. It opens an HTTP connection to the
 * address in the catalog_url resource and reads the whole body into memory. It then parses the
 * "product" array into one ProductInfo per element and wraps the list in an AsyncLoaderResult. A
 * result carries either data or an exception, never both, so a caller checks getException before
 * reading getData.
 */
package com.fenravio.library.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.fenravio.library.R;
import com.fenravio.library.data.model.ProductInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the product catalog ({"product":[...]}) from the catalog server address in the
 * catalog_url string. Any failure, including a status other than 200 or an answer that is not the
 * catalog, is put into the result's exception.
 */
public class ProductCatalogLoader extends AsyncTaskLoader<AsyncLoaderResult<List<ProductInfo>>> {

    public ProductCatalogLoader(Context context) {
        super(context);
    }

    @Override
    public AsyncLoaderResult<List<ProductInfo>> loadInBackground() {
        AsyncLoaderResult<List<ProductInfo>> result = new AsyncLoaderResult<List<ProductInfo>>();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getContext().getString(R.string.catalog_url));
            connection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 15 seconds to connect and 10 seconds for each read. A
            // stalled server then ends in a timeout exception caught below instead of a loader
            // that never returns.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.connect();
            // A non-200 status is turned into an exception whose message holds the status, so it
            // takes the same catch path as a network or parse failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception(String.format("HTTP Response status is %d", connection.getResponseCode()));
            }

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at end of stream. Writing just count bytes keeps a short last
            // chunk from carrying stale bytes left in the buffer.
            while ((count = input.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            input.close();

            // The body must be a JSON object with a "product" array. Any JSONException, even on
            // the last element, skips setData, so no partial list is ever returned.
            JSONArray jProductInfos = new JSONObject(body.toString("UTF-8")).getJSONArray("product");
            List<ProductInfo> productInfos = new ArrayList<ProductInfo>();
            for (int i = 0; i < jProductInfos.length(); i++) {
                productInfos.add(new ProductInfo(jProductInfos.getJSONObject(i)));
            }
            result.setData(productInfos);
        } catch (Exception e) {
            result.setException(e);
        } finally {
            // This disconnects on success and on every caught failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
