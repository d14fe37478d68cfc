package com.torbelor.bipark.njnagarden.activity;

import android.Manifest;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.torbelor.bipark.njnagarden.R;
import com.torbelor.bipark.njnagarden.annotation.ActivityInject;
import com.torbelor.bipark.njnagarden.base.BaseWebViewActivity;

@ActivityInject(contentViewId = R.layout.activity_browser)
public class BrowserActivity extends BaseWebViewActivity {
    @Override
    public void initView() {
        super.initView();
        init();
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission_group.LOCATION}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                String url = getIntent().getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    webView.loadUrl(url);
                }
            }

            @Override
            public void onDenied(String permission) {
                Toast.makeText(BrowserActivity.this, "请开启定位权限", Toast.LENGTH_SHORT).show();
                String url = getIntent().getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    webView.loadUrl(url);
                }
            }
        });

    }

    private void init() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("url:" + url);
                if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setToolbarCenterTitle(title);

            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, true);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
    }
}
