/*
 * Prepares a MediaPlayer synchronously on whichever thread runs it and starts playback once
 * preparation completes. Any failure during setup is logged and reported through the
 * MovieUpdateMessage callback.
 */
package com.fenvivik.Borderlands2;

import android.media.MediaPlayer;
import android.util.Log;

class MoviePreparationThread implements Runnable
{
	private static final String TAG = "BL2";
	
	private MediaPlayer OurMediaPlayer;
	private MovieUpdateMessage MessageSystem;
	
	public MoviePreparationThread (MediaPlayer NewMediaPlayer, MovieUpdateMessage NewMessageSystem)
	{
		OurMediaPlayer = NewMediaPlayer;
		MessageSystem = NewMessageSystem;
	}
	
	public void run ()
	{
		try
		{
			// The listener is registered before prepare() so that it is already in place when
			// preparation finishes.
			OurMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer)
				{
					mediaPlayer.start();
				}
		    });
		    
			OurMediaPlayer.prepare();
		}
		catch (Exception e)
		{
			Log.d(TAG, "EXCEPTION - Couldn't start video!!!");
			MessageSystem.MovieError();
		}
	}
}
