package com.velvaro.Borderlands2;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;

class VideoSurfaceCallback implements SurfaceHolder.Callback
{
	final UE3JavaApp$6 outer; //UE3JavaApp$6
	
	VideoSurfaceCallback(UE3JavaApp$6 nouter) //UE3JavaApp$6
	{
		this.outer = nouter;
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

		// Only the video view's own surface, with no player yet, starts playback; a repeated
		// surfaceCreated never creates a second player.
		if(outer.app.videoView == null || outer.app.mediaPlayer != null || sh != outer.app.videoView.getHolder())
		{
			//This isn't our surface
		}
		else
		{
			try
			{
				outer.app.mediaPlayer = new MediaPlayer();
				outer.app.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				outer.app.mediaPlayer.reset();
				AssetFileDescriptor afd = null;
				// First attempt to get the file from external storage, then fall back to the assets
				String externalVideoPath = outer.app.UE3ExternalStoragePath + outer.triggeredMoviePath;
				// A copy on external storage wins over the asset with the same relative path.
				if ( new File( externalVideoPath ).exists() )
				{
					outer.app.mediaPlayer.setDataSource(externalVideoPath);
					Log.d("BL2","Starting video(from Storage): " + externalVideoPath);
				}
				else
				{
					try
					{
						afd = outer.app.getAssets().openFd(outer.triggeredMoviePath);
						outer.app.mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
						Log.d("BL2","Starting video(from Assets): " + outer.triggeredMoviePath);
					}
					catch (Exception e)
					{
						Log.d("BL2","EXCEPTION - Failed Finding video in scard & assets: " + outer.triggeredMoviePath);
					}
				}
				// The display and completion listener are set before the preparation thread
				// starts, so both are in place when it runs.
				outer.app.mediaPlayer.setDisplay( sh);
				outer.app.mediaPlayer.setOnCompletionListener( outer.activity );

				// Preparing the movie happens on its own thread
				outer.app.MoviePrepareThread = new Thread( new MoviePreparationThread( outer.app.mediaPlayer, outer.activity), "MoviePrepareThread" );
				outer.app.MoviePrepareThread.start();
			}
			catch( Exception e )
			{
				// Any setup failure is reported through MovieError before it is logged.
				outer.app.MovieError();
				Log.d("BL2","EXCEPTION - Couldn't start video: " + outer.triggeredMoviePath);
			}

		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh)
	{
		Log.d("BL2","StartVideo.surfaceDestroyed called");
	}
}
