package com.torbelor.bipark.njnagarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torbelor.bipark.njnagarden.activity.BrowserActivity;
import com.torbelor.bipark.njnagarden.view.jsbridge.BridgeWebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 12: the page opened from the bridge, its title, http(s)-only links and geolocation. */
public class BrowserActivityTest extends AppTestCase {

    @Test
    public void loadsTheUrlShowsItsTitleFollowsOnlyHttpLinksAndAllowsGeolocation() {
        Intent intent = new Intent(app, BrowserActivity.class).putExtra("url", "https://example.org/");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        BridgeWebView web = web(activity);
        assertEquals("https://example.org/", url(activity));

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onReceivedTitle(web, "Garden news");
        assertEquals("Garden news", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("https://example.org/", url(activity));
        assertTrue(client.shouldOverrideUrlLoading(web, "HTTP://example.org/next"));
        assertEquals("HTTP://example.org/next", url(activity));

        boolean[] allowed = new boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }
}
