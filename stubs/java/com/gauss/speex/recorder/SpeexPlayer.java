// Stand-in for the Speex player (com.gauss.speex.recorder, native codec + audio track, served by no registry): it
// plays no sound, but reads the file on its own thread for as long as the recording lasts, then ends.
package com.gauss.speex.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * startPlay() plays the file at the path given on a thread of its own; isAlive() is true while it plays;
 * endPlay() stops it. The length is the file's size at SpeexRecorder's rate, at most 15 s.
 */
public class SpeexPlayer {

	private final String fileName;
	private volatile Thread thread;
	private volatile boolean stopped;

	public SpeexPlayer(String fileName) {
		this.fileName = fileName;
	}

	public void startPlay() {
		stopped = false;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				play();
			}
		}, "SpeexPlayer");
		thread = t;
		t.start();
	}

	public void endPlay() {
		stopped = true;
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}

	public boolean isAlive() {
		Thread t = thread;
		return t != null && t.isAlive();
	}

	private void play() {
		long bytes = 0;
		try (FileInputStream in = new FileInputStream(new File(fileName))) {
			byte[] buf = new byte[4096];
			int n;
			while (!stopped && (n = in.read(buf)) != -1) {
				bytes += n;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The library's player plays for as long as the decoded audio lasts. Here the time is
		// computed instead: 3000 bytes give 3000 ms, 20000 bytes are cut to 15000 ms, and an empty
		// file still waits 100 ms.
		long millis = Math.min(15000L, bytes * 1000L / SpeexRecorder.BYTES_PER_SECOND);
		try {
			Thread.sleep(Math.max(millis, 100L));
		} catch (InterruptedException e) {
			// endPlay
		}
	}
}
