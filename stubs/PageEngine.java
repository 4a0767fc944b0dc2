/*
 * Stand-in for the WebView's page engine, which Robolectric does not run: Robolectric's WebView
 * runs no page and no JavaScript. This shadow of android.webkit.WebView plays the one part of the
 * page that the SDK relies on by itself: after loadDataWithBaseURL, the page's load is reported as
 * the script that MRAIDView injects reports it, by mraid://load through the WebViewClient. Register
 * it with @Config(shadows = PageEngine.class); a creative's other calls (close, open, MNReward,
 * mnstream://...) are played through the same client, as a person tapping the creative would.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageEngine extends ShadowWebView {

    @RealObject
    private WebView page;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // The page finishes loading after this call returns, as a real page does.
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().shouldOverrideUrlLoading(page, "mraid://load"));
    }
}
