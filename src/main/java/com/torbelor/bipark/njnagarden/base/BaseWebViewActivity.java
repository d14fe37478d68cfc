/*
 * Base activity for the web-backed screens. onCreate reads the subclass's @ActivityInject layout,
 * finds its BridgeWebView and enables JavaScript, DOM storage and file access. It then calls the
 * findViewById and initView hooks in that order. initView registers the bridge calls that the page
 * can make: most are turned into Rxbus events, and two open other activities. It also runs the
 * page's file chooser through a bottom popup and the system picker, answering the page's callback
 * exactly once.
 */
package com.torbelor.bipark.njnagarden.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbelor.bipark.njnagarden.R;
import com.torbelor.bipark.njnagarden.activity.BrowserActivity;
import com.torbelor.bipark.njnagarden.activity.WebViewActivity;
import com.torbelor.bipark.njnagarden.annotation.ActivityInject;
import com.torbelor.bipark.njnagarden.app.AppManager;
import com.torbelor.bipark.njnagarden.utils.Rxbus;
import com.torbelor.bipark.njnagarden.view.jsbridge.BridgeHandler;
import com.torbelor.bipark.njnagarden.view.jsbridge.BridgeWebView;
import com.torbelor.bipark.njnagarden.view.jsbridge.CallBackFunction;

/**
 * description：WebView页面基类：按@ActivityInject设置布局，绑定webView，注册网页调用的原生方法
 */
public abstract class BaseWebViewActivity extends Activity {

    /**
     * Request code that ties onActivityResult back to the image picker that openFileChooser
     * started.
     */
    private static final int REQUEST_PICK_IMAGE = 4700;

    /**
     * 网页调用名与对应的Rxbus事件（见MainActivity）
     */
    private static final String[] HANDLER_NAMES = {"loginSuccess", "checkVersion", "loadUrl", "hideSplash", "gesture", "location", "showModal", "badge"};
    /**
     * Paired with HANDLER_NAMES by index, so both arrays must keep the same length and order; for
     * example, "loadUrl" maps to 4631.
     */
    private static final int[] HANDLER_CODES = {4628, 4630, 4631, 4640, 4641, 4642, 4643, 4659};

    protected BridgeWebView webView;
    protected PopupWindow photoPopupWindow;
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        // Every concrete subclass must carry @ActivityInject; without it getAnnotation returns
        // null and onCreate throws.
        setContentView(getClass().getAnnotation(ActivityInject.class).contentViewId());
        // The injected layout must contain a BridgeWebView with id webView, and initView and
        // openFileChooser rely on this field.
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // Subclasses override these hooks; initView runs after findViewById, so an override that
        // calls super still registers the bridge handlers.
        findViewById();
        initView();
    }

    public void findViewById() {
    }

    public void initView() {
        for (int i = 0; i < HANDLER_NAMES.length; i++) {
            // The code is copied into a final local so each anonymous handler captures its own
            // value rather than the loop index.
            final int code = HANDLER_CODES[i];
            webView.registerHandler(HANDLER_NAMES[i], new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    // 4640 is heard as a Boolean, the others as the page's string
                    Rxbus.getInstance().post(code, code == 4640 ? (Object) true : data);
                }
            });
        }
        // The page's raw string is passed unchanged as the "module" extra for WebViewActivity to
        // interpret.
        webView.registerHandler("openModule", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                startActivity(new Intent(BaseWebViewActivity.this, WebViewActivity.class).putExtra("module", data));
            }
        });
        webView.registerHandler("openUrl", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                startActivity(new Intent(BaseWebViewActivity.this, BrowserActivity.class).putExtra("url", data));
            }
        });
    }

    public void setToolbarCenterTitle(String title) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }

    /**
     * 网页的文件选择：弹出选择框，选中的图片或null交回网页
     */
    public void openFileChooser(ValueCallback<Uri[]> callback) {
        // The callback is held until deliverFile answers it, and every path through the popup ends
        // in exactly one deliverFile call.
        filePathCallback = callback;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        Button album = new Button(this);
        album.setText("从相册选择");
        Button cancel = new Button(this);
        cancel.setText("取消");
        layout.addView(album);
        layout.addView(cancel);
        photoPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A dismissal without a choice, whether from cancel or a touch outside, answers the page
        // with null, so its pending file request does not stay open.
        photoPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                deliverFile(null);
            }
        });
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener is removed first, so closing the popup does not send null
                // before the picked image comes back.
                photoPopupWindow.setOnDismissListener(null);
                photoPopupWindow.dismiss();
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPopupWindow.dismiss();
            }
        });
        photoPopupWindow.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The field is cleared after the first answer, so a later result or dismissal cannot invoke
     * the same callback a second time.
     */
    private void deliverFile(Uri[] result) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE) {
            // A successful pick with a content Uri yields a one-element array, while a cancelled
            // pick or missing data yields null.
            deliverFile(resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
        }
    }

    @Override
    protected void onDestroy() {
        // The activity is removed from AppManager before super.onDestroy, which keeps the registry
        // from holding destroyed activities.
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
