/*
 * Runs MainActivity under Robolectric and checks each path between native code and the web page.
 * On the startup side this means the one-time copy and load of the web app, the bundled asset
 * fallbacks and the offline toast. Page calls cover navigation, module and browser screens, badge,
 * gesture, login, modal and location, alongside keyboard, pause and back events, full-screen video
 * and the file chooser. A page call goes through NativeBridge's send with a handler name, data and
 * a js_ id, and what the app sends to the page is read from the last evaluated script.
 */
package com.torbelor.bipark.njnagarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.torbelor.bipark.njnagarden.activity.BrowserActivity;
import com.torbelor.bipark.njnagarden.activity.MainActivity;
import com.torbelor.bipark.njnagarden.activity.WebViewActivity;
import com.torbelor.bipark.njnagarden.utils.Rxbus;
import com.torbelor.bipark.njnagarden.utils.SpUtil;
import com.torbelor.bipark.njnagarden.view.jsbridge.BridgeWebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5 and 7 to 10: MainActivity from the launcher, and the page talking to it over the bridge. */
public class MainActivityTest extends AppTestCase {

    /**
     * Counts startLocation calls on the replaced location client; it is a field so the anonymous
     * subclass can change it.
     */
    private int starts;

    @Test
    public void launcherCopiesTheWebAppOnceAndLoadsIt() throws Exception {
        MainActivity activity = launch();
        // A dialog must show first; then the page loads from the local copy.
        await(() -> ShadowDialog.getLatestDialog() != null);
        await(() -> runtimePage().equals(url(activity)));
        // what the README's start command prints: the page, a toast, and any screen the app opened (an update)
        for (int i = 0; i < 10; i++, Thread.sleep(200)) {
            // Ten looper passes 200 ms apart give background work about 2 s to post before
            // printing.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("MainActivity loaded " + url(activity) + "\ntoast: " + ShadowToast.getTextOfLatestToast());
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent);
        }

