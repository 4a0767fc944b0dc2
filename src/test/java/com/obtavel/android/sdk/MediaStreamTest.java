package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

public class MediaStreamTest extends AdTestCase {

    private StreamServer streamServer;
    /**
     * Sums the byte length of every chunk written to a shadow AudioTrack. It is atomic because
     * writes can come from a thread other than the test's.
     */
    private final AtomicInteger audioBytes = new AtomicInteger();
    /**
     * ShadowAudioTrack keeps its listeners statically, so this one is added before each test and
     * removed after it, keeping counts from carrying between tests.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> audioBytes.addAndGet(data.length);

    @Before
    public void startStreamServer() throws Exception {
        streamServer = new StreamServer();
        streamServer.start();
        // start can return before the server listens, so this waits for a positive port before any
        // test builds a URL from it.
        await("stream server", () -> streamServer.getPort() > 0);
        ShadowAudioTrack.addAudioDataListener(audio);
    }

    @After
    public void stopStreamServer() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(audio);
        streamServer.stop();
    }

    /**
     * Waits until exactly times recorded scripts equal script. Counting exact matches lets a test
     * wait for a second _onfailed after the first was already seen: with times 2 it keeps waiting
     * while only one is recorded.
     */
    private static void awaitScript(WebView page, String script, int times) {
        await(script, () -> scripts(page).stream().filter(script::equals).count() == times);
    }

    private static String open(String url, int connectTimeout, int idleTimeout) {
        return "mnstream://open?url=" + Uri.encode(url) + "&ct=" + connectTimeout + "&it=" + idleTimeout;
    }

    @Test
    public void playsTheStreamBehindTheCreative() throws Exception {
        WebView page = shownCreative("j7");
        ViewGroup adView = (ViewGroup) page.getParent();
        assertTrue(tap(page, open(streamServer.url(), 5000, 0)));
        awaitScript(page, "javascript:mnstream._onopen();", 1);
        await("video view", () -> adView.getChildAt(0) instanceof TextureView);
        // The video sits at index 0 and the page second from the end, so the video is drawn
        // beneath the page, and one more child follows the page.
        assertEquals("the page stays in front", page, adView.getChildAt(adView.getChildCount() - 2));
        // Muted by default: audio frames are dropped.
        Thread.sleep(200);
        // There is no event for silence, so the 200 ms sleep gives the stream time to write audio,
        // and a count of zero shows nothing was written.
        assertEquals(0, audioBytes.get());
        // The display gives the video its surface, which reconnect destroys with the view.
        Object stream = field(page, "stream");
        TextureView video = (TextureView) adView.getChildAt(0);
        // The test gives the view a surface and calls its listener by hand, as the display would.
        // The stream starts its video decoder only after that.
        SurfaceTexture surface = new SurfaceTexture(0);
        video.setSurfaceTexture(surface);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 180);
        await("video decoder", () -> field(stream, "videoDecoder") != null);
        Thread videoDecoder = (Thread) field(stream, "videoDecoder");
        // The decoder is waited on until it blocks for its next frame, so the reconnect below
        // tears down a decoder that is parked rather than still starting.
        await("video frames taken", () -> videoDecoder.getState() == Thread.State.WAITING);

        // Unmute comes before reconnect, so the unmuted state must carry over to the new
        // connection for audioBytes to grow.
        tap(page, "mnstream://unmute");
        tap(page, "mnstream://reconnect?ct=5000&it=0");
        await("reconnected", () -> streamServer.connections() == 2);
        await("audio decoded", () -> audioBytes.get() > 0);
        await("video view again", () -> adView.getChildAt(0) instanceof TextureView);
        // Reconnect opens a second server connection, yet the page still has seen only one
        // _onopen.
        assertEquals("reconnecting reports no new open", 1, scripts(page).stream().filter("javascript:mnstream._onopen();"::equals).count());
        // The old decoder thread ends because reconnect destroyed its view and surface.
        await("video decoder ended", () -> !videoDecoder.isAlive());

