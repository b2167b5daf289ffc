package com.drarerio.android.framework.widget.smartimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * An ImageView that downloads its image from a URL on a background thread and shows it when it
 * arrives. The listener hears about every load, successful or not, on the UI thread.
 */
public class SmartImageView extends ImageView {
    private static final String LOG_TAG = SmartImageView.class.getSimpleName();
    /**
     * At most four downloads run at once across all views. Further requests wait in the pool's
     * unbounded queue.
     */
    private static final int LOADING_THREADS = 4;
    /**
     * Milliseconds. Without these, HttpURLConnection waits indefinitely and a stalled server could
     * hold one of the four threads.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * One pool serves every view. Its threads are daemons so that they never keep the process
     * alive.
     */
    private static final ExecutorService sThreadPool = Executors.newFixedThreadPool(LOADING_THREADS,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, LOG_TAG);
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Bound to the main looper, so results reach the UI thread whichever thread the view was built
     * on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnLoadImageCompleteListener mOnLoadImageCompleteListener;

    /**
     * The image asked for last. A slower earlier load that finishes after it is dropped, so a
     * recycled list row never ends up showing the previous row's image.
     */
    private SmartImage mCurrentImage;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLoadImageCompleteListener(OnLoadImageCompleteListener listener) {
        mOnLoadImageCompleteListener = listener;
    }

    /**
     * Starts loading the image at the URL. Must be called on the UI thread. A null or blank URL
     * reports a failure straight away; the image already shown is kept on any failure.
     */
    public void setImageUrl(String url) {
        final UrlImage image = new UrlImage(url);
        // Set before the blank check, so even a blank URL makes a load still in flight be dropped.
        mCurrentImage = image;

        if (StringUtils.isBlank(url)) {
            onImageLoaded(image, null);
            return;
        }

        final Context context = getContext().getApplicationContext();
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, because fetchBitmap blocks on the network.
                final Bitmap bitmap = image.fetchBitmap(context);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared by identity. Each call makes a new UrlImage, so when the same
                        // URL is asked for twice, only the later load is delivered.
                        if (image == mCurrentImage) {
                            onImageLoaded(image, bitmap);
                        }
                    }
                });
            }
        });
    }

    private void onImageLoaded(SmartImage image, Bitmap bitmap) {
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }

        // The listener runs after the bitmap is set, so it sees the view already updated.
        if (mOnLoadImageCompleteListener != null) {
            if (bitmap != null) {
                mOnLoadImageCompleteListener.onLoadComplete(image, bitmap);
            } else {
                mOnLoadImageCompleteListener.onLoadFailed(image);
            }
        }
    }

    /**
     * Told on the UI thread how a load started by setImageUrl ended.
     */
    public interface OnLoadImageCompleteListener {
        void onLoadComplete(SmartImage image, Bitmap bitmap);

        void onLoadFailed(SmartImage image);
    }

    /**
     * An image downloaded over HTTP. fetchBitmap blocks, so it must not run on the UI thread.
     */
    private static class UrlImage implements SmartImage {
        private final String mUrl;
        /**
         * volatile because a pool thread writes it and another thread may read it through
         * getCachedBitmap.
         */
        private volatile Bitmap mBitmap;

        UrlImage(String url) {
            mUrl = url;
        }

        /**
         * Returns null for a blank URL, an answer other than 200, a body that is not an image, or
         * a failed connection.
         */
        @Override
        public Bitmap fetchBitmap(Context context) {
            Bitmap bitmap = null;

            if (!StringUtils.isBlank(mUrl)) {
                HttpURLConnection connection = null;
                try {
                    // openConnection does not connect yet. The timeouts must be set before
                    // getResponseCode, which makes the connection.
                    connection = (HttpURLConnection) new URL(mUrl).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);

                    // Any other status, including 204 or a redirect HttpURLConnection did not
                    // follow, yields null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        try {
                            // decodeStream returns null, rather than throwing, when the body is
                            // not an image it can decode.
                            bitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                    } else {
                        Log.w(LOG_TAG, "HTTP Response status is " + connection.getResponseCode() + " for " + mUrl);
                    }
                } catch (IOException | RuntimeException e) {
                    // RuntimeException covers a URL that is not http(s), whose connection cannot
                    // be cast.
                    Log.w(LOG_TAG, "Could not load image from '" + mUrl + "'", e);
                } finally {
                    if (connection != null) {
                        // Runs on every path, including an error status, so the connection is
                        // released.
                        connection.disconnect();
                    }
                }
            }

            // A failed fetch keeps the bitmap of the last one that worked.
            if (bitmap != null) {
                mBitmap = bitmap;
            }
            return bitmap;
        }

        @Override
        public Bitmap getCachedBitmap(Context context) {
            return mBitmap;
        }
    }
}
