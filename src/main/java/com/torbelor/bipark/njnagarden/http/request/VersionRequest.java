package com.torbelor.bipark.njnagarden.http.request;

import android.content.Context;

import com.torbelor.bipark.njnagarden.BuildConfig;
import com.torbelor.bipark.njnagarden.callback.DownloadCallback;
import com.torbelor.bipark.njnagarden.callback.IRequestCallback;
import com.torbelor.bipark.njnagarden.callback.RequestCallback;
import com.torbelor.bipark.njnagarden.utils.CommonUtil;
import com.torbelor.bipark.njnagarden.utils.GlobalSettings;
import com.torbelor.bipark.njnagarden.utils.Logger;
import com.torbelor.bipark.njnagarden.utils.RxHelp;
import com.torbelor.bipark.njnagarden.utils.Rxbus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;

/**
 * description：版本检查与安装包下载，服务器地址见GlobalSettings.UPDATE_URL
 */
public class VersionRequest {

    private Context context;

    public VersionRequest(Context context) {
        this.context = context;
    }

    /**
     * 询问服务器最新版本号，比当前版本新则下载并安装
     */
    public void getNewVersion() {
        subscribe(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(GlobalSettings.UPDATE_URL + "version").openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    return Integer.parseInt(reader.readLine().trim());
                } finally {
                    reader.close();
                }
            }
        }, new RequestCallback<Integer>() {
            @Override
            public void requestSuccess(Integer versionCode) {
                super.requestSuccess(versionCode);
                if (versionCode > BuildConfig.VERSION_CODE) {
                    download("njnagarden_" + versionCode + ".apk", downloadCallback);
                }
            }
        });
    }

    private final DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onStartDownload() {
            Rxbus.getInstance().post(4736, true);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onFinishDownload(String filePath) {
            String fileName = new File(filePath).getName();
            Rxbus.getInstance().post(4632, fileName);
            CommonUtil.installApk(context, fileName);
        }

        @Override
        public void onFail(String errorInfo) {
            Logger.getLogger().e("download error:" + errorInfo);
        }
    };

    private void download(final String fileName, final DownloadCallback callback) {
        callback.onStartDownload();
        subscribe(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(GlobalSettings.UPDATE_URL + "apk").openConnection();
                int total = connection.getContentLength();
                File file = new File(CommonUtil.getFilePath(context) + fileName);
                InputStream is = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                long done = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                    done += count;
                    if (total > 0) {
                        callback.onProgress((int) (done * 100 / total));
                    }
                }
                fos.close();
                is.close();
                return file.getAbsolutePath();
            }
        }, new IRequestCallback<String>() {
            @Override
            public void requestError(String e) {
                callback.onFail(e);
            }

            @Override
            public void requestComplete() {
            }

            @Override
            public void requestSuccess(String filePath) {
                callback.onFinishDownload(filePath);
            }
        });
    }

    private <T> void subscribe(Callable<T> work, final IRequestCallback<T> callback) {
        Observable.fromCallable(work).compose(RxHelp.<T>onlineSchedule()).subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {
                callback.requestComplete();
            }

            @Override
            public void onError(Throwable e) {
                callback.requestError(String.valueOf(e));
            }

            @Override
            public void onNext(T t) {
                callback.requestSuccess(t);
            }
        });
    }
}
