/*
 * Exercises the data layer against the bundled module database. It covers WebViewActivity opening
 * the page for a module code, and ModuleModel's count, paged query and two-condition query. It
 * also checks CustomOpenHelper's upgrade of an older MODULE table, DaoManager keeping and
 * reopening its file, and a failed copy. Most tests first wait for the session the app prepares at
 * start. Query callbacks arrive asynchronously, so results are gathered into lists and awaited.
 */
package com.torbelor.bipark.njnagarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbelor.bipark.njnagarden.activity.WebViewActivity;
import com.torbelor.bipark.njnagarden.callback.DbCallback;
import com.torbelor.bipark.njnagarden.db.context.CustomContext;
import com.torbelor.bipark.njnagarden.db.entity.Module;
import com.torbelor.bipark.njnagarden.db.model.ModuleModel;
import com.torbelor.bipark.njnagarden.db.util.CustomOpenHelper;
import com.torbelor.bipark.njnagarden.db.util.DaoManager;
import com.torbelor.bipark.njnagarden.greendao.ModuleDao;
import com.torbelor.bipark.njnagarden.utils.CommonUtil;
import com.torbelor.bipark.njnagarden.utils.GlobalSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Jobs 11, 13 and 14: module pages, ModuleModel's queries, upgrades and the bundled database. */
public class DatabaseTest extends AppTestCase {

    /**
     * The module extra carries the code looked up in the MODULE table.
     */
    private WebViewActivity openModule(String code) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("module", code);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private DbCallback<List<Module>> codesInto(List<String> codes) {
        return new DbCallback<List<Module>>() {
            @Override
            public void onDbSuccess(List<Module> modules) {
                // Keeps only the codes, in the order the query returns the rows.
                modules.forEach(module -> codes.add(module.getCode()));
            }
        };
    }

    @Test
    public void moduleCodeOpensItsPageAndAnUnknownOneNothing() throws Exception {
        awaitDatabase();
        WebViewActivity activity = openModule("work");
        // The bundled row for work points at dist/index.html#/work, loaded from the local web app
        // folder.
        await(() -> ("file://" + CommonUtil.getFilePath(app) + "dist/index.html#/work").equals(url(activity)));
        assertTrue(logged("db success"));

        WebViewActivity unknown = openModule("none");
        // Two db complete lines, one per lookup, show the unknown code's query has finished;
        // nothing is loaded for it.
        await(() -> ShadowLog.getLogs().stream().filter(item -> item.msg.contains("db complete")).count() == 2);
        assertNull(url(unknown));
    }

    @Test
    public void moduleModelPagesAndMatchesEitherCondition() throws Exception {
        awaitDatabase();
        ModuleModel model = new ModuleModel(app);
        for (int i = 0; i < 5; i++) {
            // A null id lets greenDAO assign the key.
            model.getDao().insert(new Module(null, "c" + i, "dist/index.html#/c" + i));
        }
        // Five inserted rows plus the bundled work row give 6.
        assertEquals(6, model.getCount());
        List<String> page = new ArrayList<>();
        // Read as page 1 of 2 rows counted from page 0 among the c% rows. Offset 1×2=2 skips c0
        // and c1, leaving c2 and c3.
        model.query(ModuleDao.Properties.Code.like("c%"), 1, 2, codesInto(page));
        List<String> either = new ArrayList<>();
        // Either condition matches, and rows come in table order, so the bundled work row precedes
        // c4.
        model.query(ModuleDao.Properties.Code.eq("c4"), ModuleDao.Properties.Code.eq("work"), codesInto(either));
        await(() -> page.size() == 2 && either.size() == 2);
        assertEquals(List.of("c2", "c3"), page);
        assertEquals(List.of("work", "c4"), either);
    }

    @Test
    public void upgradeKeepsModuleRowsInTheirCommonColumns() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
        // An older schema with an ICON column the current entity lacks.
        db.execSQL("CREATE TABLE MODULE (_id INTEGER PRIMARY KEY, CODE TEXT, MAIN TEXT, ICON TEXT)");
        db.execSQL("INSERT INTO MODULE (CODE, MAIN, ICON) VALUES ('apply', 'dist/index.html#/apply', 'apply.png')");
        // From version 1 to 2, on the already open database.
        new CustomOpenHelper(app, "old.db", null).onUpgrade(new StandardDatabase(db), 1, 2);
        Cursor cursor = db.rawQuery("SELECT * FROM MODULE", null);
        // ICON is dropped, and the row keeps its values in the columns both schemas share.
        assertEquals(List.of("_id", "CODE", "MAIN"), List.of(cursor.getColumnNames()));
        assertTrue(cursor.moveToFirst());
        assertEquals("apply", cursor.getString(1));
        assertEquals("dist/index.html#/apply", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void daoManagerKeepsAnExistingDatabaseFileAndReopensItAfterClosing() throws Exception {
        awaitDatabase();
        DaoManager.getInstance(app).getSession().getModuleDao().insert(new Module(null, "kept", "dist/index.html#/kept"));
        DaoManager.getInstance(app).closeConnections();
        // Closing does not stop getSession from answering, and the inserted row is still there: 2.
        assertEquals(2, DaoManager.getInstance(app).getSession().getModuleDao().count());
        resetDaoManager();
        // A fresh manager given the bundled raw resource keeps the existing file rather than
        // copying over it, so the count stays 2.
        DaoManager.getInstance(app, R.raw.bioa);
        awaitDatabase();
        assertEquals(2, DaoManager.getInstance(app).getSession().getModuleDao().count());
        // CustomContext places bioa.db in a bioa folder under GlobalSettings.DB_PATH.
        assertEquals(GlobalSettings.DB_PATH + "bioa/bioa.db", new CustomContext(app).getDatabasePath("bioa.db").getPath());
    }

    @Test
    public void failedDatabaseCopyReportsItAndLeavesNoFile() throws Exception {
        Throwable[] error = new Throwable[1];
        // resource 0, as ModuleModel passes, has nothing to copy
        DaoManager.getInstance(app).openDb(0, "copy.db").subscribe(session -> { }, e -> error[0] = e);
        // The copy failure arrives through the error callback.
        await(() -> error[0] != null);
        // No partial copy.db is left behind.
        assertFalse(new File(GlobalSettings.DB_PATH + "copy.db").exists());
    }
}
