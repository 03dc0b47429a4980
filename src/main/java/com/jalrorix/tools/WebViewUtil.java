/*
 * Opens a URL in a full-screen dialog that holds a JavaScript-enabled WebView, shown over the
 * activity that BaseActivity last recorded as resumed.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrorix.wangxiao.BaseActivity;

public class WebViewUtil {

    /** Shows the page full screen over the activity in front. */
    public static void openView(String url) {
        Activity activity = BaseActivity.getTopActivity();
        // Returns without showing anything when no activity has resumed, the reference was
        // collected, or the activity is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        WebView webView = new WebView(activity);
        // A WebViewClient keeps link clicks inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }
}
