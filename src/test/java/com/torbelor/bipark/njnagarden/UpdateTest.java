/*
 * Points GlobalSettings.UPDATE_URL at a local HttpServer that UpdateServer starts with a temporary
 * APK and a version code, then launches MainActivity. Version 27 gets the file downloaded, and the
 * unknown-sources settings screen and then the installer are opened. The build's own version
 * downloads nothing, and an unreachable port logs a request error. The URL is restored and the
 * server stopped after every test.
 */
package com.torbelor.bipark.njnagarden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.torbelor.bipark.njnagarden.activity.MainActivity;
import com.torbelor.bipark.njnagarden.utils.CommonUtil;
import com.torbelor.bipark.njnagarden.utils.GlobalSettings;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import update.UpdateServer;

/** Job 6: on resume MainActivity asks the stand-in update server, and downloads and installs a newer APK. */
public class UpdateTest extends AppTestCase {

    /**
     * UPDATE_URL is a static field, so its value is saved here and restored after each test.
     */
    private final String defaultUrl = GlobalSettings.UPDATE_URL;
    private final byte[] apk = "PK apk bytes".getBytes();
    private HttpServer server;

    @After
    public void stopServer() {
        GlobalSettings.UPDATE_URL = defaultUrl;
        server.stop(0);
    }

    private void serve(int versionCode) throws Exception {
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), apk);
        server = UpdateServer.start(file.getPath(), versionCode, 0);
        // Built from the port the server actually bound.
        GlobalSettings.UPDATE_URL = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void newerVersionIsDownloadedThenInstalledOnceInstallsAreAllowed() throws Exception {
        // Version 27 leads to a download saved as njnagarden_27.apk under the app's file path.
        serve(27);
        MainActivity activity = launch();
        Intent[] settings = new Intent[1];
        // Other started intents are skipped until the unknown-sources settings screen appears.
        await(() -> (settings[0] = shadowOf(app).getNextStartedActivity()) != null
                && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings[0].getAction()));
        assertArrayEquals(apk, Files.readAllBytes(new File(CommonUtil.getFilePath(app) + "njnagarden_27.apk").toPath()));
        // back from the settings screen (request 4629): still not allowed, a toast; allowed, the installer gets the file
        shadowOf(activity).receiveResult(settings[0], Activity.RESULT_OK, null);
        // Installs still not allowed: a toast and no installer.
        assertTrue(toasted("未开启未知应用来源权限无法安装"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings[0], Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI under the app's own authority, not a file path.
        assertEquals("content://com.torbelor.bipark.njnagarden.apk/njnagarden_27.apk", install.getDataString());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        serve(BuildConfig.VERSION_CODE);
        launched();
        await(() -> logged("http request complete"));
        // Once the request completes, nothing is saved and no screen is started.
        assertFalse(new File(CommonUtil.getFilePath(app) + "njnagarden_26.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverDownLogsTheRequestError() throws Exception {
        serve(27);
        server.stop(0);
        // Binding port 0 and closing at once leaves a free port with no listener, so the request
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            GlobalSettings.UPDATE_URL = "http://localhost:" + socket.getLocalPort() + "/";
        }
        launch();
        await(() -> logged("http request error"));
    }
}
