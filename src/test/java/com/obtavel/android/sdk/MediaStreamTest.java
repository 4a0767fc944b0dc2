package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

public class MediaStreamTest extends AdTestCase {

    private StreamServer streamServer;
    private final AtomicInteger audioBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> audioBytes.addAndGet(data.length);

    @Before
    public void startStreamServer() throws Exception {
        streamServer = new StreamServer();
        streamServer.start();
        await("stream server", () -> streamServer.getPort() > 0);
        ShadowAudioTrack.addAudioDataListener(audio);
    }

    @After
    public void stopStreamServer() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(audio);
        streamServer.stop();
    }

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
        assertEquals("the page stays in front", page, adView.getChildAt(adView.getChildCount() - 2));
        // Muted by default: audio frames are dropped.
        Thread.sleep(200);
        assertEquals(0, audioBytes.get());

        tap(page, "mnstream://unmute");
        tap(page, "mnstream://reconnect?ct=5000&it=0");
        await("reconnected", () -> streamServer.connections() == 2);
        await("audio decoded", () -> audioBytes.get() > 0);
        assertEquals("reconnecting reports no new open", 1, scripts(page).stream().filter("javascript:mnstream._onopen();"::equals).count());

        tap(page, "mnstream://close");
        awaitScript(page, "javascript:mnstream._onclose();", 1);
        assertFalse(adView.getChildAt(0) instanceof TextureView);
    }

    @Test
    public void reportsADroppedConnectionAnIdleStreamAndNoConnectionInTime() throws Exception {
        WebView page = shownCreative("streamfailures");
        ViewGroup adView = (ViewGroup) page.getParent();
        tap(page, open(streamServer.url(), 5000, 0));
        awaitScript(page, "javascript:mnstream._onopen();", 1);
        // The stream that reconnect opened is the one watched, not the one it closed.
        tap(page, "mnstream://reconnect?ct=5000&it=0");
        await("reconnected", () -> streamServer.connections() == 2 && adView.getChildAt(0) instanceof TextureView);
        streamServer.closeClients();
        awaitScript(page, "javascript:mnstream._onerror()", 1);

        tap(page, open(streamServer.url(), 5000, 300));
        awaitScript(page, "javascript:mnstream._onidletimeout()", 1);

        try (ServerSocket silent = new ServerSocket(0)) {
            tap(page, open("ws://127.0.0.1:" + silent.getLocalPort(), 300, 0));
            awaitScript(page, "javascript:mnstream._onfailed();", 1);
        }
        assertEquals(1, scripts(page).stream().filter("javascript:mnstream._onerror()"::equals).count());
    }
}
