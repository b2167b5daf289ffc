/*
 * Downloads one product's PDF into the app's external files directory in the background and
 * reports 0–100 progress to a ProgressTaskCallback delegate. A first download returns a BookInfo
 * built from the product with the saved file path. A re-download returns an EmptyBookInfo holding
 * only the product ID. Failure or cancellation returns null, and any failure goes to setException
 * instead of being thrown. Params from createParams supplies the product and the re-download flag.
 */
package com.fenravio.library.data.task;

import android.content.Context;
import android.util.Log;

import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.EmptyBookInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.drarerio.android.framework.task.AbstractBaseTask;
import com.drarerio.android.framework.task.ProgressTaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadBookTask extends AbstractBaseTask<DownloadBookTask.Params, Integer, BookInfo> {
    private static final String LOG_TAG = DownloadBookTask.class.getSimpleName();
    private final Context mContext;
    private ProductInfo mProductInfo;

    public DownloadBookTask(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setProductInfo(ProductInfo productInfo) {
        mProductInfo = productInfo;
    }

    public ProductInfo getProductInfo() {
        return mProductInfo;
    }

    @Override
    protected BookInfo doInBackground(Params... args) {
        // Only args[0] is read, and the result stays null unless the whole body completes.
        BookInfo book = null;

        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            ProductInfo productInfo = args[0].productInfo;
            URL url = new URL(String.format("%s?dt=a", productInfo.getFilePDF()));
            connection = (HttpURLConnection) url.openConnection();
            final int MILLISECONDS_PER_SECOND = 1000;
            // Read timeout 10 s and connect timeout 15 s; a timeout surfaces as an exception
            // caught below.
            final int READ_TIMEOUT = 10 * MILLISECONDS_PER_SECOND;
            connection.setReadTimeout(READ_TIMEOUT);
            final int CONNECT_TIMEOUT = 15 * MILLISECONDS_PER_SECOND;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.connect();

            // expect HTTP 200 OK, so we don't mistaken saving error report
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Exception ex = new Exception(String.format("HTTP Response status is %d",
                        connection.getResponseCode()));
                setException(ex);
                return book;
            }

            // This is -1 when the server sends no length; then no progress is published, since the
            // percentage needs a positive total.
            int fileLength = connection.getContentLength();
            String filePDF = productInfo.getFilePDFName();

            input = connection.getInputStream();
            // An IOException here, raised when the name resolves outside the directory, is caught
            // below and gives a null result.
            File outputFile = resolveInsideDir(mContext.getExternalFilesDir(null), filePDF);
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                // check if task cancelled
                if (isCancelled()) {
                    // Cancelling returns null and leaves the partly written file in place; the
                    // finally block still runs.
                    input.close();
                    output.flush();
                    output.close();
                    return book;
                }

                total += count;

                // publishing the progress....
                if (fileLength > 0) {
                    // Published directly as the overall percentage: 2048 of 8192 bytes gives 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }

            if (!args[0].isReDownload) {
                book = BookInfo.createFrom(productInfo);
                book.setFileUrl(outputFile.getAbsolutePath());
            } else {
                // re-download, only need product ID
                book = new EmptyBookInfo();
                book.setProductId(productInfo.getId());
            }
        } catch (Exception ex) {
            setException(ex);
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return book;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only the first value is forwarded, and only to a delegate implementing
        // ProgressTaskCallback.
        if (mDelegate instanceof ProgressTaskCallback) {
            ((ProgressTaskCallback) mDelegate).onProgress(progress[0]);
        }
    }

    /**
     * Throws IOException when the canonical path of name leaves baseDir, as with "../x.pdf"; the
     * trailing separator keeps a sibling directory sharing the same leading name from passing.
     */
    private static File resolveInsideDir(File baseDir, String name) throws IOException {
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(baseDir, name);
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * doInBackground reads only the first Params; isReDownload picks an EmptyBookInfo over a full
     * BookInfo.
     */
    public static Params createParams(ProductInfo pInfo, boolean isReDownload) {
        Params params = new Params();
        params.productInfo = pInfo;
        params.isReDownload = isReDownload;
        return params;
    }

    public static class Params {
        protected ProductInfo productInfo;
        protected boolean isReDownload;
    }
}
