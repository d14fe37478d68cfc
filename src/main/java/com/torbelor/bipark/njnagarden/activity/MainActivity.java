/*
 * Runs the app's main screen: a WebView that loads either the bundled asset page or a copy of it
 * under a runtime directory, and connects that page to native features. initView registers the
 * Rxbus subscriptions before calling the base setup. It then asks for storage permission, prepares
 * a one-shot AMap location client and listens for location provider changes. The Rxbus codes
 * trigger work such as reloading, loading a URL, showing or dismissing the loading dialog, hiding
 * the splash image, forwarding strings to JavaScript handlers, storing an APK file name and
 * setting the launcher badge. A location fix passes from the listener to a handler message, then
 * to Rxbus code 4727, whose subscriber gives the JSON to the page's location handler. onDestroy
 * cancels the subscriptions and releases the receiver, the location client and the WebView.
 */
package com.torbelor.bipark.njnagarden.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.tu.loadingdialog.LoadingDailog;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.torbelor.bipark.njnagarden.R;
import com.torbelor.bipark.njnagarden.annotation.ActivityInject;
import com.torbelor.bipark.njnagarden.app.App;
import com.torbelor.bipark.njnagarden.app.AppManager;
import com.torbelor.bipark.njnagarden.base.BaseWebViewActivity;
import com.torbelor.bipark.njnagarden.callback.ICheckDeviceIDCallback;
import com.torbelor.bipark.njnagarden.http.request.VersionRequest;
import com.torbelor.bipark.njnagarden.model.LocationModel;
import com.torbelor.bipark.njnagarden.utils.CommonUtil;
import com.torbelor.bipark.njnagarden.utils.GsonUtil;
import com.torbelor.bipark.njnagarden.utils.Rxbus;
import com.torbelor.bipark.njnagarden.utils.SoftKeyBoardListener;
import com.torbelor.bipark.njnagarden.utils.SpUtil;
import com.torbelor.bipark.njnagarden.utils.ToastUtil;
import com.torbelor.bipark.njnagarden.view.jsbridge.BridgeWebChromeClient;
import com.torbelor.bipark.njnagarden.view.jsbridge.CallBackFunction;

import me.leolin.shortcutbadger.ShortcutBadger;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 首页
 */
@ActivityInject(contentViewId = R.layout.activity_main)
public class MainActivity extends BaseWebViewActivity {
    /**
     * Bundled page, loaded when storage permission is denied and on Rxbus code 4739. loadPage
     * instead loads the same dist/index.html from the runtime directory.
     */
    private static final String homeUrl = "file:///android_asset/dist/index.html";
    /**
     * Codes for the message field what in the handler below. The two constants only need to differ
     * from each other.
     */
    private static final int REQUEST_HIDE_IMAGE_MESSAGE = 0x4141;

