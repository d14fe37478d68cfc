/*
 * Queries the Module table through greenDAO and reports results through IDbCallback. The
 * constructor borrows the shared DaoMaster from the DaoManager singleton and opens a fresh
 * session, whose Module DAO backs every query. Each query method builds its condition, runs it as
 * an Rx list query, applies the RxHelp scheduling transformer, and maps onNext, onCompleted and
 * onError onto the callback. getCount instead runs synchronously on the caller's thread.
 */
package com.torbelor.bipark.njnagarden.db.model;

import android.content.Context;

import com.torbelor.bipark.njnagarden.base.BaseDao;
import com.torbelor.bipark.njnagarden.callback.IDbCallback;
import com.torbelor.bipark.njnagarden.db.entity.Module;
import com.torbelor.bipark.njnagarden.db.util.DaoManager;
import com.torbelor.bipark.njnagarden.greendao.DaoMaster;
import com.torbelor.bipark.njnagarden.greendao.DaoSession;
import com.torbelor.bipark.njnagarden.greendao.ModuleDao;
import com.torbelor.bipark.njnagarden.utils.RxHelp;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.WhereCondition;

import rx.Subscriber;

/**
 * description：菜单数据库操作
 */
public class ModuleModel extends BaseDao<Module> {

    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private ModuleDao dao;

    public ModuleModel(Context context) {
        // getMaster returns the cached master if one exists, otherwise it opens "bioa.db". The id
        // passed here reaches a constructor only if this call creates the singleton.
        daoMaster = DaoManager.getInstance(context, 0).getMaster();
        daoSession = daoMaster.newSession();
        dao = daoSession.getModuleDao();
    }

    public void query(WhereCondition cond, final IDbCallback<List<Module>> callback) {
        dao.queryBuilder().where(cond).rx().list()
                .compose(RxHelp.<List<Module>>onlineSchedule())
                .subscribe(new Subscriber<List<Module>>() {
                    @Override
                    public void onCompleted() {
                        // Rx signals completion after the list is delivered, so the callback sees
                        // success and then complete; an error ends the stream with no completion.
                        callback.onDbComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // getMessage() can return null, so onDbError may receive null.
                        callback.onDbError(e.getMessage());
                    }

                    @Override
                    public void onNext(List<Module> modules) {
                        callback.onDbSuccess(modules);
                    }
                });
    }

    public void query(WhereCondition cond, int offset, int limit, final IDbCallback<List<Module>> callback) {
        // offset is a page index, not a row count: offset 2 with limit 10 skips 20 rows and
        // returns rows 21 to 30.
        dao.queryBuilder().where(cond).limit(limit).offset(offset * limit).rx().list().
                compose(RxHelp.<List<Module>>onlineSchedule())
                .subscribe(new Subscriber<List<Module>>() {
                    @Override
                    public void onCompleted() {
                        callback.onDbComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onDbError(e.getMessage());
                    }

                    @Override
                    public void onNext(List<Module> modules) {
                        callback.onDbSuccess(modules);
                    }
                });
    }

    public void query(WhereCondition cond1, WhereCondition cond2, final IDbCallback<List<Module>> callback) {
        // whereOr matches rows that satisfy either condition, unlike the single-condition
        // overload, which uses where.
        dao.queryBuilder().whereOr(cond1, cond2).rx().list().
                compose(RxHelp.<List<Module>>onlineSchedule())
                .subscribe(new Subscriber<List<Module>>() {
                    @Override
                    public void onCompleted() {
                        callback.onDbComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onDbError(e.getMessage());
                    }

                    @Override
                    public void onNext(List<Module> modules) {
                        callback.onDbSuccess(modules);
                    }
                });
    }

    public long getCount() {
        // Runs a COUNT immediately on the calling thread, outside the Rx scheduling that the
        // queries use.
        return dao.count();
    }

    @Override
    public AbstractDao getDao() {
        return dao;
    }
}