        // These fields are read after reconnect, so they belong to the new connection.
        Thread audioDecoder = (Thread) field(stream, "audioDecoder");
        AudioTrack track = (AudioTrack) field(audioDecoder, "audioTrack");
        await("audio frames taken", () -> audioDecoder.getState() == Thread.State.WAITING);
        tap(page, "mnstream://close");
        awaitScript(page, "javascript:mnstream._onclose();", 1);
        assertFalse(adView.getChildAt(0) instanceof TextureView);
        await("audio decoder ended", () -> !audioDecoder.isAlive());
        // Closing the stream releases its AudioTrack, and a released track reports
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void reportsADroppedConnectionAnIdleStreamAndNoConnectionInTime() throws Exception {
        WebView page = shownCreative("streamfailures");
        ViewGroup adView = (ViewGroup) page.getParent();
        tap(page, open(streamServer.url(), 5000, 0));
        awaitScript(page, "javascript:mnstream._onopen();", 1);
        // The stream that reconnect opened is the one watched, not the one it closed.
        tap(page, "mnstream://reconnect?ct=5000&it=0");
        // Both conditions are awaited so that closeClients below drops the reconnected stream and
        // not the closed one.
        await("reconnected", () -> streamServer.connections() == 2 && adView.getChildAt(0) instanceof TextureView);
        streamServer.closeClients();
        // Matches are exact strings, so each callback is written just as the page receives it,
        // with or without the trailing semicolon.
        awaitScript(page, "javascript:mnstream._onerror()", 1);

        tap(page, open(streamServer.url(), 5000, 300));
        awaitScript(page, "javascript:mnstream._onidletimeout()", 1);

        // This socket listens but never answers, so an open against it gets no connection within
        // ct=300 and reports _onfailed.
        try (ServerSocket silent = new ServerSocket(0)) {
            tap(page, open("ws://127.0.0.1:" + silent.getLocalPort(), 300, 0));
            awaitScript(page, "javascript:mnstream._onfailed();", 1);
            // A reconnect with no connection in time fails too, and leaves the stream to open anew.
            tap(page, "mnstream://reconnect?ct=300&it=0");
            awaitScript(page, "javascript:mnstream._onfailed();", 2);
        }
        tap(page, open(streamServer.url(), 5000, 0));
        awaitScript(page, "javascript:mnstream._onopen();", 3);
        // Failed and idle streams never fire _onerror: only the dropped connection did, once, and
        // the stream still opens a third time.
        assertEquals(1, scripts(page).stream().filter("javascript:mnstream._onerror()"::equals).count());
    }

    /** A WebResourceRequest for url, as the platform hands one to the client. */
    private static WebResourceRequest request(String url) {
        // Every request is a main-frame GET with a gesture and no headers; only getUrl varies
        // between calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void theStreamsWebViewAsksTheStreamAndThenTheAppsClient() {
        // This is the SDK's own WebView subclass, written out in full because
        // android.webkit.WebView is imported.
        WebView view = new com.obtavel.android.sdk.internal.mediastream.WebView(application);
        List<String> overridden = new ArrayList<>();
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                overridden.add(request.getUrl().toString());
                return true;
            }
        });
        // The shadow returns the client actually installed on the view, which wraps the app's
        // client instead of being it.
        WebViewClient platformsClient = shadowOf(view).getWebViewClient();
        assertTrue(platformsClient.shouldOverrideUrlLoading(view, request("https://example.com/")));
        assertTrue(platformsClient.shouldOverrideUrlLoading(view, request("mnstream://mute")));
        assertEquals("[https://example.com/]", overridden.toString());

        // Cleared, the app's client hears of nothing more, and the stream is still asked.
        view.setWebViewClient(null);
        // The installed client is fetched again after setWebViewClient(null).
        platformsClient = shadowOf(view).getWebViewClient();
        platformsClient.onPageFinished(view, "https://example.com/");
        // With no app client, an ordinary URL is not overridden, while mnstream URLs still are.
        assertFalse(platformsClient.shouldOverrideUrlLoading(view, request("https://example.com/")));
        assertTrue(platformsClient.shouldOverrideUrlLoading(view, request("mnstream://mute")));
        assertEquals(1, overridden.size());
    }
}