    //定位后发送消息到html
    private static final int MESSAGE_LOCATION_TO_HTML = 0x5151;
    /**
     * Container passed to BridgeWebChromeClient together with the WebView.
     */
    private FrameLayout videoLayout;
    private LoadingDailog loadingDailog;
    /**
     * Splash image, hidden 1500 ms after Rxbus code 4640 through REQUEST_HIDE_IMAGE_MESSAGE.
     */
    private ImageView imageView;
    /**
     * Set up by initALocation in once-only mode, so each startLocation call delivers a single fix
     * to locationListener.
     */
    public AMapLocationClient aLocationClient = null;
    public AMapLocationListener locationListener = new MyAMapLocationListener();
    private final String preUrl = "file://";
    /**
     * Set by Rxbus code 4632 and read by onActivityResult for the install. It stays null until
     * that event arrives.
     */
    private String apkFileName;
    /**
     * Tracks whether the page has an open modal, as reported by code 4643. Only the exact string
     * "true" sets it; any other value, null included, clears it. While it is set, back presses
     * close the modal instead of navigating.
     */
    private boolean isShowModal;
    //按键相关
    private long preExit = 0;
    private TextView textView;
    private VersionRequest versionRequest;
    /**
     * Latest fix built by the location listener. The handler serialises it to JSON when it
     * processes the message.
     */
    private LocationModel locationModel;
    /**
     * Kept as a field so the device-id callbacks can check it again after the lookup returns.
     */
    private String address;
    /**
     * Registered in initView and unregistered in onDestroy.
     */
    private GpsStatusReceiver gpsStatusReceiver = new GpsStatusReceiver();
    /**
     * Collects every subscription made in initObservable so that onDestroy can cancel them all in
     * one call.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void findViewById() {
        super.findViewById();
        imageView = findViewById(R.id.main_imageview);
        this.videoLayout = findViewById(R.id.main_video);

        // Shown only on code 4736. Dismissed on code 4739 and in loadPage, which code 4633 calls.
        LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(this)
                .setMessage("更新中...");
        loadingDailog = loadBuilder.create();
    }

    @Override
    public void initView() {
        // Subscribing before super.initView means these handlers already exist while the base
        // class setup runs.
        initObservable();
        super.initView();
        versionRequest = new VersionRequest(this);
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onDenied(String permission) {
            }

            @Override
            public void onGranted() {
            }

        });
        // Only this second request acts on the result. If storage is granted, control passes to
        // App.firstLauncher. If it is denied, a toast appears and the bundled asset page loads.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                App.getInstance().firstLauncher();
            }

            @Override
            public void onDenied(String permission) {
                ToastUtil.showToast(MainActivity.this, "请开启存储读写权限");
                webView.loadUrl(homeUrl);
            }
        });

        //初始化定位
        initALocation();
        // Every change to the set of location providers reaches GpsStatusReceiver, which starts a
        // fix when GPS is on.
        registerReceiver(gpsStatusReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {
                // When the soft keyboard hides, the page's closeTips handler is called. Its reply
                // is ignored.
                webView.callHandler("closeTips", "", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        });
        Bundle extras = new Bundle();
        extras.putBoolean("standardFullScreen", true);//true表示标准全屏，false表示X5全屏
        extras.putBoolean("supportLiteWnd", true);//false：关闭小窗；true：开启小窗
        extras.putInt("DefaultVideoScreen", 2);//1：以页面内开始播放，2：以全屏开始播放
        webView.setWebChromeClient(new BridgeWebChromeClient(this, this, webView, videoLayout));
    }

    /**
     * Dismisses the dialog, then posts the load of the runtime copy to the WebView's queue, so it
     * runs after any work already pending there.
     */
    private void loadPage() {
        final String runtimeDir = CommonUtil.getFilePath(this);
        loadingDailog.dismiss();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(preUrl + runtimeDir + "dist/index.html");
            }
        });
    }

    /**
     * 初始化定位服务
     */
    private void initALocation() {
        aLocationClient = new AMapLocationClient(this.getApplicationContext());
        aLocationClient.setLocationListener(locationListener);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // With the cache off and once-only mode on, each startLocation call requests a fresh fix
        // with address text. The listener needs that text because it drops fixes whose address is
        // empty.
        option.setLocationCacheEnable(false);
        //设置为单次定位
        option.setOnceLocation(true);
        //设置返回地址信息
        option.setNeedAddress(true);
        //高精度定位模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        aLocationClient.setLocationOption(option);
    }

    /**
     * method desc ：  rxbus observable
     */
    private void initObservable() {

        /*
         * method desc ： reload location
         */
        subscriptions.add(Rxbus.getInstance().register(4628).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            // Like every subscription here, it observes on the main thread, so the handlers can
            // touch the WebView and views directly.
            @Override
            public void call(String isLogin) {
                // Code 4628 starts a new single fix, reloads the current URL, and then calls the
                // page's refresh handler.
                if (aLocationClient != null) {
                    aLocationClient.startLocation();
                }
                //刷新当前页
                if (webView != null) {
                    webView.loadUrl(webView.getUrl());
                }
                    webView.callHandler("refresh", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {

                        }
                    });
            }
        }));

        /**
         * method desc ： reset version
         */
        subscriptions.add(Rxbus.getInstance().register(4630).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String isLogin) {
                // Code 4630 runs the same version check that onResume runs once storage access is
                // granted.
                versionRequest.getNewVersion();
            }
        }));

        subscriptions.add(Rxbus.getInstance().register(4631).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String url) {
                // Code 4631 loads the posted URL through the WebView's own queue.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
        }));

        subscriptions.add(Rxbus.getInstance().register(4632).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // Code 4632 supplies the APK name that onActivityResult installs later.
                apkFileName = s;
            }
        }));

        /**
         * method desc ： show modal
         */
        subscriptions.add(Rxbus.getInstance().register(4643).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String isShow) {
                if ("true".equals(isShow)) {
                    isShowModal = true;
                } else {
                    isShowModal = false;
                }
            }
        }));

        /**
         * method desc ： close splash
         */
        subscriptions.add(Rxbus.getInstance().register(4633).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean close) {
                // Code 4633. loadPage dismisses the dialog again, then switches to the runtime
                // copy of the page.
                loadingDailog.dismiss();
                loadPage();
            }
        }));

        /**
         * method desc ： open url
         */
        subscriptions.add(Rxbus.getInstance().register(4739).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean close) {

                // Code 4739 falls back to the bundled asset page.
                loadingDailog.dismiss();
                webView.loadUrl(homeUrl);

            }
        }));

        /**
         * method desc ： open loading dialog
         */
        subscriptions.add(Rxbus.getInstance().register(4736).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean close) {
                // Code 4736 shows the dialog, and it stays up until code 4633, code 4739 or
                // loadPage dismisses it.
                loadingDailog.show();
            }
        }));

        /**
         * method desc ： hide image
         */
        subscriptions.add(Rxbus.getInstance().register(4640).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean isLoad) {
                // Code 4640 schedules the image hide after 1500 ms. The Boolean payload is
                // ignored.
                handler.sendEmptyMessageDelayed(REQUEST_HIDE_IMAGE_MESSAGE, 1500);
            }
        }));

        /**
         * method desc ： is gusture login
         */
        subscriptions.add(Rxbus.getInstance().register(4641).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String isGusture) {
                // Code 4641 passes the string unchanged to the page's isGusture handler.
                webView.callHandler("isGusture", isGusture, new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        }));

        /**
         * method desc ： location
         */
        subscriptions.add(Rxbus.getInstance().register(4642).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // Code 4642 checks the GPS provider first. Only when GPS is on does it ask for
                // coarse location permission and start a fix; with GPS off it only shows a toast.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!ok) {
                    ToastUtil.showToast(MainActivity.this, "请开启GPS定位服务");
                } else {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            if (null != aLocationClient) {
                                aLocationClient.startLocation();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            ToastUtil.showToast(MainActivity.this, "请开启应用定位权限");
                        }
                    });
                }
            }
        }));

        /**
         * method desc ： location to html
         */
        subscriptions.add(Rxbus.getInstance().register(4727).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String location) {
                // Code 4727 receives the JSON posted by the handler and hands it to the page's
                // location handler.
                webView.callHandler("location", location, new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        }));

        /**
         * method desc ： badge
         */
        subscriptions.add(Rxbus.getInstance().register(4659).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String number) {
                // A null or empty string counts as 0, which removes the badge; for example, "5"
                // shows 5. A non-numeric string makes parseInt throw NumberFormatException.
                int num = 0;
                if (!TextUtils.isEmpty(number)) {
                    num = Integer.parseInt(number);
                }
                if (num == 0) {
                    ShortcutBadger.removeCount(MainActivity.this);
                } else {
                    ShortcutBadger.applyCount(MainActivity.this, num);
                }
                // The stored value, 0 included, is saved under key num.
                SpUtil.setInt("num", num);
            }
        }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page's resetWindow handler is called here on each pause and again on every focus
        // change below. Replies are ignored.
        webView.callHandler("resetWindow", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the version check repeats each time the screen returns while
        // storage access is granted.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission_group.STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                versionRequest.getNewVersion();
            }

            @Override
            public void onDenied(String permission) {
                ToastUtil.showToast(MainActivity.this, "请开启存储读写权限");
            }
        });

        // Only shows a toast; nothing else is stopped when the network is unusable.
        boolean netState = CommonUtil.isNetSystemUsable(this);
        if (!netState) {
            Toast.makeText(this, "网络链接不通，请切换网络", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        webView.callHandler("resetWindow", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    /**
     * Created on the activity's thread, so both messages are handled there. The location message
     * serialises whatever locationModel holds at handling time, so a fix stored after the message
     * was sent replaces the earlier one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_HIDE_IMAGE_MESSAGE:
                    imageView.setVisibility(View.GONE);
                    break;
                case MESSAGE_LOCATION_TO_HTML:
                    // Goes through Rxbus code 4727 and its subscription instead of calling the
                    // page directly.
                    Rxbus.getInstance().post(4727, GsonUtil.toJson(locationModel));
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subscriptions are cancelled first so that no bus event reaches the WebView after it
        // is destroyed below.
        subscriptions.unsubscribe();
        unregisterReceiver(gpsStatusReceiver);
        if (null != aLocationClient) {
            aLocationClient.onDestroy();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install runs only for request code 4629 with RESULT_OK. On Android O and later it
        // also needs the package manager to allow package installs.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4629) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (getPackageManager().canRequestPackageInstalls()) {
                        CommonUtil.installApk(this, apkFileName);
                    } else {
                        Toast.makeText(this, "未开启未知应用来源权限无法安装", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Checks in this order: close an open photo popup, then close a page modal, then exit from
        // a top-level route, otherwise go back in the WebView history, and exit when there is no
        // history.
        if (null != photoPopupWindow && photoPopupWindow.isShowing()) {
            photoPopupWindow.dismiss();
        } else if (isShowModal) {
            webView.callHandler("closeModal", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {

                }
            });
        } else if (webView.getUrl().endsWith("#/info") || webView.getUrl().endsWith("#/work") || webView.getUrl().endsWith("#/apply") || webView.getUrl().endsWith("#/contact") || webView.getUrl().
                endsWith("#/my") || webView.getUrl().endsWith("#/login")) {
            // URLs ending in these hash routes count as top level, so a back press goes straight
            // to the double-press exit instead of the history.
            exit();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                exit();
            }
        }

    }

    private void exit() {
        // The first press records the time and shows a hint. A second press within 3000 ms exits
        // the app and finishes. A later press resets the time and recurses once, which takes the
        // first branch and starts a new window. For example, presses at t=0 and t=2500 exit, while
        // presses at t=0 and t=4000 restart the count.
        if (preExit == 0) {
            preExit = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        } else if (System.currentTimeMillis() - preExit < 3 * 1000) {
            AppManager.getInstance().AppExit(this);
            finish();
        } else {
            preExit = 0;
            exit();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Forwards the results to PermissionsManager so the PermissionsResultAction callbacks for
        // permissions requested at runtime can fire.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }


    /**
     * Turns each fix that has an address into a LocationModel once the device-id lookup answers,
     * using an empty id when access is denied, then signals the handler.
     */
    public class MyAMapLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (null == aMapLocation) {
                //定位失败，loc为空时
                return;
            }
            try {
                // Fixes without address text are dropped. The address field is checked again in
                // each callback because a later fix can overwrite it before the lookup answers.
                address = aMapLocation.getAddress();
                if (!TextUtils.isEmpty(address)) {
                    CommonUtil.checkDeviceId(MainActivity.this, new ICheckDeviceIDCallback() {
                        @Override
                        public void granted(String id) {
                            if (!TextUtils.isEmpty(address)) {
                                locationModel = new LocationModel(address, aMapLocation.getLongitude(), aMapLocation.getLatitude(), id);
                                handler.sendEmptyMessage(MESSAGE_LOCATION_TO_HTML);
                            }
                        }

                        @Override
                        public void deny() {
                            if (!TextUtils.isEmpty(address)) {
                                locationModel = new LocationModel(address, aMapLocation.getLongitude(), aMapLocation.getLatitude(), "");
                                handler.sendEmptyMessage(MESSAGE_LOCATION_TO_HTML);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a single fix whenever the providers change and GPS is on. Turning GPS off does
     * nothing here.
     */
    public class GpsStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // 判断GPS模块是否开启，如果开启则定位
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (null != aLocationClient) {
                        aLocationClient.startLocation();
                    }
                }
            }
        }
    }

}