        File index = new File(runtimePage().substring("file://".length()));
        // After index.html is deleted, a second launch still loads the same URL without recreating
        // the file, so the copy is made only once.
        assertTrue(index.delete());
        MainActivity second = launch();
        await(() -> runtimePage().equals(url(second)));
        assertFalse(index.exists());
    }

    @Test
    public void deniedStorageOrAFailedCopyLoadsTheBundledPage() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denied up front so the stub requests them; the test then answers with both denied.
        shadowOf(app).denyPermissions(storage);
        MainActivity denied = launch();
        denied.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(toasted("请开启存储读写权限"));
        // The denial falls back to the page inside the APK assets.
        assertEquals("file:///android_asset/dist/index.html", url(denied));

        shadowOf(app).grantPermissions(storage);
        // A plain file now stands where the dist folder belongs, so copying fails and the asset
        // page loads instead.
        assertTrue(new File(runtimePage().substring("file://".length())).getParentFile().createNewFile());
        MainActivity activity = launch();
        await(() -> "file:///android_asset/dist/index.html".equals(url(activity)));
    }

    @Test
    public void pageCallsReachTheirEffects() throws Exception {
        MainActivity activity = launched();
        BridgeWebView page = page(activity);
        page.send("hideSplash", "", "js_1");
        idle();
        // The splash image is gone only after the looper clock moves on another 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, activity.findViewById(R.id.main_imageview).getVisibility());
        // loadUrl loads the given URL in the same view.
        page.send("loadUrl", "file:///android_asset/dist/index.html#/news", "js_2");
        await(() -> "file:///android_asset/dist/index.html#/news".equals(url(activity)));
        // openModule starts WebViewActivity with the code as the module extra; openUrl, below,
        // starts BrowserActivity with the url extra.
        page.send("openModule", "work", "js_3");
        idle();
        Intent module = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), module.getComponent().getClassName());
        assertEquals("work", module.getStringExtra("module"));
        page.send("openUrl", "https://example.org/", "js_4");
        idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/", browser.getStringExtra("url"));
    }

    @Test
    public void nativeCallsReachThePageAndItsAnswerComesBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        await(() -> runtimePage().equals(url(activity)));
        // the soft keyboard shows (the visible height shrinks) and hides
        View decor = activity.getWindow().getDecorView();
        // Each qualifier change alters the reported height, and a global layout follows it. Going
        // back up to full height sends closeTips to the page.
        RuntimeEnvironment.setQualifiers("h300dp");
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        RuntimeEnvironment.setQualifiers("h640dp");
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(js(activity).contains("[\"closeTips\""));
        // Pausing sends resetWindow to the page.
        controller.pause();
        assertTrue(js(activity).contains("[\"resetWindow\""));
        // gesture is answered by calling the page's isGusture handler with the same value;
        // loginSuccess is answered with refresh.
        page(activity).send("gesture", "true", "js_1");
        await(() -> js(activity).contains("[\"isGusture\",\"true\""));
        page(activity).send("loginSuccess", "true", "js_2");
        await(() -> js(activity).contains("[\"refresh\""));

        String[] answer = new String[1];
        // The script for this call carries a native_ callback id. The greedy regex keeps the last
        // quoted one, e.g. native_3, and replying ok to it reaches the Java callback.
        web(activity).callHandler("closeTips", "", data -> answer[0] = data);
        page(activity).reply(js(activity).replaceAll(".*\"(native_\\d+)\".*", "$1"), "ok");
        await(() -> "ok".equals(answer[0]));
    }

    @Test
    public void badgeCountIsKeptWhileTheScreenLives() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // badge 3 stores 3 under num; empty data stores 0.
        page(controller.get()).send("badge", "3", "js_1");
        await(() -> SpUtil.getInt("num") == 3);
        page(controller.get()).send("badge", "", "js_2");
        await(() -> SpUtil.getInt("num") == 0);
        // Once the screen is destroyed, an Rxbus post with code 4659 and 5 leaves num at 0.
        controller.destroy();
        Rxbus.getInstance().post(4659, "5");
        idle();
        assertEquals(0, SpUtil.getInt("num"));
    }

    @Test
    public void offlineResumeToasts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No active network; the check runs on the resume that follows the pause.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertTrue(toasted("网络链接不通，请切换网络"));
    }

    @Test
    public void backClosesTheModalGoesBackOrExitsOnARootRoute() throws Exception {
        MainActivity activity = launched();
        // With the modal shown, back sends closeModal to the page instead of navigating.
        page(activity).send("showModal", "true", "js_1");
        idle();
        activity.onBackPressed();
        assertTrue(js(activity).contains("[\"closeModal\""));
        // Modal cleared so the next presses reach history handling.
        page(activity).send("showModal", "false", "js_2");
        idle();

        shadowOf(web(activity)).pushEntryToHistory(runtimePage());
        shadowOf(web(activity)).pushEntryToHistory(runtimePage() + "#/news");
        // The current entry is a #/news route, so back goes back in the view once.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());

        shadowOf(web(activity)).pushEntryToHistory(runtimePage() + "#/work");
        // On #/work the first press only toasts, and a second press finishes the activity.
        activity.onBackPressed();
        assertTrue(toasted("再按一次退出应用"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoTakesTheFrameAndGivesItBack() throws Exception {
        MainActivity activity = launched();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        ViewGroup frame = activity.findViewById(R.id.main_video);
        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        // The custom view takes the main_video frame while the web view hides; hiding removes it,
        // shows the web view and calls the callback given at show time.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, frame.getChildAt(0));
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.GONE, web(activity).getVisibility());
        chrome.onHideCustomView();
        assertEquals(0, frame.getChildCount());
        assertEquals(View.VISIBLE, web(activity).getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void fileInputShowsThePopupAndHandsBackThePickOrNothing() throws Exception {
        MainActivity activity = launched();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        // The chooser shows a popup whose first child starts a GET_CONTENT pick; the result's Uri
        // comes back as a one-element array.
        chrome.onShowFileChooser(web(activity), value -> picked[0] = value, null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertSame(image, picked[0][0]);

        chrome.onShowFileChooser(web(activity), value -> picked[0] = value, null);
        // Back while the popup shows dismisses it and hands the page null.
        activity.onBackPressed();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertNull(picked[0]);
    }

    @Test
    public void locationNeedsGpsAndPermissionThenReachesThePage() throws Exception {
        MainActivity activity = launched();
        // Swapped for a subclass that only counts starts, so no real location runs.
        activity.aLocationClient = new AMapLocationClient(app) {
            @Override
            public void startLocation() {
                starts++;
            }
        };
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, a location call only toasts.
        page(activity).send("location", "", "js_1");
        await(() -> toasted("请开启GPS定位服务"));
        // switching GPS on broadcasts PROVIDERS_CHANGED: GpsStatusReceiver starts a location
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        await(() -> starts == 1);

        // GPS on but coarse location not held: the app requests it, and a denial toasts without
        // starting.
        page(activity).send("location", "", "js_2");
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(toasted("请开启应用定位权限"));
        assertEquals(1, starts);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once granted, the next call starts a second location.
        page(activity).send("location", "", "js_3");
        await(() -> starts == 2);

        AMapLocation fix = new AMapLocation("gps");
        fix.setAddress("江苏省南京市");
        fix.setLongitude(118.8);
        fix.setLatitude(32.06);
        activity.locationListener.onLocationChanged(fix);
        // The fix reaches the page's location handler as JSON text quoted inside the call, hence
        // the double escaping. deviceId is empty without READ_PHONE_STATE.
        await(() -> js(activity).contains("[\"location\",\"{\\\"address\\\":\\\"江苏省南京市\\\",\\\"longitude\\\":118.8,\\\"latitude\\\":32.06,\\\"deviceId\\\":\\\"\\\"}\""));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // With the permission and a device id set, the next fix carries that id.
        activity.locationListener.onLocationChanged(fix);
        await(() -> js(activity).contains("\\\"deviceId\\\":\\\"860000000000001\\\""));
    }
}
