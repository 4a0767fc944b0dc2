/*
 * Stand-in for the live media stream server, which can't be had here. A WebSocket server on this
 * machine (Java-WebSocket's WebSocketServer) that sends each client that connects a short sequence
 * of binary frames shaped as MediaStream.render expects: H.264 NAL units starting 00 00 00 01 (SPS
 * type 7, PPS type 8, an IDR slice type 5) and one message holding two ADTS AAC frames starting
 * 0xFF with their frame-length field set. Then it stays silent until told to close.
 */
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class StreamServer extends WebSocketServer {

    private final AtomicInteger connections = new AtomicInteger();

    /** Port 0 takes any free port; start() and then url() once it is bound. */
    public StreamServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** How many clients have connected so far. */
    public int connections() {
        return connections.get();
    }

    /** Drops every connected client. */
    public void closeClients() {
        for (WebSocket client : getConnections()) {
            client.close();
        }
    }

    @Override
    public void onOpen(WebSocket client, ClientHandshake handshake) {
        connections.incrementAndGet();
        client.send(nal(0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0x28, 0x0f, 0x64));
        client.send(nal(0x68, 0xce, 0x3c, 0x80));
        client.send(nal(0x65, 0x88, 0x84, 0x00, 0x33, 0xff));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        audio.writeBytes(adts(16));
        audio.writeBytes(adts(24));
        client.send(audio.toByteArray());
    }

    private static byte[] nal(int... body) {
        byte[] frame = new byte[4 + body.length];
        frame[3] = 0x01;
        for (int i = 0; i < body.length; i++) {
            frame[4 + i] = (byte) body[i];
        }
        return frame;
    }

    /** One ADTS frame: AAC LC, 44.1 kHz (index 4), stereo, no CRC, payload of silence. */
    private static byte[] adts(int payload) {
        int length = 7 + payload;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xf1;
        frame[2] = (byte) ((1 << 6) | (4 << 2));
        frame[3] = (byte) ((2 << 6) | ((length >> 11) & 0x03));
        frame[4] = (byte) ((length >> 3) & 0xff);
        frame[5] = (byte) (((length & 0x07) << 5) | 0x1f);
        frame[6] = (byte) 0xfc;
        return frame;
    }

    @Override
    public void onClose(WebSocket client, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket client, String message) {
    }

    @Override
    public void onError(WebSocket client, Exception exception) {
    }

    @Override
    public void onStart() {
    }
}
