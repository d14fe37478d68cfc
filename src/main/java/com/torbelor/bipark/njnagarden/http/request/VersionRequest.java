/*
 * Checks an update server for a newer build and, if there is one, downloads and installs it.
 * getNewVersion reads the version number on an I/O thread and compares it with the build's version
 * code on the main thread. When the server's number is greater, download streams the package into
 * the files folder and then hands it to CommonUtil.installApk. downloadCallback posts Rxbus events
 * around the download.
 */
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
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;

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
        // RequestCallback's own behaviour runs first through super, and a download starts only for
        // a strictly greater version.
        final IRequestCallback<Integer> callback = new RequestCallback<Integer>() {
            @Override
            public void requestSuccess(Integer versionCode) {
                super.requestSuccess(versionCode);
                if (versionCode > BuildConfig.VERSION_CODE) {
                    // The version only names the local file; for example, server version 12 saves
                    // to njnagarden_12.apk.
                    download("njnagarden_" + versionCode + ".apk");
                }
            }
        };
        Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Only the first line of the "version" response is read, and the reader is closed
                // in finally even if parsing throws.
                BufferedReader reader = new BufferedReader(new InputStreamReader(open("version").getInputStream()));
                try {
                    // Surrounding whitespace is trimmed before parsing, and a non-numeric or empty
                    // body throws, which sends the flow to the error action.
                    return Integer.parseInt(reader.readLine().trim());
                } finally {
                    reader.close();
                }
            }
        }).compose(RxHelp.<Integer>onlineSchedule()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer versionCode) {
                callback.requestSuccess(versionCode);
                // requestComplete is reached only on success; the error path calls requestError
                // alone.
                callback.requestComplete();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                callback.requestError(String.valueOf(e));
            }
        });
    }

    private URLConnection open(String path) throws Exception {
        // Paths are appended directly, so UPDATE_URL must end with a slash.
        return new URL(GlobalSettings.UPDATE_URL + path).openConnection();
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
            // Event 4632 carries only the file name, not the full path, which matches what
            // installApk and ApkProvider expect.
            Rxbus.getInstance().post(4632, fileName);
            CommonUtil.installApk(context, fileName);
        }

        @Override
        public void onFail(String errorInfo) {
            Logger.getLogger().e("download error:" + errorInfo);
        }
    };

    private void download(final String fileName) {
        // This runs on the caller's thread before the background work is subscribed, so event 4736
        // goes out first.
        downloadCallback.onStartDownload();
        Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The package always comes from the fixed "apk" path; fileName only chooses where
                // it is saved.
                URLConnection connection = open("apk");
                // The divisor is kept at least 1 so the percentage never divides by zero; for
                // example, 4,096,000 of 8,192,000 bytes gives 50.
                int total = Math.max(connection.getContentLength(), 1);
                File file = new File(CommonUtil.getFilePath(context) + fileName);
                InputStream is = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                long done = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                    done += count;
                    // Progress is reported from the I/O thread, not the main thread.
                    downloadCallback.onProgress((int) (done * 100 / total));
                }
                fos.close();
                is.close();
                return file.getPath();
            }
        }).compose(RxHelp.<String>onlineSchedule()).subscribe(new Action1<String>() {
            @Override
            public void call(String filePath) {
                downloadCallback.onFinishDownload(filePath);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                downloadCallback.onFail(String.valueOf(e));
            }
        });
    }
}
