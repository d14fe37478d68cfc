/*
 * Shows the page of one module: initView reads the "url" and "module" extras, and loadUrl queries
 * ModuleModel for Module rows whose Code equals the module extra. When exactly one row matches,
 * its main path is loaded as a file URL under the runtime directory from CommonUtil.getFilePath.
 * The empty findViewById replaces the base lookup, and the back key walks WebView history before
 * finishing.
 */
package com.torbelor.bipark.njnagarden.activity;

import com.torbelor.bipark.njnagarden.R;
import com.torbelor.bipark.njnagarden.annotation.ActivityInject;
import com.torbelor.bipark.njnagarden.base.BaseWebViewActivity;
import com.torbelor.bipark.njnagarden.callback.DbCallback;
import com.torbelor.bipark.njnagarden.db.entity.Module;
import com.torbelor.bipark.njnagarden.db.model.ModuleModel;
import com.torbelor.bipark.njnagarden.greendao.ModuleDao;
import com.torbelor.bipark.njnagarden.utils.CommonUtil;

import java.util.List;

@ActivityInject(contentViewId = R.layout.activity_webview)
public class WebViewActivity extends BaseWebViewActivity {
    private static final String mHomeUrl = "file:///android_asset/dist/index.html";
    private String module;
    private String url;
    private ModuleModel moduleModel;

    @Override
    public void findViewById() {

    }

    @Override
    public void initView() {
        url = getIntent().getStringExtra("url");
        module = getIntent().getStringExtra("module");
        loadUrl();
    }

    private void loadUrl() {
        moduleModel = new ModuleModel(this);
        moduleModel.query(ModuleDao.Properties.Code.eq(module), new DbCallback<List<Module>>() {
            @Override
            public void onDbSuccess(List<Module> list) {
                super.onDbSuccess(list);
                // No match or more than one match loads nothing, leaving the WebView empty.
                if (list.size() == 1) {
                    webView.loadUrl("file://" + CommonUtil.getFilePath(WebViewActivity.this) + list.get(0).getMain());
                }
            }
        });
    }

    /**
     * Closes an open photo popup first, then steps back through page history, and finishes the
     * activity when there is none.
     */
    @Override
    public void onBackPressed() {
        if (null != photoPopupWindow && photoPopupWindow.isShowing()) {
            photoPopupWindow.dismiss();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
