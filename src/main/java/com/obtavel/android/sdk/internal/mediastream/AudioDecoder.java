/*
 * Decodes compressed audio buffers taken from a shared queue with a MediaCodec and plays the
 * resulting PCM through a streaming AudioTrack on its own thread. The constructor creates,
 * configures and starts both the codec and the track, then starts the thread itself; if any step
 * throws, the status becomes KILLED and whatever was created is released. The caller fills the
 * queue, and run moves one queued buffer into each free input slot and writes each decoded output
 * buffer to the track. The loop ends when kill() is called or any step throws, and run then stops
 * and releases the codec and the track.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioDecoder extends Thread {

	public enum Status { STOPPED, RUNNING, KILLED }
	public MediaCodec decoder;

	private AudioTrack audioTrack;
	private LinkedBlockingQueue<ByteBuffer> bufferQueue;
	/**
	 * Volatile because kill() writes it from the caller's thread while the loop condition in run
	 * reads it on the decoding thread.
	 */
	private volatile Status status;

	public AudioDecoder(MediaFormat format, LinkedBlockingQueue<ByteBuffer> readBufferQueue) {
		status = Status.STOPPED;
		bufferQueue = readBufferQueue;
		try {
			// The track is always opened as stereo 16-bit PCM at the format's sample rate,
			// whatever channel count the format carries.
			int bufferSize = AudioTrack.getMinBufferSize(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			// Set before start() so the loop condition in run already holds on its first check.
			status = Status.RUNNING;
			decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			decoder.configure(format, null, null, 0);
			decoder.start();
			audioTrack.play();
			// Reached only if every earlier step succeeded, so run never sees a half-built codec
			// or track.
			start();
		} catch (Exception e) {
			status = Status.KILLED;
			// The thread that releases them never started.
			if (decoder != null) decoder.release();
			if (audioTrack != null) audioTrack.release();
		}
	}

	public Status getStatus() { return status; }

	public void kill() {
		status = Status.KILLED;
		interrupt(); // ends a wait for the next buffer
	}

	@Override
	public void run() {
		int inputIndex;
		int outputIndex;
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		while (status == Status.RUNNING) {
			try {
				// The timeout is in microseconds, so each pass waits at most 100 µs for a free
				// input slot.
				inputIndex = decoder.dequeueInputBuffer(100);
				if (inputIndex >= 0) {
					// Blocks until the producer queues a buffer; the interrupt sent by kill()
					// makes it throw, and the catch below ends the loop.
					ByteBuffer inputBuffer = bufferQueue.take();
					decoder.getInputBuffers()[inputIndex].clear();
					decoder.getInputBuffers()[inputIndex].put(inputBuffer);
					decoder.queueInputBuffer(inputIndex, 0, inputBuffer.array().length, 0, 0);
				}
				outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 100);
				if (outputIndex >= 0) {
					// The bytes are copied out and the slot is handed back to the codec before the
					// track write, which may block.
					byte[] outData = new byte[bufferInfo.size];
					decoder.getOutputBuffers()[outputIndex].get(outData);
					decoder.releaseOutputBuffer(outputIndex, false);
					audioTrack.write(outData, 0, outData.length);
				}
			} catch (Exception e) {
				// Any codec, track or interrupt failure ends the loop, and the cleanup below then
				// runs.
				status = Status.KILLED;
			}
		}
		// Each step is guarded separately, so one that throws does not skip the releases after it.
		try { decoder.stop(); } catch (Exception e) { }
		try { decoder.flush(); } catch (Exception e) { }
		try { decoder.release(); } catch (Exception e) { }
		try { audioTrack.stop(); } catch (Exception e) { }
		try { audioTrack.release(); } catch (Exception e) { }
	}

}
