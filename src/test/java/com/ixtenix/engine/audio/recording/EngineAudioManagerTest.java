/*
 * Robolectric tests of EngineAudioManager's microphone capture and of CircBuffer. setUp installs a
 * ShadowAudioRecord source: while chunksLeft is above zero, each read is filled with consecutive
 * values of next and lowers chunksLeft by one; otherwise it returns 0. The reads run on the
 * manager's own thread, so the tests cannot idle a looper; they watch chunksLeft reach zero and
 * poll with waitFor or sleep. tearDown pauses the activity unless the test already did, then
 * removes the source.
 */
package com.ixtenix.engine.audio.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.testing.Reset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EngineAudioManagerTest {

	/** The microphone gives the samples 0, 1, 2 ... while chunks are left to give. */
	private final AtomicInteger chunksLeft = new AtomicInteger();
	/**
	 * A short, so the counter wraps past 32767: chunk 21 starts at 21 * 1600 = 33600, read back as
	 * -31936, which is why the expected values below are cast to short.
	 */
	private short next;

	private ActivityController<EngineHelper> controller;
	private EngineAudioManager audio;
	/**
	 * Set when a test pauses the controller itself, so tearDown does not pause it a second time.
	 */
	private boolean paused;

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Returning 0 means nothing was read, so the reader gets no new chunk.
				if (chunksLeft.get() == 0) {
					return 0;
				}
				chunksLeft.decrementAndGet();
				for (int i = 0; i < size; i++) {
					data[offset + i] = next++;
				}
				return size;
			}
		});
		controller = Robolectric.buildActivity(EngineHelper.class).setup();
		audio = controller.get().getEngineAudioManager();
	}

	@After
	public void tearDown() {
		if (!paused) {
			controller.pause();
		}
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void microphoneFillsTheBufferInOrderAndPausesAndResumes() throws Exception {
		shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// At 16000 samples per second each 1600-sample chunk holds a tenth of a second.
		assertEquals(16000, audio.getMicrophoneSampleRate());
		chunksLeft.set(60);
		audio.acquireMicrophone();
		waitFor(() -> chunksLeft.get() == 0);
		assertTrue(audio.isMicrophoneAcquired());

		// 60 chunks of 1600 samples overflowed the 50-slot buffer: the newest 49 remain, in order
		for (int chunk = 11; chunk < 60; chunk++) {
			float[] data = audio.getData();
			assertEquals(1600, data.length);
			assertEquals((short) (chunk * 1600) / (float) Short.MAX_VALUE, data[0], 1e-6);
			assertEquals((short) (chunk * 1600 + 1599) / (float) Short.MAX_VALUE, data[1599], 1e-6);
		}
		// A drained buffer gives an empty array, not null.
		assertEquals(0, audio.getData().length);

		audio.pause();
		Thread.sleep(300);
		chunksLeft.set(3);
		Thread.sleep(300);
		// A paused reader takes nothing in 300 ms, so all 3 chunks are still left.
		assertEquals(3, chunksLeft.get());

		audio.resume();
		waitFor(() -> chunksLeft.get() == 0);
		assertEquals(1600, audio.getData().length);
	}

	@Test
	public void microphoneIsNotAcquiredWithoutPermissionNorWhileTheGameIsPaused() throws Exception {
		// 1000 chunks are offered, but without RECORD_AUDIO granted the microphone must not be
		// acquired.
		chunksLeft.set(1000);
		audio.acquireMicrophone();
		Thread.sleep(300);
		assertFalse(audio.isMicrophoneAcquired());

		shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		audio.acquireMicrophone();
		waitFor(audio::isMicrophoneAcquired);
		// Pausing the activity releases the microphone, and acquiring again while paused fails.
		controller.pause();
		paused = true;
		waitFor(() -> !audio.isMicrophoneAcquired());
		audio.acquireMicrophone();
		Thread.sleep(300);
		assertFalse(audio.isMicrophoneAcquired());
	}

	@Test
	public void pauseAndResumeInQuickSuccessionLeaveTheMicrophoneReading() throws Exception {
		shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		audio.acquireMicrophone();
		waitFor(audio::isMicrophoneAcquired);

		// the engine pauses and resumes at once while the pause lock is taken, as the reader takes it
		Field lock = EngineAudioManager.class.getDeclaredField("pauseLock");
		lock.setAccessible(true);
		// The test holds the manager's pauseLock while calling pause and resume; once released,
		// the reader must still take the 3 chunks offered.
		synchronized (lock.get(audio)) {
			audio.pause();
			Thread.sleep(50);
			audio.resume();
			Thread.sleep(100);
		}
		Thread.sleep(100);
		chunksLeft.set(3);
		waitFor(() -> chunksLeft.get() == 0);
	}

	@Test
	public void bufferEmptiedAfterWrappingHoldsNoDroppedChunk() {
		// Capacity 3 keeps at most 2 items: after pushing 0, 1 and 2 the oldest (0) is gone,
		// matching the 49 chunks kept by the 50-slot buffer.
		CircBuffer<float[]> buffer = new CircBuffer<float[]>(float[].class, 3);
		for (int i = 0; i < 3; i++) {
			buffer.push(new float[] { i });
		}
		assertEquals(1, buffer.pop()[0], 0);
		assertEquals(2, buffer.pop()[0], 0);

		assertTrue(buffer.isEmpty());
		assertNull(buffer.pop());
		assertNull(buffer.peek());
	}

	private interface Condition {
		boolean holds();
	}

	/**
	 * Polls up to 100 times at 20 ms, about 2 seconds, then asserts once more so a condition that
	 * never held fails.
	 */
	private static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.holds(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.holds());
	}
}
