/*
 * Starts a movie once the video view's surface exists. It builds outer.mediaPlayer on the music
 * stream and loads the movie from external storage under UE3ExternalStoragePath, or from the
 * assets when that file is absent. It then binds the player to the surface and hands it to a
 * MoviePreparationThread to prepare. The end of playback is reported to outer's completion
 * callback, and setup exceptions are reported to outer.MovieError. The surfaceChanged and
 * surfaceDestroyed callbacks only log.
 */
package com.velvaro.Borderlands2;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;

class VideoSurfaceCallback implements SurfaceHolder.Callback
{
	final UE3JavaApp outer;
	final String triggeredMoviePath;
	
	VideoSurfaceCallback(UE3JavaApp nouter, String ntriggeredMoviePath)
	{
		this.outer = nouter;
		triggeredMoviePath = ntriggeredMoviePath;
	}

	@Override
	public void surfaceChanged( final SurfaceHolder sh, final int f, 
			final int w, final int h)
	{
		Log.d("BL2","StartVideo.surfaceChanged called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh ) 
	{
		Log.d("BL2","StartVideo.surfaceCreated called");

		// Goes on only when videoView exists, no player is active yet and the holder is
		// videoView's own, so a repeated surfaceCreated while a player exists does nothing.
		if(outer.videoView == null || outer.mediaPlayer != null || sh != outer.videoView.getHolder())
		{
			//This isn't our surface
		}
		else
		{
			try
			{
				outer.mediaPlayer = new MediaPlayer();
				outer.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				outer.mediaPlayer.reset();
				AssetFileDescriptor afd = null;
				// First attempt to get the file from external storage, then fall back to the assets
				String externalVideoPath = outer.UE3ExternalStoragePath + triggeredMoviePath;
				if ( new File( externalVideoPath ).exists() )
				{
					outer.mediaPlayer.setDataSource(externalVideoPath);
					Log.d("BL2","Starting video(from Storage): " + externalVideoPath);
				}
				else
				{
					try
					{
						afd = outer.getAssets().openFd(triggeredMoviePath);
						outer.mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
						afd.close();
						Log.d("BL2","Starting video(from Assets): " + triggeredMoviePath);
					}
					catch (Exception e)
					{
						// A movie missing from both places is only logged; setup continues without
						// a data source.
						Log.d("BL2","EXCEPTION - Failed Finding video in scard & assets: " + triggeredMoviePath);
					}
				}
				// The player draws into this holder's surface, which is why setup waits for
				// surfaceCreated.
				outer.mediaPlayer.setDisplay( sh);
				outer.mediaPlayer.setOnCompletionListener( outer );

				// Preparing the movie happens on its own thread
				outer.MoviePrepareThread = new Thread( new MoviePreparationThread( outer.mediaPlayer, outer), "MoviePrepareThread" );
				outer.MoviePrepareThread.start();
			}
			catch( Exception e )
			{
				// MovieError runs before the log line; outer.mediaPlayer stays assigned, so later
				// surfaceCreated calls are skipped by the guard above.
				outer.MovieError();
				Log.d("BL2","EXCEPTION - Couldn't start video: " + triggeredMoviePath);
			}

		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh)
	{
		Log.d("BL2","StartVideo.surfaceDestroyed called");
	}
}
