/*
 * Loads the product catalog from a bundled JSON asset. It reads the file as text, takes its
 * "product" array, builds one ProductInfo per element, and then numbers the products from 1 in
 * array order as their display order. Any failure while reading or parsing is stored on the
 * returned AsyncLoaderResult instead of being thrown.
 */
package com.fenravio.library.data.loader.mock;

import android.content.Context;

import com.fenravio.library.data.loader.AsyncLoaderResult;
import com.fenravio.library.data.loader.ProductCatalogLoader;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatternMatchProductCatalogLoader extends ProductCatalogLoader {

    public PatternMatchProductCatalogLoader(Context context) {
        super(context);
    }

    @Override
    public AsyncLoaderResult<List<ProductInfo>> loadInBackground() {
        AsyncLoaderResult<List<ProductInfo>> result = new AsyncLoaderResult<List<ProductInfo>>();
        List<ProductInfo> productInfos = null;
        
        try {
            String dataString = FileUtils.readStringFromFileInAssets(getContext(), "mockdata2.json");
            JSONObject jDataObj = new JSONObject(dataString);
            JSONArray jProductInfos = jDataObj.getJSONArray("product");
            for (int i=0; i<jProductInfos.length(); i++) {
                // The list is created only when the first array element is reached.
                if (i==0) productInfos = new ArrayList<ProductInfo>();
                productInfos.add(new ProductInfo(jProductInfos.getJSONObject(i)));
            }
            for (int i=0; i<productInfos.size(); i++) {
                ProductInfo p = productInfos.get(i);
                // Display order is position plus one, so the first product gets 1 and the tenth
                // gets 10.
                p.setDisplayOrder(i+1);
                productInfos.set(i, p);
            }
            
            result.setData(productInfos);
        } catch (Exception e) {
            result.setException(e);
        }
        
        
        return result;
    }
}
