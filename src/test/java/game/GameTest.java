/*
 * Drives the packaged game activity under Robolectric as the engine would, one group of behaviour
 * per test, and checks what shows up in the engine's call record, the BL2 log, dialogs, views and
 * platform shadows. Each test starts the game through AppCase, which grants storage, sets the
 * activity up and shows its surfaces, and native callbacks are invoked by name through reflection.
 * Engine.calls is static state, cleared before each test and often again mid-test, so that
 * received() and last() see only the calls that follow. Many checks idle the main looper first, so
 * that work queued on it has run; others join the activity's worker threads, fetched by field
 * name.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.Manifest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.view.InputDevice;
import android.view.inputmethod.EditorInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.velvaro.Borderlands2.R;

import org.junit.runner.RunWith;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import standin.Engine;
import standin.ShadowHostInputManager;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppCase
{
	/**
	 * Resolves a string resource of the running application, to compare dialog texts with what the
	 * app should show.
	 */
	static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void G1_startupReachesEngineInitAndRendersOnItsSurface() throws Exception
	{
		startGame();
		// The language code reaches the engine; under the default test configuration it is "en".
		assertEquals("en", last("LanguageSet").args[0]);
		// Order matters: system stats must be reported before Init, so their positions in the
		// shared call list are compared.
		assertTrue(Engine.calls.indexOf(last("SystemStats")) < Engine.calls.indexOf(last("Init")));
		// Init's seventh argument is expected to be 512 here, the same value the low-memory test
		// expects after its warning.
		assertEquals(512, last("Init").args[6]);
		assertTrue(((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView);
		assertNull(app.getActionBar());
		// Arguments 1 and 2 of PostInitUpdate are expected as 1920 then 1080, the reverse of the
		// order passed to showSurfaces.
		assertEquals(Arrays.asList(1920, 1080), Arrays.asList(last("PostInitUpdate").args).subList(1, 3));
		assertEquals(true, call("JavaCallback_HasAppLocalValue", "LOCAL_IP"));
		// The wake lock is held while the game runs; G2 checks that it follows pause and resume.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Network status is polled on the main looper: idling three seconds of clock time must add
		// exactly three NetworkUpdate calls, one per second.
		int polls = received("NetworkUpdate").size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(polls + 3, received("NetworkUpdate").size());
	}

	@Test
	public void G1_lowMemoryAsksBeforeStartingWith512AndInitFailureIsShown() throws Exception
	{
		// A meminfo file under the working directory reporting 204800 kB, that is 204800 / 1024 =
		// 200 MB, a total the game is expected to treat as too low.
		File meminfo = new File("proc/meminfo");
		meminfo.getParentFile().mkdirs();
		Files.write(meminfo.toPath(), "MemTotal:        204800 kB\n".getBytes());
		// Makes Init fail, so the failure dialog can be checked after the warning.
		Engine.initFails = true;
		try
		{
			startGame();
		}
		finally
		{
			// Deleted in finally so that later tests in the same working directory do not read the
			// low total.
			meminfo.delete();
		}
		// Start-up stops at the warning: Init is not called until the user accepts.
		assertTrue(received("Init").isEmpty());
		AlertDialog lowMemory = Host.latestDialog();
		assertEquals(text(R.string.MemNotEnough), Host.message(lowMemory));
		// The warning can't be dismissed by back or an outside touch; only its button goes on.
		assertFalse(shadowOf(lowMemory).isCancelable());

		// Accepting continues start-up, and Init still receives 512 in its seventh argument.
		lowMemory.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(512, last("Init").args[6]);
		// Because Init failed, the last dialog shown carries the Init_Failed text.
		assertEquals(text(R.string.Init_Failed), Host.message(Host.latestDialog()));
	}

	@Test
	public void G1_languageChangedSinceThePauseRestartsTheProcess() throws Exception
	{
		startGame();
		game.pause();
		// Pausing stores the current language in the activity's preferences, so the next start can
		// tell whether it changed.
		assertEquals("en", app.getPreferences(0).getString("language", null));

		// Switching to French makes the next start see a language other than the stored one.
		RuntimeEnvironment.setQualifiers("fr");
		SecurityManager before = System.getSecurityManager();
		// Allows every check but turns System.exit into a SecurityException, so the restart shows
		// up as an exception instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(java.security.Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		// Cleared so the Init check below sees only calls from the new start.
		Engine.calls.clear();
		try
		{
			startGame();
			// Reached only if start-up returned normally, meaning no exit was attempted.
			throw new AssertionError("the game went on in a new language");
		}
		catch (RuntimeException e)
		{
			// The exit must carry status 0; any other runtime failure fails here, naming the
			// exception.
			assertTrue(String.valueOf(e), String.valueOf(e).contains("exit 0"));
		}
		finally
		{
			// Restored in finally so later tests exit and kill through the shadows as usual.
			System.setSecurityManager(before);
		}
		assertTrue(received("Init").isEmpty());
		// Before exiting, the stored language is overwritten with the text "null", not removed.
		assertEquals("null", app.getPreferences(0).getString("language", null));
	}

	@Test
	public void G2_lifecycleInterruptsAndResumesTheEngine() throws Exception
	{
		startGame();
		// Cleared so assertReceived sees only the interruption calls made by pause and resume.
		Engine.calls.clear();
		game.pause();
		// Pausing tells the engine it is interrupted and releases the wake lock; resuming reverses
		// both.
		assertReceived("InterruptionChanged", true);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		game.resume();
		assertReceived("InterruptionChanged", false);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The low-memory callback and a RUNNING_LOW trim each force one garbage collection, two in
		// all.
		app.onLowMemory();
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertEquals(2, received("ForceGarbageCollection").size());
		// onActivityResult is only logged, with request 7 and result -1 in the BL2 line.
		call("onActivityResult", 7, -1, null);
		assertTrue(Host.log("BL2").contains("onActivityResult: req=7, resp=-1"));

		// Runs the activity through stop and restart, so that teardown happens from a restarted
		// state.
		game.pause().stop().restart().start();
		// Destroying clears the stored language, calls Cleanup and nvsiCloseWrapper, and kills the
		// process, which the shadow records.
		game.destroy();
		assertEquals("null", app.getPreferences(0).getString("language", null));
		last("Cleanup");
		last("nvsiCloseWrapper");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void G3_touchesReachTheEngineUnlessTheTextDialogIsOpen() throws Exception
	{
		startGame();
		// A single-pointer down reaches the engine as action 0, x 10, y 20, pointer id 0 and event
		// time 5.
		app.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertReceived("InputEvent", 0, 10, 20, 0, 5L);

		// Pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT, so only the
		// second pointer, at 30,40, is sent as a down (action 0), with 8 and 42 expected in the
		// last two places.
		MotionEvent twoFingers = Host.pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40);
		app.onTouchEvent(twoFingers);
		assertReceived("InputEvent", 0, 30, 40, 8, 42L);
		app.onTouchEvent(Host.pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		// A pointer up sends action 1 for that pointer alone.
		assertReceived("InputEvent", 1, 30, 40, 8, 42L);
		Engine.calls.clear();
		app.onTouchEvent(Host.pointers(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// A move sends one action 2 call per pointer, in pointer order, each with its own
		// coordinates.
		assertEquals("[InputEvent[2, 11, 21, 7, 42], InputEvent[2, 31, 41, 8, 42]]", received("InputEvent").toString());

		// While the text dialog is open the activity withholds touches from the engine; G8 shows
		// they return once it closes.
		call("JavaCallback_ShowKeyboard", "Name", "", "", 8, (byte) 0);
		idle();
		Engine.calls.clear();
		app.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertTrue(received("InputEvent").isEmpty());
	}

	@Test
	public void G4_keysReachTheEngineExceptMenuSearchAndVolume() throws Exception
	{
		// Attached before startGame, so the pad exists when the activity starts.
		InputDevice pad = Host.attach(Host.gamepad(5, 1), Host.GAMEPAD_KEYS);
		startGame();
		// Gamepad buttons are consumed and sent as KeyEvent with 1 first, the number the pad was
		// made with, then the action and key code.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, Host.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		assertReceived("KeyEvent", 1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0L);

		Engine.calls.clear();
		// Menu and search are consumed but never reach the engine.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_MENU, Host.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(app.onKeyUp(KeyEvent.KEYCODE_SEARCH, Host.key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
		// Volume keys return false, leaving them to the system, and are not sent.
		assertFalse(app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, Host.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(app.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, Host.key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// A key from no input device is neither consumed nor sent.
		assertFalse(app.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, Host.key(null, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
		assertTrue(received("KeyEvent").isEmpty());

		// An existing file under Movies is needed for a video to start; an empty one is enough
		// here.
		storage("Movies/Intro.m4v").createNewFile();
		call("JavaCallback_StartVideo", "Intro");
		// While a movie plays, Back ends it: the engine gets MovieFinished instead of the key.
		assertTrue(app.onKeyUp(KeyEvent.KEYCODE_BACK, Host.key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		last("MovieFinished");
		assertEquals(false, call("JavaCallback_IsMoviePlaying"));
		assertTrue(received("KeyEvent").isEmpty());
		// With no movie playing, the next Back goes to the engine as an ordinary key.
		app.onKeyUp(KeyEvent.KEYCODE_BACK, Host.key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertReceived("KeyEvent", 1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0L);
	}

	@Test
	public void G5_gamepadMotionIsFilteredByTheFlatZoneAndFallsBackToGasAndBrake() throws Exception
	{
		InputDevice pad = Host.attach(Host.gamepad(5, 1), Host.GAMEPAD_KEYS);
		// The wheel declares X, the left trigger, gas and brake, but no right trigger, and is made
		// with number 2.
		InputDevice wheel = Host.attach(Host.device(6, "Wheel", 2, InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE,
			MotionEvent.AXIS_X, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE));
		startGame();
		// On the pad, X at 0.05 lies inside the flat zone and arrives as 0 while Y at -0.5 passes;
		// the triggers pass as 0.3 and 0.8, and gas at 0.9 does not appear.
		app.onGenericMotionEvent(Host.motion(pad, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0,
			MotionEvent.AXIS_X, 0.05f, MotionEvent.AXIS_Y, -0.5f, MotionEvent.AXIS_LTRIGGER, 0.3f, MotionEvent.AXIS_RTRIGGER, 0.8f, MotionEvent.AXIS_GAS, 0.9f));
		assertReceived("MotionEvent", 1, MotionEvent.ACTION_MOVE, 0f, 0f, 0f, -0.5f, 0f, 0f, 0.3f, 0.8f, 0, 42L);

		// On the wheel, brake 0.4 and gas 0.6 fill the two trigger places while its own left
		// trigger 0.3 is not passed; RZ at 0.005 arrives as 0.
		app.onGenericMotionEvent(Host.motion(wheel, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0,
			MotionEvent.AXIS_LTRIGGER, 0.3f, MotionEvent.AXIS_GAS, 0.6f, MotionEvent.AXIS_BRAKE, 0.4f, MotionEvent.AXIS_RZ, 0.005f));
		assertReceived("MotionEvent", 2, MotionEvent.ACTION_MOVE, 0f, 0f, 0f, 0f, 0f, 0f, 0.4f, 0.6f, 0, 42L);
	}

	@Test
	public void G6_mouseButtonsArePressedHeldAndReleasedAndTheCursorFollowsTheEngine() throws Exception
	{
		InputDevice mouse = Host.attach(Host.device(9, "Mouse", 0, InputDevice.SOURCE_MOUSE, InputDevice.KEYBOARD_TYPE_NONE));
		startGame();
		// A primary press sends position 100,50 and the relative motion with Y negated (4 becomes
		// -4), then primary 1, secondary 0, and 1 last for the 1.5 scroll.
		app.onGenericMotionEvent(Host.motion(mouse, MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY,
			MotionEvent.AXIS_X, 100f, MotionEvent.AXIS_Y, 50f, MotionEvent.AXIS_RELATIVE_X, 3f, MotionEvent.AXIS_RELATIVE_Y, 4f, MotionEvent.AXIS_VSCROLL, 1.5f));
		assertReceived("MouseEvent", 0, 100f, 50f, 3f, -4f, 1, 0, 1);
		// Places 5 and 6 hold the primary and secondary states, 1 for a held button.
		int both = MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY;
		app.onGenericMotionEvent(Host.motion(mouse, MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, both));
		assertEquals(Arrays.asList(1, 1), Arrays.asList(last("MouseEvent").args).subList(5, 7));
		// Releasing with only secondary still down gives primary 2, the release, while secondary
		// stays 1.
		app.onGenericMotionEvent(Host.motion(mouse, MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_SECONDARY));
		assertEquals(Arrays.asList(2, 1), Arrays.asList(last("MouseEvent").args).subList(5, 7));
		// The next release brings primary back to 0 and gives secondary 2, so 2 appears only on
		// the event that lets a button go.
		app.onGenericMotionEvent(Host.motion(mouse, MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, 0));
		assertEquals(Arrays.asList(0, 2), Arrays.asList(last("MouseEvent").args).subList(5, 7));

		// The cursor call goes through Wrap_NVMouseExtensions, which invokes setPointerIconType by
		// reflection; the input manager shadow records the arrow when shown and the null icon when
		// hidden.
		call("JavaCallback_SetMouseCursor", true);
		assertEquals(PointerIcon.TYPE_ARROW, ShadowHostInputManager.pointerIconType);
		call("JavaCallback_SetMouseCursor", false);
		assertEquals(PointerIcon.TYPE_NULL, ShadowHostInputManager.pointerIconType);
	}

	@Test
	public void G7_inputDevicesAreReportedAndQueried() throws Exception
	{
		Host.attach(Host.gamepad(5, 1), Host.GAMEPAD_KEYS);
		startGame();
		// With one full pad attached, all pads have Start, slot 1 is connected, slot 3 is not, and
		// no keyboard counts.
		assertEquals(true, call("JavaCallback_HaveAllGamepadsStartButton"));
		assertEquals(true, call("JavaCallback_IsGamepadConnected", 1));
		assertEquals(false, call("JavaCallback_IsGamepadConnected", 3));
		assertEquals(false, call("JavaCallback_IsHardwareKeyboardConnected"));

		// The listener is called by hand after attaching, as the platform would; the new
		// controller is reported with 2, then 5, then true.
		Host.attach(Host.device(6, "NVIDIA Controller", 2, InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC));
		((android.hardware.input.InputManager.InputDeviceListener) app).onInputDeviceAdded(6);
		assertReceived("DeviceEvent", 2, 5, true);
		// Attached without a key list, this controller does not count as having Start.
		assertEquals(false, call("JavaCallback_HasGamepadStartButton", 2));
		Host.attach(Host.device(7, "Keyboard", 0, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC));
		((android.hardware.input.InputManager.InputDeviceListener) app).onInputDeviceAdded(7);
		// An alphabetic keyboard is reported with 0 and 2, and makes the keyboard check true.
		assertReceived("DeviceEvent", 0, 2, true);
		assertEquals(true, call("JavaCallback_IsHardwareKeyboardConnected"));

		Engine.calls.clear();
		// A refresh re-reports both connected gamepads, but not the keyboard.
		call("JavaCallback_RefreshGamepadsStatus");
		assertEquals("[DeviceEvent[1, 4, true], DeviceEvent[2, 5, true]]", received("DeviceEvent").toString());
		Engine.calls.clear();
		((android.hardware.input.InputManager.InputDeviceListener) app).onInputDeviceChanged(5);
		((android.hardware.input.InputManager.InputDeviceListener) app).onInputDeviceRemoved(6);
		// A changed device is reported removed and then added again; a removed one is reported
		// with false, after which its slot reads as disconnected.
		assertEquals("[DeviceEvent[1, 4, false], DeviceEvent[1, 4, true], DeviceEvent[2, 5, false]]", received("DeviceEvent").toString());
		assertEquals(false, call("JavaCallback_IsGamepadConnected", 2));
	}

	@Test
	public void G7_onlySuitableGamepadsDecideWhetherAllHaveStart() throws Exception
	{
		// A copy of GAMEPAD_KEYS without its last key; pads given it answer false for Start below.
		int[] noStart = Arrays.copyOf(Host.GAMEPAD_KEYS, Host.GAMEPAD_KEYS.length - 1);
		// Alone, the stick-only device without that key makes the answer false.
		Host.attach(Host.device(5, "No triggers", 1, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC, Host.STICK_AXES), noStart);
		startGame();
		assertEquals(false, call("JavaCallback_HaveAllGamepadsStartButton"));
		// Adding a full gamepad turns the answer true, so the stick-only device no longer decides
		// it once such a pad is present.
		Host.attach(Host.gamepad(6, 2), Host.GAMEPAD_KEYS);
		((android.hardware.input.InputManager.InputDeviceListener) app).onInputDeviceAdded(6);
		assertEquals(true, call("JavaCallback_HaveAllGamepadsStartButton"));
		// A second full gamepad lacking the key makes it false again.
		Host.attach(Host.gamepad(7, 3), noStart);
		((android.hardware.input.InputManager.InputDeviceListener) app).onInputDeviceAdded(7);
		assertEquals(false, call("JavaCallback_HaveAllGamepadsStartButton"));
	}

	@Test
	public void G8_textDialogGivesTheTrimmedTextOnDoneAndCancelsOtherwise() throws Exception
	{
		startGame();
		// Arguments are title, message, initial text, a length limit of 5 and a type byte; type 1
		// asks for a password field.
		call("JavaCallback_ShowKeyboard", "Name", "Your name", " Jack", 5, (byte) 1);
		idle();
		AlertDialog dialog = Host.latestDialog();
		assertEquals("Your name", Host.message(dialog));
		EditText edit = Host.find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		// Done sends the text with surrounding spaces trimmed, and false for not cancelled.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertReceived("KeyboardFinished", "Jack", false);

		// Type 2 asks for an e-mail address field.
		call("JavaCallback_ShowKeyboard", "Mail", "", "", 5, (byte) 2);
		idle();
		dialog = Host.latestDialog();
		edit = Host.find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
		// Cancelling still sends the text, cut to the limit of five, with true: "abcdefgh "
		// becomes "abcde".
		edit.setText("abcdefgh ");
		dialog.cancel();
		idle();
		assertReceived("KeyboardFinished", "abcde", true);
		// Once the dialog is gone, touches reach the engine again.
		app.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_DOWN, 10, 20, 0));
		last("InputEvent");
		call("JavaCallback_ShowKeyboard", "Mail", "", "", 5, (byte) 2);
		idle();
		// Each request builds a new dialog rather than reusing the cancelled one.
		assertNotSame(dialog, Host.latestDialog());
	}

	@Test
	public void G9_soundsLoadFromStorageAndPlay() throws Exception
	{
		startGame();
		// Sounds are looked up as Audio/<name>.wav under the game's storage folder.
		storage("Audio/Shot.wav").createNewFile();
		int shot = (Integer) call("JavaCallback_LoadSoundFile", "Shot");
		// A successful load returns a positive id and logs the full storage path.
		assertTrue(shot > 0);
		assertTrue(Host.log("BL2").contains("loadSoundFile(from storage): " + storage("Audio/Shot.wav")));
		// A missing sound gives zero or less, and the log names only the relative path.
		assertTrue((Integer) call("JavaCallback_LoadSoundFile", "Missing") <= 0);
		assertTrue(Host.log("BL2").contains("loadSoundFile(failed): Audio/Missing.wav"));

		// Playing with loop true starts the pool playback with loop -1, the SoundPool value for
		// endless repeating.
		call("JavaCallback_PlaySound", shot, true);
		SoundPool pool = ReflectionHelpers.getField(app, "GSoundPool");
		assertEquals(-1, shadowOf(pool).getPathPlaybacks(storage("Audio/Shot.wav").getPath()).get(0).loop);
		// Volume, stop and unload need only not throw.
		call("JavaCallback_SetVolume", shot, 0.5f);
		call("JavaCallback_StopSound", shot);
		call("JavaCallback_UnloadSoundID", shot);
	}

	@Test
	public void G10_musicLoopsFromStorageFollowsTheVolumeAndIsSkippedAtZero() throws Exception
	{
		startGame();
		// Songs are read from Music/<name>.mp3 in the storage folder.
		Host.playable(storage("Music/Theme.mp3"));
		call("JavaCallback_PlaySong", "Theme");
		idle();
		MediaPlayer song = ReflectionHelpers.getField(app, "songPlayer");
		assertTrue(song.isPlaying());
		assertTrue(song.isLooping());
		// The music volume reaches the player as its left volume, 0.25 here.
		call("JavaCallback_UpdateMusicVolume", 0.25f);
		idle();
		assertEquals(0.25f, shadowOf(song).getLeftVolume(), 0f);
		// The song follows the activity: paused with it and playing again on resume.
		game.pause();
		assertFalse(song.isPlaying());
		game.resume();
		assertTrue(song.isPlaying());

		// Stopping releases the player and clears the field.
		call("JavaCallback_StopSong");
		idle();
		assertNull(ReflectionHelpers.getField(app, "songPlayer"));
		// At volume 0 a new song is skipped altogether: no player is made and the skip is logged.
		call("JavaCallback_UpdateMusicVolume", 0f);
		call("JavaCallback_PlaySong", "Theme");
		idle();
		assertNull(ReflectionHelpers.getField(app, "songPlayer"));
		assertTrue(Host.log("BL2").contains("No Volume skipping song"));
	}

	@Test
	public void G11_moviesPlayOnTheirSurfaceAndEndOnCompletionErrorOrMissingFile() throws Exception
	{
		startGame();
		// A missing movie file ends at once: MovieFinished is sent and nothing plays.
		call("JavaCallback_StartVideo", "Missing");
		assertEquals(1, received("MovieFinished").size());
		assertEquals(false, call("JavaCallback_IsMoviePlaying"));

		Host.playable(storage("Movies/Intro.m4v"));
		call("JavaCallback_StartVideo", "Intro");
		// IsMoviePlaying is true as soon as the call returns, before the player is prepared.
		assertEquals(true, call("JavaCallback_IsMoviePlaying"));
		idle();
		ViewGroup content = app.findViewById(android.R.id.content);
		// The movie gets its own view, added as the second child of the content view.
		assertEquals(2, content.getChildCount());
		// Showing that surface lets preparation go on in MoviePrepareThread, which is joined
		// before playback is checked.
		Host.showSurfaces(content.getChildAt(1), 1920, 1080);
		((Thread) ReflectionHelpers.getField(app, "MoviePrepareThread")).join(5000);
		idle();
		MediaPlayer movie = ReflectionHelpers.getField(app, "mediaPlayer");
		assertTrue(movie.isPlaying());
		((MediaPlayer.OnCompletionListener) app).onCompletion(movie);
		idle();
		assertEquals(2, received("MovieFinished").size());
		assertEquals(1, content.getChildCount());
		assertNull(ReflectionHelpers.getField(app, "mediaPlayer"));

		// The shadow throws an IOException for this path, while the file exists so the
		// missing-file path is not taken.
		ShadowMediaPlayer.addException(DataSource.toDataSource(storage("Movies/Broken.m4v").getPath()), new IOException("bad movie"));
		storage("Movies/Broken.m4v").createNewFile();
		call("JavaCallback_StartVideo", "Broken");
		idle();
		Host.showSurfaces(content.getChildAt(1), 1920, 1080);
		idle();
		// A player failure also ends the movie: a third MovieFinished, and the movie view is gone.
		assertEquals(3, received("MovieFinished").size());
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void G12_theFirstMovieStopRunsTheLicenceCheckWhoseRefusalIsFatal() throws Exception
	{
		startGame();
		// The first StopVideo calls nvsiInitWrapper with 1 once the main looper runs.
		call("JavaCallback_StopVideo");
		idle();
		assertReceived("nvsiInitWrapper", 1);
		// A refusal shows a dialog that can't be cancelled and offers only Quit.
		AlertDialog fatal = Host.latestDialog();
		assertEquals(text(R.string.NVSIFatalError), Host.message(fatal));
		assertFalse(shadowOf(fatal).isCancelable());
		assertEquals(text(R.string.Quit), Host.button(fatal, DialogInterface.BUTTON_POSITIVE));
		assertNull(Host.button(fatal, DialogInterface.BUTTON_NEGATIVE));
		// The engine is told it is interrupted while that dialog is up.
		assertReceived("InterruptionChanged", true);

		// A later StopVideo does not call nvsiInitWrapper again.
		call("JavaCallback_StopVideo");
		assertEquals(1, received("nvsiInitWrapper").size());
	}

	@Test
	public void G13_voiceIsReadInWholeFramesAndReopensOnDeviceChangeWithPermission() throws Exception
	{
		// Caps the bytes the recorder source may hand out; the reader gets only as many as are
		// released.
		final Semaphore available = new Semaphore(500);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking)
			{
				// Gives at most the permits left, each byte 7, so reads return short or zero
				// counts while the semaphore is empty.
				int count = Math.min(size, available.availablePermits());
				available.acquireUninterruptibly(count);
				for (int i = 0; i < count; i++)
					buffer.put((byte) 7);
				return count;
			}
		});
		startGame();
		assertEquals(8000, call("JavaCallback_GetVoiceOptimalSampleRate"));
		try
		{
			call("JavaCallback_StartVoiceRecording");
			// Once the 500 bytes are read, no voice is offered, since 500 is less than one
			// 1280-byte frame; the sleep gives the reader time to show it.
			waitFor(() -> available.availablePermits() == 0);
			Thread.sleep(100);
			assertEquals(0, call("JavaCallback_GetAvailableVoice"));
			// With 1000 more, 1500 in all, exactly one 1280-byte frame is offered and the other
			// 220 bytes wait.
			available.release(1000);
			waitFor(() -> Integer.valueOf(1280).equals(call("JavaCallback_GetAvailableVoice")));
			// GetVoice hands out that frame, filled from the source, and leaves none available.
			byte[] frame = (byte[]) call("JavaCallback_GetVoice", 0);
			assertEquals(1280, frame.length);
			assertEquals(7, frame[1279]);
			assertEquals(0, call("JavaCallback_GetAvailableVoice"));

			// Adding an input device makes the activity reopen the recorder, which first asks for
			// RECORD_AUDIO; the test denies, then grants it.
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			shadowOf(audio).addInputDevice(Host.microphone(), true);
			idle();
			denyThenGrant(app, Manifest.permission.RECORD_AUDIO, R.string.PermissionRationale_RecordAudio, R.string.Permissions_Deny);
			// After reopening, 1280 fresh bytes yield one whole frame again.
			available.release(1280);
			waitFor(() -> Integer.valueOf(1280).equals(call("JavaCallback_GetAvailableVoice")));
			// The reader thread is fetched before stopping so the test can check it ends even
			// while waiting for a frame that will not fill.
			Thread reader = ReflectionHelpers.getField(app, "mGetVoiceDataThread");
			call("JavaCallback_StopVoiceRecording");
			reader.join(5000);
			assertFalse("the reader waiting on a full frame ends", reader.isAlive());
		}
		finally
		{
			// Stopped and the source cleared in finally, since the source is static shadow state
			// seen by later tests.
			call("JavaCallback_StopVoiceRecording");
			ShadowAudioRecord.clearSource();
		}
	}

	/**
	 * A check that may throw, so callbacks invoked by reflection can be polled directly.
	 */
	interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 10 ms and fails with "timed out" after 5 seconds; an exception from the
	 * condition ends the wait at once.
	 */
	static void waitFor(Condition condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void G14_signInSetsThePlayersSaveDirAndTellsTheEngineAfterTheSync() throws Exception
	{
		startGame();
		// Before sign-in the save dir is the relative "./".
		assertEquals("./", call("JavaCallback_GetSaveDir"));
		// A non-silent sign-in sets the save dir to savegame/0 under the app's files dir.
		call("JavaCallback_SignIn", false);
		waitForSignIn();
		assertEquals(new File(app.getFilesDir(), "savegame/0").getAbsolutePath(), call("JavaCallback_GetSaveDir"));
		// SignInChanged carries false, player id "0" and otherwise empty values.
		assertReceived("SignInChanged", false, "0", null, 0, null, null);
		call("JavaCallback_ShowProfile", "player9");
		call("JavaCallback_SignOut");
		// Signing out sends SignInChanged again with no player id.
		assertReceived("SignInChanged", false, null, null, 0, null, null);
		// The services act offline and log each call under BL2, which is how the test checks they
		// were reached.
		assertTrue(Host.log("BL2").containsAll(Arrays.asList("GoogleServicesSignIn.signIn(silent=false, forUI=false): offline player",
			"GoogleServicesSignIn.showProfile(player9)", "MultiplayerManager.leaveRoom", "GoogleServicesSignIn.signOut")));
	}

	@Test
	public void G15_listedAchievementsAreIncrementedOthersUnlockedAndTheUiSignsInFirst() throws Exception
	{
		startGame();
		// Names are matched by case: the listed lower-case name is incremented by 1000, the other
		// spelling unlocked.
		call("JavaCallback_UnlockAchievement", "achievement_rocketeer");
		call("JavaCallback_UnlockAchievement", "achievement_Rocketeer");
		// Opening the achievements UI first signs in silently, which then reaches the engine as
		// SignInChanged.
		call("JavaCallback_ShowAchievementsUI");
		waitForSignIn();
		assertTrue(Host.log("BL2").containsAll(Arrays.asList("AchievementsManager.incrementByName(achievement_rocketeer, 1000)",
			"AchievementsManager.unlockByName(achievement_Rocketeer)", "GoogleServicesSignIn.signIn(silent=true, forUI=true): offline player")));
		last("SignInChanged");
	}

	@Test
	public void G16_invitesReachTheMultiplayerService() throws Exception
	{
		startGame();
		// The inbox UI also signs in first.
		call("JavaCallback_InviteShowInboxUI");
		waitForSignIn();
		last("SignInChanged");
		call("JavaCallback_InviteShowSendUI");
		call("JavaCallback_InviteSetLobby", 2);
		call("JavaCallback_InviteSend", "room7");
		// With no invites waiting, both pops give null; the accepted pop's array is logged as [3].
		assertNull(call("JavaCallback_InvitePopReceived"));
		assertNull(call("JavaCallback_InvitePopAccepted", new int[] { 3 }));
		assertTrue(Host.log("BL2").containsAll(Arrays.asList("MultiplayerManager.inviteShowSendUI(1, 3)", "MultiplayerManager.inviteSetLobby(2)",
			"MultiplayerManager.inviteSend(room7)", "MultiplayerManager.invitePopAccepted([3])")));
	}

	@Test
	public void G17_saveGamesAreStoredInThePlayersSaveDir() throws Exception
	{
		startGame();
		// Without a signed-in player, writing a snapshot fails.
		assertEquals(false, call("JavaCallback_SnapshotWrite", "slot1", new byte[] { 1 }));
		call("JavaCallback_SignIn", true);
		waitForSignIn();
		// After a silent sign-in the snapshot is written as a file named after its slot in the
		// save dir.
		assertEquals(true, call("JavaCallback_SnapshotWrite", "slot1", new byte[] { 1, 2, 3 }));
		assertTrue(new File((String) call("JavaCallback_GetSaveDir"), "slot1").isFile());
		assertArrayEquals(new String[] { "slot1" }, (String[]) call("JavaCallback_SnapshotEnumerate"));
		// SnapshotRead fills the one-element array with the size, 3 here, and returns the bytes.
		long[] size = new long[1];
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) call("JavaCallback_SnapshotRead", "slot1", size));
		assertEquals(3, size[0]);
		// Delete succeeds once; afterwards reading gives null and deleting again gives false.
		assertEquals(true, call("JavaCallback_SnapshotDelete", "slot1"));
		assertNull(call("JavaCallback_SnapshotRead", "slot1", size));
		assertEquals(false, call("JavaCallback_SnapshotDelete", "slot1"));
	}

	/** velvaro tells the engine from a thread once the save sync is done. */
	void waitForSignIn() throws Exception
	{
		// ReflectionHelpers.getField throws a RuntimeException where the activity has no such
		// field; then there is no thread to wait for and the test goes on at once.
		try
		{
			Thread sync = ReflectionHelpers.getField(app, "mSaveGameSyncThread");
			// Bounded at 5 seconds; a sync still running then leaves the later checks to fail.
			sync.join(5000);
		}
		catch (RuntimeException noSyncThread)
		{
		}
	}

	@Test
	public void G18_localValuesAndDirs() throws Exception
	{
		startGame();
		// STORAGE_ROOT is the external storage path with a trailing slash; BASE_DIR names the
		// folder under it.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", call("JavaCallback_GetAppLocalValue", "STORAGE_ROOT"));
		assertEquals("Borderlands2", call("JavaCallback_GetAppLocalValue", "BASE_DIR"));
		// Other keys start unset and read back what SetAppLocalValue stored.
		assertEquals(false, call("JavaCallback_HasAppLocalValue", "LEVEL"));
		call("JavaCallback_SetAppLocalValue", "LEVEL", "3");
		assertEquals("3", call("JavaCallback_GetAppLocalValue", "LEVEL"));
		// The game dir is the app's files dir, while save dirs lie below it after sign-in.
		assertEquals(app.getFilesDir().toString(), call("JavaCallback_GetGameDir"));
	}

	@Test
	public void G19_engineDialogsCloseOrQuit() throws Exception
	{
		startGame();
		// The engine's close dialog shows its text and can't be cancelled.
		call("JavaCallback_ShowCloseDialog", "Leave the game?", "Yes", "No");
		idle();
		AlertDialog close = Host.latestDialog();
		assertEquals("Leave the game?", Host.message(close));
		assertFalse(shadowOf(close).isCancelable());
		// The negative button only closes the dialog; the process goes on.
		close.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(close.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		call("JavaCallback_ShowCloseDialog", "Leave the game?", "Yes", "No");
		idle();
		// The positive button kills the process.
		Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// This notice also can't be cancelled and offers Quit as its positive button.
		call("JavaCallback_ShowGLASMUpdateRequired");
		idle();
		AlertDialog glasm = Host.latestDialog();
		assertEquals(text(R.string.GLASMUpdateRequired), Host.message(glasm));
		assertEquals(text(R.string.Quit), Host.button(glasm, DialogInterface.BUTTON_POSITIVE));
		assertFalse(shadowOf(glasm).isCancelable());
	}

	@Test
	public void G20_linksOpenThePageAndTheStorePage() throws Exception
	{
		startGame();
		// A web page opens with ACTION_VIEW and FLAG_ACTIVITY_NEW_TASK, the URL passed on
		// unchanged.
		call("JavaCallback_ShowWebPage", "http://example.com/news");
		idle();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://example.com/news", page.getDataString());
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// GoToOurApp opens the store details page for the package of the variant under test.
		call("GoToOurApp");
		idle();
		assertEquals("market://details?id=com." + variant + ".Borderlands2", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void G21_screenScaleSplashPurchasesAndAds() throws Exception
	{
		startGame();
		ViewGroup content = app.findViewById(android.R.id.content);
		View surface = content.getChildAt(0);
		// A 0.5 scale is logged as half the surface width and height by integer division; a width
		// of 1080 would log 540.
		call("JavaCallback_SetFixedSizeScale", 0.5f);
		call("JavaCallback_HideSplash");
		idle();
		assertTrue(Host.log("BL2").contains("JavaCallback_SetFixedSizeScale " + surface.getWidth() / 2 + "x" + surface.getHeight() / 2));
		// Hiding the splash leaves the game surface as the first child.
		assertEquals(surface, content.getChildAt(0));
		// Billing is reported unsupported; purchase and ad calls need only not throw, and the ad
		// calls are logged.
		assertEquals(false, call("JavaCallback_IsInAppBillingSupported"));
		call("JavaCallback_RequestPurchase", "gold");
		call("JavaCallback_ShowAds");
		call("JavaCallback_HideAds");
		assertTrue(Host.log("BL2").containsAll(Arrays.asList("JavaCallback_ShowAds", "JavaCallback_HideAds")));
	}

	@Test
	public void G22_networkPollingReportsConnectionWifiAndAddress() throws Exception
	{
		startGame();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the engine gets false, false and address 0.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		call("UpdateNetworkStatus");
		assertReceived("NetworkUpdate", false, false, 0L);

		// A mobile network still connecting counts as not connected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		call("UpdateNetworkStatus");
		assertReceived("NetworkUpdate", false, false, 0L);

		// On a connected Wi-Fi the address is packed with its first byte lowest: the fourth byte
		// shifted by 24, the third by 16, the second by 8, the first unshifted.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		call("UpdateNetworkStatus");
		assertReceived("NetworkUpdate", true, true, (long) (20 << 24 | 1 << 16 | 168 << 8 | 192));
	}

	@Test
	public void G23_quitLeavesTheRoomReleasesAudioAndEndsTheProcess() throws Exception
	{
		startGame();
		// Quitting leaves the room, stops sign-in, releases audio input, calls Cleanup and kills
		// the process.
		call("JavaCallback_QuitRequested");
		assertTrue(Host.log("BL2").containsAll(Arrays.asList("MultiplayerManager.leaveRoom", "GoogleServicesSignIn.onStop", "Releasing Audio Input")));
		last("Cleanup");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void G24_aCrashMarkerIsPassedToTheNextStartOnce() throws Exception
	{
		storage("WillowGame").mkdirs();
		startGame();
		// Init's sixth argument tells whether a crash marker was found; none exists yet.
		assertEquals(false, last("Init").args[5]);
		// WriteCrash leaves a .crash file in the storage folder.
		call("WriteCrash");
		assertTrue(storage(".crash").isFile());
		// The next start passes true and deletes the marker, so the flag is given once.
		startGame();
		assertEquals(true, last("Init").args[5]);
		assertFalse(storage(".crash").exists());
		// A third start finds no marker and passes false.
		startGame();
		assertEquals(false, last("Init").args[5]);
	}

	@Test
	public void G25_httpForTheEngine() throws Exception
	{
		final StringBuilder seen = new StringBuilder();
		// Bound to port 0 on loopback, so the system picks a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records the method, the Accept header for GET or Content-Type otherwise, X-Game and the
		// body, ending each request with |, then answers 201 with a five-byte body.
		server.createContext("/", exchange ->
		{
			String method = exchange.getRequestMethod();
			seen.append(method).append(' ').append(exchange.getRequestHeaders().getFirst(method.equals("GET") ? "Accept" : "Content-Type")).append(' ')
				.append(exchange.getRequestHeaders().getFirst("X-Game")).append(' ').append(new String(exchange.getRequestBody().readAllBytes())).append('|');
			byte[] body = "hello".getBytes();
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			// GBXHTTP is used through static methods, invoked by reflection on the variant's
			// class.
			Class<?> http = Class.forName("com." + variant + ".Borderlands2.GBXHTTP");
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/save";
			// Arguments are URL, method, content type, header names and values in pairs, and two
			// numbers; the last name in the array has no value after it.
			HttpURLConnection post = (HttpURLConnection) invoke(http, "openConnection", url, "POST", "text/plain", new String[] { "X-Game", "BL2", "X-Odd" }, 5, 4);
			// Writing the body sends the request; status 201 and content length 5 come from the
			// server's reply.
			assertEquals(true, invoke(http, "writeData", post, "ping".getBytes()));
			assertEquals(201, invoke(http, "getStatusCode", post));
			assertEquals(5, invoke(http, "getContentLength", post));
			assertTrue((Long) invoke(http, "getDate", post) > 0);
			byte[] buffer = new byte[16];
			// readData returns the byte count, 5, then 0 once the body is used up.
			assertEquals(5, invoke(http, "readData", post, buffer));
			assertEquals(0, invoke(http, "readData", post, buffer));

			// A GET with no headers sends no X-Game and no body, which the record shows as null
			// and an empty string.
			HttpURLConnection get = (HttpURLConnection) invoke(http, "openConnection", url, "GET", "application/json", null, 5, 0);
			assertEquals(201, invoke(http, "getStatusCode", get));
			assertEquals("POST text/plain BL2 ping|GET application/json null |", seen.toString());

			// A malformed URL gives null instead of a connection.
			assertNull(invoke(http, "openConnection", "no url", "GET", null, null, 5, 0));
			// With the server stopped the connection is refused: readData returns -1, the status
			// is 0 and writeData gives false.
			server.stop(0);
			HttpURLConnection refused = (HttpURLConnection) invoke(http, "openConnection", url, "GET", null, null, 1, 0);
			assertEquals(-1, invoke(http, "readData", refused, buffer));
			assertEquals(0, invoke(http, "getStatusCode", refused));
			assertEquals(false, invoke(http, "writeData", refused, new byte[1]));
		}
		finally
		{
			// Stopped again in finally so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}
}
