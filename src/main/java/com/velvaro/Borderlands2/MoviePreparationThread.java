/*
 * Prepares a MediaPlayer and starts it once preparation completes. Any exception from setup or
 * prepare is reported through MovieUpdateMessage.MovieError.
 */
package com.velvaro.Borderlands2;

import android.media.MediaPlayer;
import android.util.Log;

class MoviePreparationThread implements Runnable {

	private static final String TAG = "BL2";
	private MovieUpdateMessage MessageSystem;
	private MediaPlayer OurMediaPlayer;
	
	public MoviePreparationThread(MediaPlayer NewMediaPlayer, MovieUpdateMessage NewMessageSystem) {
		OurMediaPlayer = NewMediaPlayer;
		MessageSystem = NewMessageSystem;
		}

	@Override
	public void run() {
		try {
			OurMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener () {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					}
					});
			// The listener is registered first so it is in place when prepare() finishes.
			OurMediaPlayer.prepare();
			}
		catch (Exception e){
			Log.d(TAG, "EXCEPTION - Couldn't start video!!!");
			MessageSystem.MovieError();
			}
		}
	}
