/*
 * Drives a shown interstitial's page by handing mraid and plain URLs to its WebViewClient, as the
 * creative's taps would. Each test then checks what the SDK did in response: the activity it
 * started, the scripts it loaded back into the page, the close button's visibility, image and
 * margin, the orientation it requested, and what it reported after a rotation.
 */
package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class MRAIDBridgeTest extends AdTestCase {

    /**
     * The newest URL or script the page was given, from the list that Page records in order.
     */
    private static String last(WebView page) {
        List<String> scripts = scripts(page);
        return scripts.get(scripts.size() - 1);
    }

    /**
     * The close button is the first ImageButton found in the ad activity's content view.
     */
    private ImageButton closeButton() {
        return find(activity.get().findViewById(android.R.id.content), ImageButton.class);
    }

    @Test
    public void opensTheCreativesLinkInTheInAppBrowser() throws Exception {
        WebView page = shownCreative("j5");
        assertTrue(tap(page, "mraid://open?url=https%3A%2F%2Fexample.com%2Foffer"));
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(ObtaVelBrowser.class.getName(), intent.getComponent().getClassName());
        ActivityController<ObtaVelBrowser> browser = Robolectric.buildActivity(ObtaVelBrowser.class, intent).setup();
        assertEquals("https://example.com/offer", shadowOf(find(browser.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // Destroyed here so that it does not stay open while the plain link is checked.
        browser.pause().stop().destroy();

        // A plain link the page follows once loaded goes to the browser as well.
        assertTrue(tap(page, "https://example.com/plain"));
        Intent plain = shadowOf(application).getNextStartedActivity();
        Robolectric.buildActivity(ObtaVelBrowser.class, plain).setup().pause().stop().destroy();
    }

    @Test
    public void changesStateAsTheMraidRulesSay() throws Exception {
        WebView page = shownCreative("states");
        tap(page, "mraid://resize");
        // In the default state a resize only resends the orientation, so the last script is the
        // orientation rather than an error.
        assertEquals("an interstitial does not resize", "javascript:mraid.orientation.set(0)", last(page));

        // An empty url expands in place and moves the state to expanded, where a resize is
        // answered with an error event instead.
        tap(page, "mraid://expand?url=");
        assertEquals("javascript:mraid._fireEvent(\"stateChange\", \"expanded\");", last(page));
        tap(page, "mraid://resize");
        assertEquals("javascript:mraid._fireEvent(\"error\", \"\", \"resize\");", last(page));

        tap(page, "mraid://close");
        // Closing from expanded returns the state to default, never to hidden, and still dismisses
        // the ad.
        assertTrue(scripts(page).contains("javascript:mraid._fireEvent(\"stateChange\", \"default\");"));
        assertFalse(scripts(page).contains("javascript:mraid._fireEvent(\"stateChange\", \"hidden\");"));
        assertTrue(events.has("dismiss"));
    }

    @Test
    public void takesPropertiesFromTheBridge() throws Exception {
        WebView page = shownCreative("properties");
        ImageButton close = closeButton();
        // The close button starts hidden until the creative asks for it to be shown.
        assertEquals(View.GONE, close.getVisibility());
        tap(page, "mraid://MNUnhideClose");
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(page, "mraid://MNHideClose");
        assertEquals(View.GONE, close.getVisibility());

        // The standard close image is a StateListDrawable; useCustomClose=true replaces it.
        assertTrue(close.getDrawable() instanceof StateListDrawable);
        tap(page, "mraid://expandProperties?width=320&height=480&useCustomClose=true");
        assertFalse("custom close hides the image", close.getDrawable() instanceof StateListDrawable);

        // The default position leaves a positive left margin; top-left brings it down to 0.
        assertTrue(((FrameLayout.LayoutParams) close.getLayoutParams()).leftMargin > 0);
        tap(page, "mraid://resizeProperties?width=300&height=250&offsetX=0&offsetY=0&customClosePosition=top-left&allowOffscreen=false");
        assertEquals(0, ((FrameLayout.LayoutParams) close.getLayoutParams()).leftMargin);
    }

    @Test
    public void locksTheOrientationAsTheCreativeAsks() throws Exception {
        WebView page = shownCreative("orientation");
        // Auto-rotate is off: the activity keeps the portrait family whatever the creative asks.
        tap(page, "mraid://orientationProperties?allowOrientationChange=true&forceOrientation=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.get().getRequestedOrientation());

        // Turns auto-rotate on, so the creative's forceOrientation can now take effect.
        Settings.System.putInt(application.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        tap(page, "mraid://orientationProperties?allowOrientationChange=true&forceOrientation=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.get().getRequestedOrientation());
        // With orientation changes not allowed and no forced orientation, the activity stays
        // locked to the portrait family.
        tap(page, "mraid://orientationProperties?allowOrientationChange=false&forceOrientation=none");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.get().getRequestedOrientation());
        tap(page, "mraid://orientationProperties?allowOrientationChange=true&forceOrientation=none");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.get().getRequestedOrientation());
    }

    @Test
    public void reportsARotationToTheCreative() throws Exception {
        WebView page = shownCreative("rotation");
        // Switches the device configuration to landscape; configurationChange then delivers it to
        // the running activity, which is expected to send the new orientation and screen size to
        // the page.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(application.getResources().getConfiguration());
        activity.configurationChange(landscape);
        assertTrue(scripts(page).contains("javascript:mraid.orientation.set(90)"));
        assertTrue(scripts(page).contains("javascript:mraid._setScreenSize(470, 320);"));
    }
}
