/*
 * Wraps a Context so that database files resolve to a per-user folder under
 * GlobalSettings.DB_PATH, here fixed to "bioa". Both openOrCreateDatabase overloads go through
 * getDatabasePath, so any code that opens databases through this wrapper gets the redirected file.
 */
package com.torbelor.bipark.njnagarden.db.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.torbelor.bipark.njnagarden.utils.GlobalSettings;

import java.io.File;

/**
 * <p/>
 * 类说明：自定义ContextWrapper类，重写getDatabasePath方法，获取指定路径下的数据库
 */
public class CustomContext extends ContextWrapper {

    private Context context;

    /**
     * Folder segment placed between DB_PATH and the file name; nothing in this class reassigns it.
     */
    private String currentUserId = "bioa";

    public CustomContext(Context base) {
        super(base);
        context = base;
    }

    @Override
    public File getDatabasePath(String name) {
        StringBuffer sb = new StringBuffer();
        sb.append(GlobalSettings.DB_PATH).append(currentUserId).append(File.separator).append(name);
        return new File(sb.toString());
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

}
