/*
 * Helpers that make Robolectric behave like a device for the tests and the Launch run. They
 * register fake input devices with the shadow InputManager, build key and motion events tied to
 * those devices, fire surface callbacks, answer permission requests, and read the log and the
 * dialogs back. Event builders go through from() so that event.getDevice() returns the fake
 * device. The answered set is the only state shared between calls, so that repeated calls answer
 * each permission request only once.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Plays the device for the start and the tests: build time, input devices, events, surfaces, the user's permission answers. */
final class Host
{
	/**
	 * These are the key codes that gamepad() devices declare when they are passed to attach();
	 * BACK and START are included with the face, thumb and shoulder buttons.
	 */
	static final int[] GAMEPAD_KEYS = { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BACK,
		KeyEvent.KEYCODE_BUTTON_START };
	/**
	 * gamepad() copies these six axes and appends both trigger axes, giving eight motion ranges.
	 */
	static final int[] STICK_AXES = { MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ };

	/**
	 * This set compares by identity, so only the very same request object counts as answered.
	 * getLastRequestedPermission keeps returning the same request until a newer one is made, and
	 * this set keeps answerPermissions from answering it again on a later call.
	 */
	private static final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());

	static void setBuildTime(long millis)
	{
		// Build.TIME is a static final field, so it is overwritten by reflection. The tests pass
		// milliseconds, for example 1000L * seconds.
		ReflectionHelpers.setStaticField(Build.class, "TIME", millis);
	}

	static InputManager inputManager()
	{
		return (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
	}

	/** A device with the given sources and joystick axes, each with a flat zone of 0.1. */
	static InputDevice device(int id, String name, int controllerNumber, int sources, int keyboardType, int... axes)
	{
		// Each axis gets the range -1 to 1 with flat 0.1, fuzz 0 and resolution 0, always
		// registered under SOURCE_JOYSTICK whatever sources the device has.
		InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setControllerNumber(controllerNumber)
			.setSources(sources).setKeyboardType(keyboardType);
		for (int axis : axes)
			builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f);
		return builder.build();
	}

	/** A full gamepad: sticks, hat, both trigger axes and every gamepad key. */
	static InputDevice gamepad(int id, int controllerNumber)
	{
		int[] axes = new int[STICK_AXES.length + 2];
		System.arraycopy(STICK_AXES, 0, axes, 0, STICK_AXES.length);
		axes[STICK_AXES.length] = MotionEvent.AXIS_LTRIGGER;
		axes[STICK_AXES.length + 1] = MotionEvent.AXIS_RTRIGGER;
		// For id 1 the name is "Gamepad 1". The device reports gamepad and joystick sources and a
		// non-alphabetic keyboard.
		return device(id, "Gamepad " + id, controllerNumber, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC, axes);
	}

	static InputDevice attach(InputDevice device, int... keys)
	{
		// The device must be added before its keys can be declared under its id. Keys may be
		// empty, as with the keyboards in the D3 tests.
		shadowOf(inputManager()).addInputDevice(device);
		shadowOf(inputManager()).addInputDeviceKeys(device.getId(), keys);
		return device;
	}

	/**
	 * This sets the device on the event's shadow, so getDevice() returns it directly rather than
	 * looking it up by id.
	 */
	static <T extends InputEvent> T from(InputDevice device, T event)
	{
		((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
		return event;
	}

	static KeyEvent key(InputDevice device, int action, int keyCode)
	{
		// A null device gives device id 0. Down and event times, repeat count, meta state and scan
		// code are all 0.
		return from(device, new KeyEvent(0, 0, action, keyCode, 0, 0, device == null ? 0 : device.getId(), 0));
	}

	/** One pointer with the given axis/value pairs. */
	static MotionEvent motion(InputDevice device, int action, int source, int buttonState, float... axisValues)
	{
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.id = 0;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		// Values come in (axis, value) pairs. For example, AXIS_X, 0.5f sets X to 0.5. An odd
		// count makes the last pair read past the end and throw.
		for (int i = 0; i < axisValues.length; i += 2)
			coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
		// The event time is 42, there is one pointer, and both precisions are 1. The given source
		// and button state are kept.
		return from(device, MotionEvent.obtain(0, 42, action, 1, new MotionEvent.PointerProperties[] { properties },
			new MotionEvent.PointerCoords[] { coords }, 0, buttonState, 1f, 1f, device == null ? 0 : device.getId(), 0, source, 0));
	}

	/** Touch pointers with ids 7, 8, ... at the given x/y pairs. */
	static MotionEvent pointers(int action, float... xy)
	{
		// Pairs are counted by integer division, so a trailing odd value is ignored. For example,
		// (10, 20, 30, 40) gives pointer 7 at (10, 20) and pointer 8 at (30, 40).
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = 7 + i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Touch events carry no device and have device id 0.
		return MotionEvent.obtain(0, 42, action, properties.length, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * The search is depth-first and visits a parent before its children. It returns the first view
	 * of the type, or null if there is none.
	 */
	static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** An input audio device, such as a headset's microphone plugged in. */
	static android.media.AudioDeviceInfo microphone()
	{
		android.media.AudioDeviceInfo device = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_USB_HEADSET).build();
		// The port's role is set to ROLE_SOURCE so that the built USB headset counts as an input
		// device.
		ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mRole", android.media.AudioPort.ROLE_SOURCE);
		return device;
	}

	/** Makes a file under storage a media file the player can play. */
	static java.io.File playable(java.io.File file) throws java.io.IOException
	{
		// The false result for an existing file is ignored. A missing parent directory makes this
		// throw IOException.
		file.createNewFile();
		// The media info has a duration of 1000 ms and no preparation delay, so the shadow player
		// accepts this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file;
	}

	/** Plays the system creating and sizing every surface on screen, as a device does once the window shows; says whether there was one. */
	static boolean showSurfaces(View view, int width, int height)
	{
		boolean shown = false;
		if (view instanceof SurfaceView)
		{
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			// The callbacks are copied first, so a callback that adds or removes callbacks does
			// not disturb the loop. Each callback gets surfaceCreated before surfaceChanged, in
			// the platform's order.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()))
			{
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
			}
			shown = true;
		}
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shown |= showSurfaces(((ViewGroup) view).getChildAt(i), width, height);
		// This is true if any SurfaceView is in the tree. The search does not descend into a
		// SurfaceView.
		return shown;
	}

	/** Plays the user answering the activity's last permission request; returns whether there was one. */
	static boolean answerPermissions(Activity activity, boolean grant)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Returns false when no request exists or this same request was already answered.
		if (request == null || !answered.add(request))
			return false;
		int[] results = new int[request.requestedPermissions.length];
		// Every permission in the request gets the same result.
		java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// On a grant the application is also granted the permissions, so later permission checks
		// agree with the results delivered.
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// The platform's result delivery ends the request in progress before the activity hears of it.
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return true;
	}

	/**
	 * Messages come in log order, matching the tag exactly.
	 */
	static List<String> log(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals(tag))
				messages.add(item.msg);
		return messages;
	}

	static AlertDialog latestDialog()
	{
		// Returns null when no alert dialog has been shown.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog)
	{
		// A dialog without a message gives the string "null".
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static String button(AlertDialog dialog, int which)
	{
		Button button = dialog.getButton(which);
		// A button that is absent or not visible gives null, so print shows null for slots the
		// dialog does not use.
		return button == null || button.getVisibility() != View.VISIBLE ? null : button.getText().toString();
	}

	static void print(PrintStream out, String... tags)
	{
		// Log lines come first, in log order. A tag given twice prints each matching line twice.
		// Only dialogs still showing are printed after them.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			for (String tag : tags)
				if (item.tag.equals(tag))
					out.println(item.tag + ": " + item.msg);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog)
				out.println("Dialog: \"" + message((AlertDialog) dialog) + "\" buttons: " + button((AlertDialog) dialog, DialogInterface.BUTTON_NEGATIVE)
					+ ", " + button((AlertDialog) dialog, DialogInterface.BUTTON_NEUTRAL) + ", " + button((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE));
	}
}
