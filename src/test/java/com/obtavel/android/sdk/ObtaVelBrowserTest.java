/*
 * Robolectric tests of the in-app browser activity. ObtaVelBrowser.open starts it by an Intent,
 * which the test catches and builds into a running activity before checking its WebView, its
 * toolbar and its URL routing. One test shows that a second open does nothing while a browser
 * exists, and that an open works again once the first is destroyed. The other shows that links an
 * installed app resolves leave the browser for that app.
 */
package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ObtaVelBrowserTest extends AdTestCase {

    /**
     * open only records an Intent on the shadow application, so the test takes it and builds the
     * activity itself. setup runs the activity through create, start and resume.
     */
    private ActivityController<ObtaVelBrowser> openBrowser(String url) {
        ObtaVelBrowser.open(RuntimeEnvironment.getApplication(), url);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(ObtaVelBrowser.class, intent).setup();
    }

    private static WebView webView(ObtaVelBrowser browser) {
        return find(browser.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void opensOneBrowserThatLoadsTheUrlAndClosesOnClose() {
        ActivityController<ObtaVelBrowser> browser = openBrowser("https://example.com/page");
        try {
            ObtaVelBrowser.open(RuntimeEnvironment.getApplication(), "https://example.com/second");
            // A null next Intent means the second open started nothing while the first browser
            // exists.
            assertNull("a second browser is not started", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            WebView webView = webView(browser.get());
            assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
            ProgressBar spinner = find(browser.get().getWindow().getDecorView(), ProgressBar.class);
            assertEquals(View.VISIBLE, spinner.getVisibility());
            // The toolbar has id 1. Its children are used by position: 0 goes back, 2 reloads and
            // 3 closes, and index 1 is not clicked here.
            LinearLayout bar = (LinearLayout) browser.get().findViewById(1);
            assertEquals(4, bar.getChildCount());

            // Going back is made possible first, so the click at index 0 leads to one goBack.
            shadowOf(webView).setCanGoBack(true);
            bar.getChildAt(0).performClick();
            bar.getChildAt(2).performClick();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertEquals(1, shadowOf(webView).getReloadInvocations());

            ImageButton close = (ImageButton) bar.getChildAt(3);
            close.performClick();
            assertTrue(browser.get().isFinishing());
            // The activity is paused after close to check that it passes onPause on to its
            // WebView.
            browser.pause();
            assertTrue(shadowOf(webView).wasOnPauseCalled());
        } finally {
            // Destroying the activity in finally means a failed assertion can't leave this browser
            // alive, which would make the later open start nothing.
            browser.stop().destroy();
        }
        // A new browser opens once the first is gone.
        openBrowser("https://example.com/again").pause().stop().destroy();
    }

    @Test
    public void handsDeepLinksThatAnAppResolvesToThatApp() {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        // The package manager now reports an app for exactly this market URI, and for no other URI
        // used below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(deepLink, store);

        ActivityController<ObtaVelBrowser> browser = openBrowser("https://example.com/");
        try {
            WebView webView = webView(browser.get());
            // An http link stays in the WebView (false), and the browser keeps running.
            assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/next"));
            assertFalse(browser.get().isFinishing());
            assertFalse("no app for it: stays", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "unknown://x"));

            // The market link is resolved by the registered app, so the browser hands it on,
            // starts an activity with that URI and finishes itself.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
            assertEquals(Uri.parse("market://details?id=com.example"), shadowOf(browser.get()).getNextStartedActivity().getData());
            assertTrue(browser.get().isFinishing());
        } finally {
            browser.pause().stop().destroy();
        }
    }
}
