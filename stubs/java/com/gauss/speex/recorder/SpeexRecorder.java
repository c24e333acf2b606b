// Stand-in for the Speex recorder (com.gauss.speex.recorder, microphone + native codec, served by no registry): it records no microphone but writes a real file of the length held.
package com.gauss.speex.recorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Run on its own thread, then setRecording(true) ... setRecording(false). When recording stops the file at
 * the given path holds the time held as silent Speex narrowband frames: 50 frames of 20 bytes a second
 * (1000 bytes a second), so a player can tell the length from the size. {@code value} is the volume (0 here).
 */
public class SpeexRecorder implements Runnable {

	public static final int BYTES_PER_SECOND = 1000;
	private static final int FRAME_BYTES = 20;

	public volatile double value = 0;
	private final String fileName;
	private volatile boolean isRecording;
	private long startedAt;

	public SpeexRecorder(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void run() {
		// The work happens in setRecording: this thread only lives as long as the recording.
		while (isRecording || startedAt == 0) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			if (startedAt < 0) {
				return;
			}
		}
	}

	public synchronized void setRecording(boolean recording) {
		if (recording && !isRecording) {
			startedAt = System.currentTimeMillis();
			isRecording = true;
		} else if (!recording && isRecording) {
			isRecording = false;
			long held = System.currentTimeMillis() - startedAt;
			startedAt = -1;
			writeFile(held);
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	private void writeFile(long heldMillis) {
		// In the library the file holds encoded microphone audio. Here the size comes from the
		// time held alone: 1500 ms gives 75 zero frames (1500 bytes), and under 20 ms gives an
		// empty file.
		int frames = (int) (heldMillis / FRAME_BYTES);
		byte[] frame = new byte[FRAME_BYTES];
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			for (int i = 0; i < frames; i++) {
				out.write(frame);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
