/*
 * Process-wide holder of greenDAO objects: one DaoManager instance plus a static DaoMaster,
 * DaoSession and OpenHelper shared by all callers. getInstance builds the instance once. The
 * overloads that take a resource id also run openDb, which copies a bundled raw database into
 * GlobalSettings.DB_PATH when the file is missing and then sets the session. The master is opened
 * lazily and cached whatever name or path is asked for, and closeConnections drops helper, master
 * and session so that later calls reopen.
 */
package com.torbelor.bipark.njnagarden.db.util;

import android.content.Context;

import com.torbelor.bipark.njnagarden.greendao.DaoMaster;
import com.torbelor.bipark.njnagarden.greendao.DaoSession;
import com.torbelor.bipark.njnagarden.utils.GlobalSettings;
import com.torbelor.bipark.njnagarden.utils.RxHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.greenrobot.greendao.query.QueryBuilder;

import rx.Observable;
import rx.Subscriber;

/**
 * <p/>
 * 类说明：通过GreenDao操纵数据库工具类
 */

public class DaoManager {

    /**
     * Chunk size in bytes for each read while copying the raw resource into the database file.
     */
    private final int BUFFER_SIZE = 400000;

    // 获取DaoMaster
    private static DaoMaster master;
    // 获取DaoSession
    private static DaoSession session;
    // 获取DaoManager
    private static volatile DaoManager manager = null;

    private Context context;

    /**
     * Static like master and session, so a close through the instance resets the state for every
     * caller.
     */
    private static DaoMaster.OpenHelper helper = null;

    private DaoManager() {
    }

    private DaoManager(Context context) {
        init(context);
    }

    private DaoManager(Context context, int rId) {
        init(context, rId);
    }

    private DaoManager(Context context, int rId, String dbName) {
        init(context, rId, dbName);
    }

    /**
     * @param context
     * @return
     *  获取DaoManager单例
     */
    public static DaoManager getInstance(Context context) {
        // Double-checked locking on the volatile manager field. Only the first caller's context
        // and arguments are used; later calls return the same instance unchanged.
        if (manager == null) {
            synchronized (DaoManager.class) {
                if (manager == null) {
                    manager = new DaoManager(context);
                }
            }
        }
        return manager;
    }

    /**
     * @param context
     * @param rId 数据库文件资源
     * @return
     *  获取DaoManager单例
     */
    public static DaoManager getInstance(Context context, int rId) {
        // If an instance already exists, rId is ignored and no database copy starts.
        if (manager == null) {
            synchronized (DaoManager.class) {
                if (manager == null) {
                    manager = new DaoManager(context, rId);
                }
            }
        }
        return manager;
    }

    /**
     * @param context
     * @param rId
     * @param dbName
     * @return
     *  以数据库文件资源和数据库名获取DaoManager单例
     */
    public static DaoManager getInstance(Context context, int rId, String dbName) {
        // dbName and rId take effect only when this call creates the instance.
        if (manager == null) {
            synchronized (DaoManager.class) {
                if (manager == null) {
                    manager = new DaoManager(context, rId, dbName);
                }
            }
        }
        return manager;
    }

    /**
     * @param context
     *  初始化DaoManager，不指定数据库
     */
    private void init(Context context) {
        // Opens nothing here; getMaster or getSession opens the database on first use.
        this.context = context;
    }

    /**
     * @param context
     * @param rId
     *  初始化DaoManager，默认数据库名
     */
    private void init(Context context, int rId) {
        init(context, rId, "bioa.db");
    }

