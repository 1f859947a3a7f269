/*
 * Captures mono 16-bit microphone audio on a background thread and hands it to callers as float
 * chunks. The constructor picks a sample rate and sizes the buffers. acquireMicrophone starts the
 * read thread through EngineHelper.runOnUiThreadCustom, and that thread fills a shared ring buffer
 * that getData drains one chunk at a time. pause and resume park and wake the thread through
 * pauseLock. An app pause event interrupts the thread, which then stops and releases the recorder.
 */
package com.ixtenix.engine.audio.recording;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.O7Permission;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EngineAudioManager implements EventListener {

	private int sRate;
	private int arBufferSize;
	private AudioManager audioManager;

	private short[] buffer;

	private AudioRecord ar;
	private volatile boolean micAcquired;
	private volatile boolean paused;
	private Object pauseLock = new Object();
	private static final Executor pauseExecutor = Executors.newSingleThreadExecutor();
	private static final int FPS = 10;
	private int readBufferSize;

	private EngineHelper activity;

	private Thread readThread;

	private boolean activityPaused;

	private CircBuffer<float[]> buffers;

	public EngineAudioManager(EngineHelper engineHelper) {
		this.activity = engineHelper;

		if (arBufferSize == 0) {
			int bytesPerFrame = 1 * 2;
			int tmpArBufferSize = -2;
			int tmpSampleRates[] = { 16000, 8000 };
			int i = 0;
			// getMinBufferSize returns a negative error code when the parameters
			// are not supported, so try the next sample rate
			while (tmpArBufferSize < 0 && i < tmpSampleRates.length) {
				sRate = tmpSampleRates[i];
				tmpArBufferSize = AudioRecord.getMinBufferSize(sRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				i++;
			}
			int framesPerSecond = sRate;
			int bytesPerSecond = framesPerSecond * bytesPerFrame;
			// choose a buffer that holds at least around one second of data
			if (tmpArBufferSize > bytesPerSecond) {
				arBufferSize = tmpArBufferSize;
			} else {
				// Rounds up to a whole multiple of the minimum size that exceeds one second of
				// data; for example, a minimum of 1280 bytes at 16000 Hz (32000 bytes per second)
				// gives 1280 * 26 = 33280.
				arBufferSize = tmpArBufferSize * (1 + (bytesPerSecond / tmpArBufferSize));
			}
		}

		// Each read covers a tenth of a second, for example 1600 samples at 16000 Hz.
		readBufferSize = sRate / FPS;
		audioManager = (AudioManager) engineHelper.getSystemService(Context.AUDIO_SERVICE);

		buffer = new short[readBufferSize];

		// Slots for about five seconds of reads: 16000 * 5 / 1600 = 50, of which the ring buffer
		// keeps 49.
		int frames = sRate * 5 / readBufferSize;
		buffers = new CircBuffer<float[]>(float[].class, frames);
		// Listen for application pause and resume events
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
	}

	/**
	 * Music stream volume as a fraction of its maximum; for example, 7 of 15 gives about 0.47.
	 */
	public float getDeviceVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public int getMicrophoneSampleRate() {
		return sRate;
	}

	@EngineCallback
	public void acquireMicrophone() {
		EngineHelper.runOnUiThreadCustom(new Runnable() {

			@Override
			public void run() {
				if (activity == null) {
					return;
				}
				// A request made while the app is paused does nothing, and the resume event does
				// not restart reading by itself.
				if (activityPaused) {
					return;
				}
				// Only start if the microphone permission is granted
				if (!activity.checkPermission(O7Permission.Microphone.getEnginePermission())) {
					return;
				}
				startReadThread();
			}
		});
	}

	private void startReadThread() {
		// A live reader is kept as is; only a finished thread is replaced.
		if (readThread != null) {
			if (readThread.isAlive()) {
				return;
			}
			readThread.interrupt();
			try {
				readThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// make up to 30 tries to get microphone access
				int i = 0;
				// Makes up to 30 attempts 100 ms apart, about three seconds, while the recorder
				// fails to initialize. An invalid-argument error ends the thread with micAcquired
				// still false.
				while (i < 30) {
					try {
						ar = new AudioRecord(MediaRecorder.AudioSource.MIC, sRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT, arBufferSize);
					} catch (IllegalArgumentException e) {
						return;
					}
					if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
						ar.startRecording();
						micAcquired = true;
						break;
					} else {
						ar.release();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
					i++;
				}

				while (micAcquired) {
					int readBytes = 0;

					if (ar != null) {
						// The count is of 16-bit samples written into buffer, or a negative error
						// code.
						readBytes = ar.read(buffer, 0, buffer.length);

						if (readBytes > 0) {
							float[] f = new float[readBytes];

							for (int ii = 0; ii < readBytes; ii++) {
								// Scales each sample to roughly -1..1; for example, 16384 becomes
								// about 0.5.
								f[ii] = (float) buffer[ii] / (float) Short.MAX_VALUE;
							}
							buffers.push(f);
						}
					}

					// Returns true if this thread has been interrupted
					// and clears the interrupted flag
					if (Thread.interrupted()) {
						break;
					}

					// Backs off after an empty or failed read instead of spinning.
					if (readBytes <= 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}

					synchronized (pauseLock) {
						if (paused) {
							try {
								// Blocks until resume notifies or releaseMicrophone interrupts; an
								// interrupt also clears paused and leaves the loop.
								pauseLock.wait();
							} catch (InterruptedException e) {
								paused = false;
								break;
							}
						}
					}
				}

				// Cleanup runs only when recording started, and it clears micAcquired, which
				// isMicrophoneAcquired and resetBuffer then report.
				if (micAcquired) {
					try {
						if (ar != null) {
							ar.stop();
							ar.release();
						}
					} catch (Exception e) {
						if (ar != null) {
							ar.release();
						}
					} finally {
						ar = null;
						micAcquired = false;
					}
				}
			}
		});

		readThread.setName("MTTAudioReadThread");
		readThread.start();
	}

	private void releaseMicrophone() {
		synchronized (pauseLock) {
			if (readThread != null) {
				// The interrupt ends the read loop at its next interrupt check, sleep or wait.
				readThread.interrupt();
			}
		}
	}

	@EngineCallback
	public void pause() {
		// The flag is set from one background thread so the caller never blocks on pauseLock, and
		// pause and resume take effect in the order they are called.
		pauseExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					paused = true;
				}
			}
		});
	}

	@EngineCallback
	public void resume() {
		pauseExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					paused = false;
					// Wakes the reader if it is parked in pauseLock.wait().
					pauseLock.notify();
				}
			}
		});
	}

	public float[] getData() {
		float[] data = buffers.pop();
		// When nothing is buffered, an empty array is returned, never null.
		if (data == null) {
			return new float[0];
		}
		return data;
	}

	public boolean isMicrophoneAcquired() {
		return micAcquired;
	}

	/**
	 * Drops all buffered chunks and reports whether capture is still running.
	 */
	public boolean resetBuffer() {
		buffers.clear();
		return micAcquired;
	}

	@Override
	public void onEvent(int event, Object data) {
		switch (event) {
		case CommonEvents.MAIN_ACTIVITY_ON_PAUSE: // application paused
			releaseMicrophone();
			activityPaused = true;
			break;
		case CommonEvents.MAIN_ACTIVITY_ON_RESUME: // application resumed
			activityPaused = false;
			break;
		default:
			throw new IllegalStateException("Unhandeled event in AudioManager: " + event);
		}
	}
}
