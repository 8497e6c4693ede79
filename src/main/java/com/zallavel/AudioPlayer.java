package com.zallavel;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.cocos2dx.lib.l;

/**
 * Streams PCM to an AudioTrack; a looper thread calls l.b to ask the engine for more data.
 */
public final class AudioPlayer
{
	private AudioTrack track;
	private Thread playThread;
	private volatile Handler playbackHandler;
	private boolean paused=false;
	
	private final class PlayCallback implements Runnable
	{
		@Override
		public final void run()
		{
			l.b();
		}
	}
	
	public final int open(int sampleRate,int channelCount, int audioFormat, int bufferSize)
	{
		int channelConfig;
		int result=0;

		// Reopening releases the previous track so only one is held at a time.
		if(track!=null)
		{
			track.stop();
			track.release();
		}
		
		// Only 16 and 8 bits are accepted; other values return 0 without creating a track.
		if(audioFormat==16)
			audioFormat=AudioFormat.ENCODING_PCM_16BIT;
		else if(audioFormat==8)
			audioFormat=AudioFormat.ENCODING_PCM_8BIT;
		else
			return 0;
		
		if (channelCount == 1)
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else if (channelCount == 2)
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		else
			return 0;
		
		int minBufferSize= AudioTrack.getMinBufferSize(sampleRate, channelConfig,
					audioFormat);
		// Uses the larger of the caller's size and the platform minimum.
		if(minBufferSize<=bufferSize)
			minBufferSize=bufferSize;
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate, channelConfig,
					audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
		// A track that did not initialise is released and dropped, so a later stop or open
		// doesn't reach it.
		if(track.getState()!=AudioTrack.STATE_INITIALIZED)
		{
			track.release();
			track=null;
		}
		else
		{
			track.play();
			// Ends the previous thread's looper, so a reopen leaves one thread running.
			if(playbackHandler!=null) playbackHandler.getLooper().quit();
			// Made but not started; start() runs it, and until then playbackHandler is null or the
			// previous thread's.
			playThread=new Thread()	{
				@Override
				public final void run()
				{
					Looper.prepare();
					playbackHandler=new Handler();
					l.b();
					Looper.loop();	
				}
			};
			result=1;
		}
		
		return result;
	}
	
	public final int write(int sampleTotalCount,byte[] sampleData)
	{
		int ret=0;
		if(!paused&&track.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
			ret=track.write(sampleData, 0, sampleTotalCount);
		// Each write schedules the next l.b call, so pausing stops the request chain.
		if(!paused) playbackHandler.post(new PlayCallback());
		return ret;
	}
	
	public final void start()
	{
		// The first call starts the thread; later calls post one request to its looper once the
		// thread has made its handler (until then the thread's own l.b call is still to come).
		if(!playThread.isAlive())
			playThread.start();
		else if(playbackHandler!=null)
			playbackHandler.post(new PlayCallback());
	}
	
	public final void stop()
	{
		if(track!=null)
		{
			track.stop();
			track.release();
		}
		// After stop, write dereferences a null track, so open must be called again.
		track=null;
	}
	
	public final void pause()
	{
		paused=true;
	}
	
	public final void resume()
	{
		paused=false;
	}
}
