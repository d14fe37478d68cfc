/*
 * Chrome client that moves the page's fullscreen custom view, such as video, into videoLayout and
 * hides the WebView until the view is released. File chooser requests are forwarded to the hosting
 * BaseWebViewActivity.
 */
package com.torbelor.bipark.njnagarden.view.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torbelor.bipark.njnagarden.base.BaseWebViewActivity;

/**
 * description：网页全屏视频放入videoLayout；文件选择交给Activity
 */
public class BridgeWebChromeClient extends WebChromeClient {

    private Activity activity;
    private BridgeWebView webView;
    private FrameLayout videoLayout;
    private View customView;
    private CustomViewCallback customViewCallback;

    public BridgeWebChromeClient(Context context, Activity activity, BridgeWebView webView, FrameLayout videoLayout) {
        this.activity = activity;
        this.webView = webView;
        this.videoLayout = videoLayout;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is held at a time; a second request is released at once so the
        // WebView does not wait on it.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        videoLayout.addView(view);
        videoLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        // Without a shown view there is nothing to undo, which also keeps customViewCallback from
        // being used while null.
        if (customView == null) {
            return;
        }
        videoLayout.removeView(customView);
        videoLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        customView = null;
        // The WebView is told the view is gone only after the layout has been restored and the
        // field cleared.
        customViewCallback.onCustomViewHidden();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        ((BaseWebViewActivity) activity).openFileChooser(filePathCallback);
        // Returning true tells the WebView that this code owns the callback, and openFileChooser
        // answers it once.
        return true;
    }
}
