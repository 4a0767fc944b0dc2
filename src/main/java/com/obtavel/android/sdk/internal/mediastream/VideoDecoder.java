package com.obtavel.android.sdk.internal.mediastream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Wrapper object that handles decoding of video Byte Buffers
 */
public class VideoDecoder extends Thread {
    /**
     * Not private; other code may call the codec directly while run() is using it on this thread.
     */
    public MediaCodec decoder;

    public enum Status {
        STOPPED,
        RUNNING,
        KILLED
    }
    private volatile Status status = Status.STOPPED;
    private LinkedBlockingQueue<ByteBuffer> bufferQueue;

    public VideoDecoder(MediaFormat format, Surface surface, LinkedBlockingQueue<ByteBuffer> bufferQueue) {
        this.bufferQueue = bufferQueue;
        try {
            // Set before start() so the loop in run() sees RUNNING on entry and does not exit at
            // once. If anything here throws, status ends KILLED.
            status = Status.RUNNING;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            decoder.configure(format, surface, null, 0);
            decoder.start();
            start();
        } catch (Exception e) {
            status = Status.KILLED;
            // The thread that releases the codec never started.
            if (decoder != null) {
                decoder.release();
            }
        }
    }

    /**
     * Gets the format
     * @return MediaFormat
     */
    public MediaFormat getFormat() {
        MediaFormat format = null;
        try {
            format = decoder.getOutputFormat();
        } catch (Exception e) {
            //may throw IlegalStateException if decoder is not started
        }
        return format;
    }

    public Status getStatus()
    {
        return status;
    }

    public void kill()
    {
        status = Status.KILLED;
        // Ends a wait for the next buffer.
        interrupt();
    }

    /**
     * Feeds queued buffers to the decoder and renders its output until killed.
     */
    @Override
    public void run()
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while(status == Status.RUNNING) {
            try {
                // The timeout is in microseconds, so a busy codec costs the loop only a short wait
                // before it checks status again.
                int inputIndex = decoder.dequeueInputBuffer(100);
                if (inputIndex >= 0) {
                    // Blocks until a buffer is queued or kill() interrupts the wait.
                    ByteBuffer buffer = bufferQueue.take();
                    decoder.getInputBuffers()[inputIndex].clear();
                    decoder.getInputBuffers()[inputIndex].put(buffer);
                    // Queued buffers must be array-backed. The full backing array length is
                    // reported as the input size, with presentation time 0 and no flags.
                    decoder.queueInputBuffer(inputIndex, 0, buffer.array().length, 0, 0);
                }
                int outputIndex = decoder.dequeueOutputBuffer(info, 100);
                if (outputIndex >= 0) {
                    decoder.releaseOutputBuffer(outputIndex, true /* render to surface */);
                }
            } catch (Exception e) {
                status = Status.KILLED;
            }
        }
        // Each teardown call is guarded on its own so that a failure in one never skips release().
        try {
            decoder.stop();
        } catch (Exception e) {
            //may throw IlegalStateException if decoder is not started or is already stopped
        }
        try {
            decoder.flush();
        } catch (Exception e) {
            // this may throw IllegalStateException if decoder is not executing
        }
        try {
            decoder.release();
        } catch (Exception e) {
            // ignored
        }
    }
}
