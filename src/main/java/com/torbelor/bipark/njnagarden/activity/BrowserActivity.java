/*
 * Shows a page given in the "url" intent extra inside the base activity's WebView, after asking
 * for fine and coarse location permission. The page loads whether the permission is granted or
 * denied; denial only adds a toast asking the user to enable location. init installs a client that
 * keeps http and https navigation inside the same WebView, and a chrome client that copies the
 * page title into the toolbar and asks the user before a page may read the location.
 * onRequestPermissionsResult must forward system results so the pending permission callbacks run.
 */
package com.torbelor.bipark.njnagarden.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
        // init runs before either permission callback can load the URL, so the custom clients are
        // already in place for the first page.
        init();
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                // An empty or missing extra loads nothing, leaving the WebView blank.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to PermissionsManager, which then calls onGranted or onDenied on
        // the action registered in initView; without it those callbacks never fire.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    private void init() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("url:" + url);
                if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                    view.loadUrl(url);
                }
                // Returning true tells the WebView not to load the URL itself, so a link with any
                // other scheme, such as tel: or mailto:, is silently dropped.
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
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The dialog cannot be cancelled, so the page's location request stays pending
                // until the user taps allow or deny.
                new AlertDialog.Builder(BrowserActivity.this).setMessage(origin + " 请求获取您的位置").setCancelable(false)
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The last argument false means the answer is not retained, so the
                                // same origin is asked again on its next request.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        }).show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
    }
}
