/*
 * Full-screen in-app browser Activity that loads one URL passed in the launch Intent, with a
 * bottom bar of back, forward, refresh and close buttons. open() is the entry point: it stores the
 * URL in an extra and starts the Activity, and a static flag blocks a second launch until the
 * current one is destroyed. onCreate builds the views in getContentView, which fills the WebView,
 * spinner and button fields, and only then calls init. init reads those fields to wire the WebView
 * clients and button listeners. The WebView callbacks keep button states and the spinner in step
 * with page loads, while lifecycle methods pause, resume and destroy the WebView and cookie
 * syncing.
 */
package com.obtavel.android.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtavel.android.sdk.internal.util.IntentUtil;
import com.obtavel.android.sdk.internal.util.WebViewUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class ObtaVelBrowser extends Activity {
    /**
     * Intent extra key under which open() stores the URL and init() reads it back.
     */
    private static final String DESTINATION_URL_KEY = "OBTAVEL_DESTINATION_URL_KEY";
    /**
     * View id given to the button bar so that the WebView's RelativeLayout.ABOVE rule can refer to
     * it. It only has to be unique within this layout.
     */
    private static final int BUTTON_BAR_ID = 1;

    private WebView webView;
    private ProgressBar spinner;
    private ImageButton backButton, forwardButton, refreshButton, closeButton;

    /**
     * Static, so it is shared across the process. open() sets it and onDestroy clears it, so
     * open() starts at most one browser at a time. A call made while it is true is dropped
     * silently.
     */
    private static boolean alreadyPresent = false;

    /**
     * Builds one bar button with weight 1, so the four buttons split the bar width equally. The
     * StateListDrawable uses the first entry that matches: the first drawable while the button is
     * enabled, and the second for a disabled button that is not pressed.
     */
    private ImageButton getButton(Drawable enabled, Drawable disabled) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(layoutParams);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, enabled);
        stateListDrawable.addState(new int[] {-android.R.attr.state_pressed}, disabled);
        // Replaces the default button background, so only the icon shows on the dark bar.
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(stateListDrawable);
        return button;
    }
    
    private View getContentView() {
        // Configure the overall layout for the WebView.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // Configure the inner area of the container for the webview content.
        RelativeLayout innerLayout = new RelativeLayout(this);
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(innerLayout);

        // Add a bottom bar holding the navigation buttons.
        LinearLayout buttonBarLayout = new LinearLayout(this);
        buttonBarLayout.setId(BUTTON_BAR_ID);
        RelativeLayout.LayoutParams buttonBarLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pins the bar to the bottom of innerLayout; the WebView is then placed above it by id.
        buttonBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonBarLayout.setLayoutParams(buttonBarLayoutParams);
        buttonBarLayout.setBackgroundColor(Color.DKGRAY);
        innerLayout.addView(buttonBarLayout);

        // White icons show while a button is enabled and black ones otherwise. These fields get
        // their click actions later, in init().
        this.backButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        this.forwardButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp));
        this.refreshButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_refresh_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_refresh_black_24dp));
        this.closeButton = getButton(
                super.getResources().getDrawable(R.drawable.ic_close_white_24dp),
                super.getResources().getDrawable(R.drawable.ic_close_black_24dp));
        buttonBarLayout.addView(this.backButton);
        buttonBarLayout.addView(this.forwardButton);
        buttonBarLayout.addView(this.refreshButton);
        buttonBarLayout.addView(this.closeButton);

        // Configure the WebView.
        this.webView = new WebView(this);
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Keeps the WebView from extending under the button bar.
        webViewLayoutParams.addRule(RelativeLayout.ABOVE, BUTTON_BAR_ID);
        this.webView.setLayoutParams(webViewLayoutParams);
        innerLayout.addView(this.webView);

        // With attachToRoot true, inflate returns innerLayout, so the progress bar is looked up by
        // id. Added last, it is drawn over the WebView.
        this.spinner = (ProgressBar) getLayoutInflater().inflate(
                R.layout.layout_obtavel_progress_bar, innerLayout, true).findViewById(R.id.progressBar);
        // Starts visible because init() begins the first load right after this view tree is set.
        this.spinner.setVisibility(View.VISIBLE);

        return (mainLayout);
    }

    /**
     * Turns on JavaScript and zoom, starts loading the URL from the Intent extra, and installs the
     * page, progress and button handlers. getContentView() must run first, because every field
     * used here is set there.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        // loadUrl only starts the load. The clients set next, in the same main-thread call, are in
        // place before the load's callbacks are delivered.
        this.webView.loadUrl(getIntent().getStringExtra(DESTINATION_URL_KEY));
        this.webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Back and forward are enabled and clickable only when the history allows that
                // move. For example, after one link click back is on and forward is off.
                ObtaVelBrowser.this.backButton.setEnabled(view.canGoBack());
                ObtaVelBrowser.this.backButton.setClickable(view.canGoBack());
                ObtaVelBrowser.this.forwardButton.setEnabled(view.canGoForward());
                ObtaVelBrowser.this.forwardButton.setClickable(view.canGoForward());
                ObtaVelBrowser.this.spinner.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Forward is turned off while a page loads and is checked again in onPageFinished;
                // back keeps its last state.
                ObtaVelBrowser.this.forwardButton.setEnabled(false);
                ObtaVelBrowser.this.forwardButton.setClickable(false);
                ObtaVelBrowser.this.spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself. Returning true means the
                // URL went to another app and this browser has finished.
                boolean loadedUrl = false;
                if(url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Both IntentUtil checks must pass. Otherwise, and for a null URL, the link
                    // opens in this WebView.
                    if(IntentUtil.isDeepLinkUrl(url) && IntentUtil.isIntentPresent(ObtaVelBrowser.this, intent)) {
                        ObtaVelBrowser.this.startActivity(intent);
                        ObtaVelBrowser.this.finish();
                        loadedUrl = true;
                    }
                }
                return(loadedUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are ignored.
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The WebView reports progress from 0 to 100, while Activity.setProgress uses 0 to
                // 10000, hence the factor of 100: 45 becomes 4500. The title reads Loading... on
                // every update; at 100 it becomes the page URL and the spinner is hidden.
                ObtaVelBrowser.this.setTitle("Loading...");
                ObtaVelBrowser.this.setProgress(newProgress * 100);
                if(newProgress == 100) {
                    ObtaVelBrowser.this.spinner.setVisibility(View.INVISIBLE);
                    ObtaVelBrowser.this.setTitle(view.getUrl());
                }
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again here because the button states are only refreshed when a page
                // finishes loading.
                if(ObtaVelBrowser.this.webView.canGoBack()) {
                    ObtaVelBrowser.this.webView.goBack();
                }
            }
        });
        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ObtaVelBrowser.this.webView.canGoForward()) {
                    ObtaVelBrowser.this.webView.goForward();
                }
            }
        });
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObtaVelBrowser.this.webView.reload();
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObtaVelBrowser.this.finish();
            }
        });
        // createInstance must come before any getInstance call, including the ones in onPause and
        // onResume. Those run after onCreate has called init().
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Starts the browser on url unless one started here is still alive. FLAG_ACTIVITY_NEW_TASK
     * lets context be an application or service context rather than an Activity.
     */
    public static void open(Context context, String url) {
        if (!alreadyPresent) {
            alreadyPresent = true;
            Intent intent = new Intent(context, ObtaVelBrowser.class);
            intent.putExtra(DESTINATION_URL_KEY, url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set up front, so finish() hands RESULT_OK back on every path that closes
        // the browser.
        setResult(RESULT_OK);
        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout step.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Builds the views and fills the fields that init() needs, so these two calls must stay in
        // this order.
        setContentView(getContentView());
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets open() start a new browser after this one is gone, and not while a rotation
        // recreates it.
        if (!isChangingConfigurations()) {
            alreadyPresent = false;
        }
        // The WebView is destroyed and the field cleared, so this Activity keeps no reference to
        // it after destruction.
        this.webView.destroy();
        this.webView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookie syncing stops while the browser is in the background and restarts in onResume.
        // isFinishing tells WebViewUtil whether the Activity is going away.
        CookieSyncManager.getInstance().stopSync();
        WebViewUtil.onPause(this.webView, this.isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        WebViewUtil.onResume(this.webView);
    }

}
