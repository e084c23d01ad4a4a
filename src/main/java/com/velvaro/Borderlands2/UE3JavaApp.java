/*
 * Hosts a native game engine inside one Android activity. It loads the native library and forwards
 * lifecycle, touch, key, gamepad, mouse and network events to native methods. The JavaCallback_
 * methods are called back by native code for sound, music, video, text entry, voice capture,
 * sign-in, achievements, multiplayer and save snapshots. Startup runs onCreate, then
 * systemStartupCheck, then systemInit, which creates the render surface and starts a one-second
 * network poll. Most view and media work is posted to the handler made in onCreate, so it runs on
 * the UI thread. Pause and resume go through SetInterruption, and voice capture is a
 * producer/consumer pair sharing one lock, a one-frame buffer and two conditions.
 */
package com.velvaro.Borderlands2;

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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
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
import android.view.InputDevice.MotionRange;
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
import java.io.OutputStream;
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
 * The activity itself is the listener for movie completion, input device changes, sign-in results,
 * memory trims and permission results, so each of those callbacks lands in a method of this class.
 */
public class UE3JavaApp extends Activity implements MediaPlayer.OnCompletionListener, MovieUpdateMessage, InputManager.InputDeviceListener, GoogleServicesSignIn.Listener, ComponentCallbacks2, ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String TAG = "BL2";
	/**
	 * Folder name appended to the external storage root to build UE3ExternalStoragePath;
	 * systemInit also hands it to native code as BASE_DIR.
	 */
	private static String ContentPath = "Borderlands2";

	// NVSI status codes
	private static final int NVSI_OK = 0;
	private static final int NVSI_PENDING = 1;
	private static final int NVSI_INVALID = 2;
	private static final int NVSI_JNI_NOT_INITIALIZED = 3;
	private static final int NVSI_PAUSED = 4;
	private static final int NVSI_SERVER_ERROR = 5;
	private static final int NVSI_SERVER_TIMEOUT = 6;
	private static final int NVSI_HTTP_REQUEST_EXCEPTION = 7;
	private static final int NVSI_BAD_PARAMETER = 8;
	private static final int NVSI_OUT_OF_MEMORY = 9;
	private static final int NVSI_HARDWARE_CHANNEL_FAILURE = 10;
	private static final int NVSI_SNIPPET_CODE_READY = 11;
	private static final int NVSI_SNIPPET_CODE_MISSING_OR_INVALID = 12;
	private static final int NVSI_NOT_SUPPORTED = 13;
	private static final int NVSI_THREADING_VIOLATION = 14;
	private static final int NVSI_TTL_ABOUT_TO_EXPIRE = 15;
	private static final int NVSI_NETWORK_IS_NOT_REACHABLE = 16;
	private static final int NVSI_USER_GAVE_UP_VERIFICATION = 17;

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int RECORD_AUDIO_PERMISSION = 1;

	/**
	 * Keyboard type values that native code passes to JavaCallback_ShowKeyboard; SKT_Standard adds
	 * no input variation, so it yields plain text input.
	 */
	private static final byte SKT_Standard = 0;
	private static final byte SKT_Password = 1;
	private static final byte SKT_Email    = 2;

	/**
	 * Set in onCreate only when Wrap_NVMouseExtensions.init throws nothing; it gates cursor
	 * visibility changes and all mouse event forwarding.
	 */
	private static boolean gf_NVMouseExtensions;

	/**
	 * Activity preferences holding the language key: SetInterruption writes the current language
	 * on each pause, while onDestroy and the exit paths write the string null back.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * API level as an int.
	 */
	private static final int mAndroidBuildVersion = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Key/value strings shared with native code through the app local value callbacks; systemInit
	 * creates the map with STORAGE_ROOT and BASE_DIR, and each surface creation adds or refreshes
	 * LOCAL_IP.
	 */
	private HashMap<String, String> appLocalValues;
	private int checkTimes;
	private Choreographer mChoreographer;
	private Choreographer.FrameCallback mVSyncFrameCallback;
	/**
	 * Tracked input devices keyed by device id, filled lazily by getInputDeviceState and pruned in
	 * onInputDeviceRemoved and onInputDeviceChanged; every gamepad query scans it.
	 */
	private SparseArray<InputDeviceState> mInputDeviceStates;
	private InputManager mInputManager;

	/**
	 * Created in onCreate on the UI thread; posting to it moves view, dialog and media work onto
	 * that thread, and it must exist before systemStartupCheck because that method can post a
	 * dialog.
	 */
	protected Handler handler = null;

	/**
	 * Set in systemInit just before native init; systemCleanup calls NativeCallback_Cleanup only
	 * when it is true.
	 */
	private boolean ranInit = false;
	/**
	 * True between a pause and the next resume in SetInterruption; onStop checks it so it does not
	 * pause a second time after onPause.
	 */
	private boolean paused = false;

	private Runnable initRunnable = null;
	private Runnable painter = null;

	// Sound and music
	private SoundPool GSoundPool = null;
	private String InstallErrorMessage = "";
	/**
	 * Music volume last set by native code; PlaySong applies it to every new player and skips
	 * playing altogether when it is 0.
	 */
	float GlobalMusicVolume=1.0f;

	// Movie playback
	Thread MoviePrepareThread = null;
	/**
	 * Video player, created only once the video surface exists and released by StopVideo;
	 * HaltMedia treats a non-null value as a video in progress.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Looping music player, replaced by each PlaySong and released by StopSong; it is only touched
	 * inside runnables posted to the UI thread.
	 */
	MediaPlayer songPlayer = null;
	SurfaceView videoView = null;
	/**
	 * Set at the start of StartVideo and cleared by StopVideo before its UI teardown runs; native
	 * code reads it, and onKeyUp uses it to let BACK skip a movie.
	 */
	private boolean bIsMoviePlaying = false;

	/**
	 * Render surface size stored landscape-first by surfaceChanged; both stay 0 until the first
	 * surfaceChanged, which comes after the native init in systemInit.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	private int previousKey = -1;
	private boolean previousKeyDown = false;

	// Input Code
	private EditText KeyboardText = null;
	/**
	 * Dialog shown by JavaCallback_ShowKeyboard; CloseInputDialog dismisses it, so that call is
	 * only valid after a dialog has been shown.
	 */
	private AlertDialog InputDialog = null;
	/**
	 * True while the text dialog is up; the touch, motion and key handlers stop forwarding to
	 * native code while it is set.
	 */
	private boolean bKeyboardOpen = false;
	/**
	 * Set by CloseInputDialog so that onWindowFocusChanged skips the single focus gain caused by
	 * the dialog closing.
	 */
	private boolean bFocusGainedFromInputDialog = false;
	/**
	 * Starts true for every new dialog and becomes false only on Done or Enter, so BACK or any
	 * other dismissal is reported to native code as a cancel.
	 */
	boolean bWasInputCancelled = false;

	// Splash screens
	private ImageView SplashScreen = null;
	private ImageView InstallSplashScreen = null;
	/**
	 * Makes MessageUpdate reveal InstallSplashScreen for the first message only.
	 */
	private boolean bReceivedFirstInstallMessage = false;

	// Network polling
	private Runnable UpdateNetworkTask = null;

	// Power Code
	private PowerManager.WakeLock CurrentLock = null;

	// GPU Code
	private SurfaceView PrimaryGPUView = null;

	// Progress text
	private TextView Progress = null;
	private TextView LicenseChecking = null;

	// App state
	public boolean bWindowHasFocus = true;
	public boolean bAppActive = true;
	/**
	 * True only for the duration of onStop, which makes SetInterruption pause even while a
	 * sign-in, inbox or achievements screen is showing.
	 */
	public boolean bAppStopping = false;

	/**
	 * Chooses the surfaceCreated path: when set, a new surface resumes native code; when clear,
	 * CheckFileIntegrity runs instead.
	 */
	private boolean bFirstSurfaceCreated = false;

	// Network state
	public boolean bIsOnWifi = false;
	/**
	 * Set by UpdateNetworkStatus only when the active network is actually connected, not merely
	 * connecting.
	 */
	public boolean bIsFullyConnected = false;
	public boolean bIsOnline = false;

	/**
	 * Marker file name under UE3ExternalStoragePath; WriteCrash creates it and CheckStartupCrash
	 * consumes it during the next systemInit.
	 */
	private String CrashFile = ".crash";

	// HW mouse
	private boolean bCursorVisibility = false;
	/**
	 * Button bitmask of the previous mouse event, which handleMouseEvents uses to work out which
	 * button a release belongs to.
	 */
	private int previousButtonState = 0;

	// Storage
	private boolean bUseAndroidDesignatedStorage = false;
	private String ExternalStoragePath = "";
	/**
	 * External storage root plus ContentPath with a trailing slash; the sound, song, movie and
	 * crash-marker lookups all prefix it, so systemStartupCheck must set it before any of them
	 * runs.
	 */
	String UE3ExternalStoragePath = "";
	/**
	 * Save directory reported to native code; it stays ./ until onSignInCompleted replaces it with
	 * a per-player folder under the app files directory.
	 */
	private String mSavePath = "./";

	private GoogleServicesSignIn mGoogleServicesSignIn = null;
	private AchievementsManager mAchievementsManager = null;
	private SaveGameManager mSaveGameManager = null;
	private MultiplayerManager mMultiplayerManager = null;

	/**
	 * Pending UI requests made while signed out: set just before a sign-in attempt, then acted on
	 * and cleared in onSignInCompleted.
	 */
	private boolean mAfterSignIn_ShowAchievements = false;
	private boolean mAfterSignIn_ShowInbox = false;

	private boolean bHasNewMarket = false;

	private AutomaticGainControl mAGC = null;
	private boolean mEnableAGC = true;

	/**
	 * Recorder shared by the capture worker and the callbacks; it and the two frame buffers are
	 * created together in initAudioInput and cleared together under the lock in releaseAudioInput.
	 */
	private AudioRecord mAudioRecord = null;
	/**
	 * Drives the worker, which waits on mIsRecordingCV while this is false. releaseAudioInput
	 * leaves it unchanged, so onResume can restart capture after onStop has released the recorder.
	 */
	private boolean mIsRecording = false;
	private boolean mIsRecordingRequested = false;  // recording was requested, even if it could not start yet
	/**
	 * Bytes of the current frame captured so far, guarded by lock; a value equal to
	 * mFrameBufferSize means a full frame is waiting for JavaCallback_GetVoice, and 0 means the
	 * worker may read again.
	 */
	private int mBytesAvailable = 0;

	// Audio sources are tried in this order until one initializes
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
			AudioDeviceInfo.TYPE_BUILTIN_MIC,
	};

	/**
	 * Capture format is 8000 Hz mono 16-bit, so one 1280-byte frame holds 640 samples, which is 80
	 * ms of audio.
	 */
	private int mSampleRateInHz = 8000;
	private int mFrameBufferSize = 1280;
	private int mChannelInConfig = AudioFormat.CHANNEL_IN_MONO;
	private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * The worker runnable and its thread are created together in JavaCallback_StartVoiceRecording
	 * and dropped together when capture stops or the recorder is released.
	 */
	private GetVoiceDataThread mGetVoiceDataThreadRunnable = null;
	private Thread mGetVoiceDataThread = null;

	// Audio Routing
	private AudioManager mAudioManager = null;
	/**
	 * Registered only on API 23 and later; mAudioDeviceCallbackRegistered prevents a second
	 * registration of the same callback.
	 */
	private AudioDevicesChangedCallback mDevicesChangedCallback = null;
	private boolean mAudioDeviceCallbackRegistered = false;

	/**
	 * One reentrant lock guards the recorder, the buffers and the byte count. The worker holds it
	 * and GetVoiceData takes it again, which a ReentrantLock allows, and await releases every hold
	 * while it waits.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Signalled whenever mBytesAvailable drops to 0, waking a worker that is waiting for the
	 * previous frame to be taken.
	 */
	private Condition mAudioRecordBufferEmptyCV = lock.newCondition();
	/**
	 * Signalled when recording starts, so a worker waiting for mIsRecording resumes.
	 */
	private Condition mIsRecordingCV = lock.newCondition();

	/**
	 * Ensures NVSI is initialized only once, on the first JavaCallback_StopVideo.
	 */
	private boolean nvsiInitCalled = false;
	/**
	 * Copy of the last captured frame handed out by JavaCallback_GetVoice; the same array instance
	 * is returned every time.
	 */
	private byte[] mAudioRecordByteArray;
	/**
	 * Direct buffer that AudioRecord reads into; it is rewound before every read so that copies
	 * out of it start at its beginning.
	 */
	private ByteBuffer mAudioRecordByteBuffer;
	private int mMinInBufferSizeinBytes;
	private int nvsiStatus;

	/**
	 * Thread started on each sign-in; it waits for save synchronization before reporting the
	 * sign-in to native code.
	 */
	public Thread mSaveGameSyncThread = null;

	/**
	 * The native library must be loaded before any native method below is called, so it loads when
	 * the class is first initialized.
	 */
	static
	{
		System.loadLibrary("UnrealEngine3");
	}

	public class RawData {
		public byte[] data;
		public int length;
	}

	// Callbacks invoked from native code
	public boolean JavaCallback_IsMoviePlaying()
	{
		return bIsMoviePlaying;
	}

	/**
	 * Opens the URL in another activity; FLAG_ACTIVITY_NEW_TASK gives it its own task, and the
	 * start itself runs on the UI thread through the handler.
	 */
	public void JavaCallback_ShowWebPage(final String FinalURL)
	{
		handler.post(new Runnable() {
			public void run()
			{
				Uri uri = Uri.parse(FinalURL);
				Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
				urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(urlIntent);
			}
		});
	}

	// Update music volume
	public void JavaCallback_UpdateMusicVolume(final float FinalVolume)
	{
		// Try to update on the UI thread
		handler.post(new Runnable() {
			public void run()
			{
				// The volume is stored even when no song is playing, so the next PlaySong picks it
				// up; a value of 0 makes PlaySong skip the song entirely.
				GlobalMusicVolume=FinalVolume;
				try
				{
					if (songPlayer != null)
					{
						songPlayer.setVolume(GlobalMusicVolume,GlobalMusicVolume);
					}
				}
				catch(Exception e)
				{
					Log.d(TAG,"Failed JavaCallback_UpdateMusicVolume " + e.getMessage());
				}
			}
		});
	}

	// Purchasing is disabled
	public boolean JavaCallback_IsInAppBillingSupported()
	{
		return false;
	}

	// Purchasing is disabled
	public void JavaCallback_RequestPurchase(String Request)
	{
	}

	/**
	 * The app local value calls read and write appLocalValues, which systemInit creates, so native
	 * code must not call them before systemInit has run.
	 */
	public void JavaCallback_SetAppLocalValue (String key, String data) { setAppLocalValue(key, data); }

	public boolean JavaCallback_HasAppLocalValue (String key) {
		return hasAppLocalValue(key);
	}

	public String JavaCallback_GetAppLocalValue (String key) {
		return getAppLocalValue(key);
	}

	/**
	 * Returns the app's private files directory, which is separate from the external storage paths
	 * used for media lookups.
	 */
	public String JavaCallback_GetGameDir ()
	{
		return getFilesDir().toString();
	}

	// Purchasing is disabled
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
	 * Removes the splash view once; after the field is nulled, later calls find nothing and do
	 * nothing.
	 */
	public void JavaCallback_HideSplash()
	{
		handler.post(new Runnable() {
			public void run()
			{
				if (SplashScreen != null)
				{
					ViewGroup parent = (ViewGroup) SplashScreen.getParent();
					if (parent != null)
					{
						parent.removeView(SplashScreen);
					}
					SplashScreen = null;
				}
			}
		});
	}

	// Prompt a keyboard to the user
	public void JavaCallback_ShowKeyboard(final String TitleText, final String DescriptionText, final String DefaultText,
			final int MaxLength, final byte KeyboardType)
	{
		Log.d(TAG, "JavaCallback_ShowKeyboard");
		final Activity activity = this;

		// All dialog work is posted to the UI thread; a call while a dialog is already open builds
		// nothing new but leaves bKeyboardOpen true.
		handler.post(new Runnable() {
			public void run()
			{
				if (!bKeyboardOpen)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					builder.setTitle(TitleText);
					builder.setMessage(DescriptionText);
					// On any dismissal the trimmed text and the cancel flag go to native code, and
					// key and touch input go back to the game.
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							Log.d(TAG, "InputDialog.onDismiss " + bWasInputCancelled);
							bKeyboardOpen = false;
							NativeCallback_KeyboardFinished(KeyboardText.getText().toString().trim(),
									bWasInputCancelled);
						}
					});

					// Assume a cancel until the editor listener sees Done or Enter.
					bWasInputCancelled = true;

					// EditText
					KeyboardText = new InputEditText(activity);
					KeyboardText.setSingleLine();
					KeyboardText.setText(DefaultText);

					InputFilter[] FilterArray = new InputFilter[1];
					// LengthFilter caps the text at MaxLength characters, and it also applies to
					// any further editing of DefaultText.
					FilterArray[0] = new InputFilter.LengthFilter(MaxLength);
					KeyboardText.setFilters(FilterArray);

					// Password and email add a variation to TYPE_CLASS_TEXT; any other type,
					// including SKT_Standard, adds 0 and gives plain text input.
					int inputType = 0;
					if (KeyboardType == SKT_Password)
					{
						inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD;
					}
					else if (KeyboardType == SKT_Email)
					{
						inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					}

					KeyboardText.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
					KeyboardText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					KeyboardText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
							Log.d(TAG, "KeyboardText.onEditorAction(" + actionId + ", " + event + ")");
							// Done from the soft keyboard and an Enter key-down from a hardware
							// keyboard both confirm the input.
							if ((actionId == EditorInfo.IME_ACTION_DONE)
									|| (event != null && ((event.getAction() == KeyEvent.ACTION_DOWN) && (event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER))))
							{
								CloseInputDialog();
								bWasInputCancelled = false;
							}

							// Returning false lets the editor carry on with its default handling
							// of the action.
							return false;
						}
					});

					LinearLayout layout = new LinearLayout(activity);
					// Side padding of 20 dp and bottom padding of 10 dp, converted to pixels for
					// this screen's density.
					layout.setPadding(getPxFromDp(20), 0, getPxFromDp(20), getPxFromDp(10));
					layout.addView(KeyboardText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					KeyboardText.requestFocus();

					builder.setView(layout);

					InputDialog = builder.show();

					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED opens the soft keyboard at once instead of waiting for the user
					// to tap the field.
					imm.showSoftInput(KeyboardText, InputMethodManager.SHOW_FORCED);
				}

				bKeyboardOpen = true;
			}
		});
	}

	public void JavaCallback_SetMouseCursor(boolean bShow)
	{
		setMouseVisibility(bShow);
	}

	private void registerAudioDeviceCallback() {
		// Audio device callbacks exist only on API 23 and later; passing a null handler makes them
		// run on the main looper.
		if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && !mAudioDeviceCallbackRegistered && mAudioManager != null && mDevicesChangedCallback != null) {
			mAudioDeviceCallbackRegistered = true;
			mAudioManager.registerAudioDeviceCallback(mDevicesChangedCallback, null);
		}
	}

	private void unregisterAudioDeviceCallback() {
		// Clears the flag before unregistering, so registerAudioDeviceCallback can register the
		// callback again later.
		if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && mAudioManager != null && mDevicesChangedCallback != null) {
			mAudioDeviceCallbackRegistered = false;
			mAudioManager.unregisterAudioDeviceCallback(mDevicesChangedCallback);
		}
	}

	public void JavaCallback_StartVoiceRecording()
	{
		// Recorded even when no recorder exists yet, so a later permission grant or device change
		// can start capture for the request.
		mIsRecordingRequested = true;
		if (mAudioRecord != null) {
			// A recorder that is already recording is left alone, so repeated calls neither
			// restart it nor spawn a second worker.
			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.startRecording();
				mIsRecording = true;

				// Log the device we are recording on
				if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
					AudioDeviceInfo deviceInfo = mAudioRecord.getRoutedDevice();
					if (deviceInfo != null && deviceInfo.getProductName() != null) {
						Log.d(TAG, "JavaCallback_StartVoiceRecording: Start recording on device " + deviceInfo.getProductName() + ", type " + deviceInfo.getType());
					}
				}
				else {
					Log.d(TAG, "JavaCallback_StartVoiceRecording: Start recording");
				}
				// Wakes a worker parked in GetVoiceDataThread.run while it waits for mIsRecording.
				lock.lock();
				mIsRecordingCV.signal();
				lock.unlock();

				// The worker is created once per capture session; the stop and release paths clear
				// both references, so the next start makes a fresh one.
				if (mGetVoiceDataThread == null && mGetVoiceDataThreadRunnable == null) {
					mGetVoiceDataThreadRunnable = new GetVoiceDataThread();
					mGetVoiceDataThread = new Thread(mGetVoiceDataThreadRunnable);
					mGetVoiceDataThread.start();
				}
			}
		}
	}

	public void JavaCallback_StopVoiceRecording()
	{
		// Both flags drop here, which is why reinitializeAudioRecording saves and restores
		// mIsRecordingRequested around this call.
		mIsRecordingRequested = false;
		mIsRecording = false;
		if (mAudioRecord != null) {
			Log.d(TAG, "JavaCallback_StopVoiceRecording: Stop recording");
			if (mGetVoiceDataThread != null && mGetVoiceDataThreadRunnable != null) {
				// stop only lowers the worker's loop flag; the worker leaves at its next loop
				// check.
				mGetVoiceDataThreadRunnable.stop();
				mGetVoiceDataThreadRunnable = null;
				mGetVoiceDataThread = null;
			}
			mAudioRecord.stop();
		}
		// Wakes GetVoiceData if it waits for a full frame to be taken, so the worker ends.
		lock.lock();
		mBytesAvailable = 0;  // Discard any pending recording data
		mAudioRecordBufferEmptyCV.signal();
		lock.unlock();
	}

	/**
	 * Called by the worker with the lock already held. It first waits while a full frame is still
	 * unclaimed, then reads only if still recording. Before API 23 it does a blocking read of a
	 * whole 1280-byte frame into the direct buffer and sets the count to the bytes read. From API
	 * 23 it reads only what is ready without blocking and appends it to the array after the bytes
	 * already held, so one frame can fill over several calls, for example 400 + 400 + 480 bytes.
	 */
	private void GetVoiceData() {
		lock.lock();
		try {
			while (mBytesAvailable == mFrameBufferSize)  // Don't read more data before the previous frame has been consumed
				mAudioRecordBufferEmptyCV.await();

			// Recording may have stopped while waiting
			if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecordByteBuffer.rewind();
				if (mAndroidBuildVersion < Build.VERSION_CODES.M) {
					mBytesAvailable = mAudioRecord.read(mAudioRecordByteBuffer, mFrameBufferSize);
				}
				else
				{
					int bytesRead = mAudioRecord.read(mAudioRecordByteBuffer, mFrameBufferSize - mBytesAvailable, AudioRecord.READ_NON_BLOCKING);
					// The buffer was rewound just before the read, so this copies the new bytes
					// from its start into the array at offset mBytesAvailable.
					mAudioRecordByteBuffer.get(mAudioRecordByteArray, mBytesAvailable, bytesRead);
					mBytesAvailable += bytesRead;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getting voice data: " + e.getMessage());
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Reports only a complete frame: 1280 when it is full and 0 otherwise, even when part of a
	 * frame has been captured.
	 */
	public int JavaCallback_GetAvailableVoice()
	{
		if (mBytesAvailable == mFrameBufferSize)
		{
			return mBytesAvailable;
		}
		return 0;
	}

	/**
	 * Hands the completed frame to native code and frees the slot. Before API 23 the bytes are
	 * still in the direct buffer and are copied into the array here; from API 23 GetVoiceData has
	 * already copied them. Resetting the count and signalling lets the worker read the next frame
	 * into this same array, so the caller should copy it first. Returns null when no data is held.
	 */
	public byte[] JavaCallback_GetVoice(int voiceIndex) {
		lock.lock();
		try {
			if (mBytesAvailable <= 0) {
				return null;
			}
			else {
				if (mAndroidBuildVersion < Build.VERSION_CODES.M) {
					mAudioRecordByteBuffer.get(mAudioRecordByteArray);
				}
				mBytesAvailable = 0;
				mAudioRecordBufferEmptyCV.signal();
				return mAudioRecordByteArray;
			}
		} catch (Exception e) {
			Log.e(TAG, "JavaCallback_GetVoice: " + e.getMessage());
		}
		finally {
			lock.unlock();
		}
		return null;
	}

	public int JavaCallback_GetVoiceOptimalSampleRate()
	{
		return mSampleRateInHz;
	}

	/**
	 * Shows a dialog that cannot be cancelled; its only button exits the process with
	 * System.exit(0).
	 */
	public void JavaCallback_ShowGLASMUpdateRequired()
	{
		Log.d(TAG, "JavaCallback_ShowGLASMUpdateRequired");
		final Activity activity = this;

		handler.post(new Runnable() {
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.GLASMUpdateRequired);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener() {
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
	 * The confirm button kills the process outright without any lifecycle callbacks; the other
	 * button only closes the dialog.
	 */
	public void JavaCallback_ShowCloseDialog(final String messageString, final String yeaString, final String nayString)
	{
		Log.d(TAG, "JavaCallback_ShowCloseDialog");
		final Activity activity = this;
		handler.post(new Runnable() {
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(messageString).setCancelable(false)
					.setPositiveButton(yeaString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton(nayString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});

				builder.show();
			}
		});
	}

	/**
	 * Leaves the multiplayer room and stops sign-in before cleanup, because systemCleanup ends the
	 * process.
	 */
	public void JavaCallback_QuitRequested()
	{
		mMultiplayerManager.leaveRoom();
		mGoogleServicesSignIn.onStop();
		releaseAudioInput();
		systemCleanup();
		finish();
	}

	public String JavaCallback_InvitePopReceived(){
		return mMultiplayerManager.invitePopReceived();
	}

	public String JavaCallback_InvitePopAccepted(int[] lobbyData){
		return mMultiplayerManager.invitePopAccepted(lobbyData);
	}

	/**
	 * If the inbox cannot be shown right now, a sign-in is started and onSignInCompleted opens the
	 * inbox once the client is connected.
	 */
	public void JavaCallback_InviteShowInboxUI(){
		if (! mMultiplayerManager.inviteShowInboxUI())
		{
			mAfterSignIn_ShowInbox = true;
			mGoogleServicesSignIn.signIn(true, true);
		}
	}

	public void JavaCallback_InviteShowSendUI(){
		mMultiplayerManager.inviteShowSendUI(1, 3);
	}

	public void JavaCallback_InviteSetLobby(int lobby){
		mMultiplayerManager.inviteSetLobby(lobby);
	}

	public void JavaCallback_InviteSend(String invite){
		mMultiplayerManager.inviteSend(invite);
	}

	/**
	 * If the achievements screen cannot be shown right now, a sign-in is started and
	 * onSignInCompleted shows it once the client is connected.
	 */
	public void JavaCallback_ShowAchievementsUI()
	{
		if (! mAchievementsManager.showUI())
		{
			mAfterSignIn_ShowAchievements = true;
			mGoogleServicesSignIn.signIn(true, true);
		}
	}

	// Incremental achievements are completed by incrementing, the rest are unlocked
	public void JavaCallback_UnlockAchievement(String achievementId){
		// The listed IDs are advanced by 1000 steps through incrementByName; every other ID is
		// unlocked directly.
		if (achievementId.equals("achievement_that_tasted_purple") ||
				achievementId.equals("achievement_side_quest_student") ||
				achievementId.equals("achievement_moon_mission_meister") ||
				achievementId.equals("achievement_mouth_to_mouth") ||
				achievementId.equals("achievement_rocketeer") ||
				achievementId.equals("achievement_air_supremacy") ||
				achievementId.equals("achievement_no_im_athena") ||
				achievementId.equals("achievement_moxxis_sampler") ||
				achievementId.equals("achievement_lunar_looter"))
		{
			mAchievementsManager.incrementByName(achievementId, 1000);
		}
		else
		{
			mAchievementsManager.unlockByName(achievementId);
		}
	}

	public void JavaCallback_ShowProfile(String targetUserId)
	{
		mGoogleServicesSignIn.showProfile(targetUserId);
	}

	/**
	 * Sets the surface buffer to the view size times the scale, with casts truncating, so a
	 * 1920x1080 view at 0.75 gives 1440x810, which the display then scales up. The view is then
	 * detached and set again as the whole content view.
	 */
	public void JavaCallback_SetFixedSizeScale(final float FinalScale)
	{
		handler.post(new Runnable() {
			public void run()
			{
				SurfaceHolder holder = PrimaryGPUView.getHolder();
				Log.d(TAG, "JavaCallback_SetFixedSizeScale "
						+ (int) (PrimaryGPUView.getWidth() * FinalScale) + "x"
						+ (int) (PrimaryGPUView.getHeight() * FinalScale));
				holder.setFixedSize((int) (PrimaryGPUView.getWidth() * FinalScale),
						(int) (PrimaryGPUView.getHeight() * FinalScale));

				ViewGroup parent = (ViewGroup) PrimaryGPUView.getParent();
				parent.removeView(PrimaryGPUView);
				setContentView(PrimaryGPUView);
			}
		});
	}

	/**
	 * True if any attached device reports an alphabetic keyboard and is not virtual, so the
	 * on-screen keyboard never counts.
	 */
	public boolean JavaCallback_IsHardwareKeyboardConnected()
	{
		int ids[] = mInputManager.getInputDeviceIds();
		for (int i = 0; i < ids.length; i++)
		{
			InputDevice dev = mInputManager.getInputDevice(ids[i]);
			if ((dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) && ! dev.isVirtual())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the controller number against the devices in mInputDeviceStates, which onResume and
	 * onInputDeviceAdded fill.
	 */
	public boolean JavaCallback_IsGamepadConnected(int controllerNumber)
	{
		for (int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state == null)
			{
				continue;
			}
			if (state.getDevice().getControllerNumber() == controllerNumber)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks only the first tracked device with that controller number, and returns false when
	 * none matches.
	 */
	public boolean JavaCallback_HasGamepadStartButton(int controllerNumber)
	{
		for (int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state == null)
			{
				continue;
			}
			if (state.getDevice().getControllerNumber() == controllerNumber)
			{
				return hasGamepadKeys(state.getDevice(), KeyEvent.KEYCODE_BUTTON_START);
			}
		}
		return false;
	}

	/**
	 * True only when at least one device passes isSuitableGamepad and every such device has START;
	 * the loop stops at the first device without it.
	 */
	public boolean JavaCallback_HaveAllGamepadsStartButton()
	{
		boolean useStart = true;
		int numGamepads = 0;
		for (int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state == null)
			{
				continue;
			}
			if (isSuitableGamepad(state))
			{
				numGamepads++;
				if (!hasGamepadKeys(state.getDevice(), KeyEvent.KEYCODE_BUTTON_START))
				{
					useStart = false;
					break;
				}
			}
		}
		//if no gamepads, don't use START key
		return useStart && numGamepads != 0;
	}

	public void JavaCallback_RefreshGamepadsStatus()
	{
		// Report every known controller to native code
		for (int i = 0; i < mInputDeviceStates.size(); i++)
		{
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state == null)
			{
				continue;
			}
			int controllerNumber = state.getDevice().getControllerNumber();
			// Controller number 0 marks a device that is not a game controller, so it is not
			// reported.
			if (controllerNumber != 0)
			{
				int type = getInputDeviceType(state.getDevice());
				Log.i(TAG, "RefreshGamepadsStatus: Controller " + controllerNumber + ", Type: " + type);
				NativeCallback_DeviceEvent(controllerNumber, type, true);
			}
		}
	}

	public void JavaCallback_SignIn(boolean silent)
	{
		mGoogleServicesSignIn.signIn(silent, false);
	}

	/**
	 * Reports the signed-out state to native code directly, with empty player data, rather than
	 * waiting for a sign-in callback.
	 */
	public void JavaCallback_SignOut()
	{
		mMultiplayerManager.leaveRoom();
		mGoogleServicesSignIn.signOut();
		NativeCallback_SignInChanged(false, null, null, 0, null, null);
	}

	public boolean JavaCallback_SnapshotWrite(String fileName, byte[] dataBuffer)
	{
		return mSaveGameManager.write(fileName, dataBuffer);
	}

	public byte[] JavaCallback_SnapshotRead(String fileName, long[] size)
	{
		return mSaveGameManager.read(fileName, size);
	}

	public boolean JavaCallback_SnapshotDelete(String fileName)
	{
		return mSaveGameManager.delete(fileName);
	}

	public String[] JavaCallback_SnapshotEnumerate()
	{
		return mSaveGameManager.enumerate();
	}

	public String JavaCallback_GetSaveDir()
	{
		return mSavePath;
	}

	/**
	 * Loads a sound file, from storage first and then from the assets, and returns its sound ID.
	 */
	public int JavaCallback_LoadSoundFile(String sndFileNameNoExt)
	{
		int SID = -1;

		// First look on SD card

		String FinalPath = UE3ExternalStoragePath + "Audio/" + sndFileNameNoExt + ".wav";
		// Loaded at priority 0; a result of 0 or less means the storage load failed, and the
		// assets are tried next.
		SID = GSoundPool.load(FinalPath, 0);

		if (SID <= 0)
		{
			AssetManager AM = getAssets();
			String AssetPath = "Audio/" + sndFileNameNoExt + ".wav";
			try
			{
				AssetFileDescriptor AFD = AM.openFd(AssetPath);
				// If the asset cannot be opened either, SID keeps the storage result, so a failure
				// returns 0 or less rather than the initial -1.
				SID = GSoundPool.load(AFD, 0);
				AFD.close();
				Log.d(TAG, "loadSoundFile(from asset): " + AssetPath);
			}
			catch (Exception e)
			{
				Log.d(TAG, "loadSoundFile(failed): " + AssetPath);
			}
		}
		else
		{
			Log.d(TAG, "loadSoundFile(from storage): " + FinalPath);
		}

		return SID;
	}

	public void JavaCallback_UnloadSoundID(int SoundID)
	{
		GSoundPool.unload(SoundID);
	}

	/**
	 * The stream starts at volume 0 on both channels, so it stays silent until native code calls
	 * JavaCallback_SetVolume with the returned stream ID; loop -1 repeats forever, 0 plays once,
	 * and rate 1.0 is normal speed.
	 */
	public int JavaCallback_PlaySound(int SoundID, boolean bShouldLoop)
	{
		return GSoundPool.play(SoundID, 0.0f, 0.0f, 0, (bShouldLoop ? -1 : 0), 1.0f);
	}

	public void JavaCallback_StopSound(int StopID)
	{
		GSoundPool.stop(StopID);
	}

	// Sets the volume of a StreamID
	public void JavaCallback_SetVolume(int StreamID, float Volume)
	{
		GSoundPool.setVolume(StreamID, Volume, Volume);
	}

	public void JavaCallback_PlaySong(String SongName)
	{
		Log.d(TAG, "JavaCallback_PlaySong: " + SongName + ".mp3");
		// Songs are looked up as Music/<name>.mp3, first under UE3ExternalStoragePath and then in
		// the assets.
		PlaySong("Music/" + SongName + ".mp3");
	}

	public void JavaCallback_StopSong()
	{
		Log.d(TAG, "JavaCallback_StopSong");
		StopSong();
	}

	/**
	 * The first stop of a video also initializes NVSI, once, and keeps its status in nvsiStatus.
	 */
	public void JavaCallback_StopVideo()
	{
		Log.d(TAG, "JavaCallback_StopVideo");
		StopVideo();
		if (!nvsiInitCalled)
		{
			nvsiStatus = NativeCallback_nvsiInitWrapper(1);
			Log.d(TAG, "Initializing NVSI. Result=" + nvsiStatus);
			nvsiInitCalled = true;
		}
	}

	public void JavaCallback_StartVideo(String MovieName)
	{
		Log.d(TAG, "JavaCallback_StartVideo: " + MovieName + ".m4v");
		// Movies are looked up as Movies/<name>.m4v, first under storage and then in the assets.
		StartVideo("Movies/" + MovieName + ".m4v");
	}

	/**
	 * Posts the fatal-error UI, then runs the pause path directly, so the game halts and media
	 * stops.
	 */
	public void JavaCallback_NVSIFatalError()
	{
		Log.d(TAG, "JavaCallback_NVSIFatalError");
		handler.post(new FatalErrorRunnable(this, this));
		onPause();
	}

	/**
	 * Native entry points implemented in the library loaded by the static block; none of them can
	 * be called before that load.
	 */
	public native void NativeCallback_Cleanup();

	public native void NativeCallback_ContentPurchased(String product);

	public native boolean NativeCallback_DeviceEvent(int controllerNumber, int deviceType, boolean bConnected);

	public native void NativeCallback_ForceGarbageCollection(boolean bFull);

	public native String NativeCallback_GetGraphicsPath();

	/**
	 * Called from systemInit; a false result only shows an Init_Failed dialog, and startup carries
	 * on.
	 */
	public native boolean NativeCallback_Init(int width, int height, float screenInches, boolean bHasMultiTouch,
			Object assetManager, boolean bCrashed, int totalMemory, boolean bIsTV);

	public native boolean NativeCallback_InputEvent(int action, int x, int y, int pointerId, long eventTime);

	public native boolean NativeCallback_InterruptionChanged(boolean bPaused);

	public native boolean NativeCallback_KeyEvent(int controllerNumber, int action, int keyCode, int unicodeChar,
			long eventTime);

	public native void NativeCallback_KeyboardFinished(String text, boolean bCancelled);

	public native void NativeCallback_LanguageSet(String language);

	public native boolean NativeCallback_MotionEvent(int controllerNumber, int action, float hatX, float hatY,
			float axisX, float axisY, float axisZ, float axisRZ, float axisA2, float axisA3, int pointerId,
			long eventTime);

	public native boolean NativeCallback_MouseEvent(int controllerNumber, float x, float y, float relativeX,
			float relativeY, int primaryButton, int secondaryButton, int scroll);

	public native void NativeCallback_MovieFinished();

	public native void NativeCallback_NetworkUpdate(boolean bConnected, boolean bOnWifi, long ipAddress);

	public native void NativeCallback_PostInitUpdate(Surface surface, int width, int height);

	public native void NativeCallback_PostVSync(long frameTimeNanos);

	public native void NativeCallback_Render(int width, int height);

	public native void NativeCallback_SignInChanged(boolean bSignedIn, String playerId, String playerName,
			int playerAge, String[] playerFriends, String playerToken);

	public native boolean NativeCallback_SystemStats(long availableMemory, int cores);

	public native int NativeCallback_nvsiCheckStatusWrapper();

	public native int NativeCallback_nvsiCloseWrapper();

	public native int NativeCallback_nvsiInitWrapper(int mode);

	public native int NativeCallback_nvsiLockWrapper();

	public native int NativeCallback_nvsiPauseWrapper();

	public native int NativeCallback_nvsiResumeWrapper();

	public native int NativeCallback_nvsiUnlockWrapper();

	public native boolean NativeCallback_onPause();

	public native boolean NativeCallback_onResume();

	/**
	 * Opens this app's details page through the market URI scheme, built from the package name.
	 */
	public void GoToOurApp()
	{
		handler.post(new Runnable() {
			public void run()
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);
			}
		});
	}

	/**
	 * Native code learns that the movie finished before the player and the surface are torn down.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.d(TAG, "onCompletion called");
		NativeCallback_MovieFinished();
		StopVideo();
	}

	/**
	 * Called with install progress text; both the text update and the first-message splash reveal
	 * are posted to the UI thread.
	 */
	public void MessageUpdate(String message)
	{
		this.handler.post(new UpdateProgressText(Progress, message));

		if (!bReceivedFirstInstallMessage)
		{
			handler.post(new Runnable() {
				public void run()
				{
					if (InstallSplashScreen != null)
					{
						InstallSplashScreen.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		bReceivedFirstInstallMessage = true;
	}

	/**
	 * Treats a failed or skipped movie exactly like one that completed.
	 */
	@Override
	public void MovieError()
	{
		NativeCallback_MovieFinished();
		StopVideo();
	}

	/**
	 * Compares the language stored at the last pause with the current one. If a language was
	 * stored and it differs, the key is reset to null and the process exits, so the next launch
	 * starts fresh; finish only logs here, so System.exit does the actual exit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		JavaCallback_RestorePurchases();
		mPrefs = getPreferences(Context.MODE_PRIVATE);
		String storedLanguage = mPrefs.getString("language", "null");
		if (storedLanguage.equals("null") || storedLanguage.equals(getResources().getConfiguration().locale.getLanguage())) {
			return;
		}

		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("language", "null");
		edit.commit();
		finish();
		System.exit(0);
	}

	/**
	 * Runs before every onResume; initAudioInput does nothing if a recorder exists and recreates
	 * it after onStop released it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
		mGoogleServicesSignIn.onStart();
		initAudioInput();
	}

	/**
	 * Order matters here: the handler must exist before systemStartupCheck, which either runs
	 * systemInit or posts a dialog, and the save, achievements, multiplayer and sign-in objects
	 * are created last but still before onStart uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		mInputDeviceStates = new SparseArray<InputDeviceState>();

		// Any Throwable, including a missing class or method, leaves mouse extensions switched off
		// instead of failing startup.
		try
		{
			Wrap_NVMouseExtensions.init();
			gf_NVMouseExtensions = true;
		}
		catch (Throwable e)
		{
			gf_NVMouseExtensions = false;
		}

		// Restart the process if the language changed since the last session
		mPrefs = getPreferences(Context.MODE_PRIVATE);
		String storedLanguage = mPrefs.getString("language", "null");
		// Example: a pause stored en and the user then switched the device to de; en differs from
		// de, so the key is reset and the process exits. A stored null, as written by onDestroy,
		// always passes.
		if (!storedLanguage.equals("null") && !storedLanguage.equals(getResources().getConfiguration().locale.getLanguage())) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("language", "null");
			edit.commit();
			finish();
			System.exit(0);
			return;
		}

		// Hardware volume buttons control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		bHasNewMarket = IsNewMarketInstalled();

		handler = new Handler();

		NvSecureInterfaceUtil.getInstance().setActivity(this);

		// Audio device callbacks exist only from API 23, the first level above LOLLIPOP_MR1.
		if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			mAudioManager = (AudioManager) getSystemService (AUDIO_SERVICE);
			if (mAudioManager != null) {
				mDevicesChangedCallback = new AudioDevicesChangedCallback(this);
				if (mDevicesChangedCallback != null) {
					Log.d(TAG, "onCreate:  Calling registerAudioDeviceCallback");
					registerAudioDeviceCallback();
				}
			}
		}

		// Check system information.
		systemStartupCheck();

		// Save game backends
		mSaveGameManager = new SaveGameManager(TAG);

		// Google backend
		mAchievementsManager = new AchievementsManager(TAG, this);
		mMultiplayerManager = new MultiplayerManager(TAG, this);
		mGoogleServicesSignIn = new GoogleServicesSignIn(TAG, this, this, "YOUR_CLIENT_ID.apps.googleusercontent.com");

	}

	/**
	 * Resets the stored language so the next onCreate does not exit, then releases audio input and
	 * runs systemCleanup, which kills the process.
	 */
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("language", "null");
		edit.commit();

		if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && mAudioManager != null)
		{
			Log.d(TAG, "onDestroy:  calling unregisterAudioDeviceCallback");
			unregisterAudioDeviceCallback();
			mAudioManager = null;
			mDevicesChangedCallback = null;
		}

		releaseAudioInput();
		super.onDestroy();
		systemCleanup();
		NativeCallback_nvsiCloseWrapper();
	}

	/**
	 * bAppStopping is raised around SetInterruption so the pause goes through even while a game
	 * services screen is showing; the paused check stops it pausing twice after onPause.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
		bAppStopping = true;
		releaseAudioInput();
		mGoogleServicesSignIn.onStop();
		if (mAchievementsManager.isShowingAchievements())
			mAchievementsManager.resetShowingAchievements();

		if (!paused) {
			SetInterruption(true);
		}
		bAppStopping = false;
	}

	/**
	 * Re-registers for device changes and rebuilds the tracked devices for every id present now,
	 * restarts capture that was running before onStop, resumes native code, and then asks
	 * SetInterruption to resume, which only happens if the window also has focus.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		Log.d(TAG, "onResume");
		bAppActive = true;
		mInputManager.registerInputDeviceListener(this, null);

		printMemoryInfo();

		for (int id : mInputManager.getInputDeviceIds())
		{
			getInputDeviceState(id);
		}

		if (mIsRecording) {
			JavaCallback_StartVoiceRecording();
		}

		NativeCallback_onResume();
		SetInterruption(false);
	}

	/**
	 * Closes an open text dialog first so its result reaches native code, stops device
	 * notifications, pauses native code, and then halts media and drops the wake lock through
	 * SetInterruption.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");
		if (bKeyboardOpen)
		{
			CloseInputDialog();
		}

		bAppActive = false;
		mInputManager.unregisterInputDeviceListener(this);

		printMemoryInfo();

		NativeCallback_onPause();
		SetInterruption(true);
	}

	/**
	 * Pauses as soon as the user navigates away, which comes before onPause.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		SetInterruption(true);
	}

	/**
	 * Asks native code for a full garbage collection on every low-memory signal.
	 */
	@Override
	public void onLowMemory()
	{
		Log.d(TAG, "onLowMemory called");
		printMemoryInfo();
		NativeCallback_ForceGarbageCollection(true);
	}

	/**
	 * The branches test from the highest level down, so each level logs its nearest named
	 * threshold: 15 matches TRIM_MEMORY_RUNNING_CRITICAL and 70 matches TRIM_MEMORY_MODERATE.
	 * Every level, named or not, still forces a full native garbage collection.
	 */
	@Override
	public void onTrimMemory(int level)
	{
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
	 * Reinitializes audio recording when an audio input device is added or removed.
	 */
	private final class AudioDevicesChangedCallback extends AudioDeviceCallback {
		private Activity mActivity;

		public AudioDevicesChangedCallback(Activity activity) {
			mActivity = activity;
		}

		/**
		 * Tears capture down and rebuilds it so it binds to the current input device. The
		 * requested flag is saved because JavaCallback_StopVoiceRecording clears it. Without
		 * microphone permission the restart waits for onRequestPermissionsResult, which re-runs
		 * initAudioInput and restarts capture if it was requested.
		 */
		private void reinitializeAudioRecording() {
			boolean bIsRecordingRequestedPriorToAudioReset = mIsRecordingRequested;  // JavaCallback_StopVoiceRecording sets mIsRecordingRequested = false
			JavaCallback_StopVoiceRecording();
			mIsRecordingRequested = bIsRecordingRequestedPriorToAudioReset;
			releaseAudioInput();
			if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "reinitializeAudioRecording:  requesting audio permission");
				// Request permission from the user to use the microphone.
				ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_PERMISSION);
			}
			else {
				initAudioInput();
				if (mIsRecordingRequested) {
					JavaCallback_StartVoiceRecording();
				}
			}
		}

		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
			AudioDeviceInfo info = null;
			// Reinitializes once per callback, at the first device that can capture; changes that
			// involve only output devices are ignored.
			for (int i = 0; i < addedDevices.length; i++) {
				info = addedDevices[i];
				if (info.isSource()) {
					Log.d(TAG, "AudioDevicesChangedCallback: Recoding Device Added: " + info.getProductName());
					reinitializeAudioRecording();
					break;
				}
			}
		}

		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
			AudioDeviceInfo info = null;
			for (int i = 0; i < removedDevices.length; i++) {
				info = removedDevices[i];
				if (info.isSource()) {
					Log.d(TAG, "AudioDevicesChangedCallback: Recording Device Removed: " + info.getProductName());
					reinitializeAudioRecording();
					break;
				}
			}
		}
	}

	/**
	 * Capture worker: it loops until stop lowers mRunning, waits on mIsRecordingCV while not
	 * recording, and otherwise calls GetVoiceData, which blocks until the last frame has been
	 * consumed. Each pass holds the lock.
	 */
	private class GetVoiceDataThread implements Runnable
	{
		/**
		 * volatile, so a stop issued from another thread is seen at the next loop check.
		 */
		private volatile boolean mRunning = true;

		@Override
		public void run()
		{
			Log.d(TAG, "GetVoiceDataThread:  Entering thread");
			while (mRunning)
			{
				lock.lock();
				try
				{
					if (!mIsRecording)
					{
						Log.d(TAG, "GetVoiceDataThread:  Awaiting mIsRecording");
						mIsRecordingCV.await();
					}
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

	/**
	 * Creates the recorder once and returns at once if one exists. It tries each source in
	 * mAudioSources in turn and keeps the first that reaches STATE_INITIALIZED, then attaches gain
	 * control if enabled and available and allocates the 1280-byte frame array and direct buffer.
	 * If none initializes, mAudioRecord stays null and the voice callbacks skip it.
	 */
	public void initAudioInput()
	{
		if (mAudioRecord != null)
		{
			return;
		}

		try
		{
			if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && mAudioManager != null)
			{
				AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
				for (int i = 0; i < devices.length; i++)
				{
					if (devices[i].getProductName() != null)
					{
						Log.d(TAG, "List of audio input devices: " + i + " " + devices[i].getProductName() + ", type:" + devices[i].getType());
					}
					else
					{
						Log.d(TAG, "List of audio input devices: " + i + " type:" + devices[i].getType());
					}
				}
			}

			// ERROR_BAD_VALUE means the format is unsupported and capture is skipped; if the call
			// throws instead, the loop below still runs with the previous minimum, which is 0
			// after a release.
			mMinInBufferSizeinBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelInConfig, mAudioFormat);
			if (mMinInBufferSizeinBytes == AudioRecord.ERROR_BAD_VALUE)
			{
				Log.w(TAG, "Invalid MinBufferSize, unable to initialize audio input: " + mMinInBufferSizeinBytes);
				return;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Error getting MinBufferSize for samplete rate=" + mSampleRateInHz + "Hz channel config="
					+ mChannelInConfig + " and audio format=" + mAudioFormat);
		}

		for (int audioSource : mAudioSources)
		{
			try
			{
				// A source equal to VOICE_RECOGNITION is tried only on API 22 and lower; every
				// other source is tried on any level.
				if (mAndroidBuildVersion <= Build.VERSION_CODES.LOLLIPOP_MR1 || audioSource != MediaRecorder.AudioSource.VOICE_RECOGNITION)
				{
					Log.d(TAG, "Attempting audioRecord init with input audio source=" + audioSource + " sample rate="
							+ mSampleRateInHz + "Hz channel config=" + mChannelInConfig + " audio format="
							+ mAudioFormat + " and buffer size=" + mFrameBufferSize + "(" + mMinInBufferSizeinBytes
							+ ")");
					// The internal buffer is twice the larger of the platform minimum and one
					// frame, so a minimum of 640 bytes gives 2 x 1280 = 2560 bytes.
					mAudioRecord = new AudioRecord(audioSource, mSampleRateInHz, mChannelInConfig, mAudioFormat,
							Math.max(mMinInBufferSizeinBytes, mFrameBufferSize) * 2);
					if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
					{
						if (mEnableAGC && AutomaticGainControl.isAvailable())
						{
							mAGC = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
							if (mAGC != null)
							{
								Log.d(TAG, "AutomaticGainControl enabled");
							}
							else
							{
								Log.w(TAG, "Error enabling AutomaticGainControl");
							}
						}
						Log.d(TAG, "Audio input detected and initialized");
						mAudioRecordByteArray = new byte[mFrameBufferSize];
						mAudioRecordByteBuffer = ByteBuffer.allocateDirect(mFrameBufferSize);
						return;
					}

					// A recorder that fails to initialize is released before the next source is
					// tried.
					Log.w(TAG, "Error initializing input audio.");
					if (mAudioRecord != null)
					{
						mAudioRecord.release();
					}
					mAudioRecord = null;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception in initAudioInput, keep trying." + e.getMessage());
			}
		}
	}

	/**
	 * Can be called with no recorder: it still clears the buffers and the count and signals, so a
	 * worker waiting for a frame to be taken wakes and then finds no recorder.
	 */
	public void releaseAudioInput()
	{
		Log.d(TAG, "Releasing Audio Input");
		if (mAGC != null)
		{
			mAGC.release();
		}
		// The worker uses the record and buffers only while holding the lock.
		lock.lock();
		if (mAudioRecord != null)
		{
			if (mGetVoiceDataThread != null && mGetVoiceDataThreadRunnable != null)
			{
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
		mAudioRecordBufferEmptyCV.signal();
		lock.unlock();
		mMinInBufferSizeinBytes = 0;
	}

	/**
	 * Shows the explanation only when the platform says a rationale is due; Continue asks for the
	 * permission again and Deny just closes it. Returns whether the dialog was shown.
	 */
	public boolean showRecordAudioPermissionRationaleDialog()
	{
		boolean bShown = false;
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
		{
			Log.d(TAG, "showPermissionRationaleDialog");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PermissionRationale_RecordAudio);
			builder.setNegativeButton(R.string.Permissions_Deny, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			final Activity callingActivity = this;
			builder.setPositiveButton(R.string.Permissions_Continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					ActivityCompat.requestPermissions(callingActivity,
							new String[] { Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_PERMISSION);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			bShown = true;
		}
		return bShown;
	}

	/**
	 * Reads the store app's versionName and needs at least version 2.3: 2.3.x and 3.0 pass, 2.2.9
	 * fails. A missing package, fewer than two parts or a part that is not a number returns false.
	 */
	private boolean IsNewMarketInstalled()
	{
		boolean bHasGoodMarketVersion = false;
		final PackageManager manager = getPackageManager();
		try
		{
			PackageInfo finskyInfo = manager.getPackageInfo("com.android.vending", 0);
			String VersionData[] = finskyInfo.versionName.split("\\.");
			if (VersionData.length >= 2)
			{
				int MajorValue = Integer.parseInt(VersionData[0]);
				int MinorValue = Integer.parseInt(VersionData[1]);

				if (MajorValue > 2 || (MajorValue == 2 && MinorValue >= 3))
				{
					bHasGoodMarketVersion = true;
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Couldn't find market on the phone...");
		}

		return bHasGoodMarketVersion;
	}

	/**
	 * Zeroes readings inside the device's flat zone: with a flat of 0.1, 0.05 becomes 0 and -0.2
	 * stays -0.2. Written as a negated >= so that a NaN reading also becomes 0.
	 */
	public float getAdjustedAxisValue(MotionEvent event, InputDevice device, int axisId)
	{
		float AxisValue = event.getAxisValue(axisId);

		// MotionRange can be null; default the flat value to 0.01
		MotionRange range = device.getMotionRange(axisId);
		float FlatValue = range != null ? range.getFlat() : 0.01f;

		if (!(Math.abs(AxisValue) >= FlatValue))
		{
			AxisValue = 0.0f;
		}

		return AxisValue;
	}

	/**
	 * The sign-in helper gets the result first; only when it does not claim it is the result
	 * passed on to the multiplayer manager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
	{
		super.onActivityResult(requestCode, resultCode, dataIntent);
		Log.d(TAG, "onActivityResult: req=" + String.valueOf(requestCode) + ", resp=" + resultCode);

		if (! mGoogleServicesSignIn.onActivityResult(requestCode, resultCode, dataIntent))
		{
			mMultiplayerManager.onActivityResult(requestCode, resultCode, dataIntent);
		}
	}

	/**
	 * Only records whether any network, or Wi-Fi in particular, is connected or connecting; the
	 * flags are set but never cleared here, and the result is always true.
	 */
	public boolean CheckAndInstallFiles(Activity activity, String path, AssetManager assets, int version)
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connManager != null)
		{
			NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
			if (activeInfo != null && activeInfo.isConnectedOrConnecting())
			{
				bIsOnline = true;
			}

			NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnectedOrConnecting())
			{
				bIsOnWifi = true;
			}
		}
		return true;
	}

	/**
	 * Reports a crash marker only once: finding it deletes it, so the next start reports no crash
	 * unless WriteCrash runs again.
	 */
	boolean CheckStartupCrash()
	{
		String CrashFilePath = UE3ExternalStoragePath + CrashFile;
		File CFile = new File(CrashFilePath);
		if (CFile.exists())
		{
			Log.d(TAG, "Detected Crash File");
			CFile.delete();
			return true;
		}

		return false;
	}

	/**
	 * Writes a one-byte marker file; any failure is ignored silently.
	 */
	void WriteCrash()
	{
		try
		{
			Log.d(TAG, "Writting Crash File");
			String CrashFilePath = UE3ExternalStoragePath + CrashFile;
			File CFile = new File(CrashFilePath);
			OutputStream Out = new FileOutputStream(CFile);
			Out.write(1);
			Out.close();
		}
		catch (Exception e)
		{

		}
	}

	// Logs the free external storage space and the graphics path
	public void CheckFileIntegrity()
	{
		long bytesAvailable = 0;

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Casting before multiplying keeps large volumes from overflowing int: 4096-byte blocks x
		// 262144 free blocks = 1073741824 bytes, logged as 1024 MB.
		bytesAvailable = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
		Log.d(TAG, "Avaliable Space(MBs):" + (int) (bytesAvailable / (1024 * 1024)));
		Log.d(TAG, "GraphicsType:" + NativeCallback_GetGraphicsPath());
	}

	public void VerifyInstallSplash()
	{
		InstallSplashScreen.invalidate();
		Progress.invalidate();
	}

	/**
	 * Marks the coming focus gain as caused by the dialog before dismissing it; InputDialog must
	 * have been shown at least once.
	 */
	protected void CloseInputDialog()
	{
		bFocusGainedFromInputDialog = true;
		InputDialog.dismiss();
		bKeyboardOpen = false;
	}

	public Handler GetHandler()
	{
		return this.handler;
	}

	/**
	 * Derives the connection flags from the active network and sends them, with an IPv4 address,
	 * to native code whenever the connectivity service is available. Wi-Fi takes its address from
	 * WifiInfo and other networks from interface enumeration; a network that is still connecting
	 * keeps its Wi-Fi flag but sends address 0 and not fully connected.
	 */
	public void UpdateNetworkStatus()
	{
		long IPAddress = 0;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if (connManager != null)
		{
			NetworkInfo info = connManager.getActiveNetworkInfo();

			if (info != null && info.isConnectedOrConnecting())
			{
				bIsOnWifi = info.getType() == ConnectivityManager.TYPE_WIFI;

				if (info.isConnected())
				{
					bIsFullyConnected = true;
					if (info.getType() == ConnectivityManager.TYPE_WIFI)
					{
						WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = manager.getConnectionInfo();
						IPAddress = wifiInfo.getIpAddress();
					}
					else
					{
						IPAddress = getLocalIpAddressAsLong();
						bIsOnWifi = false;
					}
				}
				else
					bIsFullyConnected = false;
			}
			else
			{
				bIsOnWifi = false;
				bIsFullyConnected = false;
			}

			NativeCallback_NetworkUpdate(bIsFullyConnected, bIsOnWifi, IPAddress);
		}
	}

	// Returns the first line of the stream, or the default string if there is none. Closes the stream.
	static String ReadFileServingPath(InputStream is, String defaultString)
	{
		StringBuilder builder = new StringBuilder();
		boolean foundData = false;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String inputLine = in.readLine();
			if (inputLine != null)
			{
				foundData = true;
				builder.append(inputLine);
			}
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// An empty stream gives the default, and so does an I/O error raised before any line was
		// read.
		String val = foundData ? builder.toString() : defaultString;
		return val;
	}

	// Returns the MemTotal line of the given meminfo file
	public static String ReadMemFileToString(File file)
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null)
			{
				if (line.indexOf("MemTotal") != -1)
				{
					builder = builder.append(line);
					break;
				}
			}
			br.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Returns an empty string when no line contains MemTotal or when the file cannot be read.
		String val = builder.toString();
		return val;
	}

	/**
	 * Reads the whole file in 1024-character chunks; on an error it returns whatever was read so
	 * far, which may be empty.
	 */
	public String readFileAsString(String filePath)
	{
		StringBuffer fileData = new StringBuffer(8096);
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(filePath), 8096);
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1)
			{
				fileData.append(String.valueOf(buf, 0, numRead));
				buf = new char[1024];
			}
			reader.close();
		}
		catch (Exception e)
		{
			Log.d(TAG, "Failed readFileAsString " + filePath);
		}
		return fileData.toString();
	}

	/**
	 * A running video is stopped rather than paused and is reported finished through MovieError;
	 * music is only paused so RestoreMedia can continue it. Each part has its own try, so one
	 * failure does not block the other.
	 */
	public void HaltMedia()
	{
		try
		{
			if (mediaPlayer != null)
			{
				// This surface may no longer be valid, so we cant let a video keep playing
				MovieError();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Failed Pause Movie " + e.getMessage());
		}

		try
		{
			if (songPlayer != null)
			{
				songPlayer.pause();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Failed HaltMusic " + e.getMessage());
		}
	}

	/**
	 * Starts this package's launch intent with CLEAR_TOP; a missing launch intent throws and is
	 * only logged.
	 */
	public void RelaunchApp()
	{
		try
		{
			Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mStartActivity);
		}
		catch (Exception e)
		{
			Log.d(TAG, "RelaunchApp: " + e.getMessage());
		}
	}

	public void RestoreMedia()
	{
		try
		{
			if (mediaPlayer != null)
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
			if (songPlayer != null)
			{
				songPlayer.start();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Failed RestoreMusic " + e.getMessage());
		}
	}

	/**
	 * Central pause and resume switch. Pausing, once, removes the painter runnable, halts media,
	 * tells native code, stores the current language for the onCreate and onRestart check, and
	 * drops the screen wake lock. Resuming happens only when paused and the window has focus: it
	 * takes a new SCREEN_DIM wake lock, restores media and tells native code. So an onResume
	 * without focus stays paused until onWindowFocusChanged(true).
	 */
	public void SetInterruption(boolean pauseGame)
	{
		// Don't pause while the inbox, achievements or sign-in UI is showing
		if (pauseGame && !bAppStopping)
		{
			if (mMultiplayerManager.isShowingInboxOrInvite() || mAchievementsManager.isShowingAchievements()
					|| mGoogleServicesSignIn.isShowingSignIn())
				return;
		}
		else if (mAchievementsManager.isShowingAchievements())
		{
			// Reached on every resume request and on pauses made during onStop; either way the
			// achievements-showing flag is cleared.
			mAchievementsManager.resetShowingAchievements();
		}

		Log.d(TAG, "SetInterruption: PauseGame = " + pauseGame + ";  currentlyPaused = " + paused);
		if (pauseGame && !paused)
		{
			handler.removeCallbacks(painter);

			paused = true;
			HaltMedia();

			// If native code returns false for the pause, the process ends immediately and the
			// rest of this method never runs.
			if (!NativeCallback_InterruptionChanged(true))
			{
				Log.d(TAG, "Killing process");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("language", getResources().getConfiguration().locale.getLanguage());
			edit.commit();

			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}
		}

		if (!pauseGame && paused && bWindowHasFocus)
		{
			paused = false;

			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}

			PowerManager powers = (PowerManager) getSystemService(POWER_SERVICE);
			CurrentLock = powers.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ScreenUp");
			CurrentLock.acquire();

			RestoreMedia();
			handler.post(painter);

			NativeCallback_InterruptionChanged(false);
		}
	}

	/**
	 * Acts only when mouse extensions loaded in onCreate; otherwise the cursor request is dropped.
	 */
	public void setMouseVisibility(boolean bShow)
	{
		if (gf_NVMouseExtensions)
		{
			bCursorVisibility = bShow;
			Wrap_NVMouseExtensions.setCursorVisibility(mInputManager, bCursorVisibility);
		}
	}

	/**
	 * Focus loss while the text dialog is open is ignored, and the single focus gain after
	 * CloseInputDialog is swallowed and clears bFocusGainedFromInputDialog. Example: the dialog
	 * opens (loss ignored), closes (flag set), focus returns (swallowed, flag reset), so text
	 * entry never pauses and resumes the game. Any other change refreshes the network state,
	 * pauses or resumes, and reapplies the immersive flags when focus returns.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (!bKeyboardOpen || hasFocus)
		{
			if (!bFocusGainedFromInputDialog || !hasFocus)
			{
				Log.d(TAG, "onWindowFocusChanged " + hasFocus);

				UpdateNetworkStatus();

				bWindowHasFocus = hasFocus;

				SetInterruption(!hasFocus);

				if (PrimaryGPUView != null && hasFocus)
				{
					Log.d(TAG, "Forcing content view");
					handler.post(new Runnable() {
						public void run()
						{
							PrimaryGPUView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					});
				}
			}
			else
				bFocusGainedFromInputDialog = false;
		}
	}

	/**
	 * Forwards mouse events only when mouse extensions loaded. A button is sent as 1 when held, 0
	 * when not, and 2 when this up or release event lets it go. Example: previous state primary
	 * only, then ACTION_UP, gives primary 2; with both held before and only secondary still held,
	 * primary gets 2. Relative Y is negated and vertical scroll is truncated to int.
	 */
	public boolean handleMouseEvents(MotionEvent event)
	{
		boolean bReturn = false;
		if (event.getDevice() != null)
		{
			if (event.isFromSource(InputDevice.SOURCE_MOUSE) && gf_NVMouseExtensions)
			{
				int mouseControllerNumber = event.getDevice().getControllerNumber();
				int triggeredButtonState = event.getButtonState();
				int mousePrimaryButton = (triggeredButtonState & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 0;
				int mouseSecondaryButton = (triggeredButtonState & MotionEvent.BUTTON_SECONDARY) != 0 ? 1 : 0;

				// Report button releases as state 2
				if (event.getActionMasked() == MotionEvent.ACTION_UP ||
						event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE)
				{
					switch (previousButtonState)
					{
					case MotionEvent.BUTTON_PRIMARY:
						mousePrimaryButton = 2;
						break;
					case MotionEvent.BUTTON_SECONDARY:
						mouseSecondaryButton = 2;
						break;
					}

					if ((previousButtonState & MotionEvent.BUTTON_PRIMARY) != 0 &&
							(previousButtonState & MotionEvent.BUTTON_SECONDARY) != 0)
					{
						switch (triggeredButtonState)
						{
						case MotionEvent.BUTTON_PRIMARY:
							mouseSecondaryButton = 2;
							break;
						case MotionEvent.BUTTON_SECONDARY:
							mousePrimaryButton = 2;
							break;
						}
					}
				}

				previousButtonState = triggeredButtonState;

				float relativeXMove = event.getAxisValue(Wrap_NVMouseExtensions.getAxisRelativeX(), 0);
				float relativeYMove = -event.getAxisValue(Wrap_NVMouseExtensions.getAxisRelativeY(), 0);
				float hAxis = event.getAxisValue(MotionEvent.AXIS_X, 0);
				float vAxis = event.getAxisValue(MotionEvent.AXIS_Y, 0);
				float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL, 0);

				bReturn = NativeCallback_MouseEvent(mouseControllerNumber, hAxis, vAxis, relativeXMove, relativeYMove,
						mousePrimaryButton, mouseSecondaryButton, (int) vscroll);
			}
		}

		return bReturn;
	}

	/**
	 * Acts only while no text dialog is open and the event has a device. Joystick moves go to
	 * native code with dead-zone-adjusted hat, stick and trigger axes, every event is also offered
	 * to handleMouseEvents, and the results are ORed with the base class result.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		boolean bProcessed = super.onGenericMotionEvent(event);

		if (!bKeyboardOpen && event.getDevice() != null)
		{
			int controllerNumber = event.getDevice().getControllerNumber();
			if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)
					&& event.getAction() == MotionEvent.ACTION_MOVE)
			{
				InputDevice device = event.getDevice();

				// For a move event the pointer index bits are 0, so this is the first pointer's
				// ID.
				int pointerId = event.getPointerId(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				float ltrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_LTRIGGER);
				float rtrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_RTRIGGER);

				// Controllers without trigger axes report the triggers as gas and brake
				boolean LTriggerFound = false;
				boolean RTriggerFound = false;
				for (InputDevice.MotionRange range : device.getMotionRanges())
				{
					if (range.isFromSource(InputDevice.SOURCE_JOYSTICK))
					{
						if (range.getAxis() == MotionEvent.AXIS_LTRIGGER)
						{
							LTriggerFound = true;
						}
						if (range.getAxis() == MotionEvent.AXIS_RTRIGGER)
						{
							RTriggerFound = true;
						}
					}
				}

				// If either trigger axis is missing, both triggers are read from the gas axis
				// (right) and the brake axis (left) instead.
				if (!LTriggerFound || !RTriggerFound)
				{
					rtrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_GAS);
					ltrigger = getAdjustedAxisValue(event, device, MotionEvent.AXIS_BRAKE);
				}

				bProcessed |= NativeCallback_MotionEvent(	controllerNumber, event.getAction(),
															getAdjustedAxisValue(event, device, MotionEvent.AXIS_HAT_X),
															getAdjustedAxisValue(event, device, MotionEvent.AXIS_HAT_Y),
															getAdjustedAxisValue(event, device, MotionEvent.AXIS_X),
															getAdjustedAxisValue(event, device, MotionEvent.AXIS_Y),
															getAdjustedAxisValue(event, device, MotionEvent.AXIS_Z),
															getAdjustedAxisValue(event, device, MotionEvent.AXIS_RZ),
															ltrigger, rtrigger, pointerId, event.getEventTime());
			}
			bProcessed |= handleMouseEvents(event);
		}
		return bProcessed;
	}

	/**
	 * Touches go to native code only when the base class did not consume them and no text dialog
	 * is open. The pointer index in the action's upper bits selects the pointer: 0x0105 is
	 * POINTER_DOWN for index 1, sent as ACTION_DOWN with that pointer's ID and position. A move
	 * sends one event per pointer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bProcessed = super.onTouchEvent(event);

		if (!bKeyboardOpen)
		{
			if (!bProcessed)
			{
				int ev = event.getAction();
				int action = ev & MotionEvent.ACTION_MASK;

				switch (action)
				{
				// Pointer down events are reported as ACTION_DOWN
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					final int pointerDown = ev >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					final int touchIDDown = event.getPointerId(pointerDown);
					bProcessed |= NativeCallback_InputEvent(	MotionEvent.ACTION_DOWN, (int) event.getX(pointerDown),
																(int) event.getY(pointerDown), touchIDDown, event.getEventTime());
					break;
				// Pointer up events are reported as ACTION_UP
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					final int pointerUp = ev >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					final int touchIDUp = event.getPointerId(pointerUp);
					bProcessed |= NativeCallback_InputEvent(	MotionEvent.ACTION_UP, (int) event.getX(pointerUp), (int) event
																.getY(pointerUp), touchIDUp, event.getEventTime());
					break;
				case MotionEvent.ACTION_MOVE:
					for (int a = 0; a < event.getPointerCount(); a++)
					{
						bProcessed |= NativeCallback_InputEvent(	MotionEvent.ACTION_MOVE, (int) event.getX(a),
																	(int) event.getY(a), event.getPointerId(a), event.getEventTime());
					}
					break;
				default:
					final int pointerOther = ev >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					final int touchIDOther = event.getPointerId(pointerOther);
					bProcessed |= NativeCallback_InputEvent(	action, (int) event.getX(pointerOther),
																(int) event.getY(pointerOther), touchIDOther, event.getEventTime());
					break;
				}
			}
			bProcessed |= handleMouseEvents(event);
		}

		return bProcessed;
	}

	/**
	 * True only if the device reports every listed key; an empty list gives true.
	 */
	private static boolean hasGamepadKeys(InputDevice device, int... keys)
	{
		boolean[] flags = device.hasKeys(keys);
		for (boolean flag : flags)
			if (!flag)
				return false;
		return true;
	}

	/**
	 * Requires a controller number, the face, shoulder, stick-click and BACK keys, the hat and
	 * both stick axes, and analog triggers.
	 */
	private static boolean isSuitableGamepad(InputDeviceState state)
	{
		InputDevice device = state.getDevice();
		if (device.getControllerNumber() == 0)
			return false;

		if (!hasGamepadKeys(device, KeyEvent.KEYCODE_BUTTON_THUMBL,
				KeyEvent.KEYCODE_BUTTON_THUMBR,
				KeyEvent.KEYCODE_BUTTON_X,
				KeyEvent.KEYCODE_BUTTON_A,
				KeyEvent.KEYCODE_BUTTON_Y,
				KeyEvent.KEYCODE_BUTTON_B,
				KeyEvent.KEYCODE_BUTTON_R1,
				KeyEvent.KEYCODE_BUTTON_L1,
				KeyEvent.KEYCODE_BACK))
			return false;

		if (!state.hasAxes(MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
				MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ))
			return false;

		// need analog triggers, either as trigger or as gas/brake axes
		return state.hasAxes(MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER)
				|| state.hasAxes(MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE);
	}

	/**
	 * Input devices state.
	 */
	private static class InputDeviceState
	{
		private final InputDevice mDevice;
		private final int[] mAxes;
		private final float[] mAxisValues;
		private final SparseIntArray mKeys;

		/**
		 * Two passes over the motion ranges: the first counts joystick-source axes to size the
		 * arrays, the second records their IDs in range order; all values start at 0.
		 */
		public InputDeviceState(final InputDevice device)
		{
			mDevice = device;
			int numAxes = 0;
			List<MotionRange> ranges = device.getMotionRanges();
			for (MotionRange range : ranges)
			{
				if (range.isFromSource(InputDevice.SOURCE_JOYSTICK))
				{
					numAxes++;
				}
			}

			mAxes = new int[numAxes];
			mAxisValues = new float[numAxes];
			int i = 0;
			for (MotionRange range : ranges)
			{
				if (range.isFromSource(InputDevice.SOURCE_JOYSTICK))
				{
					mAxes[i++] = range.getAxis();
				}
			}

			mKeys = new SparseIntArray();
		}

		/**
		 * Updates the state of keys and axes for the given input device.
		 */
		public boolean onKeyDown(final KeyEvent event)
		{
			final int keyCode = event.getKeyCode();
			if (isGameKey(keyCode))
			{
				// Repeats are consumed but do not change state; only the first press sets the key
				// to 1.
				if (event.getRepeatCount() == 0)
				{
					final String symbolicName = KeyEvent.keyCodeToString(keyCode);
					mKeys.put(keyCode, 1);
					Log.i(TAG, mDevice.getName() + " - Key Down: " + symbolicName);
				}
				return true;
			}

			return false;
		}

		public boolean onKeyUp(final KeyEvent event)
		{
			final int keyCode = event.getKeyCode();
			if (isGameKey(keyCode))
			{
				// Only keys seen before are set back to 0, so an up with no earlier down adds no
				// entry but is still consumed.
				final int index = mKeys.indexOfKey(keyCode);
				if (index >= 0)
				{
					final String symbolicName = KeyEvent.keyCodeToString(keyCode);
					mKeys.put(keyCode, 0);
					Log.i(TAG, mDevice.getName() + " - Key Up: " + symbolicName);
				}
				return true;
			}

			return false;
		}

		/**
		 * Stores the current value of each tracked axis at the same index as mAxes, and logs every
		 * axis with its batched history samples, oldest first, before the current value.
		 */
		public boolean onJoystickMotion(final MotionEvent event)
		{
			final StringBuilder sb = new StringBuilder();
			sb.append(mDevice.getName()).append(" - Joystick Motion:\n");

			final int historySize = event.getHistorySize();

			for (int i = 0; i < mAxes.length; i++)
			{
				final int axis = mAxes[i];
				final float value = event.getAxisValue(axis);
				mAxisValues[i] = value;
				sb.append("  ").append(MotionEvent.axisToString(axis)).append(": ");

				for (int j = 0; j < historySize; j++)
				{
					sb.append(event.getHistoricalAxisValue(axis, j)).append(", ");
				}

				sb.append(value).append("\n");
			}

			Log.i(TAG, sb.toString());

			return true;
		}

		public InputDevice getDevice()
		{
			return mDevice;
		}

		public int getKeyCount()
		{
			return mKeys.size();
		}

		/**
		 * Indexes are positions in the key array, which is sorted by key code, not key codes
		 * themselves; getKeyCode maps a position back to its code.
		 */
		public int getKeyCode(final int keyIndex)
		{
			return mKeys.keyAt(keyIndex);
		}

		public boolean isKeyPressed(final int keyIndex)
		{
			return mKeys.valueAt(keyIndex) != 0;
		}

		public int getAxisCount()
		{
			return mAxes.length;
		}

		public int[] getAxes()
		{
			return mAxes;
		}

		public int getAxis(int i)
		{
			return mAxes[i];
		}

		public float getAxisValue(final int axisIndex)
		{
			return mAxisValues[axisIndex];
		}

		/**
		 * D-pad directions, D-pad center and space count as game keys in addition to every key the
		 * platform classes as a gamepad button.
		 */
		private static boolean isGameKey(final int keyCode)
		{
			boolean result = false;
			// special case for keys that want to be considered to be part of the game
			// but are not defined as part of the gamepad controls
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_SPACE:
					result = true;
				break;
				default:
					result = KeyEvent.isGamepadButton(keyCode);
					break;
			}
			return result;
		}

		/**
		 * True only if every requested axis is among the device's joystick axes; calling it with
		 * no axes gives true.
		 */
		public boolean hasAxes(final int... axes)
		{
			for (final int a : axes)
			{
				boolean found = false;
				for (final int axis : mAxes)
				{
					if (axis == a)
					{
						found = true;
						break;
					}
				}

				if (!found)
					return false;
			}

			return true;
		}
	}

	// Implementation of the API methods.
	@Override
	public void onInputDeviceAdded(int deviceId)
	{
		// Creates or reuses the tracked state and reports the device to native code as connected,
		// with its controller number and type.
		InputDeviceState state = getInputDeviceState(deviceId);
		Log.i(TAG, "Device added: " + state.getDevice());
		NativeCallback_DeviceEvent(	state.getDevice().getControllerNumber(),
									getInputDeviceType(state.getDevice()), true);
	}

	@Override
	public void onInputDeviceChanged(int deviceId)
	{
		// A change is reported as a disconnect followed by a connect, with the state rebuilt in
		// between so new axes and controller numbers are picked up; devices not being tracked are
		// ignored.
		InputDeviceState state = mInputDeviceStates.get(deviceId);

		if (state != null)
		{
			NativeCallback_DeviceEvent(	state.getDevice().getControllerNumber(),
										getInputDeviceType(state.getDevice()), false);
			mInputDeviceStates.delete(deviceId);
			state = getInputDeviceState(deviceId);
			Log.i(TAG, "Device changed: " + state.getDevice());
			NativeCallback_DeviceEvent(	state.getDevice().getControllerNumber(),
										getInputDeviceType(state.getDevice()), true);
		}
	}

	@Override
	public void onInputDeviceRemoved(int deviceId)
	{
		// The state is removed before native code is told, so gamepad queries made in response no
		// longer see the device.
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state != null)
		{
			Log.i(TAG, "Device removed: " + state.getDevice());
			mInputDeviceStates.delete(deviceId);
			NativeCallback_DeviceEvent(	state.getDevice().getControllerNumber(),
										getInputDeviceType(state.getDevice()), false);
		}
	}

	/**
	 * Returns the tracked state, creating it from InputManager on first use; returns null if the
	 * system no longer knows the id.
	 */
	private InputDeviceState getInputDeviceState(final int deviceId)
	{
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state == null)
		{
			final InputDevice device = mInputManager.getInputDevice(deviceId);
			if (device != null)
			{
				state = new InputDeviceState(device);
				mInputDeviceStates.put(deviceId, state);
				Log.i(TAG, "Device enumerated: " + state.getDevice());
				Log.i(TAG, "Device Controler Num: " + state.getDevice().getControllerNumber());
				Log.i(TAG, "Is suitable gamepad: " + isSuitableGamepad(state));
				Log.i(TAG, "Has Start button: " + hasGamepadKeys(state.getDevice(), KeyEvent.KEYCODE_BUTTON_START));
				return state;
			}
		}
		else
		{
			return state;
		}
		return null;
	}

	// Device type reported to native code: 2 for alphabetic keyboards, 5 for NVIDIA devices, 4 otherwise
	private int getInputDeviceType(InputDevice dev)
	{
		// The name-prefix and vendor-id check runs last, so a match gives 5 even for an alphabetic
		// keyboard.
		int type = (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) ? 2 : 4;
		if (dev != null && (dev.getName().startsWith("NVIDIA") || dev.getVendorId() == 2389))
		{
			type = 5;
		}
		return type;
	}

	/**
	 * Entry point for KeyEvent.Callback.onKeyDown
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// While the text dialog is open, keys get default handling. Otherwise MENU and SEARCH are
		// swallowed, volume keys are left to the system, and other keys from a real device go to
		// native code, falling back to default handling when native code declines; keys without a
		// device are reported unhandled.
		boolean bProcessed = false;

		if (bKeyboardOpen)
		{
			bProcessed = super.onKeyDown(keyCode, event);
		}
		else
		{
			if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH)
			{
				bProcessed = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				// Leave volume keys unhandled so the system changes the volume
			}
			else
			{
				if (event.getDevice() != null)
				{
					final int controllerNumber = event.getDevice().getControllerNumber();

					bProcessed = NativeCallback_KeyEvent(	controllerNumber, event.getAction(), keyCode,
															event.getUnicodeChar(), event.getEventTime());

					if (!bProcessed)
					{
						bProcessed = super.onKeyDown(keyCode, event);
					}
				}
			}
		}

		return bProcessed;
	}

	/**
	 * Entry point for KeyEvent.Callback.onKeyUp
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		// Works like onKeyDown, except that BACK during a movie stops it through MovieError, and
		// BACK otherwise goes only to native code, so the default back handling is never reached
		// from here.
		boolean bProcessed = false;

		if (bKeyboardOpen)
		{
			bProcessed = super.onKeyUp(keyCode, event);
		}
		else
		{
			if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH)
			{
				bProcessed = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				// Leave volume keys unhandled so the system changes the volume
			}
			else if (bIsMoviePlaying && keyCode == KeyEvent.KEYCODE_BACK)
			{
				MovieError();
				bProcessed = true;
			}
			else
			{
				if (event.getDevice() == null)
				{
					bProcessed = false;
				}
				else
				{
					final int controllerNumber = event.getDevice().getControllerNumber();

					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						bProcessed = NativeCallback_KeyEvent(	controllerNumber, event.getAction(), keyCode,
																event.getUnicodeChar(), event.getEventTime());
					}
					else
					{
						bProcessed = NativeCallback_KeyEvent(	controllerNumber, event.getAction(), keyCode,
																event.getUnicodeChar(), event.getEventTime());
						if (!bProcessed)
						{
							bProcessed = super.onKeyUp(keyCode, event);
						}
					}
				}
			}
		}

		return bProcessed;
	}

	// Plays a looping song from storage or the assets on the UI thread
	public void PlaySong(final String triggeredSongPath)
	{
		// StopSong posts its teardown first and the handler runs posts in order, so the old player
		// is released before the new one is created.
		StopSong();

		handler.post(new Runnable() {
			public void run()
			{
				if (GlobalMusicVolume == 0.0f)
				{
					Log.d(TAG, "No Volume skipping song");
					return;
				}

				try
				{
					songPlayer = new MediaPlayer();

					// Check Storage
					String externalSongPath = UE3ExternalStoragePath + triggeredSongPath;
					File file = new File(externalSongPath);

					// A song file in storage takes precedence over an asset with the same path.
					if (file.exists())
					{
						songPlayer.setDataSource(externalSongPath);
						Log.d(TAG, "Starting song(from Storage): " + externalSongPath);
					}
					else
					{
						// Check Assets
						AssetManager am = getAssets();
						try
						{
							AssetFileDescriptor afd = am.openFd(triggeredSongPath);
							songPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();

							Log.d(TAG, "Starting song(from Assets): " + triggeredSongPath);
						}
						catch (Exception e)
						{
							Log.d(TAG, "EXCEPTION - Failed Finding song in scard & assets: " + triggeredSongPath);
						}
					}

					// If neither source was set, prepare throws and the outer catch logs it.
					songPlayer.prepare();
					songPlayer.setLooping(true);
					songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
					songPlayer.start();
				}
				catch (Exception e)
				{
					Log.d(TAG, "EXCEPTION - Couldn't start song: " + triggeredSongPath);
				}
			}
		});
	}

	/**
	 * Releases the player even when stop throws, and nulls the field so later volume updates skip
	 * it.
	 */
	public void StopSong()
	{
		handler.post(new Runnable() {
			public void run()
			{
				if (songPlayer != null)
				{
					try
					{
						if (songPlayer.isPlaying())
						{
							songPlayer.stop();
						}
					}
					catch (Exception e)
					{
						Log.d(TAG, "EXCEPTION - song acting up: " + e.getMessage());
					}
					songPlayer.release();
					songPlayer = null;
				}
			}
		});
	}

	// Creates a video surface and starts the player once the surface exists
	public void StartVideo(final String triggeredMoviePath)
	{
		// Stopping first posts the teardown of any previous video ahead of the new surface.
		StopVideo();
		bIsMoviePlaying = true;

		// Fetch the movie, if can't find it close now
		File file;
		// A file in storage counts as found without checking the assets; only when it is absent is
		// the asset opened and closed as a probe.
		boolean bFoundFile = true;

		file = new File(UE3ExternalStoragePath + triggeredMoviePath);
		if (!file.exists())
		{
			AssetManager am = getAssets();
			try
			{
				am.openFd(triggeredMoviePath).close();
				bFoundFile = true;
			}
			catch (Exception e)
			{
				bFoundFile = false;
			}
		}

		// A missing movie finishes at once, so native code does not wait for a video that cannot
		// play.
		if (!bFoundFile)
		{
			Log.d(TAG, "EXCEPTION - Failed to find video!!! " + UE3ExternalStoragePath + triggeredMoviePath);
			bIsMoviePlaying = false;
			NativeCallback_MovieFinished();
			return;
		}

		// Waits on the calling thread for the previous preparation thread before a new player is
		// built.
		if (MoviePrepareThread != null)
		{
			try
			{
				MoviePrepareThread.join();
			}
			catch (Exception e)
			{
				Log.d(TAG, "EXCEPTION - Couldnt join movie thread!!!");
			}
			MoviePrepareThread = null;
		}

		final UE3JavaApp activity = this;
		handler.post(new Runnable() {
			public void run()
			{
				videoView = new SurfaceView(activity);
				// Keeps the video surface drawn above the game surface.
				videoView.setZOrderOnTop(true);

				SurfaceHolder holder = videoView.getHolder();
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				holder.addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
					{
						Log.d(TAG, "StartVideo.surfaceChanged called");
					}

					@Override
					public void surfaceCreated(SurfaceHolder holder)
					{
						Log.d(TAG, "StartVideo.surfaceCreated called");
						// Builds the player only for this view's own holder and only once; a stale
						// or repeated surfaceCreated does nothing.
						if (videoView != null && mediaPlayer == null && holder == videoView.getHolder())
						{
							try
							{
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.reset();

								// Check Storage
								String externalVideoPath = UE3ExternalStoragePath + triggeredMoviePath;
								File file = new File(externalVideoPath);

								if (file.exists())
								{
									mediaPlayer.setDataSource(externalVideoPath);
									Log.d(TAG, "Starting video(from Storage): " + externalVideoPath);
								}
								else
								{
									// Check Assets
									AssetManager am = getAssets();
									try
									{
										AssetFileDescriptor afd = am.openFd(triggeredMoviePath);
										mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
												afd.getLength());
										afd.close();

										Log.d(TAG, "Starting video(from Assets): " + triggeredMoviePath);
									}
									catch (Exception e)
									{
										Log.d(TAG, "EXCEPTION - Failed Finding video in scard & assets: " + triggeredMoviePath);
									}
								}

								mediaPlayer.setDisplay(holder);
								mediaPlayer.setOnCompletionListener(activity);

								// Preparation runs off the UI thread; the activity hears about
								// errors through its MovieUpdateMessage methods and about the end
								// of playback through onCompletion.
								MoviePrepareThread = new Thread(new MoviePreparationThread(mediaPlayer, activity),
										"MoviePrepareThread");

								MoviePrepareThread.start();

							}
							catch (Exception e)
							{
								MovieError();
								Log.d(TAG, "EXCEPTION - Couldn't start video: " + triggeredMoviePath);
							}
						}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder)
					{
						Log.d(TAG, "StartVideo.surfaceDestroyed called");
					}
				});

				ViewGroup.LayoutParams largeParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				// Added over the existing content rather than replacing it, so the game surface
				// stays attached underneath.
				addContentView(videoView, largeParams);
				Log.d(TAG, "Video triggered: " + triggeredMoviePath);
			}
		});
	}

	/**
	 * bIsMoviePlaying drops at once, while releasing the player and removing the view wait for the
	 * UI thread.
	 */
	private void StopVideo()
	{
		bIsMoviePlaying = false;
		handler.post(new Runnable() {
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
					ViewGroup parent = (ViewGroup) videoView.getParent();
					parent.removeView(videoView);
					videoView = null;
				}
			}
		});
	}

	/**
	 * Logs system and process memory usage.
	 */
	private void printMemoryInfo()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// Byte counts are shown in MB by dividing by 1048576; total PSS arrives in KB and is
		// divided by 1024.
		long availableMemory = mi.availMem / 1048576L;
		long physicalMemory = mi.totalMem / 1048576L;
		long threshold = mi.threshold / 1048576L;
		Log.d(TAG, "MemoryInfo:  availMem: " + availableMemory + " MB");
		Log.d(TAG, "MemoryInfo:  totalMem: " + physicalMemory + " MB");
		Log.d(TAG, "MemoryInfo:  threshold: " + threshold + " MB");

		// get memory used in this app
		int[] pids = new int[1];
		pids[0] = android.os.Process.myPid();
		android.os.Debug.MemoryInfo[] mis = activityManager.getProcessMemoryInfo(pids);
		int totalPSS = mis[0].getTotalPss() / 1024;
		Log.d(TAG, "MemoryInfo:  totalPSS: " + totalPSS + " MB used by app");

		String buffer = "";
		try
		{
			FileReader fstream = new FileReader("/proc/meminfo");
			BufferedReader in = new BufferedReader(fstream, 8192);
			for (int i = 0; i < 36; i++)
			{
				buffer = buffer + " " + in.readLine();
			}
			String[] splitBuffer = buffer.split("\\s+");

			int TotalRam = Integer.valueOf(splitBuffer[2]) / 1024;
			int MemFree = Integer.valueOf(splitBuffer[5]) / 1024;
			int Buffers = Integer.valueOf(splitBuffer[8]) / 1024;
			int Cached = Integer.valueOf(splitBuffer[11]) / 1024;
			int Shmem = Integer.valueOf(splitBuffer[14]) / 1024;
			int Slab = Integer.valueOf(splitBuffer[17]) / 1024;
			int ShmemTotal = Integer.valueOf(splitBuffer[56]) / 1024;
			int PageTables = Integer.valueOf(splitBuffer[62]) / 1024;
			int KernelStack = Integer.valueOf(splitBuffer[65]) / 1024;
			int Mapped = Integer.valueOf(splitBuffer[74]) / 1024;
			int VmallocUsed = Integer.valueOf(splitBuffer[77]) / 1024;
			int DirectMap2M = Integer.valueOf(splitBuffer[98]) / 1024;
			// Built only from the values above: MemFree 500, Shmem 20 and PageTables 30 give 490
			// MB of free memory.
			int RealMemFree = MemFree + Shmem - PageTables;
			int UsedRam = Cached + Slab + ShmemTotal + KernelStack + Mapped + VmallocUsed + DirectMap2M + PageTables;
			int LostRam = TotalRam - RealMemFree - UsedRam;

			Log.d(TAG, "MemoryInfo:  " + splitBuffer[4] + " " + MemFree + " MB");
			Log.d(TAG, "MemoryInfo:  TotalRAM: " + TotalRam + " MB");
			Log.d(TAG, "MemoryInfo:  FreeRAM: " + RealMemFree + " MB");
			Log.d(TAG, "MemoryInfo:  UsedRAM: " + UsedRam + " MB");
			Log.d(TAG, "MemoryInfo:  LostRAM: " + LostRam + " MB");
			in.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "MemoryInfo Failed: " + e.getMessage());
		}
	}

	/**
	 * An empty result counts as a denial and brings up the rationale dialog; a grant creates the
	 * recorder and restarts capture if native code had asked for it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult:  " + requestCode + Arrays.toString(permissions) + Arrays.toString(grantResults));
		switch (requestCode) {
			case RECORD_AUDIO_PERMISSION:
			{
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					showRecordAudioPermissionRationaleDialog();
				}
				else {
					initAudioInput();
					if (mIsRecordingRequested) {
						Log.d(TAG, "onRequestPermissionsResult:  StartVoiceRecording because recording previously requested");
						JavaCallback_StartVoiceRecording();
					}
				}
				return;
			}
			default:
			{
				// Let parent handle
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Runs native cleanup only if systemInit ran, then kills its own process.
	 */
	protected void systemCleanup()
	{
		Log.d(TAG, "*=*=*=*= systemCleanup =*=*=*=*");
		if (ranInit)
		{
			NativeCallback_Cleanup();
		}

		handler.removeCallbacks(painter);

		// Exit section
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Only logs and does not call the base finish, so calling it does not close the activity; the
	 * code paths that exit do so through System.exit or killProcess.
	 */
	@Override
	public void finish()
	{
		Log.d(TAG, "+++++++++++++++++++++++++++++++++++ FINISH!!!");
	}

	/**
	 * Called from systemStartupCheck, either directly or after the low-memory dialog. Builds a
	 * six-stream SoundPool, measures the screen, initializes native code, creates the render
	 * surface and its callbacks, starts the network poll and takes the screen wake lock.
	 */
	public boolean systemInit(int totalMemory, boolean bIsTV)
	{
		GSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

		// Figure out the screen size
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		String PixelReport = "";

		// Screen size in inches
		float ScreenX = (1.0f / dm.xdpi) * dm.widthPixels;
		// Physical size is pixels divided by dpi: 1920x1080 at 440 dpi is 4.36 x 2.45 inches, a
		// diagonal of about 5.01 inches.
		float ScreenY = (1.0f / dm.ydpi) * dm.heightPixels;

		PixelReport = "X: " + ScreenX + " Y: " + ScreenY;
		float ScreenInches = (float) Math.sqrt((float) Math.pow(ScreenX, 2) + (float) Math.pow(ScreenY, 2));

		PixelReport += " Diag: " + ScreenInches;

		Log.d(TAG, "Screen Size(Inches) " + PixelReport);

		Log.d(TAG, "FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT true");

		// Must run before native init so that a crash marker left by the previous run is reported
		// to it.
		boolean bCrash = CheckStartupCrash();

		// Setup defaults
		appLocalValues = new HashMap<String, String>();

		appLocalValues.put("STORAGE_ROOT", ExternalStoragePath);
		appLocalValues.put("BASE_DIR", ContentPath);
		// Set before native init, so systemCleanup still calls native cleanup even when init
		// returned false.
		ranInit = true;

		// surfaceWidth and surfaceHeight are still 0 on this call; the real size arrives later
		// through NativeCallback_PostInitUpdate. The true argument reports multitouch support.
		if (!NativeCallback_Init(surfaceWidth, surfaceHeight, ScreenInches, true, getAssets(), bCrash, totalMemory, bIsTV))
		{
			final Activity act = this;
			this.handler.post(new Runnable() {
				public void run()
				{
					new AlertDialog.Builder(act).setMessage(getString(R.string.Init_Failed))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
							}
						}).setCancelable(false).show();
				}
			});
		}

		mChoreographer = Choreographer.getInstance();
		// Frame callback that hands each vsync time to native code; it runs only while posted to
		// mChoreographer.
		mVSyncFrameCallback = new Choreographer.FrameCallback() {
			@Override
			public void doFrame(long frameTimeNanos)
			{
				NativeCallback_PostVSync(frameTimeNanos);
			}
		};

		PrimaryGPUView = new SurfaceView(this);
		PrimaryGPUView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		SurfaceHolder holder = PrimaryGPUView.getHolder();

		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Log.d(TAG, "Surface changed: " + width + ", " + height);

				// Stores the longer side as the width: a 1080x1920 report becomes 1920x1080, and a
				// square 1000x1000 stays 1000x1000.
				surfaceWidth = width > height ? width : height;
				surfaceHeight = width <= height ? width : height;

				NativeCallback_PostInitUpdate(holder.getSurface(), surfaceWidth, surfaceHeight);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				Log.d(TAG, "In surfaceCreated");

				holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

				// Get some IP stats
				String WifiIP = getLocalIpAddress();
				Log.d(TAG, "Local Ip: " + WifiIP);

				if (WifiIP == null)
				{
					Log.d(TAG, "Setting ip to empty string");

					appLocalValues.put("LOCAL_IP", "");
				}
				else
				{
					appLocalValues.put("LOCAL_IP", WifiIP);
				}

				if (bFirstSurfaceCreated)
				{
					NativeCallback_InterruptionChanged(false);
				}

				if (!bFirstSurfaceCreated)
				{
					CheckFileIntegrity();
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				Log.d(TAG, "Surface surfaceDestroyed");
			}
		});
		// The game surface becomes the whole content view; later views such as the video surface
		// are added over it with addContentView.
		setContentView(PrimaryGPUView);

		// Poll the network status every second
		UpdateNetworkTask = new Runnable() {
			public void run()
			{
				UpdateNetworkStatus();
				// Reposts itself 1000 ms later, so the poll runs every second on the UI thread for
				// the life of the process.
				handler.postDelayed(this, 1000);
			}
		};
		handler.post(UpdateNetworkTask);

		PowerManager powers = (PowerManager) getSystemService(POWER_SERVICE);
		CurrentLock = powers.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ScreenUp");
		CurrentLock.acquire();

		return true;
	}

	/**
	 * Sends the language and system stats to native code, logs display and memory details, sets
	 * the storage paths, then reads total memory and either runs systemInit or first warns that
	 * memory is low.
	 */
	public boolean systemStartupCheck()
	{
		Log.d(TAG, "PackageName: " + getPackageName());

		String LanguageText = getResources().getConfiguration().locale.getLanguage();

		NativeCallback_LanguageSet(LanguageText);

		Log.d(TAG, "LanguageText:" + LanguageText);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		Log.d(TAG, " DM  W= " + dm.widthPixels + " H=" + dm.heightPixels);

		// Real metrics include the areas used by system bars, so they can be larger than the first
		// reading.
		display.getRealMetrics(dm);
		Log.d(TAG, " DMR W= " + dm.widthPixels + " H=" + dm.heightPixels);

		float RefreshRate = display.getRefreshRate();
		Log.d(TAG, " Refresh " + RefreshRate);

		ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		long availableMemory = mi.availMem;

		Runtime rt = Runtime.getRuntime();
		int cores = rt.availableProcessors();

		NativeCallback_SystemStats(availableMemory, cores);

		printMemoryInfo();

		Log.i(TAG, "Android build version: " + mAndroidBuildVersion);

		// The storage paths must be set here, before systemInit, because its crash check and all
		// later media lookups use them.
		ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

		UE3ExternalStoragePath = ExternalStoragePath + ContentPath + "/";
		Log.d(TAG, "Storage Path: " + UE3ExternalStoragePath);

		// Read the total memory from meminfo, default to 512 MB
		String meminfoPath = "proc/meminfo";
		File meminfoFile = new File(meminfoPath);
		String memInfo;
		int totalMem = 512;
		if (meminfoFile.exists())
		{
			memInfo = ReadMemFileToString(meminfoFile);
			Log.d(TAG, memInfo);
			// Example: a line reading MemTotal:   2048000 kB splits into three parts and gives
			// 2048000 / 1024 = 2000 MB; any other shape keeps the 512 default.
			String[] memoryInfo = memInfo.split("[ ]+");
			if (memoryInfo.length == 3)
			{
				totalMem = Integer.parseInt(memoryInfo[1]) / 1024;
			}
		}
		else
		{
			Log.d(TAG, "no Proc Meminfo");
		}

		Log.d(TAG, " TotalMemory " + totalMem);

		// Below 267 MB a warning is shown, and systemInit runs, with 512 passed as the total, only
		// when the user presses Ok.
		if (totalMem < 267)
		{
			final Activity act = this;
			this.handler.post(new Runnable() {
				public void run()
				{
					new AlertDialog.Builder(act).setMessage(getString(R.string.MemNotEnough))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								systemInit(512, getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
							}
						}).setCancelable(false).show();
				}
			});
		}
		else
		{
			systemInit(totalMem, getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
		}

		return true;
	}

	// Outputs the local IP as a String, skipping loopback and non-IPv4 addresses
	public String getLocalIpAddress()
	{
		try
		{
			// Returns the first non-loopback IPv4 address found; with no active network it returns
			// null at once, and on an Ethernet network only interfaces whose names start with eth
			// are searched.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();

				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (connManager != null)
				{
					NetworkInfo info = connManager.getActiveNetworkInfo();
					if (info == null) {
						return null;
					}
					else if (info.getType() == ConnectivityManager.TYPE_ETHERNET && !intf.getName().startsWith("eth")) {
						continue;
					}
				}

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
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
		return null;
	}

	// Returns the local IPv4 address packed into a long, first octet in the lowest byte
	public long getLocalIpAddressAsLong()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();

				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (connManager != null)
				{
					NetworkInfo info = connManager.getActiveNetworkInfo();
					if (info == null) {
						return 0;
					}
					else if (info.getType() == ConnectivityManager.TYPE_ETHERNET && !intf.getName().startsWith("eth")) {
						continue;
					}
				}

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
					{
						byte[] addressBytes = inetAddress.getAddress();
						return ((addressBytes[3] & 0xffL) << 24) + ((addressBytes[2] & 0xffL) << 16) + ((addressBytes[1] & 0xffL) << 8) + (addressBytes[0] & 0xffL);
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

	public void setAppLocalValue (String key, String data) {
		appLocalValues.put(key, data);
	}

	public boolean hasAppLocalValue (String key) {
		return appLocalValues.containsKey(key);
	}

	public String getAppLocalValue (String key) {
		return appLocalValues.get(key);
	}

	/**
	 * Dialog editor that closes the dialog when BACK is released, before the input method sees it;
	 * the cancel flag stays set, so native code gets a cancel.
	 */
	class InputEditText extends EditText
	{
		public InputEditText(Context context)
		{
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					CloseInputDialog();
					// Returning false still lets the input method handle BACK as well.
					return false;
				}
			}

			return false;
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 20 dp at density 2.625 is 52.5,
	 * plus 0.5 gives 53 px.
	 */
	private int getPxFromDp(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int px = (int) (dp * metrics.density + 0.5f);
		return px;
	}

	@Override
	public void onSignInCompleted(final GoogleApiClient googleApiClient, Invitation invitation, String playerId, final String playerName, final int playerAge, final String[] playerFriends, final String playerToken)
	{
		// A null player id becomes 0, which also names the save folder savegame/0 under the files
		// directory. The managers are initialized before the sync thread starts, and native code
		// hears of the sign-in only after that thread finishes synchronizing saves. A pending
		// achievements request wins over a pending inbox request, and both are cleared whether or
		// not the client connected.
		try
		{
			if (playerId == null) playerId = "0";
			Log.i(TAG, "Signed in as " + playerId + ", Google client is " + (googleApiClient.isConnected() ? "connected" : "not connected"));

			File saveGamePath = new File(getFilesDir(), "savegame");
			File savePath = new File(saveGamePath, playerId);
			mSavePath = savePath.getAbsolutePath();
			savePath.mkdirs();

			mSaveGameManager.initialize(googleApiClient, savePath);
			mAchievementsManager.initialize(googleApiClient, getFilesDir(), playerId, "YOUR_APP_KEY");
			mMultiplayerManager.initialize(googleApiClient, invitation);

			final String threadPlayerId = playerId;
			// Runs the save synchronization and the native report on its own thread, so this
			// callback returns without waiting for them.
			mSaveGameSyncThread = new Thread()
			{
				@Override
				public void run()
				{
					mSaveGameManager.synchronizeWait(false);
					NativeCallback_SignInChanged(googleApiClient.isConnected(), threadPlayerId, playerName, playerAge,
							playerFriends, playerToken);
				}
			};
			mSaveGameSyncThread.start();

			if (googleApiClient.isConnected())
			{
				if (mAfterSignIn_ShowAchievements) {
					mAchievementsManager.showUI();
				}
				else if (mAfterSignIn_ShowInbox) {
					mMultiplayerManager.inviteShowInboxUI();
				}
			}

			mAfterSignIn_ShowAchievements = false;
			mAfterSignIn_ShowInbox = false;
		}
		catch (Exception e)
		{
			Log.w(TAG, "onSignInCompleted:  ", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged: " + newConfig);
		super.onConfigurationChanged(newConfig);
	}

	// Debug helpers for dumping input events and devices

	static String convDevice(String prefix, int value)
	{
		// Turns a constant value into its name or names for logging, or the bare number when
		// nothing matches; several matches are joined with a bar.
		List<String> names = getConstName(InputDevice.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	static String convInputEvent(String prefix, int value)
	{
		List<String> names = getConstName(InputEvent.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	static String convKeyEvent(String prefix, int value)
	{
		List<String> names = getConstName(KeyEvent.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	static String convMotionEvent(String prefix, int value)
	{
		List<String> names = getConstName(MotionEvent.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	private void dumpEvent(MotionEvent event)
	{
		// Pointer down and up are folded into DOWN and UP before the name lookup; only those two
		// log a line, with the pointer ID.
		String names[] = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN)
		{
			actionCode = MotionEvent.ACTION_DOWN;
		}
		else if (actionCode == MotionEvent.ACTION_POINTER_UP)
		{
			actionCode = MotionEvent.ACTION_UP;
		}
		sb.append("event ACTION_").append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_UP)
		{
			sb.append("(pid ").append(event.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT));
			Log.d(TAG, sb.append(")").toString());
		}
	}

	static void dumpInputDevice(InputDevice device)
	{
		Log.d(TAG, "--------input device info------ ");
		if (device == null)
		{
			Log.d(TAG, "input device is null...");
		}
		else
		{
			Log.d(TAG, "id=" + device.getId());
			Log.d(TAG, "vendor id=" + device.getVendorId());
			Log.d(TAG, "product id=" + device.getProductId());
			Log.d(TAG, "descriptor=" + device.getDescriptor());
			Log.d(TAG, "controller number=" + device.getControllerNumber());
			Log.d(TAG, "keyboardType=" + convDevice("KEYBOARD_TYPE", device.getKeyboardType()));
			Log.d(TAG, "name=" + device.getName());
			Log.d(TAG, "sources=" + device.getSources());
			Log.d(TAG, "controller num=" + device.getControllerNumber());
		}
	}

	static void dumpInputEvent(InputEvent event)
	{
		Log.d(TAG, "--------input event info------ ");
		Log.d(TAG, event.toString());
		Log.d(TAG, "deviceId=" + event.getDeviceId());
		Log.d(TAG, "source=" + convDevice("SOURCE_", event.getSource()));
		dumpInputDevice(event.getDevice());
	}

	public static void dumpKeyEvent(KeyEvent event)
	{
		Log.d(TAG, "key event info------ " + event.toString());
		dumpInputEvent(event);
		Log.d(TAG, "action=" + convKeyEvent("ACTION_", event.getAction()));
		Log.d(TAG, "downTime=" + event.getDownTime());
		Log.d(TAG, "eventTime=" + event.getEventTime());
		Log.d(TAG, "flags=" + convKeyEvent("FLAG_", event.getFlags()));
		Log.d(TAG, "metaState=" + convKeyEvent("META_", event.getMetaState()));
		Log.d(TAG, "keyCode=" + event.getKeyCode());
		Log.d(TAG, "keyCodeStr=" + KeyEvent.keyCodeToString(event.getKeyCode()));
		Log.d(TAG, "isGamepadButton=" + KeyEvent.isGamepadButton(event.getKeyCode()));
		Log.d(TAG, "repeatCount=" + event.getRepeatCount());
	}

	public static void dumpMotionEvent(MotionEvent event)
	{
		Log.d(TAG, "========= DUMP MOTION EVENT ========");
		dumpInputEvent(event);
		Log.d(TAG, "--------motion event info------");
		Log.d(TAG, event.toString());
		Log.d(TAG, "action=" + convMotionEvent("ACTION_", event.getAction()));
		Log.d(TAG, "actionIndex=" + event.getActionIndex());
		Log.d(TAG, "actionMasked=" + event.getActionMasked());
		Log.d(TAG, "downTime=" + event.getDownTime());
		Log.d(TAG, "eventTime=" + event.getEventTime());
		Log.d(TAG, "edgeFlags=" + convMotionEvent("EDGE_", event.getEdgeFlags()));
		Log.d(TAG, "flags=" + convMotionEvent("FLAG_", event.getFlags()));
		Log.d(TAG, "metaState=" + convKeyEvent("META_", event.getMetaState()));
		Log.d(TAG, "rawX=" + event.getRawX());
		Log.d(TAG, "rawY=" + event.getRawY());
		Log.d(TAG, "xPrecision=" + event.getXPrecision());
		Log.d(TAG, "yPrecision=" + event.getYPrecision());
		Log.d(TAG, "pointerCount=" + event.getPointerCount());
		Log.d(TAG, "historySize=" + event.getHistorySize());
		for (int p = 0; p < event.getPointerCount(); p++)
		{
			// Axis values are logged for every motion range the device lists, once per pointer.
			for (Integer axis : getAxisIds(event.getDevice()))
			{
				int axisId = axis;
				Log.d(TAG, MotionEvent.axisToString(axisId) + " p" + p + "=" + event.getAxisValue(axisId, p));
			}
			Log.d(TAG, "orientation p" + p + "=" + event.getOrientation(p));
			Log.d(TAG, "pointerId p" + p + "=" + event.getPointerId(p));
			Log.d(TAG, "pressure p" + p + "=" + event.getPressure(p));
			Log.d(TAG, "size p" + p + "=" + event.getSize(p));
			Log.d(TAG, "toolMajor p" + p + "=" + event.getToolMajor(p));
			Log.d(TAG, "toolMinor p" + p + "=" + event.getToolMinor(p));
			Log.d(TAG, "touchMajor" + p + "=" + event.getTouchMajor(p));
			Log.d(TAG, "touchMinor p" + p + "=" + event.getTouchMinor(p));
			Log.d(TAG, "x p" + p + "=" + event.getX(p));
			Log.d(TAG, "y p" + p + "=" + event.getY(p));
		}
		for (int h = 0; h < event.getHistorySize(); h++)
		{
			Log.d(TAG, "historicalOrientation h" + h + "=" + event.getHistoricalEventTime(h));
		}
		for (int p = 0; p < event.getPointerCount(); p++)
		{
			for (int h = 0; h < event.getHistorySize(); h++)
			{
				for (Integer axis : getAxisIds(event.getDevice()))
				{
					int axisId = axis;
					Log.d(TAG, MotionEvent.axisToString(axisId) + " p" + p + "h" + h + "="
							+ event.getHistoricalAxisValue(axisId, p, h));
				}
				Log.d(TAG, "historicalOrientation p" + p + "h" + h + "=" + event.getHistoricalOrientation(p, h));
				Log.d(TAG, "historicalPressure p" + p + "h" + h + "=" + event.getHistoricalPressure(p, h));
				Log.d(TAG, "historicalSize p" + p + "h" + h + "=" + event.getHistoricalSize(p, h));
				Log.d(TAG, "historicalToolMajor p" + p + "h" + h + "=" + event.getHistoricalToolMajor(p, h));
				Log.d(TAG, "historicalToolMinor p" + p + "h" + h + "=" + event.getHistoricalToolMinor(p, h));
				Log.d(TAG, "historicalTouchMajor" + p + "h" + h + "=" + event.getHistoricalTouchMajor(p, h));
				Log.d(TAG, "historicalTouchMinor p" + p + "h" + h + "=" + event.getHistoricalTouchMinor(p, h));
				Log.d(TAG, "historicalX p" + p + "h" + h + "=" + event.getHistoricalX(p, h));
				Log.d(TAG, "historicalY p" + p + "h" + h + "=" + event.getHistoricalY(p, h));
			}
		}
		for (InputDevice.MotionRange range : event.getDevice().getMotionRanges())
		{
			dumpMotionRange(range);
		}
		Log.d(TAG, "========= END DUMP MOTION EVENT ========" + event.toString());
	}

	static void dumpMotionRange(InputDevice.MotionRange range)
	{
		Log.d(TAG, "--------motion range info------ ");
		Log.d(TAG, range.toString());
		Log.d(TAG, "axis=" + MotionEvent.axisToString(range.getAxis()));
		Log.d(TAG, "source=" + range.getSource());
		Log.d(TAG, "flat=" + range.getFlat());
		Log.d(TAG, "fuzz=" + range.getFuzz());
		Log.d(TAG, "max=" + range.getMax());
		Log.d(TAG, "min=" + range.getMin());
		Log.d(TAG, "range=" + range.getRange());
	}

	static List<Integer> getAxisIds(InputDevice device)
	{
		// A null device gives an empty list.
		List<Integer> axisIds = new ArrayList<Integer>();
		if (device != null)
		{
			for (InputDevice.MotionRange range : device.getMotionRanges())
			{
				axisIds.add(Integer.valueOf(range.getAxis()));
			}
		}
		return axisIds;
	}

	public static List<String> getAxisNames(InputDevice device)
	{
		List<String> axisNames = new ArrayList<String>();
		if (device != null)
		{
			for (InputDevice.MotionRange range : device.getMotionRanges())
			{
				axisNames.add(MotionEvent.axisToString(range.getAxis()));
			}
		}
		return axisNames;
	}

	// Names of the public int constants of a class that start with the prefix and have the given value
	public static List<String> getConstName(Class<?> cls, String prefix, int value)
	{
		List<String> names = new ArrayList<String>();
		for (Field field : cls.getFields())
		{
			try
			{
				// Reads each public field statically and keeps those holding an Integer equal to
				// value whose name starts with prefix; prefix ACTION_ with value 0 on MotionEvent,
				// for instance, includes ACTION_DOWN.
				Object fieldValue = field.get(null);
				if (fieldValue instanceof Integer && ((Integer) fieldValue).intValue() == value && field.getName().startsWith(prefix))
				{
					names.add(field.getName());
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
		return names;
	}

	/**
	 * A null list and an empty list give the words null and empty; otherwise the items are joined
	 * with a bar, so [A, B] becomes A|B once the trailing bar is cut.
	 */
	public static String join(List<String> list)
	{
		if (list == null)
		{
			return "null";
		}
		if (list.size() == 0)
		{
			return "empty";
		}
		if (list.size() == 1)
		{
			return list.get(0);
		}

		StringBuilder sb = new StringBuilder();
		for (String item : list)
		{
			sb.append(item).append("|");
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
