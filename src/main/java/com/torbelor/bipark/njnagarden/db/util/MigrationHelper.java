/*
 * Rebuilds greenDAO tables during a schema upgrade while keeping old rows. Each listed table that
 * already exists is copied into a temporary table, then every table is dropped and recreated from
 * DaoMaster. Finally, the columns shared by the old copy and the new schema are inserted back, and
 * the temporary table is dropped.
 */
package com.torbelor.bipark.njnagarden.db.util;

import android.database.Cursor;

import com.torbelor.bipark.njnagarden.greendao.DaoMaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * <p/>
 * 类说明：升级时重建各表，保留各表旧数据中与新表共有的列
 */
public class MigrationHelper {

    private static final MigrationHelper instance = new MigrationHelper();

    public static MigrationHelper getInstance() {
        return instance;
    }

    @SafeVarargs
    public final void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<DaoConfig> saved = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig config = new DaoConfig(db, daoClass);
            // sqlite_master is checked so that tables missing in the old schema are skipped; they
            // get no temporary copy and no restore.
            Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{config.tablename});
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                db.execSQL("CREATE TEMP TABLE \"" + config.tablename + "_TEMP\" AS SELECT * FROM \"" + config.tablename + "\"");
                saved.add(config);
            }
            cursor.close();
        }
        // These DaoMaster calls drop and recreate every generated table, not only the ones passed
        // in, so any table left out loses its rows.
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, false);
        for (DaoConfig config : saved) {
            String temp = "\"" + config.tablename + "_TEMP\"";
            // LIMIT 0 fetches no rows and only exposes the column names of the temporary copy.
            Cursor cursor = db.rawQuery("SELECT * FROM " + temp + " LIMIT 0", null);
            List<String> columns = new ArrayList<>(Arrays.asList(config.allColumns));
            // Only columns present in both schemas are kept; for example, if the new table has
            // _id, code and main but the old one had _id and code, main is left to its default.
            columns.retainAll(Arrays.asList(cursor.getColumnNames()));
            cursor.close();
            String names = "\"" + String.join("\",\"", columns) + "\"";
            db.execSQL("INSERT INTO \"" + config.tablename + "\" (" + names + ") SELECT " + names + " FROM " + temp);
            db.execSQL("DROP TABLE " + temp);
        }
    }
}
