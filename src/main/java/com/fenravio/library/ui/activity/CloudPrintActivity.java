/*
 * Prints by loading the cloud print dialog page into a full-screen WebView and letting that page
 * pull the document from Java. onCreate enables JavaScript, installs the client and registers the
 * bridge before loading the page. When the dialog page finishes, the client runs script that
 * builds the print document from the bridge's getters. It also forwards window message events to
 * onPostMessage. The intent saved in onCreate is the state the bridge reads.
 */
package com.fenravio.library.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenravio.library.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The print path of the viewer below API 19: hands the intent's document (data URI, type and the
 * "title" extra) to the cloud print dialog page in a WebView, and closes when the page answers.
 */
public class CloudPrintActivity extends Activity {
    private static final String LOG_TAG = CloudPrintActivity.class.getSimpleName();

    private static final String JS_INTERFACE = "AndroidPrintDialog";
    private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";

    /**
     * It is set in onCreate before loadUrl, so it is in place by the time the page's script calls
     * the bridge.
     */
    private Intent mCloudPrintIntent;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCloudPrintIntent = getIntent();

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintDialogWebClient());
        // It is registered before loadUrl so that window.AndroidPrintDialog exists for the page
        // that is loaded next.
        webView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);
        webView.loadUrl(getString(R.string.cloud_print_dialog_url));
    }

    /**
     * Gives the page the document's type, title and base64 content, and closes on its answer.
     */
    final class PrintDialogJavaScriptInterface {

        @JavascriptInterface
        public String getType() {
            return mCloudPrintIntent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return mCloudPrintIntent.getStringExtra("title");
        }

        @JavascriptInterface
        public String getContent() {
            try {
                // The whole document is read into memory and returned as base64 text.
                // Base64.DEFAULT also inserts line breaks, so the string is about a third longer
                // than the file.
                InputStream is = getContentResolver().openInputStream(mCloudPrintIntent.getData());
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    content.write(buffer, 0, count);
                }
                is.close();
                return Base64.encodeToString(content.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            return "";
        }

        @JavascriptInterface
        public void onPostMessage(String message) {
            // The match is by prefix, so a message such as cp-dialog-on-close followed by anything
            // else also closes the activity.
            if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
                finish();
            }
        }
    }

    private final class PrintDialogWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished fires for every page the WebView loads. The URL check runs the script
            // only on the dialog page itself.
            if (getString(R.string.cloud_print_dialog_url).equals(url)) {
                // Hand the document to the page, and pass the page's answers back to Java.
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument("
                        + "window." + JS_INTERFACE + ".getType(),window." + JS_INTERFACE + ".getTitle(),"
                        + "window." + JS_INTERFACE + ".getContent()))");
                // Each message event's data is passed to onPostMessage, which is how the page's
                // close message reaches Java.
                view.loadUrl("javascript:window.addEventListener('message',"
                        + "function(evt){window." + JS_INTERFACE + ".onPostMessage(evt.data)}, false)");
            }
        }
    }
}
