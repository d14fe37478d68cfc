/*
 * Opens a named database through greenDAO's generated OpenHelper. On any schema version change, it
 * migrates the Module table through MigrationHelper.
 */
package com.torbelor.bipark.njnagarden.db.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torbelor.bipark.njnagarden.greendao.DaoMaster;
import com.torbelor.bipark.njnagarden.greendao.ModuleDao;

import org.greenrobot.greendao.database.Database;

/**
 * <p/>
 * 类说明：借助GreenDao维护数据库升级
 */

public class CustomOpenHelper extends DaoMaster.OpenHelper {

    public CustomOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // 以生成的DAO类为单位迁移各表
        MigrationHelper.getInstance().migrate(db, ModuleDao.class);
    }
}
