package com.fenvivik.Borderlands2;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.AutomaticGainControl;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Choreographer;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.nvidia.gpgs.AchievementsManager;
import com.nvidia.gpgs.GoogleServicesSignIn;
import com.nvidia.gpgs.MultiplayerManager;
import com.nvidia.gpgs.SaveGameManager;
import com.nvidia.nvsi.NvSecureInterfaceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The activity is itself the listener for movie completion, input-device changes, sign-in
 * completion, memory trims and permission results. It is registered as such in StartVideo
 * (setOnCompletionListener), onResume (registerInputDeviceListener) and when the sign-in manager
 * is built in onCreate.
 */
public class UE3JavaApp extends Activity implements MediaPlayer.OnCompletionListener, MovieUpdateMessage, InputManager.InputDeviceListener, GoogleServicesSignIn.Listener, ComponentCallbacks2, ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String TAG = "BL2";
	/**
	 * Assigned only in onCreate's non-exit branch, so every method below that posts a Runnable
	 * depends on onCreate having reached that point. Runnables posted to it run one after another
	 * in posting order.
	 */
	protected Handler handler = null;
	/**
	 * Set in systemInit just before NativeCallback_Init, so systemCleanup calls
	 * NativeCallback_Cleanup only after an init attempt.
	 */
	private boolean ranInit = false;
	/**
	 * The state that SetInterruption toggles: true from a successful pause until a resume, which
	 * needs window focus. It keeps repeated pause or resume requests from being applied twice.
	 */
	private boolean paused = false;
	private Runnable initRunnable = null;
	private Runnable painter = null;
	/**
	 * Folder name under external storage that holds loose game content; it is appended to
	 * ExternalStoragePath to form UE3ExternalStoragePath and sent to native code as BASE_DIR.
	 */
	private static String ContentPath = "Borderlands2";
	/**
	 * Created in systemInit with room for six simultaneous streams; the sound-effect callbacks use
	 * it and assume systemInit has run.
	 */
	private SoundPool GSoundPool = null;

	/**
	 * Loads the native library when the class loads, so every native method below resolves before
	 * onCreate runs.
	 */
	static
	{
		System.loadLibrary("UnrealEngine3");
	}

	/**
	 * Called from systemInit. The width and height come from surfaceWidth and surfaceHeight, which
	 * are still 0 there because the game surface is created after this call; real sizes reach
	 * native code later through NativeCallback_PostInitUpdate.
	 */
	public native boolean NativeCallback_Init(int Width, int Height, float ScreenSizeDiag, boolean bASMEnableson, Object assetManager, boolean bDetectedCrash, int iTotalRAM, boolean android_tv);
	public native void NativeCallback_Cleanup();
	public native boolean NativeCallback_onPause();
	public native boolean NativeCallback_onResume();
	public native void NativeCallback_ForceGarbageCollection(boolean bIsLowMemoryWarning);
	public native void NativeCallback_Render(int value1, int value2);
	public native void NativeCallback_PostInitUpdate(Surface newSurface, int iNewWidth, int iNewHeight);
	public native void NativeCallback_NetworkUpdate(boolean bIsOnline, boolean bIsOnWifi, long localIP);
	public native void NativeCallback_ContentPurchased(String InProductId);
	public native void NativeCallback_PostVSync(long frameTimeNanos);
	public native boolean NativeCallback_DeviceEvent(int DeviceId, int Type, boolean bConnected);
	public native boolean NativeCallback_KeyEvent(int DeviceId, int action, int keyCode, int unicodeChar, long eventTime);
	public native boolean NativeCallback_InputEvent(int eventType, int xpos, int ypos, int pointerId, long eventTime);
	public native boolean NativeCallback_MotionEvent(int DeviceID, int EventType, float hatX, float hatY, float lX, float lY, float lZ, float lRZ, float lTrigger, float rTrigger, int pointerId, long eventTime);
	public native boolean NativeCallback_MouseEvent(int DeviceID, float XAxis, float YAxis, float XAxisRel, float InvertedYAxisRel, int LButton, int RButton, int Scroll);
	public native boolean NativeCallback_InterruptionChanged(boolean bInterrupted);
	public native void NativeCallback_KeyboardFinished(String text, boolean bWasCancelled);
	public native boolean NativeCallback_SystemStats(long availMem, int numProcs);
	public native void NativeCallback_MovieFinished();
	public native void NativeCallback_LanguageSet(String LangString);
	public native void NativeCallback_SignInChanged(boolean signedIn, String playerId, String displayName, int numFriends, String[] friendIds, String friendIdsString);
	
	public native int NativeCallback_nvsiInitWrapper(int language);
	public native int NativeCallback_nvsiCheckStatusWrapper();
	public native int NativeCallback_nvsiLockWrapper();
	public native int NativeCallback_nvsiUnlockWrapper();
	public native int NativeCallback_nvsiCloseWrapper();
	public native int NativeCallback_nvsiPauseWrapper();
	public native int NativeCallback_nvsiResumeWrapper();
	public native String NativeCallback_GetGraphicsPath();

	public boolean bWindowHasFocus = true;	//pause the game when minimized (don't pause on interruption dialogs ect.)
	public boolean bAppActive = true;		//pause the game while app is not active (inactive when minimized or fully occluded)
	public boolean bAppStopping = false;	//set if onStop is called
	private boolean bFirstSurfaceCreated = false;
	/**
	 * Network flags that UpdateNetworkStatus rewrites on every poll; CheckAndInstallFiles can also
	 * set the wifi and online flags.
	 */
	public boolean bIsOnWifi = false;
	public boolean bIsFullyConnected = false;
	public boolean bIsOnline = false;
	/**
	 * Shared preferences holding the "language" key. SetInterruption writes the current locale
	 * language on pause, onCreate and onRestart compare it with the current locale to detect a
	 * language change, and onDestroy resets it to the text "null".
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Name of a marker file under UE3ExternalStoragePath: WriteCrash creates it, and
	 * CheckStartupCrash reports and deletes it on the next start.
	 */
	private String CrashFile = ".crash";
	private boolean bCursorVisibility = false;

	//Audio
	private static final int RECORD_AUDIO_PERMISSION = 1;

	/**
	 * The surface native code renders into; systemInit creates it and sets it as the content view.
	 */
	private SurfaceView PrimaryGPUView =null;
	private TextView Progress =null;
	private TextView LicenseChecking = null;
	/**
	 * A SCREEN_DIM wake lock, held while the game is running: systemInit acquires it, and
	 * SetInterruption releases it on pause and takes a new one on resume.
	 */
	private PowerManager.WakeLock CurrentLock = null;
	/**
	 * Runnable that calls UpdateNetworkStatus and then reposts itself after 1000 ms, so network
	 * state reaches native code about once a second.
	 */
	private Runnable UpdateNetworkTask = null;
	private ImageView SplashScreen = null;
	private ImageView InstallSplashScreen = null;
	/**
	 * Lets MessageUpdate make the install splash visible only for the first progress message.
	 */
	private boolean bReceivedFirstInstallMessage = false;
	/**
	 * Music volume applied to songPlayer; a value of exactly 0 makes PlaySong skip creating a
	 * player at all.
	 */
	private float GlobalMusicVolume = 1.0f;

	//dialog
	private AlertDialog InputDialog = null;
	/**
	 * The text field of the current input dialog; onDismiss reads its text, so it must stay set
	 * until the dialog is dismissed.
	 */
	private EditText KeyboardText = null;
	/**
	 * While true, touch, joystick, mouse and key events are left to the base Activity instead of
	 * native code, and loss of window focus is ignored.
	 */
	private boolean bKeyboardOpen = false;
	/**
	 * One-shot flag: the next focus gain after CloseInputDialog is swallowed in
	 * onWindowFocusChanged instead of resuming the game.
	 */
	private boolean bFocusGainedFromInputDialog = false;
	/**
	 * Each dialog starts with this set to true; only the Done or Enter path clears it, so closing
	 * with the back key or from onPause reports a cancelled input to native code.
	 */
	private boolean bWasInputCancelled = false;

	/**
	 * Landscape-normalized surface size: surfaceChanged always stores the larger side as width and
	 * the smaller as height.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	//movie player
	private SurfaceView videoView = null;
	/**
	 * Changed synchronously in StartVideo and StopVideo, before their posted work runs, so
	 * JavaCallback_IsMoviePlaying and the back-key handling see the new state at once.
	 */
	private boolean bIsMoviePlaying = false;
	/**
	 * Player for the current movie; it is created in the video surface's surfaceCreated and
	 * released by StopVideo's posted teardown.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Looping music player, created by PlaySong, paused by HaltMedia, restarted by RestoreMedia
	 * and released by StopSong.
	 */
	private MediaPlayer songPlayer = null;
	/**
	 * Thread that runs MoviePreparationThread for the current movie; StartVideo joins it before
	 * setting up the next movie.
	 */
	private Thread MoviePrepareThread = null;

	private int previousKey = -1;
	private boolean previousKeyDown = false;

	private boolean bUseAndroidDesignatedStorage = false;
	private String ExternalStoragePath = ""; // /storage/emulated/0/
	private String UE3ExternalStoragePath = ""; // /storage/emulated/0/(content path)/

	/**
	 * KeyboardType values native code passes to JavaCallback_ShowKeyboard: password and email pick
	 * an input variation, and any other value gives plain text.
	 */
	private static final byte SKT_Standard = 0;
	private static final byte SKT_Password = 1;
	private static final byte SKT_Email = 2;

	/**
	 * SDK level parsed once at class load from the string Build.VERSION.SDK and compared with
	 * VERSION_CODES to gate APIs; for example, audio device callbacks and routed-device logging
	 * need a value above LOLLIPOP_MR1.
	 */
	private static final int mAndroidBuildVersion = Integer.parseInt(Build.VERSION.SDK); 

	/**
	 * True only when Wrap_NVMouseExtensions.init() returned without throwing in onCreate; it gates
	 * mouse event forwarding and cursor visibility.
	 */
	private static boolean gf_NVMouseExtensions = false;

	//Google Play Services
	private String mSavePath = "./";
	private GoogleServicesSignIn mGoogleServicesSignIn = null;
	private AchievementsManager mAchievementsManager = null;
	private SaveGameManager mSaveGameManager = null;
	private MultiplayerManager mMultiplayerManager = null;
	/**
	 * Created in systemInit with STORAGE_ROOT and BASE_DIR; surfaceCreated adds LOCAL_IP, and
	 * native code reads and writes further keys through the JavaCallback_ accessors.
	 */
	private HashMap<String,String> appLocalValues;
	/**
	 * Pending requests to open the achievements or inbox UI after a sign-in started because the UI
	 * could not be shown; onSignInCompleted honours them and then clears both.
	 */
	private boolean mAfterSignIn_ShowAchievements = false;
	private boolean mAfterSignIn_ShowInbox = false;

	//App 
	private boolean bHasNewMarket = false;
	private int previousButtonState = 0; // Keeps track of the previous state of the 2 mouse buttons to be able to send PRESSED/RELEASED/UP properly

	//NVSI
	private int nvsiStatus;
	/**
	 * Keeps NativeCallback_nvsiInitWrapper to at most one call, made on the first
	 * JavaCallback_StopVideo; nvsiStatus keeps its result for logging.
	 */
	private boolean nvsiInitCalled = false;

	//VSync
	private Choreographer mChoreographer;
	/**
	 * Forwards each frame time from the Choreographer to native code through
	 * NativeCallback_PostVSync; systemInit creates it.
	 */
	private Choreographer.FrameCallback mVSyncFrameCallback;

	/**
	 * Reports whether the store package is installed with version 2.3 or newer. For example,
	 * "5.1.11" gives major 5 and returns true, "2.2.7" returns false and "2.3.4" returns true; a
	 * missing package or a non-numeric part throws, is caught and returns false.
	 */
	private boolean IsNewMarketInstalled()
	 {
	    PackageManager manager 	= getPackageManager();
	    boolean bHasMarket 		= false;

		try
		{
			// Checks if the google play market is available and if available is a new enough version
			PackageInfo play = manager.getPackageInfo("com.android.vending", 0);
			String versionName = play.versionName;
			String versionNames[] = versionName.split("\\."); // dot needs to be escaped
			if (versionNames.length >= 2)
			{
				int major = Integer.parseInt(versionNames[0]);
				int minor = Integer.parseInt(versionNames[1]);

				// A version name with fewer than two dot-separated parts never reaches this check
				// and counts as no market.
				if (major > 2 || (major == 2 && minor >= 3)) // version 2.3 or newer
				{
					bHasMarket = true;
				}			
			}
		}

		catch (Exception e)
		{
			Log.d(TAG, "Couldn't find market on the phone...");
		}

		return bHasMarket;
	}

	/**
	 * Returns the first line of the stream, or fallback when the stream is empty or reading throws
	 * an IOException; lines after the first are ignored.
	 */
	static String ReadFileServingPath(InputStream fs, String fallback) {
		// Try to read our webserving path from the file. If it fails, just return
		// the file location
		StringBuilder text = new StringBuilder();
		boolean bSuccess = false;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(fs));
			String line = br.readLine();
			if (line != null) {
				bSuccess = true;
				text.append(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bSuccess)
			return text.toString();
		else
			return fallback;
	}
	
	/**
	 * Returns the first line that contains "MemTotal", or an empty string when no line does or
	 * reading fails; systemStartupCheck parses the result for total RAM.
	 */
	public static String ReadMemFileToString(File fs) {
		StringBuilder text = new StringBuilder();
		try {
		    BufferedReader br = new BufferedReader(new FileReader(fs));
		    String line;
		    while ((line = br.readLine()) != null) {
		       if(line.indexOf("MemTotal") != -1){
		    	   text.append(line);
		    	   break;
		       }
		    }
		    br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return text.toString();
	}

	/**
	 * The flag is cleared on the calling thread, and the player and view teardown is posted so it
	 * runs on the handler's thread in order with StartVideo's posted view creation.
	 */
	private void StopVideo()
	{
		bIsMoviePlaying = false;
		handler.post(new Runnable() 
		{
			public void run() 
			{
				Log.d(TAG, "StopVideo called");
				if (mediaPlayer != null)
				{
					Log.d(TAG, "Stopping video");
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (videoView != null)
				{
					// The video view was added with addContentView, so its parent is the content
					// container, and removing it uncovers the game surface again.
					ViewGroup vg = (ViewGroup)(videoView.getParent());
					vg.removeView(videoView);
					videoView = null;
				}
			}
		});
	}

	//Music
	public void PlaySong(final String triggeredSongPath)
	{
		// StopSong posts its teardown first, so by FIFO order the old player is stopped and
		// released before this Runnable builds the new one.
		StopSong();
		
		handler.post(new Runnable() 
		{
			public void run() 
			{
				// The volume is read on the handler thread, so it reflects any
				// JavaCallback_UpdateMusicVolume posted earlier.
				if(GlobalMusicVolume == 0)
				{
					Log.d(TAG, "No Volume skipping song");
				}
				else
				{
					try 
					{
						songPlayer = new MediaPlayer();
						
						String externalSongPath = UE3ExternalStoragePath + triggeredSongPath;
						File file = new File(externalSongPath);
						
						// Storage takes precedence over assets: a file at UE3ExternalStoragePath
						// plus the relative path replaces the packaged asset of the same name.
						if (file.exists())
						{
							songPlayer.setDataSource(externalSongPath);
							Log.d(TAG, "Starting song(from Storage): " + externalSongPath);
						}
						else
						{
								AssetManager assets = getAssets();
								try
								{
									AssetFileDescriptor afd = assets.openFd(triggeredSongPath);
									songPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
									afd.close();
									Log.d(TAG, "Starting song(from Assets): " + triggeredSongPath);
								}
								catch (Exception ex)
								{
									Log.d(TAG, "EXCEPTION - Failed Finding song in scard & assets: " + triggeredSongPath );
								}
						}
						// If neither storage nor assets supplied the song, the player has no data
						// source, prepare throws and the outer catch logs the failure; prepare
						// runs synchronously on the handler thread.
						songPlayer.prepare();
						songPlayer.setLooping(true);
						songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
						songPlayer.start();
					} catch (Exception e) {
						Log.d(TAG, "EXCEPTION - Couldn't start song: " + triggeredSongPath );
					}

				}
			}
		});
	}

	/**
	 * Starting a movie stops any current one and checks the file exists before building UI;
	 * playback itself begins only once the new video surface exists.
	 */
	public void StartVideo(final String triggeredMoviePath)
	{
		StopVideo();

		bIsMoviePlaying = true;

		{
			// The existence check runs synchronously on the caller's thread: when the movie is in
			// neither storage nor assets, native code is told it finished and the method returns,
			// so native code is not left waiting for a movie that never starts.
			File file = new File(UE3ExternalStoragePath + triggeredMoviePath);
			if (!file.exists())
			{
				try 
				{
					getAssets().openFd(triggeredMoviePath).close();
				}
				catch (Exception e2) 
				{
					Log.d(TAG, "EXCEPTION - Failed to find video!!! " + UE3ExternalStoragePath + triggeredMoviePath );
					bIsMoviePlaying = false;
					NativeCallback_MovieFinished();
					return;
				}
			}
		}

		// Waits for an earlier preparation thread to end before this movie's player is created, so
		// two preparation threads never run at once.
		if (MoviePrepareThread != null)
		{
			try
			{
				MoviePrepareThread.join();
			}
			catch (Exception e)
			{
				Log.d(TAG, "EXCEPTION - Couldnt join movie thread!!!" );
			}
			MoviePrepareThread = null;
		}

		final UE3JavaApp act = this;
			
		// The SurfaceView is created and added on the handler thread, and the player is built in
		// surfaceCreated because setDisplay needs a holder with a valid surface.
		handler.post(new Runnable() 
		{
			public void run() 
			{
				videoView = new SurfaceView(act); 
				// Keeps the video surface above the game's SurfaceView so the movie covers the
				// rendered frame.
				videoView.setZOrderOnTop(true);
				SurfaceHolder holder = videoView.getHolder(); 

				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				holder.addCallback(new SurfaceHolder.Callback()
				{
					public void surfaceCreated(SurfaceHolder mholder) 
					{
						Log.d(TAG, "StartVideo.surfaceCreated called");
						// Proceeds only for the current view's holder and only while no player
						// exists, so a surface recreated for the same view does not start a second
						// player.
						if (videoView != null && mediaPlayer == null && mholder == videoView.getHolder())
						{
							try
							{
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

								mediaPlayer.reset();

								{
									String externalVideoPath = UE3ExternalStoragePath + triggeredMoviePath;
									File file = new File(externalVideoPath);
									
									if (file.exists())
									{
										mediaPlayer.setDataSource(externalVideoPath);
										Log.d(TAG, "Starting video(from Storage): " + externalVideoPath);
									}
									else
									{
										AssetManager assets = getAssets();
										try
										{
											AssetFileDescriptor afd = assets.openFd(triggeredMoviePath);
											mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
											afd.close();
											Log.d(TAG, "Starting video(from Assets): " + triggeredMoviePath);
										} 
										catch (Exception ex) 
										{
											Log.d(TAG, "EXCEPTION - Failed Finding video in scard & assets: " + triggeredMoviePath  );
										}
									}
								}

								
								// The activity is registered as completion listener, so
								// onCompletion reports the end of the movie to native code and
								// tears it down.
								mediaPlayer.setDisplay(mholder);
								mediaPlayer.setOnCompletionListener(act);

								MoviePrepareThread = new Thread(new MoviePreparationThread(mediaPlayer, act), "MoviePrepareThread");
								MoviePrepareThread.start();
							}
							catch (Exception e)
							{
								// Any failure in setup is treated like a playback error: native
								// code is told the movie finished and StopVideo removes the view.
								MovieError();
								Log.d(TAG, "EXCEPTION - Couldn't start video: " + triggeredMoviePath );
							}
						}
					}
					
					public void surfaceDestroyed(SurfaceHolder arg0)
					{
						Log.d(TAG, "StartVideo.surfaceDestroyed called");
					}
					
					public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
					{
						Log.d(TAG, "StartVideo.surfaceChanged called");
					}
				});

				addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				Log.d(TAG, "Video triggered: " + triggeredMoviePath);
			}
		});
	}

	/**
	 * Teardown is posted so it runs in order with PlaySong's posted start.
	 */
	public void StopSong()
	{
		handler.post(new Runnable() 
		{
			public void run() 
			{
				if (songPlayer != null)
				{
					try
					{
						// stop is called only while playing, and an exception from the player is
						// logged, so release and clearing the field still happen.
						if (songPlayer.isPlaying())
						{
							songPlayer.stop();
						}
					}
					catch (Exception e)
					{
						Log.d(TAG, "EXCEPTION - song acting up: " + e.getMessage() );
					}

					songPlayer.release();
					songPlayer = null;
				}
			}
		});
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to nearest: 20 dp at density 2.625
	 * gives 20 * 2.625 + 0.5 = 53.0, so 53 px.
	 */
	private int getPxFromDp(int dp)
	{
		final float scale = getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}

	// Shows a text input dialog and reports the entered text to native code when it is dismissed
	public void JavaCallback_ShowKeyboard(final String TitleText, final String DescriptionText, final String DefaultText, final int MaxLength, final byte KeyboardType)
	{
		Log.d(TAG, "JavaCallback_ShowKeyboard");

		// Captured so the posted Runnable and the listeners can use the activity as their Context.
		final UE3JavaApp activity = this;
		handler.post(new Runnable() 
		{
			public void run()
			{
				// A second request while a dialog is open builds nothing new; the flag below is
				// still set, so the open dialog keeps receiving input.
				if (!bKeyboardOpen)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(TitleText);
					builder.setMessage(DescriptionText);
					// Runs for every way the dialog closes (Done, Enter, back key or onPause) and
					// hands native code the trimmed text with the cancelled flag.
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
							Log.d(TAG, "InputDialog.onDismiss " + bWasInputCancelled);
							bKeyboardOpen = false;
							NativeCallback_KeyboardFinished(KeyboardText.getText().toString().trim(), bWasInputCancelled);
						}
					});

					// Assume cancelled until the Done or Enter path says otherwise.
					bWasInputCancelled = true;

					KeyboardText = new InputEditText(activity);
					KeyboardText.setSingleLine();
					KeyboardText.setText(DefaultText);

					InputFilter[] filterArray = {new InputFilter.LengthFilter(MaxLength)};
					KeyboardText.setFilters(filterArray);

					// SKT_Standard and any unknown type leave the variation at 0, giving plain
					// TYPE_CLASS_TEXT.
					int inputVariation = 0;
					if (KeyboardType == SKT_Password) inputVariation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
					else if (KeyboardType == SKT_Email) inputVariation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

					KeyboardText.setInputType(InputType.TYPE_CLASS_TEXT | inputVariation);
					KeyboardText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					KeyboardText.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						public boolean onEditorAction(TextView VText, int actionId, KeyEvent event)
						{
							Log.d(TAG, "KeyboardText.onEditorAction(" + actionId + ", " + event + ")");
							// Accepts either the IME Done action or a hardware Enter key-down; a
							// null event is only possible on the IME path, so it is checked before
							// use.
							if (actionId == EditorInfo.IME_ACTION_DONE || 
								event!=null&&
								event.getAction()==KeyEvent.ACTION_DOWN &&
								event.getKeyCode()==KeyEvent.KEYCODE_ENTER)
							{
								// Closing first and then clearing the cancelled flag works because
								// the dialog's dismiss listener is delivered through the message
								// queue after this handler returns.
								CloseInputDialog();
								bWasInputCancelled = false;
							}
							// Returning false lets the editor carry on with its default handling
							// of the action.
							return false;
						}
					});

					LinearLayout layout = new LinearLayout(activity);
					// Horizontal padding of 20 dp and bottom padding of 10 dp keep the field off
					// the dialog edges.
					layout.setPadding(getPxFromDp(20),0,getPxFromDp(20),getPxFromDp(10));

					layout.addView(KeyboardText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

					KeyboardText.requestFocus();

					builder.setView(layout);
					// The soft keyboard is forced open right after the dialog shows, so the user
					// can type without tapping the field.
					InputDialog = builder.show();

					((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(KeyboardText, InputMethodManager.SHOW_FORCED);
				}

				// Set whether or not a new dialog was built, so game input stays blocked while a
				// dialog is showing.
				bKeyboardOpen = true;
			}
		});
	}

	/**
	 * Marks the coming focus gain as dialog-caused, then dismisses, which fires onDismiss;
	 * InputDialog must already have been shown.
	 */
	protected void CloseInputDialog()
	{
		// The focus event caused by closing the dialog is ignored in onWindowFocusChanged
		bFocusGainedFromInputDialog = true;
		InputDialog.dismiss();
		bKeyboardOpen = false;
	}

	public void JavaCallback_ShowProfile(final String player) 
	{
		mGoogleServicesSignIn.showProfile(player);
	}

	public void JavaCallback_SetMouseCursor(boolean visible)
	{
		setMouseVisibility(visible);
	}

	/**
	 * Leaves any multiplayer room, stops sign-in and voice input, then systemCleanup shuts native
	 * code down and kills the process; finish is overridden to only log.
	 */
	public void JavaCallback_QuitRequested() 
	{
		// Free up resources
		mMultiplayerManager.leaveRoom();
		mGoogleServicesSignIn.onStop();
		releaseAudioInput();
		systemCleanup();
		finish();
	}

	public void JavaCallback_ShowGLASMUpdateRequired()
	{
		Log.d(TAG, "JavaCallback_ShowGLASMUpdateRequired");

		final UE3JavaApp activity = this;
		handler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(R.string.GLASMUpdateRequired);
				
				// Not cancelable, so the only way out is the Quit button, which exits the process.
				builder.setCancelable(false);
				
				builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener() 
					{
	                   public void onClick(DialogInterface dialog, int id) 
	                   {
	                	   System.exit(0);
	                   }
					});

				builder.show();
			}
		});
	}

	/**
	 * The positive button kills the process at once and the negative one only closes the dialog.
	 */
	public void JavaCallback_ShowCloseDialog(final String messageString, final String yeaString, final String nayString)
	{
		Log.d(TAG, "JavaCallback_ShowCloseDialog");
		final UE3JavaApp activity = this;
		handler.post(new Runnable() 
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(messageString)
					   .setCancelable(false)
					   
					   .setPositiveButton(yeaString, new DialogInterface.OnClickListener() 
				       {
		                   public void onClick(DialogInterface dialog, int id) 
		                   {
		                	   android.os.Process.killProcess(android.os.Process.myPid());
		                   }
		               })
		               .setNegativeButton(nayString, new DialogInterface.OnClickListener() 
		               {
		                   public void onClick(DialogInterface dialog, int id) 
		                   {
		                        dialog.cancel();
		                   }
		               });

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * AudioDeviceCallback needs an SDK level above LOLLIPOP_MR1; the registered flag stops a
	 * second registration and the two null checks skip registration when onCreate could not set
	 * things up.
	 */
	private void registerAudioDeviceCallback()
	{
		if(mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			if(mAudioDeviceCallbackRegistered)
				return;
			
			if(mAudioManager == null)
				return;
			if(mDevicesChangedCallback == null)
				return;
			
			mAudioDeviceCallbackRegistered = true;
			// Register for audio device notifications so we know when to reset input audio 
			mAudioManager.registerAudioDeviceCallback(mDevicesChangedCallback, null);
		}
	}
	
	/**
	 * Clears the registered flag so registerAudioDeviceCallback can register again later.
	 */
	private void unregisterAudioDeviceCallback() 
	{
		if(mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			if(mAudioManager == null)
				return;
			if(mDevicesChangedCallback == null)
				return;
			
			mAudioDeviceCallbackRegistered = false;
			// Unregister for audio device notifications
			mAudioManager.unregisterAudioDeviceCallback(mDevicesChangedCallback);
		}
	}
	
	// Private class used to receive audio device notifications and adjust audio input settings accordingly
	private final class AudioDevicesChangedCallback extends AudioDeviceCallback
	{		
		/**
		 * Activity used for the permission check and request when a device change forces the
		 * recorder to be rebuilt.
		 */
		private Activity mActivity;
		 
		public AudioDevicesChangedCallback(Activity activity)
		{
			mActivity = activity;
		}
		
		/**
		 * Rebuilds the AudioRecord for the new input routing and keeps the user's recording
		 * request across the rebuild.
		 */
		private void reinitializeAudioRecording()
		{
			// Keep track of desired state prior to releasing and releasing
			boolean bIsRecordingRequestedPriorToAudioReset = mIsRecordingRequested;
			// JavaCallback_StopVoiceRecording clears mIsRecordingRequested, so the value saved
			// just before is written back afterwards; otherwise recording would not restart after
			// the rebuild.
			JavaCallback_StopVoiceRecording();
			mIsRecordingRequested = bIsRecordingRequestedPriorToAudioReset;
			releaseAudioInput();
			
		    // Check if permission for audio recording is not granted
		    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) 
		    {
	        	// Without the permission, recording resumes later in onRequestPermissionsResult,
	        	// which checks the same restored mIsRecordingRequested.
	        	Log.d(TAG, "reinitializeAudioRecording:  requesting audio permission");
	        	ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION);	
		    }
		    else
		    {
		    	initAudioInput();
			    if(mIsRecordingRequested)
			    {
			    	JavaCallback_StartVoiceRecording();
			    }
		    }
		}

		/**
		 * One rebuild per notification, triggered by the first added device that is an input
		 * source; added output devices are ignored.
		 */
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
		{
			// Only treat as changed if a recording device is added
			for(AudioDeviceInfo device : addedDevices)
			{
				if(device.isSource())
				{
					Log.d(TAG, "AudioDevicesChangedCallback: Recoding Device Added: " + device.getProductName());
					reinitializeAudioRecording();
					break;
				}
			}
		}

		/**
		 * Mirror of the added case: only removal of an input source triggers the rebuild, and only
		 * once per notification.
		 */
		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
		{
			// Only treat as changed if a recording device is removed
			for(AudioDeviceInfo device : removedDevices)
			{
				if(device.isSource())
				{
					Log.d(TAG, "AudioDevicesChangedCallback: Recording Device Removed: " + device.getProductName());
					reinitializeAudioRecording();
					break;
				}
			}
		}
	}
	
	/**
	 * Records the request before the null check, so a recorder created later by initAudioInput
	 * (after a permission grant or device change) can start it.
	 */
	public void JavaCallback_StartVoiceRecording()
	{
		mIsRecordingRequested = true;
		
		if(null == mAudioRecord) 
			return;
		
		// Does nothing when the recorder is already recording, so repeated calls neither restart
		// the recorder nor spawn another reader thread.
		if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
		{
			mAudioRecord.startRecording();
			// Set mIsRecording
			mIsRecording = true;
			if(mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				AudioDeviceInfo audioDeviceInfo = mAudioRecord.getRoutedDevice();
				if(null != audioDeviceInfo)
				{
					if(null != audioDeviceInfo.getProductName())
					{
						Log.d(TAG, "JavaCallback_StartVoiceRecording: Start recording on device " + audioDeviceInfo.getProductName() + ", type " + audioDeviceInfo.getType());
					}
				}
			}
			else
			{
				Log.d(TAG, "JavaCallback_StartVoiceRecording: Start recording");
			}
			
			// The signal must be sent while holding the lock; it wakes a reader thread waiting on
			// mIsRecordingCV in GetVoiceDataThread.run.
			lock.lock();
			// Notify GetVoiceDataThread that mIsRecording has changed
			mIsRecordingCV.signal();
			lock.unlock();
			
			// The reader thread is created only when neither field is set; the stop paths null
			// both, so the next start launches a fresh thread.
			if(mGetVoiceDataThread == null && mGetVoiceDataThreadRunnable == null)
			{
				// Launch the reader thread
				mGetVoiceDataThreadRunnable = new GetVoiceDataThread();
				mGetVoiceDataThread = new Thread(mGetVoiceDataThreadRunnable);
				mGetVoiceDataThread.start();
			}
		}
	}

	/**
	 * Clears both the request and the recording flags, so a later onResume does not restart
	 * capture.
	 */
	public void JavaCallback_StopVoiceRecording()
	{
		mIsRecordingRequested = false;
		mIsRecording = false;
		
		if(null != mAudioRecord) 
		{
			Log.d(TAG, "JavaCallback_StopVoiceRecording: Stop recording");
			// stop() only clears the loop flag, so the thread ends after its current pass; a pass
			// blocked waiting for buffer space is released by the signal below.
			if(mGetVoiceDataThread != null && mGetVoiceDataThreadRunnable != null)
			{
				// Stop the audio reading loop
				mGetVoiceDataThreadRunnable.stop();	
				mGetVoiceDataThreadRunnable = null;
				mGetVoiceDataThread = null;
			}
			mAudioRecord.stop();
		}
		
		// Wakes GetVoiceData if it waits for a full frame to be taken, so the reader thread ends.
		lock.lock();
		mBytesAvailable = 0;
		mAudioRecordBufferEmptyCV.signal();
		lock.unlock();
	}
	
	/**
	 * Reports data only for a complete frame: with mFrameBufferSize 1280, a partial 640 bytes
	 * returns 0 and a full 1280 returns 1280.
	 */
	public int JavaCallback_GetAvailableVoice()
	{
		// Return number of bytes available
		if(mBytesAvailable == mFrameBufferSize)
		   return mBytesAvailable;
		return 0;
	}
	
	/**
	 * Hands out the single shared frame array and marks it consumed; returns null when no bytes
	 * are pending. The array is refilled by the next read, so the caller must use it before asking
	 * again.
	 */
	public byte[] JavaCallback_GetVoice(int Size)
	{
		lock.lock();
		try
		{		
			// If there is data available return it
			if(mBytesAvailable > 0)
			{
				// Below M the reader leaves the frame in the direct buffer, so it is copied into
				// the array here; from M on GetVoiceData has already copied it.
				if(mAndroidBuildVersion < Build.VERSION_CODES.M)
				{
					mAudioRecordByteBuffer.get(mAudioRecordByteArray);
				}
				// Marking the buffer empty and signalling lets GetVoiceData, which waits while a
				// full frame is pending, read the next frame.
				mBytesAvailable = 0;
				// Notify GetVoiceData() that buffer is empty 
				mAudioRecordBufferEmptyCV.signal();
				return mAudioRecordByteArray;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "JavaCallback_GetVoice: " + e.getMessage());
		}
		finally 
		{
			lock.unlock();
		}

		return null;
	}
	
	/**
	 * Fixed at the 8000 Hz used to create the AudioRecord.
	 */
	public int JavaCallback_GetVoiceOptimalSampleRate()
	{
		return mSampleRateInHz;
	}
	
	public void JavaCallback_RequestPurchase(String InProductId)
	{
	}
	
	public void JavaCallback_RestorePurchases()
	{
	}
	
	public void JavaCallback_ShowAds() 
	{
		Log.d(TAG, "JavaCallback_ShowAds");
	}

	public void JavaCallback_HideAds() 
	{
		Log.d(TAG, "JavaCallback_HideAds");
	}
	
	/**
	 * The invite and lobby callbacks below pass straight to the multiplayer manager and return its
	 * results unchanged.
	 */
	public String JavaCallback_InvitePopAccepted(int[] InvitedPlayerIds)
	{
		return mMultiplayerManager.invitePopAccepted(InvitedPlayerIds);
	}
	
	public String JavaCallback_InvitePopReceived()
	{
		return mMultiplayerManager.invitePopReceived();
	}
	
	public void JavaCallback_InviteSend(String RoomName)
	{
		mMultiplayerManager.inviteSend(RoomName);
	}
	
	public void JavaCallback_InviteSetLobby(int minAutoMatchingPlayers)
	{
		mMultiplayerManager.inviteSetLobby(minAutoMatchingPlayers);
	}
	
	/**
	 * When the inbox cannot be shown, a sign-in is started and the pending flag makes
	 * onSignInCompleted open the inbox once signed in.
	 */
	public void JavaCallback_InviteShowInboxUI()
	{
		if (!mMultiplayerManager.inviteShowInboxUI())
		{
			mAfterSignIn_ShowInbox = true;
			mGoogleServicesSignIn.signIn(true,true);
		}
	}
	
	public void JavaCallback_InviteShowSendUI()
	{
		mMultiplayerManager.inviteShowSendUI(1, 3);
	}

	/**
	 * Looks for "Audio/<name>.wav" under UE3ExternalStoragePath first, then in the packaged
	 * assets; the returned SoundPool id is what the play, stop and unload callbacks take.
	 */
	public int JavaCallback_LoadSoundFile(String SoundFileName)
	{
		String Path = UE3ExternalStoragePath + "Audio/" + SoundFileName + ".wav";

		int SoundID = GSoundPool.load(Path, 0);
		// A non-positive id from the storage load is treated as failure and the asset copy is
		// tried; if that also fails, the non-positive id is returned.
		if (SoundID <= 0)
		{
			AssetManager assets;
			assets = getAssets();

			String filename = "Audio/" + SoundFileName + ".wav";
			try
			{
				AssetFileDescriptor afd = assets.openFd(filename);
				SoundID = GSoundPool.load(afd, 0);
				afd.close();
				Log.d(TAG, "loadSoundFile(from asset): " + filename);
			} 
			catch (Exception ex) 
			{
				Log.d(TAG, "loadSoundFile(failed): " + filename);
			}
		}
		else
		{
			Log.d(TAG, "loadSoundFile(from storage): " + Path);
		}

		return SoundID;
	}

	public void JavaCallback_SetVolume(int SoundID, float Volume)
	{
		GSoundPool.setVolume(SoundID, Volume, Volume);
	}

	public int JavaCallback_PlaySound(int SoundID, boolean bLoop)
	{
		float Pan = 0.0f;
		// A loop count of -1 makes SoundPool repeat until stopped and 0 plays once; the stream id
		// returned identifies this playback.
		int StreamID = GSoundPool.play(SoundID, Pan, Pan, 0, bLoop?-1:0, 1.0f);
		return StreamID;
	}
	
	public void JavaCallback_StopSound(int SoundID)
	{
		GSoundPool.stop(SoundID);
	}

	public void JavaCallback_UnloadSoundID(int SoundID)
	{
		GSoundPool.unload(SoundID);
	}
	
	public boolean JavaCallback_IsInAppBillingSupported()
	{		
		return false;
	}
	
	/**
	 * The three app-local value callbacks use appLocalValues, which exists only after systemInit
	 * has run.
	 */
	public void JavaCallback_SetAppLocalValue(String key, String value) 
	{
		setAppLocalValue(key, value);
	}
	
	public boolean JavaCallback_HasAppLocalValue(String key) 
	{
		return hasAppLocalValue(key);
	}
	
	public String JavaCallback_GetAppLocalValue(String key) 
	{
		return getAppLocalValue(key);
	}
	
	/**
	 * The app's private files directory, independent of the external content path.
	 */
	public String JavaCallback_GetGameDir()
	{
		return getFilesDir().toString();
	}
	
	/**
	 * "./" until onSignInCompleted points it at the signed-in player's savegame folder.
	 */
	public String JavaCallback_GetSaveDir()
	{
		return mSavePath;
	}

	public void JavaCallback_SignIn(boolean bSilent) 
	{
		mGoogleServicesSignIn.signIn(bSilent,false);
	}

	/**
	 * Leaves any room before signing out and then tells native code that no player is signed in,
	 * passing empty identity and friend data.
	 */
	public void JavaCallback_SignOut() 
	{
		// Free up resources
		mMultiplayerManager.leaveRoom();
		mGoogleServicesSignIn.signOut();
		NativeCallback_SignInChanged(false,null,null,0,null,null);
	}

	/**
	 * Names in the list below are incremented by a fixed amount; matching uses equals, so an
	 * achievement name must match exactly, including case.
	 */
	public void JavaCallback_UnlockAchievement(String Achievement) 
	{
		// Achievements in this list are incremented, all others are unlocked
		String IncrementalList[] = new String[] 
		{
			"achievement_that_tasted_purple",
			"achievement_side_quest_student",
			"achievement_moon_mission_meister",
			"achievement_mouth_to_mouth",
			"achievement_rocketeer",
			"achievement_air_supremacy",
			"achievement_no_im_athena",
			"achievement_moxxis_sampler",
			"achievement_lunar_looter"
		};
		
		boolean bIncremental = false;
		for(String s : IncrementalList)
		{
			if(Achievement.equals(s))
			{
				bIncremental = true;
				break;
			}
		}

		if (bIncremental)
		{
			mAchievementsManager.incrementByName(Achievement, 1000);
		}
		else
		{
			mAchievementsManager.unlockByName(Achievement);
		}
	}

	/**
	 * Same pattern as the inbox: if the achievements UI cannot be shown, a sign-in starts and
	 * onSignInCompleted opens the UI afterwards.
	 */
	public void JavaCallback_ShowAchievementsUI() 
	{
		if (!mAchievementsManager.showUI())
		{
			mAfterSignIn_ShowAchievements = true;
			mGoogleServicesSignIn.signIn(true,true);			
		}
	}
	
	/**
	 * The snapshot callbacks pass straight to the save-game manager, which onSignInCompleted
	 * initializes with the player's save folder.
	 */
	public String[] JavaCallback_SnapshotEnumerate() 
	{
		return mSaveGameManager.enumerate();
	}
	
	public byte[] JavaCallback_SnapshotRead(String fileName, long[] version) 
	{
		return mSaveGameManager.read(fileName, version);  
	}
	
	public boolean JavaCallback_SnapshotWrite(String fileName, byte[] data) 
	{
		return mSaveGameManager.write(fileName, data);
	}
	
	public boolean JavaCallback_SnapshotDelete(String fileName) 
	{
		return mSaveGameManager.delete(fileName);
	}

	//called from C++ to trigger music
	public void JavaCallback_PlaySong(String SongPath)
	{
		Log.d(TAG, "JavaCallback_PlaySong: " + SongPath + ".mp3");

		// Builds a relative path such as "Music/Theme.mp3" from "Theme"; PlaySong then tries
		// storage before assets.
		PlaySong("Music/" + SongPath + ".mp3");
	}

	public void JavaCallback_StopSong()
	{
		Log.d(TAG, "JavaCallback_StopSong");
		StopSong();
	}


	/**
	 * Posted so it takes effect in order with PlaySong and StopSong; the stored value also applies
	 * to later songs, and 0 makes them skip playback.
	 */
	public void JavaCallback_UpdateMusicVolume(final float FinalVolume)
	{
		handler.post(new Runnable() 
		{
			public void run() 
			{
				GlobalMusicVolume = FinalVolume;

				// Handle volume on started songs
				try
				{
					if(songPlayer != null)
					{
						songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "Failed JavaCallback_UpdateMusicVolume " + e.getMessage() );
				}
			}
		});
	}

	//called from C++ to trigger video
	public void JavaCallback_StartVideo(String MoviePath)
	{
		Log.d(TAG, "JavaCallback_StartVideo: " + MoviePath + ".m4v");

		// Builds a relative path such as "Movies/Intro.m4v" from "Intro" before StartVideo looks
		// it up.
		StartVideo("Movies/" + MoviePath + ".m4v");
	}

	public void JavaCallback_StopVideo()
	{
		Log.d(TAG, "JavaCallback_StopVideo");
		StopVideo();

		// Video finished, so validate integrity
		if(!nvsiInitCalled)
		{
			//Initialize nvsi
			nvsiStatus = NativeCallback_nvsiInitWrapper(1);
			Log.d(TAG, "Initializing NVSI. Result=" + nvsiStatus);
			// The first stop of any video triggers the one-time init wrapper call; later stops
			// skip it.
			nvsiInitCalled = true;
		}
	}

	/**
	 * Scales the render buffer relative to the view: a 1920x1080 view at scale 0.5 gets a 960x540
	 * buffer.
	 */
	public void JavaCallback_SetFixedSizeScale(final float FinalScale)
	{
		handler.post(new Runnable() 
		{
			public void run() 
			{
				SurfaceHolder holder = PrimaryGPUView.getHolder(); 
				Log.d(TAG, "JavaCallback_SetFixedSizeScale " + (int)(PrimaryGPUView.getWidth() * FinalScale) + "x" + (int)(PrimaryGPUView.getHeight() * FinalScale));
				holder.setFixedSize((int)(PrimaryGPUView.getWidth() * FinalScale), (int)(PrimaryGPUView.getHeight() * FinalScale));

				ViewGroup parent = (ViewGroup)PrimaryGPUView.getParent();
				// Re-setting the view as content makes the new fixed size apply; setContentView
				// replaces the whole content, so views added earlier with addContentView, such as
				// a video view, are removed too.
				parent.removeView(PrimaryGPUView);
				setContentView(PrimaryGPUView);
			}
		});
	}

	public void JavaCallback_HideSplash()
	{
		handler.post(new Runnable() 
		{
			public void run() 
			{
				if (SplashScreen != null)
				{
					ViewGroup vg = (ViewGroup)(SplashScreen.getParent());
					if (vg != null)
					{
						vg.removeView(SplashScreen);
					}
					SplashScreen = null;
				}
			}
		});
	}

	public boolean JavaCallback_IsMoviePlaying()
	{
		return bIsMoviePlaying;
	}

	/**
	 * Re-announces every tracked device with a non-zero controller number as connected; a
	 * controller number of 0 means Android has not assigned the device a controller slot.
	 */
	public void JavaCallback_RefreshGamepadsStatus()
	{
		for (int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state != null)
			{
				int controllerNumber = state.mDevice.getControllerNumber();
				if(controllerNumber != 0)
				{
					int type = getInputDeviceType(state.mDevice);
					Log.i(TAG, "RefreshGamepadsStatus: Controller " + controllerNumber + ", Type: " + type);
					NativeCallback_DeviceEvent(controllerNumber, type, true);
				}
			}
		}
	}

	/**
	 * True when any non-virtual device reports an alphabetic keyboard; virtual keyboards do not
	 * count.
	 */
	public boolean JavaCallback_IsHardwareKeyboardConnected()
	{
		for (int deviceId : mInputManager.getInputDeviceIds())
		{
			InputDevice device = mInputManager.getInputDevice(deviceId);
			if (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
			{
				if (!device.isVirtual())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true only when at least one suitable gamepad exists and every suitable one has
	 * START: two pads with one lacking START gives false, and no suitable pad gives false.
	 */
	public boolean JavaCallback_HaveAllGamepadsStartButton()
	{
		boolean bHaveStartButton = true;
		int numFoundValidJoysticks = 0;

		for (int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state != null && isSuitableGamepad(state))
			{
				numFoundValidJoysticks++;
				if(!hasGamepadKeys(state.mDevice,KeyEvent.KEYCODE_BUTTON_START))
				{
					return false;
				}
			}
		}

		if (numFoundValidJoysticks == 0) { bHaveStartButton = false; }

		return bHaveStartButton;
	}


	/**
	 * Matches on the controller number native code uses, not on the device id that keys
	 * mInputDeviceStates.
	 */
	public boolean JavaCallback_IsGamepadConnected(int controllerNumber)
	{
		boolean bIsConnected = false;

		for(int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state != null && state.mDevice.getControllerNumber() == controllerNumber)
			{
				bIsConnected = true;
				break;
			}
		}

		return bIsConnected;
	}

	/**
	 * Uses the first tracked device with that controller number; false when none matches.
	 */
	public boolean JavaCallback_HasGamepadStartButton(int controllerNumber)
	{
		boolean bHasStartButton = false;

		for (int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if(state != null && state.mDevice.getControllerNumber() == controllerNumber)
			{
				bHasStartButton = hasGamepadKeys(state.mDevice, KeyEvent.KEYCODE_BUTTON_START);
				break;
			}
		}

		return bHasStartButton;
	}

	public void JavaCallback_ShowWebPage(final String FinalUrl)
	{
		handler.post(new Runnable()
		{
			public void run() 
			{
                Uri Target = Uri.parse(FinalUrl);
                Intent urlIntent = new Intent(Intent.ACTION_VIEW,Target); 
                // The new-task flag lets the browser start as a separate task.
                urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(urlIntent);
            }
		});
	}

	/**
	 * Shows a non-cancelable quit dialog; the pause below runs at once, while the dialog is only
	 * posted.
	 */
	public void JavaCallback_NVSIFatalError()
	{		
		Log.d(TAG, "JavaCallback_NVSIFatalError");

		final UE3JavaApp activity = this;
		handler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(R.string.NVSIFatalError);
				
				builder.setCancelable(false);
				
				builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener() 
					{
	                   public void onClick(DialogInterface dialog, int id) 
	                   {
	                	   System.exit(0);
	                   }
					});

				builder.show();
			}
		});

		// Calls onPause directly, so the same steps as a lifecycle pause run: input dialog closed,
		// input listener unregistered, native pause and interruption.
		onPause();
	}
	
	// finish() only logs, so calls to it do not close the activity
	@Override
	public void finish()
	{
		Log.d(TAG, "+++++++++++++++++++++++++++++++++++ FINISH!!!"); 
	}

	/**
	 * Each player is restarted in its own try, so a failure on one still lets the other resume.
	 */
	public void RestoreMedia()
	{
		try
		{
			if(mediaPlayer != null)
			{
				mediaPlayer.start();
			}
		}
		catch (Exception e)
		{
		   Log.d(TAG, "Failed Restore Movie " + e.getMessage());
		}

		try
		{
			if(songPlayer != null)
			{
				songPlayer.start();
			}
		}
		catch (Exception e)
		{
		   Log.d(TAG, "Failed RestoreMusic " + e.getMessage());
		}
	}

	public void HaltMedia()
	{
		try
		{
			if(mediaPlayer != null)
			{
				// A movie is not paused but ended: MovieError tells native code it finished and
				// tears the player down.
				MovieError();
			}
		}
		catch (Exception e)
		{
		   Log.d(TAG, "Failed Pause Movie " + e.getMessage());
		}

		try
		{
			if(songPlayer != null)
			{
				// Music is only paused, so RestoreMedia can continue it from the same position.
				songPlayer.pause();
			}
		}
		catch (Exception e)
		{
		   Log.d(TAG, "Failed HaltMusic " + e.getMessage());
		}
	}

	public class RawData
	{
		public byte[] data;
		public int length;
	}

	/**
	 * Reads the whole file in 1024-char chunks; on any failure it logs and returns what was read
	 * so far, which is empty if opening failed.
	 */
	public String readFileAsString(String filePath) 
	{
		StringBuffer fileData = new StringBuffer(8096);
		 
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(filePath), 8096);
			char[] buf = new char[1024];
			int numRead = 0;
			while((numRead = reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
		 
			reader.close();
		}
		catch (Exception ex) 
		{
			Log.d(TAG, "Failed readFileAsString " + filePath);
		}

		return fileData.toString();
	}
	
	/**
	 * Cleans up native code only if init was attempted, stops the render Runnable and then kills
	 * the process.
	 */
	protected void systemCleanup()
	{
		Log.d(TAG, "*=*=*=*= systemCleanup =*=*=*=*"); 
		
		if (ranInit)
		{
			NativeCallback_Cleanup();
		}

		handler.removeCallbacks(painter);

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void SetInterruption(boolean pauseGame)
	{
		// A pause from focus loss is skipped while the achievements, inbox, invite or sign-in UI
		// is showing; during onStop bAppStopping is set, so the pause goes ahead anyway.
		if (pauseGame && !bAppStopping)
		{
			if (mMultiplayerManager.isShowingInboxOrInvite() || mAchievementsManager.isShowingAchievements() 
				|| mGoogleServicesSignIn.isShowingSignIn())
				return;
		}
		else
		{
			// Reached on resume and on a pause from onStop; it clears a stale achievements-showing
			// flag so later pauses are no longer skipped.
			if(mAchievementsManager.isShowingAchievements())
			    mAchievementsManager.resetShowingAchievements();
		}
		
		Log.d(TAG, "SetInterruption: PauseGame = " + pauseGame + ";  currentlyPaused = " + paused);
		// Pausing acts only when not already paused, so repeated focus losses and lifecycle pauses
		// do the work once.
		if (pauseGame && !paused ) 
		{
			handler.removeCallbacks(painter);

			paused = true;

			HaltMedia();

			// A false answer from native code ends the process immediately.
			boolean bSuccess = NativeCallback_InterruptionChanged(true);
			if (!bSuccess) 
			{
				Log.d(TAG, "Killing process"); 
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			// Saves the current language on every pause so onCreate and onRestart can spot a
			// changed locale.
			SharedPreferences.Editor ed;
			ed = mPrefs.edit(); 
			ed.putString("language", getResources().getConfiguration().locale.getLanguage());
			ed.commit();

			// The wake lock is dropped so the screen may turn off while paused.
			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}
		}
		// Resume needs both a resume request and window focus: onResume alone does not resume
		// until focus returns.
		if (!pauseGame && paused && 
			// no getting out of interruption if window doesnt have focus
			bWindowHasFocus ) 
		{

			paused = false;

			//get screen on lock back no matter what
			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}
			// Any old lock is released first, so only one wake lock is held after resuming.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			CurrentLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"ScreenUp");
			CurrentLock.acquire();

			// Media restarts and rendering is posted before native code is told the interruption
			// ended.
			RestoreMedia();
			handler.post(painter);

			//also make sure the native processes know they can start drawing to the screen again
			NativeCallback_InterruptionChanged(false);
		}
	}

	/**
	 * Returns null for an unknown key; appLocalValues must exist, which systemInit ensures.
	 */
	public String getAppLocalValue(String key) 
	{
		return appLocalValues.get(key);
	}

	public boolean hasAppLocalValue(String key) 
	{
		return appLocalValues.containsKey(key);
	}

	public void setAppLocalValue(String key, String value) 
	{
		appLocalValues.put(key, value);
	}

	/**
	 * Opens the store page for this package, taking the id from getPackageName, in a new task.
	 */
	public void GoToOurApp() 
	{
		handler.post(new Runnable() 
		{
			public void run() 
			{
				String name = getPackageName();
				Uri Target = Uri.parse("market://details?id=" + name);
				Intent MarketIntent = new Intent(Intent.ACTION_VIEW, Target);
				MarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(MarketIntent);
			}
		});
	}
	

	/**
	 * Edit field for the input dialog that closes the dialog on the back key before the soft
	 * keyboard handles it.
	 */
	class InputEditText extends EditText {

		public InputEditText(Context context) {
			super(context);
		}

		/**
		 * Acts only on key-up so one back press closes the dialog once; bWasInputCancelled stays
		 * true, so native code receives a cancelled result.
		 */
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					CloseInputDialog();
				}
			}

			// Returning false lets the normal key handling continue after the dialog is closed.
			return false;
		}
	}

	/**
	 * bIsOnWifi is true only for a connected or connecting Wi-Fi network. The address stays 0
	 * unless fully connected.
	 */
	public void UpdateNetworkStatus() 
	{
		// Called every second by UpdateNetworkTask and on each focus change, and it always ends by
		// sending the current state to native code.
		ConnectivityManager ConnectionManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (ConnectionManager != null) 
		{
			NetworkInfo ni = ConnectionManager.getActiveNetworkInfo();

			// get the network ip address
			long netWorkIP = 0;

			if (ni != null && ni.isConnectedOrConnecting()) 
			{
				// A connecting Wi-Fi network already counts as wifi here, although no address is
				// reported until it is fully connected.
				bIsOnWifi = ni.getType() == ConnectivityManager.TYPE_WIFI;

				// if anything is connected...
				if (ni.isConnected()) 
				{
					bIsFullyConnected = true;

					if (ni.getType() == ConnectivityManager.TYPE_WIFI) 
					{
						WifiManager wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

						// wifi ip
						netWorkIP = wifiMgr.getConnectionInfo().getIpAddress();
					} 
					else 
					{
						// Non-Wi-Fi connections use the first non-loopback IPv4 address from the
						// interfaces, packed the way getLocalIpAddressAsLong does it.
						netWorkIP = getLocalIpAddressAsLong();
						bIsOnWifi = false;
					}
				} 
				else 
				{
					bIsFullyConnected = false;
				}
			} 
			else 
			{
				bIsOnWifi = false;
				bIsFullyConnected = false;
			}

			NativeCallback_NetworkUpdate(bIsFullyConnected, bIsOnWifi, netWorkIP);
		}
	}

	/**
	 * Per-device record of joystick axes and key up/down states. getInputDeviceState creates one
	 * lazily and caches it in mInputDeviceStates under the device id.
	 */
	private static class InputDeviceState
	{
		private final InputDevice mDevice;
		private final int[] mAxes;
		private final float[] mAxisValues;
		private final SparseIntArray mKeys;

		public InputDeviceState(InputDevice device) {
			mDevice = device;

			// Two passes over the motion ranges: the first counts joystick-class ranges so both
			// arrays are sized exactly, the second fills the axis ids in the same order.
			int numAxes = 0;
			List<InputDevice.MotionRange> ranges = device.getMotionRanges();
			for (InputDevice.MotionRange range: ranges) {
				if (range.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
					numAxes += 1;
				}
			}

			mAxes = new int[numAxes];
			mAxisValues = new float[numAxes];
			int i = 0;
			for (InputDevice.MotionRange range: ranges) {
				if (range.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
					mAxes[i++] = range.getAxis();
				}
			}

			mKeys = new SparseIntArray();
		}

		public InputDevice getDevice() {
			return mDevice;
		}

		/**
		 * True only when every requested axis is among the joystick axes; an empty argument list
		 * returns true. A pad with X, Y, Z, RZ, HAT_X, HAT_Y, BRAKE and GAS fails
		 * hasAxes(RTRIGGER, LTRIGGER) but passes hasAxes(BRAKE, GAS).
		 */
		public boolean hasAxes(int... axes) 
		{
			for (int axis: axes) 
			{
				boolean found = false;

				for (int ax : mAxes) 
				{
					if(axis == ax)
					{
						found = true;
					}
				}

				if(!found)
				{
					return false;
				}
			}

			return true;
		}

		public boolean onKeyDown(KeyEvent event) 
		{
			int keyCode = event.getKeyCode();
			if (isGameKey(keyCode)) 
			{
				// Only the first press is recorded; auto-repeats still return true, so they also
				// count as handled game keys.
				if (event.getRepeatCount() == 0) 
				{
					String symbolicName = KeyEvent.keyCodeToString(keyCode);
					mKeys.put(keyCode, 1);
					Log.i(TAG, mDevice.getName() + " - Key Down: " + symbolicName);
				}

				return true;
			}

			return false;
		}

		public boolean onKeyUp(KeyEvent event) 
		{
			int keyCode = event.getKeyCode();
			if (isGameKey(keyCode)) 
			{
				int index = mKeys.indexOfKey(keyCode);
				
				// Only keys previously seen going down are marked released, so a stray key-up
				// leaves mKeys unchanged.
				if (index >= 0) 
				{
					String symbolicName = KeyEvent.keyCodeToString(keyCode);
					mKeys.put(keyCode, 0);
					Log.i(TAG, mDevice.getName() + " - Key Up: " + symbolicName);
				}

				return true;
			}

			return false;
		}

		/**
		 * Stores the current value of each joystick axis by index, logging the batched history
		 * before it, and always reports the event as handled.
		 */
		public boolean onJoystickMotion(MotionEvent event) 
		{
			StringBuilder message = new StringBuilder();
			message.append(mDevice.getName()).append(" - Joystick Motion:\n");

			final int historySize = event.getHistorySize();
			for (int i = 0; i < mAxes.length; i++) 
			{
				final int axis = mAxes[i];
				final float value = event.getAxisValue(axis);
				mAxisValues[i] = value;
				message.append("  ").append(MotionEvent.axisToString(axis)).append(": ");

				for (int j = 0; j < historySize; j++) 
				{
					float historicalValue = event.getHistoricalAxisValue(axis, j);
					message.append(historicalValue).append(", ");
				}

				message.append(value).append("\n");
			}	

			Log.i(TAG, message.toString());

			return true;
		}

		public int getAxisCount() {
			return mAxes.length;
		}

		public int getAxis(int index) {
			return mAxes[index];
		}
		
		public float getAxisValue(int index) {
			return mAxisValues[index];
		}
		
		public int getKeyCount() {
			return mKeys.size();
		}

		public int getKeyCode(int index) {
			return mKeys.keyAt(index);
		}

		public boolean isKeyPressed(int index) {
			return mKeys.valueAt(index) != 0;
		}

		public int[] getAxes() {
			return mAxes;
		}

		/**
		 * Game keys are the d-pad directions and centre, space, and anything
		 * KeyEvent.isGamepadButton accepts.
		 */
		private static boolean isGameKey(int keyCode) 
		{
			switch (keyCode) 
			{
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_SPACE:
					return true;
			}

			return KeyEvent.isGamepadButton(keyCode);
		}
	}

	/**
	 * Applies the device's dead zone: values whose magnitude is below the axis's flat range become
	 * 0. With flat 0.1, 0.07 becomes 0 and -0.15 is kept; with no range for the axis the flat
	 * range is 0.01.
	 */
	public float getAdjustedAxisValue(MotionEvent event, InputDevice device, int axis)
	{
		float result = event.getAxisValue(axis);
		float flatRegionForAxis = 0.01f;
		InputDevice.MotionRange range = device.getMotionRange(axis);
		if (range!= null) 
		{
			flatRegionForAxis = range.getFlat();
		}

		if (Math.abs(result) < flatRegionForAxis) 
		{
			result = 0.0f;
		}

		return result;
	}

	public boolean handleMouseEvents(MotionEvent event)
	{
		boolean bResult = false;

		// Only mouse-source events are handled, and only when the mouse extensions loaded;
		// anything else returns false.
		if (event.getDevice() != null && event.isFromSource(InputDevice.SOURCE_MOUSE) && gf_NVMouseExtensions)
		{
			int controllerNumber = event.getDevice().getControllerNumber();

			// Get mouse button state
			int ButtonState = event.getButtonState();
			// Button codes sent to native code: 0 up, 1 held, 2 released during this event.
			int LButton = ((ButtonState & MotionEvent.BUTTON_PRIMARY) != 0) ? 1 : 0;
			int RButton = ((ButtonState & MotionEvent.BUTTON_SECONDARY) != 0) ? 1 : 0;

			// Check diff in button states to properly process release and hold states
			int action = event.getActionMasked();

			// A release event no longer shows the released button, so the previous state is used
			// to work out which button was let go.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_BUTTON_RELEASE)
			{
				// Check if previous state was a combination of L and R
				if (((previousButtonState & MotionEvent.BUTTON_PRIMARY) != 0) && ((previousButtonState & MotionEvent.BUTTON_SECONDARY) != 0))
				{
					// When both were held, the button still down stays 1 and the missing one
					// becomes 2: previous PRIMARY|SECONDARY and now PRIMARY gives LButton 1 and
					// RButton 2.
					switch (ButtonState)
					{
					case MotionEvent.BUTTON_PRIMARY:
						RButton = 2; // release
						break;
					case MotionEvent.BUTTON_SECONDARY:
						LButton = 2; // release
						break;
					}
				}
				else
				{
					// With one button held before, that button becomes 2: previous SECONDARY and
					// now nothing gives LButton 0 and RButton 2.
					switch (previousButtonState)
					{
					case MotionEvent.BUTTON_PRIMARY:
						LButton = 2; // release of the previously held button
						break;
					case MotionEvent.BUTTON_SECONDARY:
						RButton = 2; // release of the previously held button
						break;
					}
				}
			}

			// Saved after every mouse event, not only releases, so the next release compares
			// against the latest state.
			previousButtonState = ButtonState;

			float XAxisRel = event.getAxisValue(Wrap_NVMouseExtensions.getAxisRelativeX(), 0);
			// Relative Y is negated before it is sent, matching the InvertedYAxisRel parameter;
			// scroll is truncated to int, so 1.0 becomes 1 and -1.0 becomes -1.
			float YAxisRel = -event.getAxisValue(Wrap_NVMouseExtensions.getAxisRelativeY(), 0);

			bResult = NativeCallback_MouseEvent(controllerNumber, event.getAxisValue(MotionEvent.AXIS_X, 0), event.getAxisValue(MotionEvent.AXIS_Y, 0), XAxisRel, YAxisRel, LButton, RButton, (int)event.getAxisValue(MotionEvent.AXIS_VSCROLL));
		}

		return bResult;
	}

	/**
	 * Touch goes to native only when the base activity did not consume it and no input dialog is
	 * open. Native types are ACTION_DOWN, ACTION_UP and ACTION_MOVE.
	 */
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The base Activity goes first; native code sees the touch only when the base did not
		// consume it.
		boolean bResult = super.onTouchEvent(event);

		if (!bKeyboardOpen)
		{
			if (!bResult)
			{
				int action = event.getAction();
				int actionCode = action & MotionEvent.ACTION_MASK;

				if (actionCode == MotionEvent.ACTION_MOVE) 
				{
					// Move events carry every pointer, so one native event is sent per pointer,
					// each with its own id and position.
					for (int i = 0; i < event.getPointerCount(); i++)
					{
						bResult |= NativeCallback_InputEvent(MotionEvent.ACTION_MOVE, (int) event.getX(i), (int) event.getY(i), event.getPointerId(i), event.getEventTime());
					}
				}
				else
				{
					// The upper action bits hold the pointer index: action 0x0105 is POINTER_DOWN
					// for index 1, sent to native code as ACTION_DOWN with that pointer's id and
					// position.
					int pointerId = event.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);

					// Secondary pointer down/up are mapped to ACTION_DOWN and ACTION_UP. Other
					// codes, such as cancel, pass through unchanged.
					if (actionCode == MotionEvent.ACTION_POINTER_DOWN)
					{
						actionCode = MotionEvent.ACTION_DOWN;
					}
					else if (actionCode == MotionEvent.ACTION_POINTER_UP)
					{
						actionCode = MotionEvent.ACTION_UP;
					}

					bResult |= NativeCallback_InputEvent(actionCode, (int) event.getX(action >> MotionEvent.ACTION_POINTER_ID_SHIFT), (int) event.getY(action >> MotionEvent.ACTION_POINTER_ID_SHIFT), pointerId, event.getEventTime());
				}
			}

			// Mouse handling runs even after touch handling, and either result makes the event
			// count as consumed.
			bResult |= handleMouseEvents(event);
		}

		return bResult;
	}

	public boolean onGenericMotionEvent(MotionEvent event) 
	{
		boolean bResult = super.onGenericMotionEvent(event);		
		
		if (!bKeyboardOpen)
		{
			// Events without a device are left to the base result, since a controller number is
			// needed.
			if (null == event.getDevice()) return bResult;

			int DeviceId = event.getDevice().getControllerNumber();

			if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE)
			{
				final int historySize = event.getHistorySize();
				InputDevice device = event.getDevice();
				// For joystick moves the action has no index bits, so this resolves the id of
				// pointer 0.
				final int pointerId = event.getPointerId(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);

				float ltrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_LTRIGGER);
				float rtrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_RTRIGGER);

				// Looks for joystick-class trigger axes in the device's motion ranges to decide
				// which axes carry the triggers.
				boolean bHasLTrigger = false;
				boolean bHasRTrigger = false;
				for (InputDevice.MotionRange range : device.getMotionRanges())
				{
					if (range.isFromSource(InputDevice.SOURCE_JOYSTICK))
					{
						if (range.getAxis() == MotionEvent.AXIS_LTRIGGER)
						{
							bHasLTrigger = true;
						}
						if (range.getAxis() == MotionEvent.AXIS_RTRIGGER)
						{
							bHasRTrigger = true;
						}
					}
				}

				// If either standard trigger is missing, both triggers are read from the alternate
				// axes instead: GAS as the right trigger and BRAKE as the left.
				if (!bHasLTrigger || !bHasRTrigger)
				{
					//Try alternate triggers that may be used.
					rtrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_GAS);
					ltrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_BRAKE);
				}

				// Every stick, hat and trigger value sent here has been through the dead-zone
				// filter of getAdjustedAxisValue.
				bResult |= NativeCallback_MotionEvent(DeviceId,
					event.getAction(),
					getAdjustedAxisValue(event, device, MotionEvent.AXIS_HAT_X),
					getAdjustedAxisValue(event, device, MotionEvent.AXIS_HAT_Y),
					getAdjustedAxisValue(event, device, MotionEvent.AXIS_X),
					getAdjustedAxisValue(event, device, MotionEvent.AXIS_Y),
					getAdjustedAxisValue(event, device, MotionEvent.AXIS_Z),
					getAdjustedAxisValue(event, device, MotionEvent.AXIS_RZ),
					ltrigger,
					rtrigger,
					pointerId,
					event.getEventTime());
			}

			bResult |= handleMouseEvents(event);
		}

		return bResult;
	}
	
	/**
	 * Returns the cached state or creates and caches one; returns null when the input manager no
	 * longer knows the device id.
	 */
	private InputDeviceState getInputDeviceState(int deviceId)
	{
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		
		if (state == null) 
		{
			final InputDevice device = mInputManager.getInputDevice(deviceId);
			if (device == null) 
			{
				return null;
			}

			state = new InputDeviceState(device);
			mInputDeviceStates.put(deviceId, state);
			Log.i(TAG, "Device enumerated: " + device);
			Log.i(TAG, "Device Controler Num: " + state.mDevice.getControllerNumber());
			Log.i(TAG, "Is suitable gamepad: " + String.valueOf(isSuitableGamepad(state)));
			Log.i(TAG, "Has Start button: " + String.valueOf(hasGamepadKeys(state.mDevice, KeyEvent.KEYCODE_BUTTON_START)));
		}

		return state;
	}

	private static boolean hasGamepadKeys(InputDevice device, int... keyCodes)
	{
		boolean result = true;

		// The device must have every one of the given keys
		boolean[] hasKeys = device.hasKeys(keyCodes);
		// device.hasKeys gives one result per requested code in the same order; any false fails
		// the check, and an empty request passes.
		for(boolean hasKey:hasKeys)
		{
			if(!hasKey)
			{
				result = false;
				break;
			}
		}

		return result;
	}

	private static boolean isSuitableGamepad(InputDeviceState state)
	{
		InputDevice device = state.getDevice();

		// A controller number of 0 means the device has no controller slot, so it is never counted
		// as a gamepad.
		if(device.getControllerNumber() == 0)
			return false;

		// The face buttons, both thumb buttons, both shoulder buttons and BACK are all required.
		if (!hasGamepadKeys(device, KeyEvent.KEYCODE_BUTTON_A,
									KeyEvent.KEYCODE_BUTTON_B,
									KeyEvent.KEYCODE_BUTTON_X,
									KeyEvent.KEYCODE_BUTTON_Y,
									KeyEvent.KEYCODE_BUTTON_THUMBL,
									KeyEvent.KEYCODE_BUTTON_THUMBR,
									KeyEvent.KEYCODE_BUTTON_R1,
									KeyEvent.KEYCODE_BUTTON_L1,
									KeyEvent.KEYCODE_BACK))
		 	return false;

		// Both sticks and the hat must be present as joystick axes, and then one complete trigger
		// pair.
		if (!state.hasAxes(MotionEvent.AXIS_HAT_X,
						   MotionEvent.AXIS_HAT_Y,
						   MotionEvent.AXIS_X,
						   MotionEvent.AXIS_Y,
						   MotionEvent.AXIS_Z,
						   MotionEvent.AXIS_RZ))
			return false;
		
		// Need to have at least one of the triggers
		if (!state.hasAxes(MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_LTRIGGER) &&
			!state.hasAxes(MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS))
			return false;
		
		return true;
	}

	/**
	 * Default type is 4; an alphabetic keyboard gives 2, and a matching name prefix or vendor id
	 * gives 5, overriding both.
	 */
	private int getInputDeviceType(InputDevice device)
	{
		int type = 4; // JT_GamepadBluetooth = 4
		if(device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
			type = 2; // JT_KeyboardMouse = 2;
		
		if(device != null && (device.getName().startsWith("NVIDIA") || device.getVendorId() == 0x0955))
			type = 5; // JT_GamepadNvidia
		
		return type;
	}

	@Override
	public void onInputDeviceAdded(int deviceId) 
	{
		// The state is fetched or created first so later changes and removals can find the device
		// by id.
		InputDeviceState state = getInputDeviceState(deviceId);
		Log.i(TAG, "Device added: " + state.mDevice);
		// Register through JNI
		NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(), getInputDeviceType(state.mDevice), true);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) 
	{
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state != null) 
		{
			// remove device
			NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(), getInputDeviceType(state.mDevice), false);
			// Reported as a removal followed by an addition, so native code drops the old
			// controller number and type before getting the new ones; untracked devices are
			// ignored.
			mInputDeviceStates.remove(deviceId);

			// add new one
			state = getInputDeviceState(deviceId);
			Log.i(TAG, "Device changed: " + state.mDevice);
			NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(),  getInputDeviceType(state.mDevice), true);
		} 
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) 
	{
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state != null) 
		{
			Log.i(TAG, "Device removed: " + state.mDevice);
			
			// The cached state supplies the controller number and type, since the input manager
			// may no longer know the removed device.
			mInputDeviceStates.remove(deviceId);

			NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(), getInputDeviceType(state.mDevice), false);
		}
	}

	/**
	 * Collects the names of public constants of theClass that start with prefix and hold
	 * searchValue as an Integer; getConstName(KeyEvent.class, "ACTION_", 0) yields
	 * ["ACTION_DOWN"].
	 */
	public static List<String> getConstName(Class<?> theClass, String prefix,int searchValue) 
	{
		List<String> retValue = new ArrayList<String>();
		Field fields[] = theClass.getFields();

		for (Field field : fields) 
		{
			String name = field.getName();

			try 
			{
				// field.get(null) reads a static field; non-Integer constants are skipped.
				Object value = field.get(null);

				if (value instanceof Integer) 
				{
					Integer intValue = (Integer) value;

					if (intValue.intValue() == searchValue) 
					{
						if (name.startsWith(prefix)) 
						{
							retValue.add(name);
						}
					}
				}
			} 
			catch (IllegalArgumentException e) 
			{
				Log.d(TAG, "error");
			} 
			catch (IllegalAccessException e) 
			{
				Log.d(TAG, "error");
			}
		}

		return retValue;
	}

	/**
	 * Formats names for logging: null gives "null", empty gives "empty", one item is returned as
	 * is, and ["A", "B"] gives "A|B".
	 */
	public static String join(List<String> list) 
	{
		String retVal = "";

		if (list == null) 
		{
			retVal = "null";
		} 
		else if (list.size() == 0) 
		{
			retVal = "empty";
		} 
		else if (list.size() == 1) 
		{
			retVal = list.get(0);
		} 
		else 
		{
			StringBuilder sb = new StringBuilder();

			for (String str : list) 
			{
				sb.append(str).append("|");
			}

			// Drops the trailing separator added after the last name.
			sb.setLength(sb.length() - 1);

			retVal = sb.toString();
		}

		return retVal;
	}

	/**
	 * Names a constant of InputDevice, or falls back to the decimal code when none matches, so a
	 * combined flag value that equals no single constant prints as its number; the three helpers
	 * below do the same for other classes.
	 */
	static String convDevice(String prefix, int code) 
	{
		List<String> list = getConstName(InputDevice.class, prefix, code);

		if (list.size() == 0) 
		{
			return String.valueOf(code);
		}

		return join(list);
	}

	static String convKeyEvent(String prefix, int code) 
	{
		List<String> list = getConstName(KeyEvent.class, prefix, code);

		if (list.size() == 0) 
		{
			return String.valueOf(code);
		}

		return join(list);
	}

	static String convMotionEvent(String prefix, int code) 
	{
		List<String> list = getConstName(MotionEvent.class, prefix, code);

		if (list.size() == 0) 
		{
			return String.valueOf(code);
		}

		return join(list);
	}

	static String convInputEvent(String prefix, int code) 
	{
		List<String> list = getConstName(InputEvent.class, prefix, code);

		if (list.size() == 0) 
		{
			return String.valueOf(code);
		}

		return join(list);
	}

	/**
	 * Lists the axis of every motion range, so an axis reported for several sources appears more
	 * than once.
	 */
	static List<Integer> getAxisIds(InputDevice device) 
	{
		List<Integer> axisIdList = new ArrayList<Integer>();
		
		if (device != null ) 
		{
			for (InputDevice.MotionRange motionRange : device.getMotionRanges()) 
			{
				int id = motionRange.getAxis();
				axisIdList.add(id);
			}
		}
		
		return axisIdList;
	}

	public static List<String> getAxisNames(InputDevice device) 
	{
		List<String> axisNameList = new ArrayList<String>();
		
		if (device != null) 
		{
			for (InputDevice.MotionRange motionRange : device.getMotionRanges()) 
			{
				int id = motionRange.getAxis();
				String name = MotionEvent.axisToString(id);
				axisNameList.add(name);
			}
		}
		
		return axisNameList;
	}

	/**
	 * The dump methods below only log event, device and range details for debugging and return
	 * nothing.
	 */
	public static void dumpKeyEvent(KeyEvent event) 
	{
		String name = "key event info------ " + event.toString();

		Log.d(TAG, name);
		dumpInputEvent(event);

		name = "action=" + convKeyEvent("ACTION_", event.getAction());
		Log.d(TAG, name);
		
		name = "downTime=" + event.getDownTime();
		Log.d(TAG, name);
		
		name = "eventTime=" + event.getEventTime();
		Log.d(TAG, name);
		
		name = "flags=" + convKeyEvent("FLAG_", event.getFlags());
		Log.d(TAG, name);
		
		name = "metaState=" + convKeyEvent("META_", event.getMetaState());
		Log.d(TAG, name);
		
		name = "keyCode=" + event.getKeyCode();
		Log.d(TAG, name);
		
		name = "keyCodeStr=" + KeyEvent.keyCodeToString(event.getKeyCode());
		Log.d(TAG, name);
		
		name = "isGamepadButton=" + KeyEvent.isGamepadButton(event.getKeyCode());
		Log.d(TAG, name);
		
		name = "repeatCount=" + event.getRepeatCount();
		Log.d(TAG, name);
	}

	static void dumpInputDevice(InputDevice device) 
	{
		Log.d(TAG, "--------input device info------ ");
		String name;
		
		if (device == null) 
		{
			name = "input device is null...";
			Log.d(TAG, name);
		} 
		else 
		{
			name = "id=" + device.getId();
			Log.d(TAG, name);
			
			name = "vendor id=" + device.getVendorId();
			Log.d(TAG, name);

			name = "product id=" + device.getProductId();
			Log.d(TAG, name);

			name  = "descriptor=" + device.getDescriptor();
			Log.d(TAG, name);
			
			name = "controller number=" + device.getControllerNumber();
			Log.d(TAG, name);

			name = "keyboardType=" + convDevice("KEYBOARD_TYPE", device.getKeyboardType());
			Log.d(TAG, name);
			
			name = "name=" + device.getName();
			Log.d(TAG, name);
			
			name = "sources=" + device.getSources();
			Log.d(TAG, name);
			
			name = "controller num=" + device.getControllerNumber();
			Log.d(TAG, name);
		}
	}

	static void dumpInputEvent(InputEvent event) 
	{
		String name = "--------input event info------ ";
		
		Log.d(TAG, name);
		Log.d(TAG, event.toString());
		
		name = "deviceId=" + event.getDeviceId();
		Log.d(TAG, name);
		
		name = "source=" + convDevice("SOURCE_", event.getSource());
		Log.d(TAG, name);

		dumpInputDevice(event.getDevice());
	}

	public static void dumpMotionEvent(MotionEvent event)
	{
		Log.d(TAG, "========= DUMP MOTION EVENT ========");

		dumpInputEvent(event);

		Log.d(TAG, "--------motion event info------");
		String name;
		
		Log.d(TAG, event.toString());
		
		name = "action=" + convMotionEvent("ACTION_", event.getAction());
		Log.d(TAG, name);
		
		name = "actionIndex=" + event.getActionIndex();
		Log.d(TAG, name);
		
		name = "actionMasked=" + event.getActionMasked();
		Log.d(TAG, name);
		
		name = "downTime=" + event.getDownTime();
		Log.d(TAG, name);
		
		name = "eventTime=" + event.getEventTime();
		Log.d(TAG, name);
		
		name = "edgeFlags=" + convMotionEvent("EDGE_", event.getEdgeFlags());
		Log.d(TAG, name);
		
		name = "flags=" + convMotionEvent("FLAG_", event.getFlags());
		Log.d(TAG, name);
		
		name = "metaState=" + convKeyEvent("META_", event.getMetaState());
		Log.d(TAG, name); 
		
		name = "rawX=" + event.getRawX();
		Log.d(TAG, name);
		
		name = "rawY=" + event.getRawY();
		Log.d(TAG, name);
		
		name = "xPrecision=" + event.getXPrecision();
		Log.d(TAG, name);
		
		name = "yPrecision=" + event.getYPrecision();
		Log.d(TAG, name);

		name = "pointerCount=" + event.getPointerCount();
		Log.d(TAG, name);
		
		name = "historySize=" + event.getHistorySize();
		Log.d(TAG, name);

		// For each pointer, logs every axis the device reports plus the per-pointer touch values;
		// the loops after it log each historical sample.
		for (int i = 0; i < event.getPointerCount(); i++) {
			for (int idx : getAxisIds(event.getDevice())) {
				name = MotionEvent.axisToString(idx) + " p"
						+ i + "=" + event.getAxisValue(idx, i);
				Log.d(TAG, name);
			}

			name = "orientation p" + i + "=" + event.getOrientation(i);
			Log.d(TAG, name);
			
			name = "pointerId p" + i + "=" + event.getPointerId(i);
			Log.d(TAG, name);
			
			name = "pressure p" + i + "=" + event.getPressure(i);
			Log.d(TAG, name);
			
			name = "size p" + i + "=" + event.getSize(i);
			Log.d(TAG, name);
			
			name = "toolMajor p" + i + "=" + event.getToolMajor(i);
			Log.d(TAG, name);
			
			name = "toolMinor p" + i + "=" + event.getToolMinor(i);
			Log.d(TAG, name);
			
			name = "touchMajor" + i + "=" + event.getTouchMajor(i);
			Log.d(TAG, name);
			
			name = "touchMinor p" + i + "=" + event.getTouchMinor(i);
			Log.d(TAG, name);
			
			name = "x p" + i + "=" + event.getX(i);
			Log.d(TAG, name);
			
			name = "y p" + i + "=" + event.getY(i);
			Log.d(TAG, name);
		}
		
		for (int i = 0; i < event.getHistorySize(); i++) 
		{
			name = "historicalOrientation h" + i + "="
					+ event.getHistoricalEventTime(i);
			Log.d(TAG, name);
		}
		
		for (int i = 0; i < event.getPointerCount(); i++) 
		{
			for (int h = 0; h < event.getHistorySize(); h++) 
			{
				for (int idx : getAxisIds(event.getDevice())) {
					name = MotionEvent.axisToString(idx)
							+ " p" + i + "h" + h + "="
							+ event.getHistoricalAxisValue(idx, i, h);
					Log.d(TAG, name);
				}
				
				name = "historicalOrientation p" + i + "h"
						+ h + "=" + event.getHistoricalOrientation(i, h);
				Log.d(TAG, name);
				
				name = "historicalPressure p" + i + "h"
						+ h + "=" + event.getHistoricalPressure(i, h);
				Log.d(TAG, name);
				
				name = "historicalSize p" + i + "h"
						+ h + "=" + event.getHistoricalSize(i, h);
				Log.d(TAG, name);
				
				name = "historicalToolMajor p" + i + "h"
						+ h + "=" + event.getHistoricalToolMajor(i, h);
				Log.d(TAG, name);
				
				name = "historicalToolMinor p" + i + "h"
						+ h + "=" + event.getHistoricalToolMinor(i, h);
				Log.d(TAG, name);
				
				name = "historicalTouchMajor" + i + "h" + h
						+ "=" + event.getHistoricalTouchMajor(i, h);
				Log.d(TAG, name);
				
				name = "historicalTouchMinor p" + i + "h"
						+ h + "=" + event.getHistoricalTouchMinor(i, h);
				Log.d(TAG, name);
				
				name = "historicalX p" + i + "h" + h + "="
						+ event.getHistoricalX(i, h);
				Log.d(TAG, name);
				
				name = "historicalY p" + i + "h" + h + "="
						+ event.getHistoricalY(i, h);
				Log.d(TAG, name);
			}
		}
		
		for (InputDevice.MotionRange motionRange : event.getDevice().getMotionRanges()) 
		{
			dumpMotionRange(motionRange);
		}

		Log.d(TAG, "========= END DUMP MOTION EVENT ========"
				+ event.toString());
	}

	static void dumpMotionRange(InputDevice.MotionRange motionRange) 
	{
		String name = "--------motion range info------ ";

		Log.d(TAG, name);
		Log.d(TAG, motionRange.toString());

		name = "axis=" + MotionEvent.axisToString(motionRange.getAxis());
		Log.d(TAG, name);
		
		name = "source=" + motionRange.getSource();
		Log.d(TAG, name);
		
		name = "flat=" + motionRange.getFlat();
		Log.d(TAG, name);
		
		name = "fuzz=" + motionRange.getFuzz();
		Log.d(TAG, name);
		
		name = "max=" + motionRange.getMax();
		Log.d(TAG, name);
		
		name = "min=" + motionRange.getMin();
		Log.d(TAG, name);
		
		name = "range=" + motionRange.getRange();
		Log.d(TAG, name);
	}

	public void onCompletion(MediaPlayer mp)
	{
		// Native code is told first so it stops drawing the movie before the posted teardown
		// removes the view.
		Log.d(TAG, "onCompletion called");

		//tell native not to render the movie anymore
		NativeCallback_MovieFinished();
		
		StopVideo();
	}

	/**
	 * Shared end-of-movie path used for preparation failures, HaltMedia and the back key: it
	 * notifies native code and stops the video.
	 */
	@Override
	public void MovieError()
	{
		//tell native not to render the movie anymore
		NativeCallback_MovieFinished();
		
		StopVideo();
	}

	/**
	 * Pauses the game when the user leaves the activity, for example by pressing Home.
	 */
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		SetInterruption(true);
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged: " + newConfig);
		super.onConfigurationChanged(newConfig);
	}
		
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
		mGoogleServicesSignIn.onStart();
		// Audio input is set up on every start; initAudioInput returns early when a recorder
		// already exists.
		initAudioInput();
	}
	
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
		// Set only for the duration of this method so SetInterruption pauses even while a sign-in
		// or achievements UI is showing.
		bAppStopping = true;
		releaseAudioInput();
		mGoogleServicesSignIn.onStop();
		if(mAchievementsManager.isShowingAchievements())
		    mAchievementsManager.resetShowingAchievements();
		// Pauses only if not already paused, and audio input is released before that.
		if (!paused)
		{
		    SetInterruption(true);
		}
		bAppStopping = false;
	}
	

	protected void onRestart()
	{
		super.onRestart();

		// The purchase restore is a no-op; the language check below matches the one in onCreate.
		JavaCallback_RestorePurchases();

		mPrefs = getPreferences(Context.MODE_PRIVATE);
		// The stored language was saved at pause; if it differs from the current locale, the
		// stored value is reset and the process exits so the next launch starts in the new
		// language.
		String storedLanguage = mPrefs.getString("language", "null");
		if (!storedLanguage.equals("null") && !storedLanguage.equals(getResources().getConfiguration().locale.getLanguage())) 
		{
			SharedPreferences.Editor ed;
			ed = mPrefs.edit(); 

			ed.putString("language", "null");
			ed.commit();

			// close the game so they can get language changes
			finish();
			System.exit(0);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		//handle the back button if the keyboard is open
		boolean bWasProcessed = false;

		// While the input dialog is open, keys go to the base Activity so the dialog can handle
		// them.
		if (bKeyboardOpen)
		{
			bWasProcessed = super.onKeyDown(keyCode, event);
		}
		else 
		{
			// menu and search keys are consumed, volume keys are left unhandled
			if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) 
			{
				bWasProcessed = true;
			} 
			else if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				InputDevice device = event.getDevice();

				// Only keys other than menu, search and the volume keys reach this point; volume
				// keys return false so the system changes the music stream volume set in onCreate.
				if (null == device) 
				{
					return bWasProcessed;
				}

				int DeviceId = device.getControllerNumber();

				// Native code gets first refusal; keys it does not handle go on to the base
				// Activity.
				bWasProcessed = NativeCallback_KeyEvent(DeviceId, event.getAction(), keyCode, event.getUnicodeChar(), event.getEventTime());
				if (!bWasProcessed)
				{
					bWasProcessed = super.onKeyDown(keyCode, event);
				}
			}
		}

		return bWasProcessed;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		//handle the back button if the keyboard is open
		boolean bWasProcessed = true;
		// Starts as handled, so menu, search and back during a movie are consumed unless a branch
		// below changes it.
		if (bKeyboardOpen)
		{
			bWasProcessed = super.onKeyUp(keyCode, event);
		}
		else
		{
			// menu and search keys are consumed
			if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) 
			{
				bWasProcessed = true;
			}
			else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
			{
				// Volume keys are left unhandled so the system volume control sees them.
				bWasProcessed = false;
			}
			else if (bIsMoviePlaying && keyCode == KeyEvent.KEYCODE_BACK)
			{
				//back stops the movie if it is playing
				MovieError();
			}
			else
			{
				InputDevice device = event.getDevice();
				if (null == device)
				{
					bWasProcessed = false;
				}
				else
				{
					int DeviceId = device.getControllerNumber();

					if (keyCode == KeyEvent.KEYCODE_BACK)	// KEYCODE_BACK is never passed on to the UI
					{
						bWasProcessed = NativeCallback_KeyEvent(DeviceId, event.getAction(), keyCode, event.getUnicodeChar(), event.getEventTime());
					}
					else
					{
						// Back is sent only to native code, while other keys fall back to the base
						// Activity when native code declines them.
						bWasProcessed = NativeCallback_KeyEvent(DeviceId, event.getAction(), keyCode, event.getUnicodeChar(), event.getEventTime());
						if (!bWasProcessed)	// Other keys may be unhandled and need to be passed to the UI
						{
							bWasProcessed = super.onKeyUp(keyCode, event);
						}
					}
				}
			}
		}

		return bWasProcessed;
	}

	/**
	 * Focus drives pause and resume through SetInterruption, except for the focus changes the
	 * input dialog causes.
	 */
	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		// Focus loss while the input dialog is open is ignored
		if (!bKeyboardOpen || bHasFocus)
		{
			if (bFocusGainedFromInputDialog && bHasFocus)
			{
				// Ignore the focus event caused by closing the input dialog
				bFocusGainedFromInputDialog = false;
			}
			else
			{
				Log.d(TAG, "onWindowFocusChanged " + bHasFocus);

				// The network state is refreshed before the pause decision, so native code has
				// current connectivity when it resumes.
				UpdateNetworkStatus();

				// SetInterruption needs this value to allow a resume, so it is stored before that
				// call.
				this.bWindowHasFocus = bHasFocus;

				// Regained focus also re-applies immersive fullscreen flags on the game surface,
				// because system UI settings changed elsewhere would otherwise stay visible.
				SetInterruption(!bHasFocus);
				
			    // Force content view on surface view 
				// otherwise if status bar settings are changed while app is running
				// it remains when the user returns to the app
				if(PrimaryGPUView!=null && bHasFocus)
				{
					Log.d(TAG, "Forcing content view");
					handler.post(new Runnable() 
					{
						public void run() 
						{
							PrimaryGPUView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					});
				}
			}
		}
	}

	protected void onPause()
	{
		super.onPause();

		Log.d(TAG, "onPause");

		// The dialog is closed first, so its result reaches native code as cancelled and input is
		// no longer blocked after the pause.
		if(bKeyboardOpen)
		{
			// Force the keyboard to close when we pause
			CloseInputDialog();
		}
		
		bAppActive = false;
		// Device notifications stop while paused; onResume re-registers and re-enumerates devices.
		mInputManager.unregisterInputDeviceListener(this);

		// Output some debug meminfo stats
		printMemoryInfo();

		// Native code is told about the pause before the interruption logic halts media and
		// releases the wake lock.
		NativeCallback_onPause();

		SetInterruption(true);
	}
	
	protected void onResume()
	{
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		bAppActive = true;

		// The listener only reports changes from now on, so every current device is enumerated
		// below to fill the state cache.
		mInputManager.registerInputDeviceListener(this, null);

		printMemoryInfo();

		final int[] deviceIds = mInputManager.getInputDeviceIds();
		for (int i = 0; i < deviceIds.length; i++) 
		{
			getInputDeviceState(deviceIds[i]);
		}

		// mIsRecording survives the onStop release of audio input, so recording the player had
		// running is restarted here.
		if(mIsRecording)
		{
			// Only start recording if we intended to
			JavaCallback_StartVoiceRecording();
		}

		NativeCallback_onResume();

		// Resume takes effect only when the window also has focus; otherwise it waits for
		// onWindowFocusChanged.
		SetInterruption(false);
	}

	/**
	 * Gathers device information, sets the storage paths, reads total RAM and then calls
	 * systemInit, either directly or after a low-memory warning; it always returns true.
	 */
	public boolean systemStartupCheck() 
	{
		DisplayMetrics displaymetrics;
		// 512 MB is assumed when the RAM figure cannot be read.
		int iTotalRAMMB = 512;

		// Log
		Log.d(TAG, "PackageName: " + getPackageName());
		String LanguageText = getResources().getConfiguration().locale.getLanguage();
		// Native code receives the locale language before initialization.
		NativeCallback_LanguageSet(LanguageText);
		Log.d(TAG, "LanguageText:" + LanguageText);

		Display display = getWindowManager().getDefaultDisplay();

		displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		Log.d(TAG, " DM  W= " + displaymetrics.widthPixels + " H="+ displaymetrics.heightPixels);

		display.getRealMetrics(displaymetrics);
		Log.d(TAG, " DMR W= " + displaymetrics.widthPixels + " H="+ displaymetrics.heightPixels);

		float RefreshRate = display.getRefreshRate();
		Log.d(TAG, " Refresh " + RefreshRate);

		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// Native code receives available memory and processor count ahead of NativeCallback_Init.
		NativeCallback_SystemStats( memInfo.availMem, Runtime.getRuntime().availableProcessors() );

		printMemoryInfo();

		// Determine android build version
		Log.i(TAG, "Android build version: " + mAndroidBuildVersion);

		// Check basic storage directory
		File file;
		// The storage paths are set here, before systemInit, because systemInit's crash check and
		// later loads of songs, movies and sounds build paths from UE3ExternalStoragePath.
		ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		UE3ExternalStoragePath = ExternalStoragePath + ContentPath + "/";
		Log.d(TAG, "Storage Path: " + UE3ExternalStoragePath);

		file = new File("proc/meminfo");
		if (file.exists())
		{
			String firstLine = ReadMemFileToString(file);
			Log.d(TAG, firstLine);

			// A line such as "MemTotal:        3852312 kB" splits into three tokens, giving
			// 3852312 / 1024 = 3762 MB; any other token count keeps the 512 default.
			String[] result = firstLine.split("[ ]+");
			if(result.length == 3)
			{
				iTotalRAMMB = Integer.parseInt(result[1]) / 1024;
			}			
		}
		else
		{
			Log.d(TAG, "no Proc Meminfo");
		}

		Log.d(TAG, " TotalMemory " + iTotalRAMMB);

		if ( iTotalRAMMB < 267) // 256 + few MB for reserved kernel memory
		{
			final UE3JavaApp act = this;
			
			// On low memory, initialization waits until the user accepts the warning and then runs
			// with 512 MB.
			handler.post(new Runnable()
			{
				public void run() 
				{
					new AlertDialog.Builder(act)
					.setMessage(getString(R.string.MemNotEnough))
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which)  
						{
							//attempt to run anyway with 512
							systemInit(512,getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
						}
					})
					.setCancelable(false)
					.show();
				}
			});
		}
		else 
		{
			systemInit(iTotalRAMMB,getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
		}
	
		return true;
	}

	/**
	 * Sets up sound, screen size, crash detection and local values, initializes native code, then
	 * builds the game surface, starts network polling and takes the wake lock.
	 */
	public boolean systemInit(int iTotalRAMMB, boolean bIsTV)
	{
		// Do initialization that's gated on the correct storage path detection

		// Initialize sound pool; up to 6 streams on the music stream
		GSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Physical size from pixels over dpi: 1080 px at 400 dpi is 2.7 inches and 1920 px at 400
		// dpi is 4.8 inches.
		float ScreenInchesX = dm.widthPixels * (1.0f / dm.xdpi);
		float ScreenInchesY = dm.heightPixels * (1.0f / dm.ydpi);

		// With those numbers the diagonal is sqrt(2.7² + 4.8²) = sqrt(30.33) ≈ 5.51 inches.
		float Diag = (float)Math.sqrt(Math.pow(ScreenInchesX, 2) + Math.pow(ScreenInchesY, 2));

		Log.d(TAG, "Screen Size(Inches) X: " 
			+ ScreenInchesX + " Y: " + ScreenInchesY + " Diag: " + Diag);

		// 'Multitouch Distinct' is always reported as supported
		boolean bFoundMultitouchDistinct = true;
		Log.d(TAG, "FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT " + bFoundMultitouchDistinct);

		// Detect any previous crashes
		boolean bDetectedPreviousCrash = CheckStartupCrash();

		// Constructs string hash map to send a lite version of a local string system
		appLocalValues = new HashMap<String, String>();
		appLocalValues.put("STORAGE_ROOT", ExternalStoragePath);
		appLocalValues.put("BASE_DIR", ContentPath);

		// Set before the init call so systemCleanup runs native cleanup even when init reports
		// failure.
		ranInit = true; 
		
		// A failed init only shows a dialog whose button does nothing; the setup below still runs.
		if (!NativeCallback_Init(surfaceWidth, surfaceHeight, Diag, bFoundMultitouchDistinct, this.getAssets(), bDetectedPreviousCrash,
							iTotalRAMMB, bIsTV))
		{
			final UE3JavaApp act = this;

			handler.post(new Runnable()
			{
				public void run() 
				{
					new AlertDialog.Builder(act)
					.setMessage(getString(R.string.Init_Failed))
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which)  
						{
						}
					})
					.setCancelable(false)
					.show();
				}
			});
		}

		// The Choreographer and callback are created here; posting the callback is left to other
		// code.
		mChoreographer = Choreographer.getInstance();
		mVSyncFrameCallback = new Choreographer.FrameCallback()
		{
			@Override
			public void doFrame(long frameTimeNanos)
			{
				NativeCallback_PostVSync(frameTimeNanos);
			}
		};

		PrimaryGPUView = new SurfaceView(this); 

		// Immersive sticky fullscreen hides the status and navigation bars over the game surface.
		PrimaryGPUView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							);

		SurfaceHolder holder = PrimaryGPUView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU); 

		holder.addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Log.d(TAG, "Surface changed: " + width + ", " + height);
				// Normalizes to landscape: a 1080x1920 change is stored and sent as 1920x1080.
				surfaceWidth = width > height ? width : height;
				surfaceHeight = width > height ? height : width;
				NativeCallback_PostInitUpdate(holder.getSurface(), surfaceWidth, surfaceHeight);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				Log.d(TAG, "In surfaceCreated");
	 
				holder.setType(SurfaceHolder.SURFACE_TYPE_GPU); 
				String localIp = getLocalIpAddress();

				Log.d(TAG, "Local Ip: " + localIp);
				// With no usable IPv4 address, LOCAL_IP is stored as an empty string so the key
				// always exists.
				if (localIp == null)
				{
					Log.d(TAG, "Setting ip to empty string");
					appLocalValues.put("LOCAL_IP", ""); 
				}
				else
				{
					appLocalValues.put("LOCAL_IP", localIp); 
				}
				//don't tell native to restore if we've not initialized yet!!
				if (bFirstSurfaceCreated)
				{
					NativeCallback_InterruptionChanged(false);
				}

				// bFirstSurfaceCreated is read but not set in this code, so the integrity check
				// runs on every surface creation.
				if (!bFirstSurfaceCreated)
				{
					CheckFileIntegrity();
				}
			}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) 
			{
				Log.d(TAG, "Surface surfaceDestroyed");
			} 
		});

		setContentView(PrimaryGPUView);

		UpdateNetworkTask = new Runnable()
		{
			public void run() 
			{
				UpdateNetworkStatus();
				// Reposts itself, so the poll keeps running every second for the life of the
				// process.
				handler.postDelayed(this, 1000);
			}
		};

		handler.post(UpdateNetworkTask);

		// The wake lock taken here is the one SetInterruption later releases and re-acquires.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		CurrentLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"ScreenUp");
		CurrentLock.acquire();

		return true;
	}

	/**
	 * Only logs free external storage and the graphics path native code reports; it checks nothing
	 * itself.
	 */
	public void CheckFileIntegrity()
	{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

			// The block size is cast to long before multiplying, so large volumes do not overflow
			// int: 4096 bytes × 2,621,440 blocks = 10 GiB, logged as 10240 MB.
			long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getFreeBlocks();

			int MegabytesAvailable = 0;
			MegabytesAvailable = (int)(bytesAvailable / (1024 * 1024));
			Log.d(TAG, "Avaliable Space(MBs):" + MegabytesAvailable);

			String GraphicsPath =NativeCallback_GetGraphicsPath();
			Log.d(TAG, "GraphicsType:" + GraphicsPath);
	}
	/**
	 * Creates the crash marker file under the content path holding a single byte; any error is
	 * swallowed.
	 */
	void WriteCrash()
	{
		Log.d(TAG, "Writting Crash File");
		try
		{
			File file;
			String CrashFilePath = UE3ExternalStoragePath + CrashFile;
			file = new File(CrashFilePath);
			FileOutputStream FileOutStream = new FileOutputStream(file);
			// Only the file's existence matters to CheckStartupCrash; the byte value is not read.
			int BlankCrash = 1;
			FileOutStream.write(BlankCrash);
			FileOutStream.close();
		}
		catch (Exception ex)
		{
		}
	}
	/**
	 * Reports a crash marker left from the previous run and deletes it, so each crash is reported
	 * at most once.
	 */
	boolean CheckStartupCrash()
	{
		boolean ExistsStatus = false;
		File file;
		String CrashFilePath = UE3ExternalStoragePath + CrashFile;
		file = new File(CrashFilePath);
		if (file.exists())
		{
			Log.d(TAG, "Detected Crash File");
			file.delete();
			ExistsStatus = true;
		}			
		return ExistsStatus;
	}

	public void onDestroy()
	{
		Log.d(TAG, "onDestroy"); 

		// Clear language preferences
		SharedPreferences.Editor ed;

		// Resetting the stored language means the next onCreate skips the language-change exit.
		ed = mPrefs.edit();
		ed.putString("language", "null");
		ed.commit();
		
		// The audio callback exists only above LOLLIPOP_MR1 and when AudioManager was found, so it
		// is unregistered and both references dropped only in that case.
		if(mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && mAudioManager != null)
		{
			Log.d(TAG, "onDestroy:  calling unregisterAudioDeviceCallback");
			unregisterAudioDeviceCallback();
			mAudioManager = null;
			mDevicesChangedCallback = null;
		}
		
		releaseAudioInput();
		
		super.onDestroy();

		// Called after super.onDestroy; it kills the process at its end.
		systemCleanup();

		NativeCallback_nvsiCloseWrapper();
	}

	/**
	 * Logs memory and asks native code to run a garbage collection in low-memory mode.
	 */
	public void onLowMemory()
	{
		Log.d(TAG, "onLowMemory called");

		printMemoryInfo();

		NativeCallback_ForceGarbageCollection(true);
	}

	/**
	 * Levels below TRIM_MEMORY_RUNNING_MODERATE log nothing but still trigger a collection.
	 */
	public void onTrimMemory(int level)
	{
		// Thresholds are checked from highest to lowest, so each level is logged under the highest
		// constant it reaches: 80 logs COMPLETE, 60 and 70 log MODERATE and 15 logs
		// RUNNING_CRITICAL.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
		{
			Log.d(TAG, "onTrimMemory called with level=" + level + " TRIM_MEMORY_COMPLETE");
		}
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE)
		{
			Log.d(TAG, "onTrimMemory called with level=" + level + " TRIM_MEMORY_MODERATE");
		}
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
		{
			Log.d(TAG, "onTrimMemory called with level=" + level + " TRIM_MEMORY_BACKGROUND");
		}
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
		{
			Log.d(TAG, "onTrimMemory called with level=" + level + " TRIM_MEMORY_UI_HIDDEN");
		}
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
		{
			Log.d(TAG, "onTrimMemory called with level=" + level + " TRIM_MEMORY_RUNNING_CRITICAL");
		}
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
		{
			Log.d(TAG, "onTrimMemory called with level=" + level + " TRIM_MEMORY_RUNNING_LOW");
		}
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
		{
			Log.d(TAG, "onTrimMemory called with level=" + level + " TRIM_MEMORY_RUNNING_MODERATE");
		}

		printMemoryInfo();

		NativeCallback_ForceGarbageCollection(true);
	}

	/**
	 * Logs system and process memory in MB, then a breakdown read from /proc/meminfo.
	 */
	private void printMemoryInfo()
	{
		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);

		// Bytes to MB by dividing by 1048576: 3,221,225,472 available bytes log as 3072 MB.
		long availableMB 	= memInfo.availMem / 1048576L;
		long totalMB 		= memInfo.totalMem / 1048576L;
		long totalThreshold = memInfo.threshold / 1048576L;

		Log.d(TAG, "MemoryInfo:  availMem: " + availableMB + " MB");
		Log.d(TAG, "MemoryInfo:  totalMem: " + totalMB + " MB");
		Log.d(TAG, "MemoryInfo:  threshold: " + totalThreshold + " MB");

		int[] pids = new int[] {android.os.Process.myPid()};
		Debug.MemoryInfo[] memInfoByProcess = actManager.getProcessMemoryInfo(pids);

		// getTotalPss is in kB, so dividing by 1024 gives MB.
		int totalMemByApp = memInfoByProcess[0].getTotalPss();
		totalMemByApp = totalMemByApp / 1024; // convert to MB

		Log.d(TAG, "MemoryInfo:  totalPSS: " + totalMemByApp + " MB used by app");

		String lLine = "";
		String[] parts;

		try
		{
			FileReader fReader = new FileReader("/proc/meminfo");
			BufferedReader MemInfoBufferedReader = new BufferedReader(fReader, 8192);
			// Reads the first 36 lines into one space-joined string, so fields can be picked by
			// fixed token positions after the split.
			for(int i=0; i<36; i++)
			{
				String tempLine = MemInfoBufferedReader.readLine();
				lLine += " ";
				lLine += tempLine;
			}

			parts = lLine.split("\\s+");

			int iMemTotal = Integer.valueOf(parts[2]).intValue()/1024;
			int iMemFree = Integer.valueOf(parts[5]).intValue()/1024;
			int iBuffers = Integer.valueOf(parts[8]).intValue()/1024;
			int iCached = Integer.valueOf(parts[11]).intValue()/1024;
			int iSwapCached = Integer.valueOf(parts[14]).intValue()/1024;
			int iInactive = Integer.valueOf(parts[17]).intValue()/1024;
			int iSlab = Integer.valueOf(parts[56]).intValue()/1024;
			int iDirty = Integer.valueOf(parts[62]).intValue()/1024;
			int iPageTables = Integer.valueOf(parts[65]).intValue()/1024;
			int iKernelStack = Integer.valueOf(parts[74]).intValue()/1024;
			int iVmallocUsed = Integer.valueOf(parts[77]).intValue()/1024;
			int iAnonPages = Integer.valueOf(parts[98]).intValue()/1024;

			// Derived figures in MB: with free 500, cached 800 and dirty 10, FreeRAM is 1290; with
			// a total of 3000 and UsedRAM of 1200, LostRAM is 3000 − 1290 − 1200 = 510.
			int iFreeRAM = iMemFree + iCached - iDirty;
			int iUsedRAM = iBuffers + iInactive + iSlab + iPageTables + iKernelStack + iVmallocUsed + iAnonPages + iDirty;
			int iLostRAM = iMemTotal - iFreeRAM - iUsedRAM;

			Log.d(TAG, "MemoryInfo:  " + parts[4] + " " + iMemFree + " MB");
			Log.d(TAG, "MemoryInfo:  " + "TotalRAM: " + iMemTotal + " MB");
			Log.d(TAG, "MemoryInfo:  " + "FreeRAM: " + iFreeRAM + " MB");
			Log.d(TAG, "MemoryInfo:  " + "UsedRAM: " + iUsedRAM + " MB");
			Log.d(TAG, "MemoryInfo:  " + "LostRAM: " + iLostRAM + " MB");

			MemInfoBufferedReader.close();
		} 
		catch(IOException e)
		{
			Log.e(TAG, "MemoryInfo Failed: " + e.getMessage());
		}
	}

	/**
	 * Sets bIsOnline and bIsOnWifi to true when the active network or the Wi-Fi network is
	 * connected or connecting, never back to false, and always returns true.
	 */
	public boolean CheckAndInstallFiles(Activity activity, String gameDirectory, AssetManager assets, int archiveVersion)
	{
		ConnectivityManager ConnectionManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (ConnectionManager != null)
		{
			NetworkInfo ni = ConnectionManager.getActiveNetworkInfo();
			if (ni != null && ni.isConnectedOrConnecting())
			{
				bIsOnline = true;
			}
			ni = ConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (ni != null && ni.isConnectedOrConnecting())
			{
				bIsOnWifi = true;
			}
		}

		return true;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The input manager and state cache are set up first because onResume and the input
		// callbacks use them.
		mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		mInputDeviceStates = new SparseArray<InputDeviceState>();

		try 
		{
			// Any Throwable from the init, including a missing class, just turns the mouse
			// features off.
			Wrap_NVMouseExtensions.init();
			gf_NVMouseExtensions = true;
		}
		catch(Throwable e)
		{
			gf_NVMouseExtensions = false;
		}
		
		// A language stored at the last pause that differs from the current locale makes the app
		// reset the value and exit so the next launch picks up the new language.
		mPrefs = getPreferences(Context.MODE_PRIVATE);
		String storedLanguage = mPrefs.getString("language", "null");
		if (!storedLanguage.equals("null") && !storedLanguage.equals(getResources().getConfiguration().locale.getLanguage())) 
		{
			SharedPreferences.Editor ed;
			ed = mPrefs.edit();

			ed.putString("language", "null");
			ed.commit();

			// close the game so they can get language changes
			finish();
			System.exit(0);
		}
		
		else
		{
			// Make volume buttons handle music volume by default
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
			// Determine if the new market is available on the phone
			bHasNewMarket = IsNewMarketInstalled();
			
			// Our handler so we can queue runnables
			handler = new Handler();
			
			// Setup the nvsi activity
			NvSecureInterfaceUtil nvsiUtil = NvSecureInterfaceUtil.getInstance();
			nvsiUtil.setActivity( this );
	
			
			// Audio device notifications need an SDK level above LOLLIPOP_MR1, so the callback is
			// created and registered only there.
			if(mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				if(mAudioManager != null)
				{
					mDevicesChangedCallback = new AudioDevicesChangedCallback(this);
					if (null != mDevicesChangedCallback)
					{
						Log.d(TAG, "onCreate:  Calling registerAudioDeviceCallback");
						registerAudioDeviceCallback();
					}
				}
			}
	
			// Request the write permission if it has not been granted yet
			if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				
				// When the permission is requested, startup continues in
				// onRequestPermissionsResult once it is granted.
				Log.d(TAG, "onCreate:  requesting write permission");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
				
			}
			else
			{
				// Permission has already been granted
				systemStartupCheck();
			}
	
			// Setup the Google services
			mSaveGameManager = new SaveGameManager("BL2");
			mAchievementsManager = new AchievementsManager("BL2",this);
			mMultiplayerManager = new MultiplayerManager("BL2",this);
			mGoogleServicesSignIn = new GoogleServicesSignIn("BL2",this,this,
									"YOUR_CLIENT_ID.apps.googleusercontent.com");
		}
	}
		
	protected void onActivityResult(int request, int response, Intent data)
	{
		super.onActivityResult(request, response, data);

		Log.d(TAG,"onActivityResult: req="+String.valueOf(request)+", resp="+response);
		// The result goes first to the sign-in manager and then to the multiplayer manager if
		// sign-in did not consume it.
		if ( !mGoogleServicesSignIn.onActivityResult(request, response, data) )
		{
			if ( !mMultiplayerManager.onActivityResult(request, response, data) )
			{

			}
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address in text form, or null when there is no active
	 * network or no such address; on Ethernet only interfaces whose names start with "eth" are
	 * searched.
	 */
	public String getLocalIpAddress() 
	{
		String ret = null;
		
		try 
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				ConnectivityManager ConnectionManager =(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (ConnectionManager != null)
				{
					NetworkInfo ni = ConnectionManager.getActiveNetworkInfo();
					if (ni == null)
					{
						return ret;
					}
					// On ethernet only the eth interfaces are considered
					if (ni.getType() == ConnectivityManager.TYPE_ETHERNET && !intf.getName().startsWith("eth"))
					{
						continue;
					}
				}
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					// IPv6 and loopback addresses are skipped, so the first IPv4 address on a
					// qualifying interface wins.
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) 
					{
						return inetAddress.getHostAddress();
					}
				}
			}
		} 
		catch (SocketException ex) 
		{
			Log.d(TAG, ex.toString());
		}
		
		return ret;
	}

	/**
	 * Same search as getLocalIpAddress but returns the address as a number, 0 when none is found.
	 */
	public long getLocalIpAddressAsLong() 
	{
		try 
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				ConnectivityManager ConnectionManager =(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (ConnectionManager != null)
				{
					NetworkInfo ni = ConnectionManager.getActiveNetworkInfo();
					if (ni == null)
					{
						return 0;
					}
					// On ethernet only the eth interfaces are considered
					if (ni.getType() == ConnectivityManager.TYPE_ETHERNET && !intf.getName().startsWith("eth"))
					{
						continue;
					}
				}
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) 
					{
						// Address bytes joined in little-endian order
						byte addressBytes[] = inetAddress.getAddress();
						int JoinedfromLE = (0xFF & addressBytes[3]) << 24 | (0xFF & addressBytes[2]) << 16 |  (0xFF & addressBytes[1]) << 8 |  (0xFF & addressBytes[0]);
						// Masking to 32 bits keeps the long positive even when the last octet is
						// 128 or more.
						return JoinedfromLE & 0xffffffffL;
					}
				}
			}
		} 
		catch (SocketException ex) 
		{
			Log.d(TAG, ex.toString());
		}
		
		return 0;
	}

	/**
	 * Without the mouse extensions the call does nothing and the stored visibility is not changed.
	 */
	public void setMouseVisibility(boolean bVisible)
	{
		if (gf_NVMouseExtensions)
		{
			bCursorVisibility = bVisible;
			Wrap_NVMouseExtensions.setCursorVisibility(mInputManager, bCursorVisibility);
		}
	}

