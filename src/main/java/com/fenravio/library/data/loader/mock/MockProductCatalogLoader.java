/*
 * Supplies a fixed, in-memory product catalog instead of real data. loadInBackground builds ten
 * ProductInfo records that share the same name, country, file URLs and PDF size, and differ only
 * in timeline label and page count. It wraps the list in an AsyncLoaderResult.
 */
package com.fenravio.library.data.loader.mock;

import android.content.Context;

import com.fenravio.library.data.loader.AsyncLoaderResult;
import com.fenravio.library.data.loader.ProductCatalogLoader;
import com.fenravio.library.data.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class MockProductCatalogLoader extends ProductCatalogLoader {

    public MockProductCatalogLoader(Context context) {
        super(context);
    }

    @Override
    public AsyncLoaderResult<List<ProductInfo>> loadInBackground() {
        AsyncLoaderResult<List<ProductInfo>> result = new AsyncLoaderResult<List<ProductInfo>>();
        List<ProductInfo> productInfos = new ArrayList<ProductInfo>();
        
        // Index i runs from 0 to 9; for example, i = 3 gives the timeline "MARS 2014 (3)" and a
        // page count of 31.
        for (int i=0; i<10; i++ ) {
            ProductInfo pInfo = new ProductInfo();
            pInfo.setName("Example Tools");
            pInfo.setCountry("Canada");
            pInfo.setTimeline(String.format("MARS 2014 (%d)", i));
            pInfo.setPageCount(28+i);
            pInfo.setFilePDF("http://catalogs.example/Catalogs/1075.pdf");
            pInfo.setFileJPG("http://catalogs.example/Catalogs/1075.jpg");
            pInfo.setFileJPGBookshelf("http://catalogs.example/Catalogs/1075bs.jpg");
            pInfo.setFileXML("http://catalogs.example/Catalogs/1075Index.xml");
            pInfo.setFileSearchXML("http://catalogs.example/Catalogs/1075Search.xml");
            pInfo.setFileSizePDF("6MB");
            productInfos.add(pInfo);
        }
        
        // No step here sets an exception, so the result always carries the ten-item list.
        result.setData(productInfos);
        return result;
    }

}