    /**
     * @param context
     * @param rId
     * @param dbName
     *  初始化DaoManager,指定数据库名
     */
    private void init(Context context, int rId, String dbName) {

        this.context = context;

        // The session is set only when a DaoSession is emitted. On failure an error is emitted, so
        // session keeps its previous value.
        openDb(rId, dbName).subscribe(new Subscriber<DaoSession>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(DaoSession daoSession) {
                session = daoSession;
            }
        });
    }

    /**
     * @return 获取DaoMaster
     */
    public synchronized DaoMaster getMaster() {
        // Opens "bioa.db" by name through the helper only when nothing is cached; a master built
        // by getDaoMaster is returned as is.
        if (master == null) {
            helper = new CustomOpenHelper(context, "bioa.db", null);
            master = new DaoMaster(helper.getWritableDatabase());
        }
        return master;
    }

    /**
     * @param dbPath
     * @return 通过数据库路径获取DaoMaster
     */
    public synchronized DaoMaster getDaoMaster(String dbPath) {
        // Once any master exists, dbPath is not used; the path applies only to the first open
        // after closeConnections.
        if (master == null) {
            helper = new CustomOpenHelper(context, dbPath, null);
            master = new DaoMaster(helper.getWritableDatabase());
        }
        return master;
    }

    /**
     * Deferred: nothing touches the disk until subscription, and each subscription repeats the
     * check and the copy. Either branch emits one session or an error, and neither calls
     * onCompleted.
     */
    public Observable<DaoSession> openDb(final int rId, final String dbName) {
        return  Observable.create(new Observable.OnSubscribe<DaoSession>() {
            @Override
            public void call(Subscriber<? super DaoSession> sub) {
                File dbFile = new File(GlobalSettings.DB_PATH + dbName);
                if (dbFile.exists()) {
                    DaoMaster daoMaster = getDaoMaster(GlobalSettings.DB_PATH + dbName);
                    DaoSession daoSession = daoMaster.newSession();
                    sub.onNext(daoSession);
                } else {
                    try {
                        // Needs the DB_PATH directory to exist; otherwise this throws and the
                        // catch reports the error.
                        dbFile.createNewFile();
                        // 通过 ID 获取资源文件
                        InputStream is = context.getResources().openRawResource(rId);
                        // 写入新建的数据库文件
                        FileOutputStream fos = new FileOutputStream(dbFile);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int count;
                        // 通过循环将读取到的Raw数据读取到新创建的DB中
                        while ((count = is.read(buffer)) > 0) {
                            // read returns -1 at end of stream, which ends the loop; for example,
                            // a 1,000,000-byte resource is written as 400000, 400000 and 200000
                            // bytes.
                            fos.write(buffer, 0, count);
                        }
                        // 关闭IO
                        fos.close();
                        is.close();
                        DaoMaster daoMaster = getDaoMaster(GlobalSettings.DB_PATH + dbName);
                        DaoSession daoSession = daoMaster.newSession();
                        sub.onNext(daoSession);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Removes the partial copy, so a later openDb retries the copy instead of
                        // opening a truncated file.
                        dbFile.delete();
                        sub.onError(e);
                    }
                }
            }
        }).compose(RxHelp.<DaoSession>onlineSchedule());
    }


    /**
     * @return 获取DaoSession
     */
    public DaoSession getSession() {
        // Not synchronized. Reuses the session set by openDb, or builds one from getMaster, which
        // opens "bioa.db" if no master is cached.
        if (session == null) {
            if (master == null) {
                master = getMaster();
            }
            session = master.newSession();
        }
        return session;
    }

    /**
     * 设置debug模式
     * 开启 greenDao 打印 SQL 语句和 SQL 语句对象
     */
    public void setDeBug() {
        // These are static greenDAO flags, so SQL logging turns on for every query in the process
        // until they are reset.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
    }

    public void closeConnections() {
        // The helper is closed with the master on its database, then the session is cleared. A
        // later getSession opens the database again.
        closeHelper();
        closeSession();
    }

    private void closeSession() {
        if (session != null) {
            session.clear();
            session = null;
        }
    }

    private void closeHelper() {
        if (helper != null) {
            // Closing the helper closes the database that the master wraps, so master is dropped
            // too and the next getMaster or getDaoMaster reopens.
            helper.close();
            helper = null;
            master = null;
        }
    }
}