/*
 * Permissions
 */
	public boolean showWriteExternalPermissionRationaleDialog()
	{
		// Shows the rationale only when the system says one should be shown; otherwise it returns
		// false and shows nothing, so startup does not proceed.
		boolean result = false;
		final Activity callingActivity = this;
		
		if (ActivityCompat.shouldShowRequestPermissionRationale(callingActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			Log.d(TAG, "showPermissionRationaleDialog");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);	
			
			builder.setMessage(R.string.PermissionRationale_WriteExternal);
			
			builder.setNegativeButton(R.string.Permissions_DenyAndExit, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
						
						System.exit(0);
					}
				});
			builder.setPositiveButton(R.string.Permissions_Continue, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						
						ActivityCompat.requestPermissions(callingActivity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
					}
				});	
			
			final AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			
			result = true;
		}
		return result;
	}

	/**
	 * Like the storage rationale, but denying only closes the dialog, so the game goes on without
	 * voice input.
	 */
	public boolean showRecordAudioPermissionRationaleDialog()
	{
		boolean result = false;
		final Activity callingActivity = this;
		
		if (ActivityCompat.shouldShowRequestPermissionRationale(callingActivity, Manifest.permission.RECORD_AUDIO))
		{
			Log.d(TAG, "showPermissionRationaleDialog");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);	
			
			builder.setMessage(R.string.PermissionRationale_RecordAudio);
			
			builder.setNegativeButton(R.string.Permissions_Deny, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
				});
			builder.setPositiveButton(R.string.Permissions_Continue, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						
						ActivityCompat.requestPermissions(callingActivity, new String[] {Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION);
					}
				});	
			
			final AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			
			result = true;
		}
		return result;
	}

	/**
	 * An empty grant array, as for an interrupted request, is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		Log.d(TAG, "onRequestPermissionsResult:  " + requestCode  + Arrays.toString(permissions) + Arrays.toString(grantResults));
		switch(requestCode)
		{
			case WRITE_EXTERNAL_STORAGE_PERMISSION:
			{
				// If the permission was not granted, then give a rationale dialog on why it is needed
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					showWriteExternalPermissionRationaleDialog();
				}
				else
				{
					// Permission has now been granted
					systemStartupCheck();
				}
				break;
			}
		
			case RECORD_AUDIO_PERMISSION:
			{
				// A grant rebuilds audio input and restarts recording if native code had asked for
				// it before the permission arrived.
				if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					showRecordAudioPermissionRationaleDialog();
				}
				else
				{
					// Once obtained, we can again initialize audio input
					initAudioInput();
					if(mIsRecordingRequested)
					{
						Log.d(TAG, "onRequestPermissionsResult:  StartVoiceRecording because recording previously requested");
						JavaCallback_StartVoiceRecording();
					}
				}
				break; 
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * The request code for storage, distinct from RECORD_AUDIO_PERMISSION so the result switch can
	 * tell the two requests apart.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 0;

  	
/*
 * Google Play Services related
 *
 */
	@Override
	public void onSignInCompleted(GoogleApiClient apiClient, Invitation invite, String player, String displayName, int numFriends, String[] friendIds, String friendIdsString)
	{
// Any exception from setup below is logged so it does not propagate out of the sign-in callback.
try
{
		// A null player id becomes "0", which names the save folder used for that case.
		if (player==null) player="0";
		Log.i(TAG,"Signed in as "+player+", Google client is "+	(apiClient.isConnected()? "connected" : "not connected") );
		boolean signedIn = apiClient.isConnected();

		// Setup the data for the different services
		File savegame = new File(getFilesDir(), "savegame");
		File fp = new File(savegame, player);
		// Saves go under files/savegame/<player>; JavaCallback_GetSaveDir returns this path from
		// now on.
		mSavePath = fp.getAbsolutePath();
		fp.mkdirs();
		mSaveGameManager.initialize(apiClient, fp);
		mAchievementsManager.initialize(apiClient, getFilesDir(), player, "YOUR_ACHIEVEMENTS_KEY");
		mMultiplayerManager.initialize(apiClient, invite);
		// The managers are initialized with this client and player before native code learns the
		// sign-in result.
		mSaveGameManager.synchronizeWait(false);

		//native cb
		NativeCallback_SignInChanged(signedIn,player,displayName,numFriends,friendIds,friendIdsString);
		// A pending UI request is honoured only when the client is connected, and achievements
		// take priority over the inbox.
		if (signedIn)
		{
			if (mAfterSignIn_ShowAchievements) mAchievementsManager.showUI();
			else if (mAfterSignIn_ShowInbox) mMultiplayerManager.inviteShowInboxUI();
		}
		// The pending flags are cleared whether or not the UI opened, so a failed sign-in does not
		// reopen it later.
		mAfterSignIn_ShowAchievements = false;
		mAfterSignIn_ShowInbox = false;
	}
	catch(Exception ex)
	{
		Log.w(TAG,"onSignInCompleted:  ", ex);
	}     

	}

	public void VerifyInstallSplash()
	{
		InstallSplashScreen.invalidate();
		Progress.invalidate();
	}

	/**
	 * Posts the progress text and, only for the first message, makes the install splash visible.
	 */
	public void MessageUpdate(String Message)
	{
		handler.post(new UpdateProgressText(Progress,Message));

		if(!bReceivedFirstInstallMessage)
		{
			handler.post(new Runnable() 
			{
				public void run() 
				{
					if (InstallSplashScreen != null)
					{
						InstallSplashScreen.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		// Set on the caller's thread right away, so later calls do not post the visibility change
		// again.
		bReceivedFirstInstallMessage = true;
	}

/*
 * Audio Input 
 */

	// Specifications for a recording device (raw audio recording uses 16-bit mono)
	private int mSampleRateInHz = 8000;
	/**
	 * At 8000 Hz with 16-bit mono samples, a 1280-byte frame holds 640 samples, which is 80 ms of
	 * audio.
	 */
	private int mFrameBufferSize = 1280;
	/**
	 * Null whenever no input is set up; the voice callbacks check for that.
	 */
	private AudioRecord mAudioRecord;
	/**
	 * Holds the completed frame returned by JavaCallback_GetVoice; it is sized to mFrameBufferSize
	 * once a recorder initializes.
	 */
	private byte[] mAudioRecordByteArray;
	/**
	 * Direct buffer that AudioRecord.read fills before the bytes are copied into the frame array.
	 */
	private ByteBuffer mAudioRecordByteBuffer;
	private int mChannelInConfig 					= AudioFormat.CHANNEL_IN_MONO;
	private int mAudioFormat     					= AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * The recorder buffer is twice the larger of this minimum and the frame size: a minimum of 640
	 * gives 2 × 1280 = 2560 bytes.
	 */
	private int mMinInBufferSizeinBytes				= 0;
	private boolean mIsRecording 					= false;	// Set to true only when a recording has been started
	private boolean mIsRecordingRequested 			= false;	// Set to true when a recording has been requested 
	/**
	 * Bytes of the current frame held, from 0 to mFrameBufferSize; exactly mFrameBufferSize means
	 * a frame is ready for native code.
	 */
	private int mBytesAvailable						= 0;
	private AutomaticGainControl  mAGC              = null;
	/**
	 * When true, automatic gain control is attached if the device offers it.
	 */
	private boolean mEnableAGC						= true;
	/**
	 * Reader Runnable and its thread; they are set and cleared together by the start and stop
	 * paths.
	 */
	private GetVoiceDataThread mGetVoiceDataThreadRunnable		= null;
	private Thread mGetVoiceDataThread				= null;
	private AudioManager mAudioManager              = null;
	private boolean mAudioDeviceCallbackRegistered	= false;
	/**
	 * Callback created in onCreate on newer SDKs and dropped in onDestroy.
	 */
	private AudioDevicesChangedCallback mDevicesChangedCallback = null;
	
	// Audio sources in the order that initAudioInput() tries them
	private int[] mAudioSources = {
			MediaRecorder.AudioSource.MIC, 
			MediaRecorder.AudioSource.DEFAULT
	};
	
	private int[] mAudioDevices = {
			AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
			AudioDeviceInfo.TYPE_WIRED_HEADSET,
			AudioDeviceInfo.TYPE_DOCK,
			AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
			AudioDeviceInfo.TYPE_USB_DEVICE,
			AudioDeviceInfo.TYPE_BUILTIN_MIC
	};

	// Reads voice data in the background while recording
	private class GetVoiceDataThread implements Runnable
	{
		/**
		 * Volatile so a stop() from another thread is seen by the loop on its next check.
		 */
		private volatile boolean mRunning = true;

		@Override
		public void run()
		{
			Log.d(TAG, "GetVoiceDataThread:  Entering thread");
			// Each pass holds the lock; await releases it while no recording is active, and
			// GetVoiceData takes the same reentrant lock again.
			while (mRunning) 
			{
				lock.lock();
				try 
				{
					if(!mIsRecording)
					{
						Log.d(TAG, "GetVoiceDataThread:  Awaiting mIsRecording");
						mIsRecordingCV.await();
					}

					// Read data continuously until recording is stopped
					GetVoiceData();
                }
                catch (Exception e) 
                {
                    Log.e(TAG, "GetVoiceDataThread: " + e.getMessage());
                }
                finally 
                {
                    lock.unlock();
                }
			}
			Log.d(TAG, "GetVoiceDataThread:  Exiting thread");
		} 
		
		public void stop()
		{
			mRunning = false;
		}
	}

	// Stuff required for thread/mutex management
	private int checkTimes = 0;
	/**
	 * Guards mBytesAvailable, the buffers and the recorder across the reader thread,
	 * JavaCallback_GetVoice and the stop and release paths.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * mAudioRecordBufferEmptyCV wakes the reader when the frame is consumed or reset;
	 * mIsRecordingCV wakes it when recording starts.
	 */
	private Condition mAudioRecordBufferEmptyCV = lock.newCondition();
	private Condition mIsRecordingCV = lock.newCondition();
	
	/**
	 * Fills at most one frame: waits while a full frame is still pending, then reads from the
	 * recorder only if it is recording.
	 */
	private void GetVoiceData()
	{
		lock.lock();
		try
		{
			// Check to see if java buffer currently has data in it
			while(mBytesAvailable == mFrameBufferSize)
			{
				// Java buffer already has data, await CV
				mAudioRecordBufferEmptyCV.await();
			}
			
			// Ensure audio record is in expected state then read data into the java buffer otherwise just return
			if(mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			{
				// The buffer is rewound so each read fills it from the start.
				mAudioRecordByteBuffer.rewind();
				if(mAndroidBuildVersion < Build.VERSION_CODES.M)
				{
					// Synchronous operation on older Android versions
					mBytesAvailable = mAudioRecord.read(mAudioRecordByteBuffer, mFrameBufferSize);
				}
				else
				{
					// Use the non-blocking API and handle a partially filled buffer accordingly
					int numBytes = mAudioRecord.read(mAudioRecordByteBuffer, mFrameBufferSize - mBytesAvailable, AudioRecord.READ_NON_BLOCKING);
					// From M on, the non-blocking read may return part of a frame, and each part
					// is appended at the current count: 500 bytes, then 780 more at offset 500,
					// makes a full 1280.
					mAudioRecordByteBuffer.get(this.mAudioRecordByteArray, mBytesAvailable, numBytes);
					mBytesAvailable += numBytes;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error getting voice data: " + e.getMessage());
		}
		finally 
		{
			lock.unlock();
		}
	}
	
	/**
	 * Creates the AudioRecord only when none exists, trying each source in mAudioSources until one
	 * initializes.
	 */
	public void initAudioInput()
	{
		if(null == mAudioRecord)
		{
			try
			{
				if(mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && mAudioManager != null)
				{
					AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
					for(int i=0; i < audioDevices.length; ++i)
					{
						if(audioDevices[i].getProductName() != null)
						{
							Log.d(TAG, "List of audio input devices: " + i + " " + audioDevices[i].getProductName() + ", type:" + audioDevices[i].getType());
						}
						else
						{
							Log.d(TAG, "List of audio input devices: " + i + " type:" + audioDevices[i].getType());
						}
					}
				}
			
				// Find out what the minimum buffer size is for the preferred sample rate, channel config and audio format.
				mMinInBufferSizeinBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelInConfig, mAudioFormat);
				// ERROR_BAD_VALUE means this rate, channel and format combination is unsupported,
				// so input stays off.
				if(mMinInBufferSizeinBytes == AudioRecord.ERROR_BAD_VALUE)
				{
					Log.w(TAG, "Invalid MinBufferSize, unable to initialize audio input: " + mMinInBufferSizeinBytes);
					return;
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "Error getting MinBufferSize for samplete rate=" + mSampleRateInHz + "Hz channel config=" + mChannelInConfig + " and audio format=" + mAudioFormat);
			}

			// Go over the list of audio sources to pick one that works
			for (int audioSource : mAudioSources) 
			{
				// Each source is tried in its own try, so an exception on one moves on to the
				// next.
				try
				{
					// VOICE_RECOGNITION is skipped above API 22
					if (mAndroidBuildVersion <= Build.VERSION_CODES.LOLLIPOP_MR1 || audioSource != MediaRecorder.AudioSource.VOICE_RECOGNITION)
					{
						Log.d(TAG, "Attempting audioRecord init with input audio source=" + audioSource + " sample rate=" + mSampleRateInHz + "Hz channel config="
								+ mChannelInConfig + " audio format=" + mAudioFormat + " and buffer size=" + mFrameBufferSize + "(" + mMinInBufferSizeinBytes + ")");

						// Must use follow up getState() to verify AudioRecord was successful.
						mAudioRecord = new AudioRecord(audioSource, mSampleRateInHz, mChannelInConfig, mAudioFormat,
									Math.max(mMinInBufferSizeinBytes, mFrameBufferSize) * 2);

						// The constructor can return an unusable object, so success is confirmed
						// through getState.
						if (null != mAudioRecord && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
						{
							if (mEnableAGC && AutomaticGainControl.isAvailable())
							{
								mAGC = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
								if (null != mAGC)
								{
									Log.d(TAG, "AutomaticGainControl enabled");
								}
								else
								{
									Log.w(TAG, "Error enabling AutomaticGainControl");
								}
							}
							
							Log.d(TAG, "Audio input detected and initialized");
							
							// Initialize byte array and byte buffer now that we know valid buffer size
							mAudioRecordByteArray = new byte[mFrameBufferSize]; 	
							// Buffers are allocated only after a recorder initializes, at the
							// fixed frame size.
							mAudioRecordByteBuffer = ByteBuffer.allocateDirect(mFrameBufferSize);
							return;	// End init process
						}
						else
						{
							Log.w(TAG, "Error initializing input audio.");
							// Release the resource since this instance is no longer useful
							if (null != mAudioRecord) 
							{
								mAudioRecord.release();
							}
							// A failed attempt is released and cleared before the next source is
							// tried; if all fail, mAudioRecord stays null.
							mAudioRecord = null;
						}
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Exception in initAudioInput, keep trying." + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Tears down the recorder and reader while keeping the recording flags, so onResume or a
	 * device rebuild can restart capture.
	 */
	public void releaseAudioInput()
	{
		Log.d(TAG, "Releasing Audio Input");
		
		// First release the automatic gain control instance
		if(mAGC != null)
			mAGC.release();
		
		// The reader thread uses the record and buffers only while holding the lock.
		lock.lock();
		// The lock is taken before the recorder is stopped and its buffers dropped, because the
		// reader uses them only while holding it.
		if (null != mAudioRecord)
		{
            if (mGetVoiceDataThread != null && mGetVoiceDataThreadRunnable != null)
            {
				// Stop the audio reading loop
				mGetVoiceDataThreadRunnable.stop();	
				mGetVoiceDataThreadRunnable = null;
				mGetVoiceDataThread = null;
            }
			mAudioRecord.stop();
			mAudioRecord.release();
		}
		mAudioRecord = null;
		mAudioRecordByteArray = null;
		mAudioRecordByteBuffer = null;
		mBytesAvailable = 0;
		// Zeroing the count and signalling wakes a reader waiting for buffer space, so it sees the
		// recorder is gone and returns.
		mAudioRecordBufferEmptyCV.signal();
		lock.unlock();
		mMinInBufferSizeinBytes = 0;
	}

	/**
	 * Assigned in onCreate; used for device lookups, listener registration and the mouse cursor.
	 */
	private InputManager mInputManager;
	/**
	 * Cached input device states keyed by Android device id, not by controller number.
	 */
	private SparseArray<InputDeviceState> mInputDeviceStates;
}
