/*
 * Base class for the Robolectric tests in this package. Before each test it grants both storage
 * permissions to the application. After each test it waits for the database session and then nulls
 * static fields by reflection. Its helpers launch MainActivity with the package's launch intent.
 * They run the main looper until a condition holds, and read back from the WebView shadow the
 * loaded URL, the evaluated script and the object registered as NativeBridge. Two more report the
 * latest toast and the captured log.
 */
package com.torbelor.bipark.njnagarden;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.anthonycr.grant.PermissionsManager;
import com.torbelor.bipark.njnagarden.activity.MainActivity;
import com.torbelor.bipark.njnagarden.db.util.DaoManager;
import com.torbelor.bipark.njnagarden.utils.CommonUtil;
import com.torbelor.bipark.njnagarden.utils.Rxbus;
import com.torbelor.bipark.njnagarden.view.jsbridge.BridgeWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the launcher does; singletons outlive a Robolectric test, so each test resets them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowStorage() {
        // Granted up front, so the permission stub finds them held and calls onGranted without a
        // request. The denied-storage test revokes them itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void resetSingletons() throws Exception {
        // Waiting first means a copy still running cannot set session after the reset. The wait's
        // assertion fails the test if the session never appears.
        awaitDatabase();
        resetDaoManager();
        field(Rxbus.class, "instance").set(null, null);
        // With instance null, the stub's getInstance builds a fresh manager, so pending actions
        // from this test are dropped.
        field(PermissionsManager.class, "instance").set(null, null);
    }

    /** App copies the bundled database off the main thread; DaoManager's session is set once it is there. */
    protected static void awaitDatabase() throws Exception {
        // Looked up once, outside the lambda that is polled many times.
        Field session = field(DaoManager.class, "session");
        await(() -> {
            try {
                return session.get(null) != null;
            } catch (IllegalAccessException e) {
                // Cannot happen after setAccessible, but BooleanSupplier may not throw checked
                // exceptions, so it is wrapped.
                throw new AssertionError(e);
            }
        });
    }

    protected static void resetDaoManager() throws Exception {
        // Clears all four together, so the next DaoManager.getInstance opens the database from
        // scratch.
        for (String name : new String[]{"manager", "master", "session", "helper"}) {
            field(DaoManager.class, name).set(null, null);
        }
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Lets tests touch fields whatever their access; for static fields get and set take null
        // as the target.
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper, 20 ms of its clock at a time, until done holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        boolean held = false;
        // Checks done before each round, at most 250 rounds. Each round is 20 ms of looper clock
        // plus 20 ms real sleep, which lets background threads move on. The limit is about 5 s of
        // each, after which the last checked value is asserted.
        for (int i = 0; i < 250 && !(held = done.getAsBoolean()); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(held);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected MainActivity launch() {
        // setup runs create, start and resume with the intent the launcher would send.
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Launches and waits for the runtime page. */
    protected MainActivity launched() throws InterruptedException {
        MainActivity activity = launch();
        // Exact match, so the asset fallback or a #/route URL does not count as loaded.
        await(() -> runtimePage().equals(url(activity)));
        return activity;
    }

    protected String runtimePage() {
        return "file://" + CommonUtil.getFilePath(app) + "dist/index.html";
    }

    protected static BridgeWebView web(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The object the page's script calls: window.NativeBridge. */
    protected static BridgeWebView page(Activity activity) {
        // The cast fails the test unless the registered object is a BridgeWebView; tests call its
        // send and reply as the script would.
        return (BridgeWebView) shadowOf(web(activity)).getJavascriptInterface("NativeBridge");
    }

    protected static String url(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    protected static String js(Activity activity) {
        // valueOf turns no script yet into "null", so contains checks never throw.
        return String.valueOf(shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    protected static boolean toasted(String text) {
        // Called on text because the latest toast may be null; only the most recent toast counts.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    protected static boolean logged(String text) {
        // Substring match over every log line captured so far in the test.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }
}
