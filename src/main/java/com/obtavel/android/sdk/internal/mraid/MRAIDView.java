package com.obtavel.android.sdk.internal.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obtavel.android.sdk.R;
import com.obtavel.android.sdk.internal.mediastream.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * getRealMetrics, used by setFrame and updateCloseButton, is available from API level 17, which
 * this annotation targets.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MRAIDView extends FrameLayout {

    /**
     * Changed only through setState, so the script's state and its stateChange events follow every
     * change.
     */
    private MRAIDState state;
    /**
     * Inline ads may resize from DEFAULT, while interstitials close from DEFAULT straight to
     * HIDDEN.
     */
    private MRAIDPlacementType placementType;
    boolean isVisible;
    /**
     * When true, the close button shows a transparent image instead of the cancel drawable.
     */
    private boolean useCustomClose;
    boolean allowOrientationChange;
    MRAIDOrientation forceOrientation;
    /**
     * updateCloseButton switches on this field, so it must be non-null before that method first
     * runs.
     */
    private MRAIDPosition customClosePosition;
    private boolean allowOffscreen;
    private boolean supportsInlineVideo;
    /**
     * Every inject call runs its script through this view.
     */
    WebView webView;
    ImageButton closeButton;
    private StateListDrawable closeButtonStateListDrawables;

    /**
     * These rectangles hold density-independent units produced by setFrame or by the page's
     * commands, not pixels.
     */
    private Rect maxSize;
    private Rect screenSize;
    private Rect defaultPosition;
    private Rect expandSize;
    private Rect resizePosition;
    /**
     * Read by resize, fireSizeChange and updateCloseButton, so setFrame must have set it before
     * any of them runs.
     */
    private Rect currentPosition;
    /**
     * May be null, so every callback site checks it first.
     */
    private MRAIDViewListener listener;

    @SuppressLint("SetJavaScriptEnabled")
    MRAIDView(Context context, Rect frame) {

        super(context);

        this.setPadding(0, 0, 0, 0);
        // Zero-size placeholder that setFrame fills in; setFrame casts getLayoutParams to
        // FrameLayout.LayoutParams, so params of that type must exist here.
        this.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.setBackgroundColor(Color.BLACK);

        this.webView = new WebView(getContext());
        this.webView.setScrollContainer(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setWebViewClient(buildWebViewClient());
        this.webView.setWebChromeClient(new WebChromeClient());
        // Both the creative and every injected bridge call are JavaScript.
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Placeholder that setFrame sizes, cast there as FrameLayout.LayoutParams.
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        this.addView(this.webView);

        closeButtonStateListDrawables = new StateListDrawable();

        // The negated attribute matches the unpressed state, which shows the cancel image; the
        // pressed state shows the white variant.
        closeButtonStateListDrawables.addState(
                new int[] { -android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.cancel));

        closeButtonStateListDrawables.addState(
                new int[] { android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.cancel_white));

        this.closeButton = new ImageButton(getContext());
        // Placeholder that updateCloseButton sizes and positions.
        this.closeButton.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.closeButton.setBackgroundColor(Color.TRANSPARENT);
        this.closeButton.setPadding(0, 0, 0, 0);
        this.closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                close();

            }

        });
        this.closeButton.setVisibility(View.GONE);

        // Added after the web view, so it draws above the web view in the frame.
        this.addView(this.closeButton);

        // Reads the bundled mraid script and runs it as one javascript: URL; try-with-resources
        // closes the reader even when reading fails.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(R.raw.mraidjs)))) {


            StringBuilder stringBuilder = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {

                // readLine strips line breaks, so they are added back to keep each // comment in
                // the script from swallowing the code after it.
                stringBuilder.append(line + "\n");

            }

            this.webView.loadUrl("javascript:" + stringBuilder.toString());

        } catch (IOException exception) {

            // Do nothing

        }

        // Seeds the script with starting values; each setter injects its JavaScript call first and
        // then stores the field.
        this.setState(MRAIDState.LOADING);

        this.setPlacementType(MRAIDPlacementType.INLINE);

        this.setIsVisible(false);

        this.setUseCustomClose(false);

        this.setAllowOrientationChange(true);

        this.setForceOrientation(MRAIDOrientation.NONE);

        this.setCustomClosePosition(MRAIDPosition.TOPRIGHT);

        this.setAllowOffscreen(true);

        this.setSupportsInlineVideo(true);

        // Must come after setCustomClosePosition, because setFrame ends in updateCloseButton,
        // which switches on that field.
        this.setFrame(frame);

        // Asks the script to report "load" when the page's load event fires; the load command in
        // the client below moves the state from LOADING to DEFAULT.
        this.inject("window.addEventListener(\"load\", function () { mraid._call(\"load\"); });");

        // Replaces window.orientation with a getter over a private override that starts at 0, and
        // adds mraid.orientation.set, which stores a new value and dispatches orientationchange.
        this.inject("(function () { var orientationOverride = 0; mraid.orientation = {}; mraid.orientation.set = function (orientation) { orientationOverride = orientation; window.dispatchEvent(new Event(\"orientationchange\")); }; window.__defineGetter__(\"orientation\", function () { return orientationOverride; }); })();");

    }

    /**
     * Interstitials in DEFAULT go to HIDDEN, and expanded or resized ads fall back to DEFAULT. In
     * any other case, such as an inline ad in DEFAULT, nothing changes and the listener is not
     * called.
     */
    private void close() {

        if (this.placementType == MRAIDPlacementType.INTERSTITIAL && this.state == MRAIDState.DEFAULT) {

            this.setState(MRAIDState.HIDDEN);

            if (this.listener != null) {

                this.listener.onClose(this);

            }

        } else if (this.state == MRAIDState.EXPANDED || this.state == MRAIDState.RESIZED) {

            this.setState(MRAIDState.DEFAULT);

            if (this.listener != null) {

                this.listener.onClose(this);

            }

        }

    }

    private WebViewClient buildWebViewClient() {

        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url) {

                // Returning false lets the WebView load the URL itself, which is what happens to
                // non-mraid URLs while the state is LOADING.
                boolean handled = false;

                // URI.create throws IllegalArgumentException on a malformed URL.
                URI uri = URI.create(url);

                if (uri.getScheme().equals("mraid")) {

                    handled = true;

                    String command = uri.getHost();

                    Map<String, String> properties = new HashMap<String, String>();

                    String query = uri.getRawQuery();

                    if (query != null) {

                        // Keys and values are decoded only after splitting, so an encoded %26 or
                        // %3D stays inside its value. For example, "width=320&height=50&x" gives
                        // width "320", height "50" and x null, while "url=" gives url "". Only the
                        // text before the second "=" is kept, and a duplicate key keeps its last
                        // value.
                        String[] parts = query.split("&");

                        for (String part : parts) {

                            // The -1 limit keeps trailing empty strings, which is why "url="
                            // yields an empty value instead of a missing one.
                            String[] keyValue = part.split("=", -1);

                            if (keyValue.length > 0) {

                                String key = Uri.decode(keyValue[0]);
                                String value = null;

                                if (keyValue.length > 1) {

                                    value = Uri.decode(keyValue[1]);

                                }

                                properties.put(key, value);

                            }

                        }

                    }

                    // Commands not matched below fall through to the last branch and reach the
                    // listener through onBridge.
                    if (command.equals("load")) {

                        // LOADING is set only in the constructor, so ready and onLoaded fire at
                        // most once, however often load arrives.
                        if (MRAIDView.this.state == MRAIDState.LOADING) {

                            // Order: state first, then ready, then close button placement and an
                            // orientation event, and last the native listener.
                            MRAIDView.this.setState(MRAIDState.DEFAULT);

                            MRAIDView.this.fireReady();

                            MRAIDView.this.updateCloseButton();

                            MRAIDView.this.dispatchOrientationChange();

                            if (listener != null) {

                                MRAIDView.this.listener.onLoaded(MRAIDView.this);

                            }

                        }

                    } else if (command.equals("expandProperties")) {

                        // A missing key reaches parseInt as null, which also throws
                        // NumberFormatException, so a command without both numbers keeps the
                        // previous expandSize.
                        try {

                            int width = Integer.parseInt(properties.get("width"));
                            int height = Integer.parseInt(properties.get("height"));

                            // Stored directly rather than through setExpandSize, so the script is
                            // not sent this size from here.
                            MRAIDView.this.expandSize = new Rect(0, 0, width, height);

                        } catch (NumberFormatException e) {

                            // Do nothing

                        }

                        // Only the exact strings "true" and "false" change the flag; any other
                        // value, or no key, leaves it as it was. allowOrientationChange and
                        // allowOffscreen follow the same rule.
                        String useCustomClose = properties.get("useCustomClose");

                        if (useCustomClose != null) {

                            if (useCustomClose.equals("true")) {

                                MRAIDView.this.useCustomClose = true;

                            } else if (useCustomClose.equals("false")) {

                                MRAIDView.this.useCustomClose = false;

                            }

                        }

                        MRAIDView.this.updateCloseButton();

                    } else if (command.equals("expand")) {

                        // expand acts only from DEFAULT or RESIZED; the url is passed on to
                        // onExpand.
                        MRAIDView.this.expand(Uri.parse(properties.get("url")));

                    } else if (command.equals("orientationProperties")) {

                        String allowOrientationChange = properties.get("allowOrientationChange");

                        if (allowOrientationChange != null) {

                            if (allowOrientationChange.equals("true")) {

                                MRAIDView.this.allowOrientationChange = true;

                            } else if (allowOrientationChange.equals("false")) {

                                MRAIDView.this.allowOrientationChange = false;

                            }

                        }

                        // When forValue returns null, for example because the key is absent, the
                        // current orientation is kept.
                        MRAIDOrientation forceOrientation = MRAIDOrientation.forValue(properties.get("forceOrientation"));

                        if (forceOrientation != null) {

                            MRAIDView.this.forceOrientation = forceOrientation;

                        }

                        // onReorient fires on every orientationProperties command, whether or not
                        // either value changed.
                        if (MRAIDView.this.listener != null) {

                            MRAIDView.this.listener.onReorient(MRAIDView.this);

                        }

                    } else if (command.equals("resizeProperties")) {

                        // All four numbers are needed, or resizePosition stays unchanged while the
                        // close position and allowOffscreen below still apply. offsetX=10,
                        // offsetY=0, width=300, height=250 store the rectangle (10, 0, 310, 250).
                        try {

                            int offsetX = Integer.parseInt(properties.get("offsetX"));
                            int offsetY = Integer.parseInt(properties.get("offsetY"));
                            int width = Integer.parseInt(properties.get("width"));
                            int height = Integer.parseInt(properties.get("height"));

                            MRAIDView.this.resizePosition = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);

                        } catch (NumberFormatException e) {

                            // Do nothing

                        }

                        MRAIDPosition customClosePosition = MRAIDPosition.forValue(properties.get("customClosePosition"));

                        if (customClosePosition != null) {

                            MRAIDView.this.customClosePosition = customClosePosition;

                        }

                        String allowOffscreen = properties.get("allowOffscreen");

                        if (allowOffscreen != null) {

                            if (allowOffscreen.equals("true")) {

                                MRAIDView.this.allowOffscreen = true;

                            } else if (allowOffscreen.equals("false")) {

                                MRAIDView.this.allowOffscreen = false;

                            }

                        }

                        // Moves the button in case customClosePosition changed above.
                        MRAIDView.this.updateCloseButton();

                    } else if (command.equals("resize")) {

                        MRAIDView.this.resize();

                    } else if (command.equals("close")) {

                        MRAIDView.this.close();

                    } else if (command.equals("open")) {

                        MRAIDView.this.open(Uri.parse(properties.get("url")));

                    } else if (command.equals("log")) {

                        // Writes the page's message to the debug log under the tag "obtavel".
                        Log.d("obtavel", properties.get("message"));

                    } else {

                        // Hands the command and its whole property map to the listener.
                        MRAIDView.this.command(command, properties);

                    }

                } else if (MRAIDView.this.state != MRAIDState.LOADING) {

                    // After loading, any other navigation is treated as a link: the listener gets
                    // the URL, and returning true keeps the WebView from navigating away.
                    MRAIDView.this.open(Uri.parse(url));

                    handled = true;

                }

                return handled;

            }

        };

    }

    private void command(String command, Map<String, String> properties) {

        if (this.listener != null) {

            this.listener.onBridge(this, command, properties);

        }

    }

    /**
     * The event is created without any angle, so listeners have to read window.orientation, which
     * the shim injected by the constructor supplies.
     */
    private void dispatchOrientationChange() {

        this.inject("var event = document.createEvent('OrientationEvent'); event.initEvent('orientationchange', false, false); window.dispatchEvent(event);");

    }

    private void expand(Uri url) {

        if (this.state == MRAIDState.DEFAULT || this.state == MRAIDState.RESIZED) {

            this.setState(MRAIDState.EXPANDED);

            if (this.listener != null) {

                this.listener.onExpand(this, url);

            }

        }

    }

    /**
     * message and action are placed verbatim inside double-quoted JavaScript strings, so they must
     * not contain quotes or backslashes.
     */
    private void fireError(String message, String action) {

        this.inject("mraid._fireEvent(\"error\", \"" + message + "\", \"" + action + "\");");

    }

    private void fireReady() {

        this.inject("mraid._fireEvent(\"ready\");");

    }

    /**
     * Reports currentPosition's width and height in dp, so setCurrentPosition must run first.
     */
    private void fireSizeChange() {

        this.inject(String.format("mraid._fireEvent(\"sizeChange\", %d, %d);", this.currentPosition.width(), this.currentPosition.height()));

    }

    private void fireStateChange() {

        this.inject("mraid._fireEvent(\"stateChange\", \"" + this.state.getValue() + "\");");

    }

    private void fireViewableChange() {

        this.inject("mraid._fireEvent(\"viewableChange\", " + (this.isVisible ? "true" : "false") + ");");

    }

    /**
     * Each setter relies on this to copy its value into the page's mraid object.
     */
    void inject(String js) {

        this.webView.loadUrl("javascript:" + js);

    }

    private void open(Uri url) {

        if (this.listener != null) {

            this.listener.onOpen(this, url);

        }

    }

    /**
     * Inline ads resize from DEFAULT, and any ad can resize again from RESIZED. The new rectangle
     * is currentPosition's corner moved by resizePosition's offset, with resizePosition's size:
     * (10, 20) with offset (5, 0) and size 300 x 250 becomes (15, 20, 315, 270). From RESIZED the
     * offset adds to the corner already moved. EXPANDED gets an error with an empty message; other
     * states are ignored.
     */
    private void resize() {

        if ((this.placementType == MRAIDPlacementType.INLINE && this.state == MRAIDState.DEFAULT) || this.state == MRAIDState.RESIZED) {

            this.setState(MRAIDState.RESIZED);

            this.setCurrentPosition(new Rect(this.currentPosition.left + this.resizePosition.left, this.currentPosition.top + this.resizePosition.top, this.currentPosition.left + this.resizePosition.left + this.resizePosition.width(), this.currentPosition.top + this.resizePosition.top + this.resizePosition.height()));

            if (this.listener != null) {

                this.listener.onResize(this);

            }

        } else if (this.state == MRAIDState.EXPANDED) {

            this.fireError("", "resize");

        }

    }

    /**
     * These setters serve construction and setFrame; bridge commands assign the same fields
     * directly without telling the script.
     */
    private void setAllowOffscreen(boolean allowOffscreen) {

        this.inject(String.format("mraid._setResizePropertyAllowOffscreen(%s);", allowOffscreen ? "true" : "false"));

        this.allowOffscreen = allowOffscreen;

    }

    private void setAllowOrientationChange(boolean allowOrientationChange) {

        this.inject("mraid._setOrientationPropertyAllowOrientationChange(" + (allowOrientationChange ? "true" : "false") + ");");

        this.allowOrientationChange = allowOrientationChange;

    }

    /**
     * Sent to the script as left, top, width and height, not right and bottom.
     */
    private void setCurrentPosition(Rect currentPosition) {

        this.inject(String.format("mraid._setCurrentPosition(%d, %d, %d, %d);", currentPosition.left, currentPosition.top, currentPosition.width(), currentPosition.height()));

        this.currentPosition = currentPosition;

    }

    private void setCustomClosePosition(MRAIDPosition customClosePosition) {

        this.inject("mraid._setResizePropertyCustomClosePosition(\"" + customClosePosition.getValue() + "\");");

        this.customClosePosition = customClosePosition;

    }

    private void setDefaultPosition(Rect defaultPosition) {

        this.inject(String.format("mraid._setDefaultPosition(%d, %d, %d, %d);", defaultPosition.left, defaultPosition.top, defaultPosition.width(), defaultPosition.height()));

        this.defaultPosition = defaultPosition;

    }

    private void setExpandSize(Rect expandSize) {

        this.inject(String.format("mraid._setExpandSize(%d, %d)", expandSize.width(), expandSize.height()));

        this.expandSize = expandSize;

    }

    private void setForceOrientation(MRAIDOrientation forceOrientation) {

        this.inject("mraid._setOrientationPropertyForceOrientation(\"" + forceOrientation.getValue() + "\");");

        this.forceOrientation = forceOrientation;

    }

    private void setMaxSize(Rect maxSize) {

        this.inject(String.format("mraid._setMaxSize(%d, %d);", maxSize.width(), maxSize.height()));

        this.maxSize = maxSize;

    }

    /**
     * Takes a frame in pixels, sizes this view and the web view to it, and reports it to the
     * script in dp. Each value is divided by the density and rounded up: at density 2.0, a frame
     * at (15, 31) of 320 x 100 becomes (8, 16) of 160 x 50, and a 1080 x 1920 screen becomes 540 x
     * 960.
     */
    void setFrame(Rect frame) {

        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getRealMetrics(displayMetrics);

        float scale = displayMetrics.density;

        int x = frame.left;
        int y = frame.top;
        int width = frame.width();
        int height = frame.height();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();

        // The frame's left and top become margins inside the parent FrameLayout.
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;

        FrameLayout.LayoutParams webViewLayoutParams = (FrameLayout.LayoutParams) this.webView.getLayoutParams();

        // The web view fills this view from its own top-left corner.
        webViewLayoutParams.leftMargin = 0;
        webViewLayoutParams.topMargin = 0;
        webViewLayoutParams.width = width;
        webViewLayoutParams.height = height;

        int logicalX = (int) Math.ceil((float) x / scale);
        int logicalY = (int) Math.ceil((float) y / scale);
        int logicalWidth = (int) Math.ceil((float) width / scale);
        int logicalHeight = (int) Math.ceil((float) height / scale);

        Rect logicalFrame = new Rect(logicalX, logicalY, logicalX + logicalWidth, logicalY + logicalHeight);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        int logicalScreenWidth = (int) Math.ceil((float) screenWidth / scale);
        int logicalScreenHeight = (int) Math.ceil((float) screenHeight / scale);

        Rect logicalScreenFrame = new Rect(0, 0,  logicalScreenWidth, logicalScreenHeight);

        // Expand size, resize position, max size and screen size all become the full logical
        // screen, so a resize without resizeProperties takes a screen-sized area from the current
        // corner.
        this.setExpandSize(logicalScreenFrame);

        this.setResizePosition(logicalScreenFrame);

        // Set before fireSizeChange and updateCloseButton, which both read currentPosition.
        this.setCurrentPosition(logicalFrame);

        this.fireSizeChange();

        this.setMaxSize(logicalScreenFrame);

        // Only the first frame becomes the default position; later frames change currentPosition
        // alone.
        if (this.defaultPosition == null) {

            this.setDefaultPosition(logicalFrame);

        }

        this.setScreenSize(logicalScreenFrame);

        this.updateCloseButton();

    }

    /**
     * viewableChange fires even when the value has not changed.
     */
    void setIsVisible(boolean isVisible) {

        this.inject(String.format("mraid._setIsViewable(%s);", (isVisible ? "true" : "false")));

        this.isVisible = isVisible;

        this.fireViewableChange();

    }

    void setListener(MRAIDViewListener listener) {

        this.listener = listener;

    }

    void setPlacementType(MRAIDPlacementType placementType) {

        this.inject("mraid._setPlacementType(\"" + placementType.getValue() + "\");");

        this.placementType = placementType;

    }

    private void setResizePosition(Rect resizePosition) {

        this.inject(String.format("mraid._setResizePosition(%d, %d, %d, %d);", resizePosition.left, resizePosition.top, resizePosition.width(), resizePosition.height()));

        this.resizePosition = resizePosition;

    }

    private void setScreenSize(Rect screenSize) {

        this.inject(String.format("mraid._setScreenSize(%d, %d);", screenSize.width(), screenSize.height()));

        this.screenSize = screenSize;

    }

    /**
     * The script learns the new state before stateChange fires; stateChange fires even when the
     * state stays the same, as in a repeated resize.
     */
    private void setState(MRAIDState state) {

        this.inject("mraid._setState(\"" + state.getValue() + "\");");

        this.state = state;

        this.fireStateChange();

    }

    /**
     * Either adds or removes inlineVideo in the script's feature list.
     */
    private void setSupportsInlineVideo(boolean supportsInlineVideo) {

        if (supportsInlineVideo) {

            this.inject("mraid._addFeature(\"inlineVideo\");");

        } else {

            this.inject("mraid._removeFeature(\"inlineVideo\");");

        }

        this.supportsInlineVideo = supportsInlineVideo;

    }

    private void setUseCustomClose(boolean useCustomClose) {

        this.inject("mraid._setExpandPropertyUseCustomClose(" + (useCustomClose ? "true" : "false") + ")");

        this.useCustomClose = useCustomClose;

    }

    /**
     * Converts currentPosition from dp back to pixels and places a 40 dp square button at
     * customClosePosition through margins. At density 2.0 with a 160 x 50 dp position, the view is
     * 320 x 100 px and the button 80 px, so TOPRIGHT gives left 240, and BOTTOMRIGHT gives left
     * 240 and top 20.
     */
    private void updateCloseButton() {

        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getRealMetrics(displayMetrics);

        float scale = displayMetrics.density;

        int width = (int) Math.ceil((float) this.currentPosition.width() * scale);
        int height = (int) Math.ceil((float) this.currentPosition.height() * scale);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.closeButton.getLayoutParams();

        layoutParams.width = (int) Math.ceil(40f * scale);
        layoutParams.height = (int) Math.ceil(40f * scale);

        switch (this.customClosePosition) {

            case TOPLEFT:

                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;

                break;

            case TOPRIGHT:

                layoutParams.leftMargin = width - (int) Math.ceil(40f * scale);
                layoutParams.topMargin = 0;

                break;

            case BOTTOMLEFT:

                layoutParams.leftMargin = 0;
                layoutParams.topMargin = height - (int) Math.ceil(40f * scale);

                break;

            case BOTTOMRIGHT:

                layoutParams.leftMargin = width - (int) Math.ceil(40f * scale);
                layoutParams.topMargin = height - (int) Math.ceil(40f * scale);

                break;

            case TOPCENTER:

                // width / 2 is integer division, so Math.ceil gets an already truncated value: a
                // 321 px width gives 160, and with an 80 px button the left margin is 120.
                layoutParams.leftMargin = ((int) Math.ceil(width / 2)) - (int) Math.ceil(((40f * scale) / 2f));
                layoutParams.topMargin = 0;

                break;

            case BOTTOMCENTER:

                layoutParams.leftMargin = ((int) Math.ceil(width / 2)) - (int) Math.ceil(((40f * scale) / 2f));
                layoutParams.topMargin = height - (int) Math.ceil(40f * scale);

                break;

            // Any other position keeps the previous margins.
            default:

                break;

        }

        // With custom close, the button keeps its size and place but shows a transparent image.
        if (!this.useCustomClose) {

            this.closeButton.setImageDrawable(this.closeButtonStateListDrawables);

        } else {

            this.closeButton.setImageResource(android.R.color.transparent);

        }

    }

    /**
     * Destroys the web view and then detaches the children; after this, inject would reach a
     * destroyed WebView, so the view must not be used again.
     */
    void destroy() {

        this.webView.destroy();

        this.removeAllViews();

    }

}
