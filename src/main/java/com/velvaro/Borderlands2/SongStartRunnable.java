/*
 * Starts looping background music for one song path. It reads the file from external storage under
 * UE3ExternalStoragePath when it exists there, and from the APK assets otherwise. The player is
 * kept in app.songPlayer and plays at app.GlobalMusicVolume on both channels.
 */
package com.velvaro.Borderlands2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

class SongStartRunnable implements Runnable
{
	final UE3JavaApp app;
	final String triggeredSongPath;

	SongStartRunnable(UE3JavaApp nApp, String songpath)
	{
		app = nApp;
		triggeredSongPath = songpath;
	}

	public void run()
	{
		// A volume of exactly zero skips creating a player, so songPlayer keeps whatever it held
		// before.
		if(app.GlobalMusicVolume == 0)
			Log.d("BL2","No Volume skipping song");
		else
		{
			try
			{
				// Each run puts a new player in songPlayer; nothing here stops the earlier one.
				app.songPlayer = new MediaPlayer();

				AssetFileDescriptor afd = null;
				// First attempt to get the file from external storage, then fall back to the assets
				String externalSongPath = app.UE3ExternalStoragePath + triggeredSongPath;
				if ( new File( externalSongPath ).exists() )
				{
					app.songPlayer.setDataSource(externalSongPath);
					Log.d("BL2","Starting song(from Storage): " + externalSongPath);
				}
				else
				{
					try
					{
						afd = app.getAssets().openFd(triggeredSongPath);
						app.songPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
						// The descriptor can be closed once setDataSource has taken it.
						afd.close();
						Log.d("BL2","Starting song(from Assets): " + triggeredSongPath);
					}
					catch (Exception e)
					{
						// A song missing from both places is only logged; control still reaches
						// prepare below, and any exception from there lands in the outer catch.
						Log.d("BL2","EXCEPTION - Failed Finding song in scard & assets: " + triggeredSongPath);
					}
				}

				app.songPlayer.prepare();
				app.songPlayer.setLooping(true);
				app.songPlayer.setVolume(app.GlobalMusicVolume, app.GlobalMusicVolume);
				app.songPlayer.start();

			}
			catch (Exception e)
			{
				Log.d("BL2","EXCEPTION - Couldn't start song: " + triggeredSongPath);
			}
		}
	}
}
