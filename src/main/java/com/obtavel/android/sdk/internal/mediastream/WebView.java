package com.obtavel.android.sdk.internal.mediastream;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

/**
 * A WebView that owns a MediaStream and lets it decide on URL loads before the app's client does.
 */
public class WebView extends android.webkit.WebView {
    /**
     * Created during field initialisation, so the stream receives this view before any constructor
     * body has run.
     */
    private MediaStream stream = new MediaStream(this);

    /**
     * WebView constructor
     *
     * @param context The current Context in which the view is running
     */
    public WebView(Context context) {
        // Both shorter constructors chain down to the three-argument one, with the platform's
        // default WebView style.
        this(context, null);
    }

    /**
     * WebView constructor
     *
     * @param context The current Context in which the view is running
     * @param attrs   The attributes of the XML tag that is inflating the view
     */
    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /**
     * WebView constructor
     *
     * @param context      The current Context in which the view is running
     * @param attrs        The attributes of the XML tag that is inflating the view
     * @param defStyleAttr An attribute in the current theme that contains reference to a style resource that supplies default values for the view
     */
    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stream is asked about URL loads even when the app sets no client.
        setWebViewClient(null);
    }

    /**
     * The app's client. Every callback of the wrapper installed below reads this field when it
     * fires.
     */
    private WebViewClient webViewClient;

    /**
     * Set the webViewClient property.
     *
     * @param webViewClient The webViewClient property.
     */
    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        // A null client stands for the default one, as every forwarding callback dereferences it.
        // Calling this again replaces the target, since the wrapper reads the field at callback
        // time.
        this.webViewClient = webViewClient != null ? webViewClient : new WebViewClient();
        final WebView outer = this;
        // Each callback in this wrapper only forwards to the stored client. The one exception is
        // shouldOverrideUrlLoading, which asks the stream first.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
                outer.webViewClient.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
                outer.webViewClient.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public void onLoadResource(android.webkit.WebView view, String url) {
                outer.webViewClient.onLoadResource(view, url);
            }

            // @TargetApi only silences lint. The platform calls these overrides only on API levels
            // that define them.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onPageCommitVisible(android.webkit.WebView view, String url) {
                outer.webViewClient.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                outer.webViewClient.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                outer.webViewClient.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
                outer.webViewClient.onReceivedClientCertRequest(view, request);
            }

            @Deprecated
            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                outer.webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
                outer.webViewClient.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
                outer.webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse error) {
                outer.webViewClient.onReceivedHttpError(view, request, error);
            }

            @Override
            public void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args) {
                outer.webViewClient.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
                outer.webViewClient.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
                outer.webViewClient.onScaleChanged(view, oldScale, newScale);
            }

            @Deprecated
            @Override
            public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
                outer.webViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onUnhandledInputEvent(android.webkit.WebView view, InputEvent event) {
                outer.webViewClient.onUnhandledInputEvent(view, event);
            }

            @Deprecated
            @Override
            public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
                outer.webViewClient.onUnhandledKeyEvent(view, event);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
                // The client's result is returned unchanged. A null result lets the WebView load
                // the resource itself.
                return outer.webViewClient.shouldInterceptRequest(view, request);
            }

            @Deprecated
            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                return outer.webViewClient.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
                return outer.webViewClient.shouldOverrideKeyEvent(view, event);
            }

            // Newer platforms call this overload. The client's own is asked, which by default asks
            // its String one.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                return outer.stream.shouldOverrideUrlLoading(view, request.getUrl().toString()) || outer.webViewClient.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Short-circuit: if the stream claims the URL, the client is never asked. A true
                // result from either cancels the load.
                return outer.stream.shouldOverrideUrlLoading(view, url) || outer.webViewClient.shouldOverrideUrlLoading(view, url);
            }
        });
    }
}
