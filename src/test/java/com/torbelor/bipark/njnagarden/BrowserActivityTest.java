/*
 * Starts BrowserActivity with a url extra and walks through its behaviour. It checks the location
 * request made at start, the load after the answer and the toolbar title set from the chrome
 * client. It also checks which links the view client loads and the dialog guarding the page's
 * geolocation prompt.
 */
package com.torbelor.bipark.njnagarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torbelor.bipark.njnagarden.activity.BrowserActivity;
import com.torbelor.bipark.njnagarden.view.jsbridge.BridgeWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: the page opened from the bridge after the location request, its title, http(s)-only links and geolocation. */
public class BrowserActivityTest extends AppTestCase {

    @Test
    public void loadsTheUrlShowsItsTitleFollowsOnlyHttpLinksAndAsksBeforeGeolocation() {
        Intent intent = new Intent(app, BrowserActivity.class).putExtra("url", "https://example.org/");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        BridgeWebView web = web(activity);
        String[] location = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, location[0]);
        // Nothing is loaded until the permission request is answered.
        assertNull(url(activity));
        // Code 1 is the one the permission stub uses; even with both denied, the page loads after
        // a toast.
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(toasted("请开启定位权限"));
        assertEquals("https://example.org/", url(activity));

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onReceivedTitle(web, "Garden news");
        assertEquals("Garden news", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the link: tel: is not loaded and the URL stays.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("https://example.org/", url(activity));
        // The scheme check ignores case, so upper-case HTTP is loaded in the same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "HTTP://example.org/next"));
        assertEquals("HTTP://example.org/next", url(activity));

        String[] answer = new String[1];
        // The callback joins origin, allow and retain into one string; it stays null until the
        // dialog is answered.
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> answer[0] = origin + allow + retain);
        assertNull(answer[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, allow is true and retain false, so the grant is not kept for
        // later.
        idle();
        assertEquals("https://example.orgtruefalse", answer[0]);
    }
}
