/*
 * Application subclass that publishes itself as a static instance and opens the bundled database
 * at startup. It also copies the web bundle out of assets when the stored version differs from the
 * build's version code. Progress is reported through Rxbus codes rather than return values. The
 * copy runs on an I/O thread, and its outcome is posted from the main thread.
 */
package com.torbelor.bipark.njnagarden.app;

import android.app.Application;
import android.content.res.AssetManager;

import com.torbelor.bipark.njnagarden.BuildConfig;
import com.torbelor.bipark.njnagarden.R;
import com.torbelor.bipark.njnagarden.db.util.DaoManager;
import com.torbelor.bipark.njnagarden.utils.CommonUtil;
import com.torbelor.bipark.njnagarden.utils.GlobalSettings;
import com.torbelor.bipark.njnagarden.utils.RxHelp;
import com.torbelor.bipark.njnagarden.utils.Rxbus;
import com.torbelor.bipark.njnagarden.utils.SpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;

/**
 * description：Application，启动时准备数据库，首次启动复制网页
 */
public class App extends Application {

    /**
     * Set in onCreate; SpUtil reads preferences through it, so those helpers only work once
     * onCreate has run.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // DaoManager copies the bundled database to DB_PATH + "bioa.db", the file getMaster opens
        GlobalSettings.DB_PATH = getDatabasePath("bioa.db").getParent() + File.separator;
        // mkdirs is needed because the databases folder may not exist on a fresh install; it
        // returns false harmlessly when the folder is already there.
        new File(GlobalSettings.DB_PATH).mkdirs();
        DaoManager.getInstance(this, R.raw.bioa);
    }

    /**
     * 首次启动（或更新后）把assets/dist复制到运行目录，完成后通知MainActivity加载
     */
    public void firstLauncher() {
        // SpUtil returns 0 for a missing key, so a fresh install never matches here and always
        // copies.
        if (SpUtil.getInt("webVersion") == BuildConfig.VERSION_CODE) {
            Rxbus.getInstance().post(4633, true);
            return;
        }
        // Event 4736 is posted before copying starts, and 4633 is posted once copying succeeds.
        Rxbus.getInstance().post(4736, true);
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // CommonUtil.getFilePath ends with a separator, so the target becomes
                // <files>/dist.
                copyAssets("dist", new File(CommonUtil.getFilePath(App.this) + "dist"));
                return true;
            }
        }).compose(RxHelp.<Boolean>onlineSchedule()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // The version is not recorded on failure, so the next call tries the whole copy
                // again.
                Rxbus.getInstance().post(4739, true);
            }

            @Override
            public void onNext(Boolean copied) {
                // The version is recorded only after every file was copied, which marks the bundle
                // as current for this build.
                SpUtil.setInt("webVersion", BuildConfig.VERSION_CODE);
                Rxbus.getInstance().post(4633, true);
            }
        });
    }

    /**
     * Recursive copy: a path whose list is empty is treated as a file and streamed across;
     * otherwise a folder is made and each child is copied. For example, dist/index.html is written
     * to target/index.html.
     */
    private void copyAssets(String path, File target) throws IOException {
        AssetManager assets = getAssets();
        String[] names = assets.list(path);
        if (names.length == 0) {
            InputStream is = assets.open(path);
            FileOutputStream fos = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.close();
            is.close();
            return;
        }
        target.mkdirs();
        for (String name : names) {
            copyAssets(path + "/" + name, new File(target, name));
        }
    }
}
