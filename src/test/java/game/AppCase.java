package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

/** What the tests of both variants share: the build's variant and its classes, the game started as the app starts it, the engine's record. */
abstract class AppCase
{
	/** The variant that the build packaged (-Dvariant). */
	final String variant = System.getProperty("variant");
	ActivityController<? extends Activity> game;
	Activity app;

	@Before
	public void resetHost()
	{
		Engine.calls.clear();
		Engine.initFails = false;
		Host.setBuildTime(System.currentTimeMillis());
	}

	Class<? extends Activity> activity(String name) throws ClassNotFoundException
	{
		return Class.forName("com." + variant + ".Borderlands2." + name).asSubclass(Activity.class);
	}

	/** The game activity with storage granted, created, shown, and its surface up. */
	Activity startGame() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		game = Robolectric.buildActivity(activity("UE3JavaApp")).setup();
		app = game.get();
		Host.showSurfaces(app.getWindow().getDecorView(), 1080, 1920);
		idle();
		return app;
	}

	/** Calls a method of the game activity as the engine does through JNI, whatever its access. */
	Object call(String name, Object... args) throws Exception
	{
		return invoke(app, name, args);
	}

	static Object invoke(Object target, String name, Object... args) throws Exception
	{
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; cls != null; cls = cls.getSuperclass())
			for (Method method : cls.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterCount() == args.length)
				{
					method.setAccessible(true);
					try
					{
						return method.invoke(target instanceof Class ? null : target, args);
					}
					catch (InvocationTargetException e)
					{
						throw (Exception) e.getCause();
					}
				}
		throw new NoSuchMethodException(name);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<Engine.Call> received(String name)
	{
		List<Engine.Call> found = new ArrayList<Engine.Call>();
		synchronized (Engine.calls)
		{
			for (Engine.Call call : Engine.calls)
				if (call.name.equals(name))
					found.add(call);
		}
		return found;
	}

	static Engine.Call last(String name)
	{
		List<Engine.Call> found = received(name);
		assertFalse("engine " + name + " not called", found.isEmpty());
		return found.get(found.size() - 1);
	}

	static void assertReceived(String name, Object... args)
	{
		assertEquals(Arrays.asList(args).toString(), Arrays.asList(last(name).args).toString());
	}

	/** Plays the user denying the permission asked, reading the rationale (its deny button checked), pressing Continue and granting it. */
	static void denyThenGrant(Activity activity, String permission, int rationale, int deny)
	{
		assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// An interrupted request gives empty arrays, which count as a denial.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
		idle();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		Host.answerPermissions(activity, false);
		AlertDialog dialog = Host.latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(rationale), Host.message(dialog));
		assertEquals(RuntimeEnvironment.getApplication().getString(deny), Host.button(dialog, DialogInterface.BUTTON_NEGATIVE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue("asked again", Host.answerPermissions(activity, true));
		idle();
	}

	/** A file under the game's storage folder, with its folders made. */
	static File storage(String path)
	{
		File file = new File(Environment.getExternalStorageDirectory(), "Borderlands2/" + path);
		file.getParentFile().mkdirs();
		return file;
	}
}
