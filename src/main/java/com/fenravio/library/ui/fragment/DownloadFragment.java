/*
 * Lists the product catalog and downloads books from it. onCreate starts the catalog loader, and
 * onLoadFinished syncs the fetched products into ProductService. It then rebuilds the list adapter
 * from the products the service has stored. A row's download icon leads to startDownload, either
 * directly or after a re-download confirmation. startDownload replaces the download task and wires
 * callbacks that drive a progress dialog, refresh the list and open the bookshelf. The action bar
 * refresh button restarts the same loader and shows a loading dialog, which onLoadFinished
 * dismisses.
 */
package com.fenravio.library.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenravio.library.R;
import com.fenravio.library.data.loader.AsyncLoaderResult;
import com.fenravio.library.data.loader.ProductCatalogLoader;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.data.task.DownloadAndInitBookTask;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.activity.bookshelf.BookshelfActivity;
import com.fenravio.library.ui.adapter.ProductInfoAdapter;
import com.drarerio.android.framework.task.AbstractBaseTask;
import com.drarerio.android.framework.task.ProgressTaskCallback;
import com.drarerio.android.framework.util.AlertCreator;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DownloadFragment extends ListFragment 
    implements LoaderManager.LoaderCallbacks<AsyncLoaderResult<List<ProductInfo>>>
             , ProductInfoAdapter.ProductInfoAdapterListener 
             , CustomABMenuFragment 
{
    private final static String LOG_TAG = DownloadFragment.class.getSimpleName();

    /**
     * One loader id is used by both initLoader in onCreate and restartLoader in the refresh click,
     * so both report to the same onLoadFinished.
     */
    private final static int LOADER_PRODUCT_CATALOG = 1;

    /**
     * Assigned only in onLoadFinished, which builds a new adapter on each catalog load instead of
     * updating the old one.
     */
    private ProductInfoAdapter mAdapter;
    /**
     * Built in onAttach. It both absorbs catalog results and supplies the stored product list the
     * adapter shows.
     */
    private ProductService mProdService;
    /**
     * A new dialog is created in each onTaskPreLoad. The Cancel button, onProgress,
     * onTaskComplete, onTaskError and onDestroyView all read this field, not a captured reference.
     */
    private ProgressDialog mDownloadProgressDlg;
    /**
     * startDownload cancels and drops any earlier task before creating a new one, so this field
     * refers to at most one task.
     */
    private DownloadAndInitBookTask mDownloadAndInitBookAsyncTask;
    /**
     * Written in startDownload before execute, so onTaskPreLoad can read the title of the product
     * being downloaded.
     */
    private String mDownloadingTitle;
    
    /**
     * Created on the first refresh click and reused for later refreshes.
     */
    private Dialog mRefreshDialog;
    
    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mProdService = new ProductService(getActivity().getContentResolver());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // No options menu; the refresh button comes from the CustomABMenuFragment getters instead.
        setHasOptionsMenu(false);
        
        // Start out with a progress indicator.
        getLoaderManager().initLoader(LOADER_PRODUCT_CATALOG, null, this).forceLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Reapplies the stored language preference after a configuration change. When nothing is
        // stored, it falls back to the current default locale's language.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String languageCode = prefs.getString(BaseActivity.LANGUAGE_PREF_KEY, Locale.getDefault().getLanguage());

        if (languageCode != null) {
            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            // A fresh Configuration carrying only the locale is handed to updateConfiguration.
            Configuration config = new Configuration();
             
             config.locale = locale;
             getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onDownloadIconClicked(final int position) {
        // A row that is not yet downloaded starts immediately. One already downloaded first asks
        // for confirmation and is then fetched as a re-download.
        final ProductInfo pInfo = mAdapter.getItem(position);
        if (!pInfo.isDownloaded()) {
            startDownload(pInfo, false);
        } else {
            confirmReDownload(pInfo);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels an unfinished download and closes its progress dialog when the view goes away,
        // so its callbacks do not touch dialogs or the activity after teardown.
        if ((mDownloadAndInitBookAsyncTask != null) && (mDownloadAndInitBookAsyncTask.getStatus() != AsyncTask.Status.FINISHED))
        {
            mDownloadAndInitBookAsyncTask.cancel(true);
            mDownloadProgressDlg.dismiss();
        }
        // Cleared even when the task had finished, so a later startDownload never cancels a task
        // that is no longer current.
        mDownloadAndInitBookAsyncTask = null;
    }
    
    /**
     * Replaces any previous task reference. The callbacks read mDownloadProgressDlg from its field,
     * so they act on whatever dialog is current; the Cancel button cancels its own task.
     */
    protected void initDownloadBookAsyncTask() {
        mDownloadAndInitBookAsyncTask = new DownloadAndInitBookTask(getActivity());
        mDownloadAndInitBookAsyncTask.setDelegate(new ProgressTaskCallback<BookInfo>() {
            @Override
            public void onTaskPreLoad(AbstractBaseTask<?, ?, ?> task) {
                if (task instanceof DownloadAndInitBookTask) {
                    // The cast gives access to the ProductInfo that startDownload set on the task
                    // before execute.
                    DownloadAndInitBookTask dtask = (DownloadAndInitBookTask) task;
                    final ProductInfo pInfo = dtask.getProductInfo();
                    
                    mDownloadProgressDlg = new ProgressDialog(getActivity());
                    mDownloadProgressDlg.setTitle(R.string.ui_download_info_downloading);

                    // When the display title is blank, the dialog shows only its title with no
                    // message.
                    if (!StringUtils.isBlank(mDownloadingTitle)) {
                        mDownloadProgressDlg.setMessage(mDownloadingTitle);
                    }
                    
                    mDownloadProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mDownloadProgressDlg.setProgress(0);
                    // The range 0..100 matches the percentage that onProgress passes to
                    // setProgress.
                    mDownloadProgressDlg.setMax(100);
                    // Neither Back nor an outside touch closes the dialog, so the Cancel button is
                    // the only way to stop the download from the UI.
                    mDownloadProgressDlg.setCancelable(false);
                    mDownloadProgressDlg.setCanceledOnTouchOutside(false);
                    
                    mDownloadProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancels dtask, the task this dialog was built for, rather than
                            // whatever the field holds now.
                            dtask.cancel(true);
                            mDownloadProgressDlg.dismiss();
                            
                            // if user was redownloading an existing product (unlike a fresh download which doesn't have anything to delete)
                            // Then we need to delete existing book to make sure we don't corrupt its content
                            if (pInfo.isDownloaded()) {
                                // The re-download case, judged by the product's downloaded flag.
                                // The stored book is deleted and the list reloaded, so the row
                                // then shows as not downloaded.
                                BookInfo book = mProdService.getBookFromProductId(pInfo.getId());
                                mProdService.deleteBook(book);
                                mAdapter.setData(mProdService.getProducts(), true);
                            }
                        }
                    });
                    
                    mDownloadProgressDlg.show();
                }
            }
            
            @Override
            public void onTaskComplete(BookInfo result) {
                // Dismisses the progress dialog, then rereads products from the service so the row
                // reflects the new book.
                mDownloadProgressDlg.dismiss();
                
                // refresh list to reflect that book has now been downloaded
                mAdapter.setData(mProdService.getProducts(), true);

                // push user to the bookshelf so they can read the new book they just downloaded
                startActivity(BookshelfActivity.createIntent(getActivity()));
            }
            
            @Override
            public void onTaskError(Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                
                mDownloadProgressDlg.dismiss();
                // Shows the connection error alert after the dialog is closed; that method posts
                // the alert to the UI thread.
                unableToConnectToServer();
            }

            @Override
            public void onProgress(int percentage) {
                // With max set to 100, a value of 45 shows the bar at 45%.
                mDownloadProgressDlg.setProgress(percentage);
            }
        });
    }
    
    protected void startDownload(final ProductInfo pInfo, boolean isReDownload) {
        // An earlier task is cancelled before a new one replaces it in the field.
        if (mDownloadAndInitBookAsyncTask != null)
        {
            mDownloadAndInitBookAsyncTask.cancel(true);
            mDownloadAndInitBookAsyncTask = null;
        }
        initDownloadBookAsyncTask();
        // The title must be set before execute, because onTaskPreLoad reads it when building the
        // progress dialog.
        mDownloadingTitle = pInfo.getDisplayTitle();
        mDownloadAndInitBookAsyncTask.setProductInfo(pInfo);
        // isReDownload is false from a fresh click and true only from the confirmation dialog.
        mDownloadAndInitBookAsyncTask.execute(DownloadAndInitBookTask.createParams(pInfo, isReDownload));
    }
    
    protected void confirmReDownload(final ProductInfo pInfo) {
        // The message embeds the product's display title. The one non-null listener restarts the
        // download with isReDownload true; the other buttons get no listener.
        Dialog d = AlertCreator.createConfirmationMessage(
            null, 
            String.format(getString(R.string.ui_download_confirm_redownload), pInfo.getDisplayTitle()),
            R.string.action_cancel, 
            R.string.action_ok, 
            getActivity(), 
            null, 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload(pInfo, true);
                }
            }, null
        );
        d.show();
    }
    
    protected void unableToConnectToServer() {
        // Posting to the UI thread lets both the loader result and the task error callback show
        // the alert the same way.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog d = AlertCreator.createMessageAlert(getString(R.string.error_connection_title), 
                                                           R.string.error_connection_msg, 
                                                           getActivity());
                d.show();
            }
        });
    }

    @Override
    public Loader<AsyncLoaderResult<List<ProductInfo>>> onCreateLoader(int id, Bundle arg) {
        // Ignores id and args; the fragment uses only the one catalog loader.
        return new ProductCatalogLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<AsyncLoaderResult<List<ProductInfo>>> loader, AsyncLoaderResult<List<ProductInfo>> result) {
        // On a failed fetch, the sync is skipped but the list is still built from previously
        // stored products. The user then sees the last synced catalog along with the error.
        if (result.getException() != null) {
            unableToConnectToServer();
        }
        else {
            try {
                // A sync failure is only logged, and the list still falls through to whatever the
                // service holds.
                mProdService.syncProducts(result.getData());
            } 
            catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
        }
        
        List<ProductInfo> syncedProducts = mProdService.getProducts();
        
        // A new adapter each time, so its listener must be set again before it is attached.
        mAdapter = new ProductInfoAdapter(getActivity(), syncedProducts);
        mAdapter.setListener(this);
        setListAdapter(mAdapter);
        
        // Dismiss the refresh loading indicator if it is showing
        if (mRefreshDialog != null && mRefreshDialog.isShowing()) {
            // Closes the indicator that the refresh click showed, if it is up.
            mRefreshDialog.dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader<AsyncLoaderResult<List<ProductInfo>>> result) {
        // Detaches the adapter so the list holds no data from a reset loader.
        setListAdapter(null);
    }

    @Override
    public BaseActivity.ActionBarMenuItemType getActionBarMenu1Type() {
        // The first action bar slot shows an icon, so the text getter returns null.
        return BaseActivity.ActionBarMenuItemType.Icon;
    }

    @Override
    public String getActionBarMenu1Text() {
        return null;
    }

    @Override
    public Drawable getActionBarMenu1Drawable() {
        return getResources().getDrawable(R.drawable.ios_refresh);
    }

    @Override
    public View.OnClickListener getActionBarMenu1OnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // redo query to catalog service to get latest products listed
                DownloadFragment.this.getLoaderManager().restartLoader(LOADER_PRODUCT_CATALOG, null, DownloadFragment.this).forceLoad();
                
                // The loading dialog is created only once and then reused.
                if (mRefreshDialog == null) {
                    mRefreshDialog = AlertCreator.createLoadingIndicator(getString(R.string.common_loading), true, getActivity(), null);
                }
                // Shown after the loader restarts; onLoadFinished dismisses it when the new result
                // arrives.
                mRefreshDialog.show();
            }
        };
    }
}
