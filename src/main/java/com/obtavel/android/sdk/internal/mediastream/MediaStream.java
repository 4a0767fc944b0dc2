/*
 * Links a page in a WebView to a WebSocket media feed and plays the feed natively. The page sends
 * commands as navigations to a custom scheme, which shouldOverrideUrlLoading parses. Java reports
 * back by loading javascript: URLs that call the page's callbacks. Socket and timer callbacks are
 * all posted to the WebView's thread, where binary messages reach render. render routes H.264
 * units to a VideoDecoder drawing into a TextureView behind the WebView, and ADTS AAC frames,
 * while unmuted, to an AudioDecoder. status tracks the session, and stop tears everything down,
 * tells the page why, and returns to CLOSED except during a reconnect.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obtavel.android.sdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MediaStream {

	/**
	 * Audio starts muted, so incoming audio frames are discarded until the page sends an unmute
	 * command.
	 */
	private static final boolean AUDIO_DEFAULT_UNMUTED = false;
	/**
	 * Keyed by the 4-bit sampling-frequency index of an ADTS header; indices 13 to 15 have no
	 * entry.
	 */
	private static final Map<Integer, Integer> SAMPLE_RATE_MAP = new HashMap<>();
	static {
		SAMPLE_RATE_MAP.put(0, 96000);
		SAMPLE_RATE_MAP.put(1, 88200);
		SAMPLE_RATE_MAP.put(2, 64000);
		SAMPLE_RATE_MAP.put(3, 48000);
		SAMPLE_RATE_MAP.put(4, 44100);
		SAMPLE_RATE_MAP.put(5, 32000);
		SAMPLE_RATE_MAP.put(6, 24000);
		SAMPLE_RATE_MAP.put(7, 22050);
		SAMPLE_RATE_MAP.put(8, 16000);
		SAMPLE_RATE_MAP.put(9, 12000);
		SAMPLE_RATE_MAP.put(10, 11025);
		SAMPLE_RATE_MAP.put(11, 8000);
		SAMPLE_RATE_MAP.put(12, 7350);
	}

	public enum StreamStatus { CLOSED, CONNECTING, OPEN, CLOSING, RECONNECTING }

	public StreamStatus status;

	/**
	 * Page-supplied box whose units position() multiplies by the display density to get pixels.
	 */
	private Rect domPosition;
	private int domOrientation;
	private int videoOrientation;
	private int webSocketConnectTimeout;
	private int webSocketIdleTimeout;
	private String webSocketURL;
	private WebSocketClient webSocket;
	private Timer webSocketConnectTimer;
	private Timer webSocketIdleTimer;
	/**
	 * Tells stop whether an OPEN stream ended through the idle timeout or through a close or
	 * error; cleared each time the idle timer restarts.
	 */
	private boolean webSocketIsIdle;

	private MediaFormat videoFormat;
	private TextureView videoView;
	private VideoDecoder videoDecoder;
	private LinkedBlockingQueue<ByteBuffer> videoBufferQueue;
	private byte[] videoSequenceParameterSet;
	private byte[] videoPictureParameterSet;

	private MediaFormat audioFormat;
	private AudioDecoder audioDecoder;
	private LinkedBlockingQueue<ByteBuffer> audioBufferQueue;
	private boolean audioIsUnmuted;

	private WebView webView;

	public MediaStream(WebView wv) {
		status = StreamStatus.CLOSED;
		webView = wv;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		audioIsUnmuted = AUDIO_DEFAULT_UNMUTED;
		// Reads the raw script resource line by line and injects it into the page as one
		// javascript: URL; a read failure is ignored and nothing is injected.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(webView.getContext().getResources().openRawResource(R.raw.mnstreamjs)))) {
			StringBuilder sb = new StringBuilder();
			String inputLine;
			while ((inputLine = in.readLine()) != null) sb.append(inputLine + "\n");
			webView.loadUrl("javascript:" + sb.toString());
		} catch (IOException e) { }
	}

	public void close() {
		// CLOSING makes stop report _onclose to the page; closing an already CLOSED stream does
		// nothing.
		if (status != StreamStatus.CLOSED) {
			status = StreamStatus.CLOSING;
			stop();
		}
	}

	/**
	 * Reached only through the post in the socket's onClose, and only while that socket is still
	 * the current one.
	 */
	public void onWebSocketClose() {
		// Here and below, a reconnect that ends before its first frame fails as a connect does:
		// the page hears _onfailed and the stream is closed.
		if (status == StreamStatus.RECONNECTING) status = StreamStatus.CONNECTING;
		stop();
	}

	public void onWebSocketConnectTimeout() {
		if (status == StreamStatus.RECONNECTING) status = StreamStatus.CONNECTING;
		stop();
	}

	public void onWebSocketError() {
		if (status == StreamStatus.RECONNECTING) status = StreamStatus.CONNECTING;
		stop();
	}

	public void onWebSocketIdleTimeout() {
		// Set before stop so that an OPEN stream is reported to the page as an idle timeout rather
		// than as an error.
		webSocketIsIdle = true;
		if (status == StreamStatus.RECONNECTING) status = StreamStatus.CONNECTING;
		stop();
	}

	public void onWebSocketMessage(byte[] message) {
		// Every message restarts the idle timer, so the idle timeout counts from the last message
		// received.
		webSocketStartIdleTimer();
		render(message);
	}

	public void onWebSocketOpen() {
		// Once the socket opens, the connect timeout no longer applies, and the idle timer takes
		// over watching for silence.
		if (webSocketConnectTimer != null) {
			webSocketConnectTimer.cancel();
			webSocketConnectTimer.purge();
			webSocketConnectTimer = null;
		}
		webSocketStartIdleTimer();
	}

	public void open() {
		if (status == StreamStatus.CLOSED) start();
	}

	public void position() {
		// Nothing is laid out until a decoder exists and reports a format; domPosition and the two
		// orientations come from the last position command.
		if (videoView != null && videoView instanceof TextureView && videoDecoder != null) {
			MediaFormat format = videoDecoder.getFormat();
			if (format != null) {
				int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
				int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
				// Width over height, so a 1920x1080 video gives about 1.778; a zero height gives 0
				// and skips the layout.
				double videoAspect = videoHeight != 0 ? ((double) videoWidth / videoHeight) : 0.0;
				if (videoAspect != 0.0) {
					int domWidth = domPosition.width();
					int domHeight = domPosition.height();
					int domX = domPosition.left;
					int domY = domPosition.top;
					int destinationWidth = domWidth;
					int destinationHeight = domHeight;
					// For an upright page the box is measured as if turned 90 degrees. For
					// example, a 400x300 box gives domAspect 0.75, and 1.778 / 0.75 exceeds 1, so
					// the destination is 300 wide and ceil(300 / 1.778) = 169 high.
					if (domOrientation == 0 || domOrientation == 180) {
						double domAspect = domWidth != 0 ? ((double) domHeight / domWidth) : 0.0;
						if ((videoAspect / domAspect) - 1.0 > 0.0) {
							destinationWidth = domHeight;
							destinationHeight = (int) Math.ceil(destinationWidth / videoAspect);
						} else {
							destinationHeight = domWidth;
							destinationWidth = (int) Math.ceil(destinationHeight * videoAspect);
						}
					} else if (domOrientation == -90 || domOrientation == 90) {
						double domAspect = domHeight != 0 ? ((double) domWidth / domHeight) : 0.0;
						if ((videoAspect / domAspect) - 1.0 > 0.0) {
							destinationWidth = domWidth;
							destinationHeight = (int) Math.ceil(destinationWidth / videoAspect);
						} else {
							destinationHeight = domHeight;
							destinationWidth = (int) Math.ceil(destinationHeight * videoAspect);
						}
					}
					// Centres the destination inside the box with floor division; for the 300x169
					// example in a 400x300 box, the offsets are 50 and 65.
					int leftMargin = domX + (domWidth - destinationWidth) / 2;
					int topMargin = domY + (domHeight - destinationHeight) / 2;
					// Orientation pairs not listed below leave the view's previous rotation
					// unchanged.
					if (videoOrientation == 1 || videoOrientation == 3) {
						if (domOrientation == 0 || domOrientation == 180) {
							videoView.setRotation(90.0f);
						} else if (domOrientation == -90 || domOrientation == 90) {
							videoView.setRotation(0.0f);
						}
					} else if (videoOrientation == 2 || videoOrientation == 4) {
						if (domOrientation == 0 || domOrientation == 180) {
							videoView.setRotation(90.0f);
						} else if (domOrientation == -90) {
							videoView.setRotation(180.0f);
						} else if (domOrientation == 90) {
							videoView.setRotation(0.0f);
						}
					}
					// getRealMetrics gives the density of the whole display, which converts the
					// page units above into pixels.
					Display display = ((WindowManager) webView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					DisplayMetrics displayMetrics = new DisplayMetrics();
					display.getRealMetrics(displayMetrics);
					float displayDensity = displayMetrics.density;
					// The pivot is set to the centre of the sized view, so setRotation turns the
					// video in place around its own middle.
					videoView.setPivotX((float) (destinationWidth * displayDensity / 2.0));
					videoView.setPivotY((float) (destinationHeight * displayDensity / 2.0));
					FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(0, 0);
					// Rounded up to whole pixels; at density 2.0, a 300x169 box with offsets 50
					// and 65 becomes 600x338 pixels at margins 100 and 130, plus the box origin.
					layout.width = (int) Math.ceil(destinationWidth * displayDensity);
					layout.height = (int) Math.ceil(destinationHeight * displayDensity);
					layout.leftMargin = (int) Math.ceil(leftMargin * displayDensity);
					layout.topMargin = (int) Math.ceil(topMargin * displayDensity);
					videoView.setLayoutParams(layout);
				}
			}
		}
	}

	public void reconnect() {
		// RECONNECTING makes stop tear down without notifying the page or resetting to CLOSED, and
		// start then reopens the stored URL.
		if (status == StreamStatus.OPEN || status == StreamStatus.CLOSED) {
			status = StreamStatus.RECONNECTING;
			stop();
			start();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void render(byte[] frame) {
		// The first frame, not the socket's open event, moves the stream to OPEN; only a first
		// connect announces it to the page, while a reconnect resumes silently.
		if (status == StreamStatus.CONNECTING || status == StreamStatus.RECONNECTING) {
			if (status == StreamStatus.CONNECTING) webView.loadUrl("javascript:mnstream._onopen();");
			status = StreamStatus.OPEN;
		}
		// H.264 NAL units start with 00 00 00 01, ADTS audio frames with 0xFF
		if (frame.length >= 4 && frame[0] == 0x00 && frame[1] == 0x00 && frame[2] == 0x00 && frame[3] == 0x01) renderVideo(frame);
		else if (frame.length >= 1 && frame[0] == (byte) 0xff) renderAudio(frame);
	}

	public void renderAudio(byte[] frame) {
		// While muted, every audio frame drops the whole audio pipeline, so an unmute rebuilds the
		// format, queue and decoder from the next frame.
		if (!audioIsUnmuted) {
			if (audioBufferQueue != null) { audioBufferQueue.clear(); audioBufferQueue = null; }
			if (audioDecoder != null) { audioDecoder.kill(); audioDecoder = null; }
		} else {
			if (frame.length >= 5) {
				if (audioFormat == null) {
					// Builds the AAC AudioSpecificConfig from the ADTS header
					int audioObjectType = ((frame[2] & 0xc0) >> 6) + 1;
					int sampleRateIndex = (frame[2] & 0x3c) >> 2;
					int channels = ((frame[2] & 0x01) << 2) | ((frame[3] & 0xc0) >> 6);
					byte[] csd0 = new byte[2];
					// For header bytes 2 and 3 of 0x50 and 0x80, the object type is 2, the index
					// is 4 (44100 Hz) and the channel count is 2, so csd-0 becomes 0x12 0x10.
					csd0[0] = (byte) (((audioObjectType & 0x1f) << 3) | ((sampleRateIndex & 0x0e) >> 1));
					csd0[1] = (byte) (((sampleRateIndex & 0x01) << 7) | ((channels & 0x0f) << 3));
					// The format is built once, from the first unmuted frame, and is kept until
					// stop clears it.
					audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE_MAP.get(sampleRateIndex), channels);
					audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
					audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
				}
				if (audioBufferQueue == null) audioBufferQueue = new LinkedBlockingQueue<>();
				if (audioDecoder == null) audioDecoder = new AudioDecoder(audioFormat, audioBufferQueue);
				if (audioBufferQueue != null) {
					// Splits the payload into single ADTS frames using the frame length field
					int start = 0;
					int end = 0;
					while (end < frame.length) {
						// At least 6 bytes are needed from start, because the 13-bit frame length
						// spans header bytes 3 to 5.
						if (start + 6 > frame.length) break;
						// The length counts the header too. For example, bytes 3 to 5 of 0x00,
						// 0x2E, 0x60 give 0 + 368 + 3 = 371, so the next frame starts 371 bytes
						// later.
						end = start + ((frame[start + 3] & 0x03) << 11) + ((frame[start + 4] & 0xff) << 3) + ((frame[start + 5] & 0xe0) >> 5);
						// A zero length or a frame running past the message stops the split, and
						// any bytes left after that are dropped.
						if (end <= start || end > frame.length) break;
						try {
							audioBufferQueue.put(ByteBuffer.wrap(Arrays.copyOfRange(frame, start, end)));
						} catch (Exception e) { }
						start = end;
					}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void renderVideo(byte[] frame) {
		if (frame.length >= 5) {
			// The NAL type is the low 5 bits after the 4-byte start code. Type 7 (SPS) replaces
			// the stored set and clears the PPS, so a matching type 8 (PPS) must follow it.
			if ((frame[4] & 0x1f) == 0x07) {
				videoSequenceParameterSet = frame;
				videoPictureParameterSet = null;
			}
			if ((frame[4] & 0x1f) == 0x08) videoPictureParameterSet = frame;
			// Built once both parameter sets have arrived; the 1920x1080 size is fixed, and the
			// stream's own size is carried in the SPS passed as csd-0.
			if (videoFormat == null && videoSequenceParameterSet != null && videoPictureParameterSet != null) {
				videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
				videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(videoSequenceParameterSet));
				videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(videoPictureParameterSet));
			}
			// Every frame, parameter sets included, is queued even before a decoder exists, so the
			// decoder later starts from the first units of the session.
			if (videoBufferQueue == null) videoBufferQueue = new LinkedBlockingQueue<>();
			if (videoView == null && videoFormat != null && videoBufferQueue != null) {
				videoView = new TextureView(webView.getContext());
				videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
						// The decoder is created in a later task on the WebView's thread, so it
						// reads whatever format and queue are current when that task runs.
						webView.post(new Runnable() {
							@Override
							public void run() {
								videoDecoder = new VideoDecoder(videoFormat, new Surface(surface), videoBufferQueue);
							}
						});
					}
					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
						final TextureView destroyedView = videoView;
						videoView.setSurfaceTextureListener(null);
						webView.post(new Runnable() {
							@Override
							public void run() {
								// A view that stop() has already dropped, as reconnect does, leaves
								// the session started since alone.
								if (videoView == destroyedView) stop();
							}
						});
						// Returning true lets the TextureView release the SurfaceTexture itself.
						return true;
					}
					@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }
					@Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
				});
			}
			// Inserted at index 0 of the WebView's parent, beneath the transparent WebView. This
			// is retried on each frame until the WebView has a parent.
			if (videoView != null && videoView.getParent() == null && webView.getParent() != null) {
				((ViewGroup) webView.getParent()).addView(videoView, 0);
			}
			if (videoBufferQueue != null) {
				try {
					videoBufferQueue.put(ByteBuffer.wrap(frame));
				} catch (InterruptedException e) {
					stop();
				}
			}
			// A decoder that has died ends the whole session, which an OPEN stream reports to the
			// page as an error.
			if (videoDecoder != null && videoDecoder.getStatus() == VideoDecoder.Status.KILLED) {
				stop();
			}
		}
	}

	/**
	 * Returns true for every URL in the mnstream scheme, so the WebView does not navigate to it;
	 * URLs in any other scheme go through untouched.
	 */
	public boolean shouldOverrideUrlLoading(WebView wv, String url) {
		boolean intercepted = false;
		URI uri = URI.create(url);
		if (uri.getScheme().equals("mnstream")) {
			String host = uri.getHost();
			Map<String, String> query = new HashMap<String, String>();
			String queryString = uri.getRawQuery();
			if (queryString != null) {
				// A key without "=" maps to null, only the part between the first two "=" signs is
				// kept as the value, and a repeated key keeps its last value.
				for (String keyValuePair : queryString.split("&")) {
					String[] pair = keyValuePair.split("=");
					if (pair.length > 0) {
						String key = Uri.decode(pair[0]);
						String value = null;
						if (pair.length > 1) value = Uri.decode(pair[1]);
						query.put(key, value);
					}
				}
			}
			if (host.equals("mute")) audioIsUnmuted = false;
			else if (host.equals("unmute")) audioIsUnmuted = true;
			else if (host.equals("close")) close();
			else if (host.equals("open")) {
				// The ct and it values arrive as decimal strings and are rounded to whole
				// milliseconds for the Timer delays.
				webSocketConnectTimeout = Math.round(Float.parseFloat(query.get("ct")));
				webSocketIdleTimeout = Math.round(Float.parseFloat(query.get("it")));
				String streamUrl = query.get("url");
				if (streamUrl != null) {
					webSocketURL = streamUrl;
					open();
				}
			}
			else if (host.equals("position")) {
				int x = Math.round(Float.parseFloat(query.get("x")));
				int y = Math.round(Float.parseFloat(query.get("y")));
				int width = Math.round(Float.parseFloat(query.get("w")));
				int height = Math.round(Float.parseFloat(query.get("h")));
				// Stored as edges: for example x=10, y=20, w=400, h=300 becomes the Rect (10, 20,
				// 410, 320).
				domPosition = new Rect(x, y, x + width, y + height);
				domOrientation = Math.round(Float.parseFloat(query.get("uo")));
				videoOrientation = Math.round(Float.parseFloat(query.get("vo")));
				position();
			}
			else if (host.equals("reconnect")) {
				webSocketConnectTimeout = Math.round(Float.parseFloat(query.get("ct")));
				webSocketIdleTimeout = Math.round(Float.parseFloat(query.get("it")));
				String streamUrl = query.get("url");
				if (streamUrl != null) {
					webSocketURL = streamUrl;
				}
				// Without a new URL the previous one is reused; if none has ever been set, nothing
				// happens.
				if (webSocketURL != null) reconnect();
			}
			intercepted = true;
		}
		return intercepted;
	}

	public void start() {
		// A RECONNECTING status is kept, so that render later moves to OPEN without announcing it
		// to the page.
		if (status == StreamStatus.CLOSED || status == StreamStatus.RECONNECTING) {
			// The client calls these methods on its own threads; each posts its work to the
			// WebView's thread, so all stream state changes on one thread.
			webSocket = new WebSocketClient(URI.create(webSocketURL)) {
				// A socket that reconnect replaced reports its close after the new one started:
				// only the current socket's close or error stops the stream.
				@Override public void onClose(int code, final String reason, boolean remote) {
					final WebSocketClient socket = this;
					webView.post(new Runnable() {
						@Override
						public void run() {
							if (webSocket == socket) onWebSocketClose();
						}
					});
				}
				@Override public void onError(Exception ex) {
					final WebSocketClient socket = this;
					webView.post(new Runnable() {
						@Override
						public void run() {
							if (webSocket == socket) onWebSocketError();
						}
					});
				}
				// Text messages are ignored; only binary messages carry media.
				@Override public void onMessage(String message) { }
				@Override public void onMessage(final ByteBuffer byteBuffer) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							onWebSocketMessage(byteBuffer.array());
						}
					});
				}
				@Override public void onOpen(ServerHandshake handshakedata) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							onWebSocketOpen();
						}
					});
				}
			};
			if (status == StreamStatus.CLOSED) status = StreamStatus.CONNECTING;
			// connect() returns at once and the handshake runs on the client's thread, so the
			// connect timer starts alongside it.
			webSocket.connect();
			webSocketStartConnectTimer();
		}
	}

	public void stop() {
		if (status != StreamStatus.CLOSED) {
			if (webSocketConnectTimer != null) {
				webSocketConnectTimer.cancel();
				webSocketConnectTimer.purge();
				webSocketConnectTimer = null;
			}
			if (webSocketIdleTimer != null) {
				webSocketIdleTimer.cancel();
				webSocketIdleTimer.purge();
				webSocketIdleTimer = null;
			}
			if (webSocket != null) {
				// The field is cleared before the close call, so the close callback posted by this
				// socket finds it is no longer current and is ignored.
				WebSocketClient socket = webSocket;
				webSocket = null;
				socket.close();
			}
			videoSequenceParameterSet = null;
			videoPictureParameterSet = null;
			videoFormat = null;
			if (videoBufferQueue != null) { videoBufferQueue.clear(); videoBufferQueue = null; }
			if (videoDecoder != null) { videoDecoder.kill(); videoDecoder = null; }
			if (videoView != null) { if (videoView.getParent() != null) ((ViewGroup) videoView.getParent()).removeView(videoView); videoView = null; }
			audioFormat = null;
			if (audioBufferQueue != null) { audioBufferQueue.clear(); audioBufferQueue = null; }
			if (audioDecoder != null) { audioDecoder.kill(); audioDecoder = null; }
			// The page is told why the stream ended from the status at this point: CONNECTING
			// reports failure, OPEN reports an idle timeout or an error, CLOSING reports a close,
			// and RECONNECTING reports nothing.
			if (status == StreamStatus.CONNECTING) webView.loadUrl("javascript:mnstream._onfailed();");
			if (status == StreamStatus.OPEN) {
				if (webSocketIsIdle) webView.loadUrl("javascript:mnstream._onidletimeout()");
				else webView.loadUrl("javascript:mnstream._onerror()");
			}
			if (status == StreamStatus.CLOSING) webView.loadUrl("javascript:mnstream._onclose();");
			// RECONNECTING survives, so the start that reconnect calls next is allowed to run.
			if (status != StreamStatus.RECONNECTING) status = StreamStatus.CLOSED;
		}
	}

	public void webSocketStartConnectTimer() {
		if (webSocketConnectTimer != null) {
			webSocketConnectTimer.cancel();
			webSocketConnectTimer.purge();
			webSocketConnectTimer = null;
		}
		// A timeout of zero or less disables the connect timer.
		if (webSocketConnectTimeout > 0) {
			webSocketConnectTimer = new Timer();
			// The task runs on the Timer's own thread and only posts the timeout handling to the
			// WebView's thread.
			webSocketConnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					webView.post(new Runnable() {
						@Override
						public void run() {
							onWebSocketConnectTimeout();
						}
					});
				}
			}, webSocketConnectTimeout);
		}
	}

	public void webSocketStartIdleTimer() {
		// Each call cancels the previous timer and schedules a fresh one for the full idle
		// timeout, so the timeout counts from the latest call.
		webSocketIsIdle = false;
		if (webSocketIdleTimer != null) {
			webSocketIdleTimer.cancel();
			webSocketIdleTimer.purge();
			webSocketIdleTimer = null;
		}
		if (webSocketIdleTimeout > 0) {
			webSocketIdleTimer = new Timer();
			webSocketIdleTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					webView.post(new Runnable() {
						@Override
						public void run() {
							onWebSocketIdleTimeout();
						}
					});
				}
			}, webSocketIdleTimeout);
		}
	}

}
