package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start of one variant on the Robolectric host (README): mvn test -Dtest=Launch -Dvariant=fenvivik|velvaro.
 * It plays the device (a current build time, one gamepad, nothing else), starts the launcher activity
 * that the variant's manifest declares, follows each activity the app starts, runs the main looper for a
 * few seconds, then prints the app's log and the dialogs on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		Host.setBuildTime(System.currentTimeMillis());
		Host.attach(Host.gamepad(1, 1), Host.GAMEPAD_KEYS);

		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null)
			throw new IllegalArgumentException("No launcher activity in " + packageName);

		Activity current = null;
		boolean surfaceShown = false;
		for (int second = 0; second < 5; second++)
		{
			if (intent != null && intent.getComponent() == null)
				System.out.println("Launch: the app asks the system to " + intent.getAction() + " " + intent.getDataString());
			else if (intent != null)
			{
				System.out.println("Launch: starting " + intent.getComponent().getClassName());
				current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				surfaceShown = false;
			}
			if (Host.answerPermissions(current, true))
				System.out.println("Launch: the user grants the permission asked");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (!surfaceShown)
				surfaceShown = Host.showSurfaces(current.getWindow().getDecorView(), 1920, 1080);
			intent = shadowOf(current).getNextStartedActivity();
		}
		Host.print(System.out, "BL2", standin.Engine.TAG);
	}
}
