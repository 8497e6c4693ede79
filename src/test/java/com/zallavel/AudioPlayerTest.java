/*
 * Checks AudioPlayer against Robolectric's AudioTrack. The tests cover which formats open accepts
 * and that a started player asks the engine for data, each request logged as "b". They also check
 * that write hands back its byte count except while paused. awaitRequests polls the log with
 * sleeps instead of running the looper, because the requests do not come through the main looper's
 * queue.
 */
package com.zallavel;

import static com.zallavel.Game.engine;
import static org.junit.Assert.*;

import android.media.AudioTrack;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest
{
	@Test
	public void playerAsksTheEngineForDataAndWritesItUnlessPaused() throws Exception
	{
		AudioPlayer player = new AudioPlayer();
		assertEquals(0, player.open(22050, 1, 24, 0));
		assertEquals(0, player.open(22050, 6, 8, 0));
		// 24-bit samples and 6 channels are refused with 0, while stereo 16-bit with a 4096-byte
		// buffer opens and returns 1.
		assertEquals(1, player.open(22050, 2, 16, 4096));
		player.start();
		awaitRequests(1);
		byte[] pcm = new byte[512];
		assertEquals(512, player.write(512, pcm));
		awaitRequests(2);
		player.pause();
		// While paused, write drops the data and reports 0 bytes; after resume the same 512 bytes
		// are accepted again.
		assertEquals(0, player.write(512, pcm));
		player.resume();
		assertEquals(512, player.write(512, pcm));
		awaitRequests(3);
		player.stop();
	}

	@Test
	@Config(shadows = FailingTrack.class)
	public void openReturnsZeroWhenTheTrackFailsToInitialise()
	{
		AudioPlayer player = new AudioPlayer();
		assertEquals(0, player.open(22050, 2, 16, 4096));
		player.stop();
	}

	/** A platform whose audio track fails to set up. */
	@Implements(AudioTrack.class)
	public static class FailingTrack extends ShadowAudioTrack
	{
		/**
		 * Making the platform's native setup report -1 leaves the track uninitialised, which open
		 * reports as 0.
		 */
		@Implementation
		protected int native_setup(Object attributes, Object format, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat, int bufferSize,
				int mode, int[] session, Parcel attributionSource, long nativeTrack, boolean offload, int encapsulationMode, Object tunerConfiguration, String packageName)
		{
			return -1;
		}
	}

	private static void awaitRequests(int count) throws InterruptedException
	{
		// Tries up to 500 times, 10 ms apart, about 5 s in all. The exact count is then asserted,
		// so a late extra request fails the test too.
		for (int i = 0; i < 500 && Collections.frequency(engine(), "b") < count; i++)
			Thread.sleep(10);
		assertEquals(count, Collections.frequency(engine(), "b"));
	}
}
