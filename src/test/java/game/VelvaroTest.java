/*
 * Velvaro-only tests on AppCase. One checks the storage permission request at start through
 * denyThenGrant, followed by the licence refusal. The other checks the launcher intent started
 * when the game calls RelaunchApp.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.velvaro.Borderlands2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs only velvaro has. */
@RunWith(RobolectricTestRunner.class)
public class VelvaroTest extends AppCase
{
	@Test
	public void D5_storagePermissionIsAskedWithARationaleOnDenial() throws Exception
	{
		Host.attach(Host.gamepad(1, 1), Host.GAMEPAD_KEYS);
		// The Downloader is built directly rather than through startLauncher, so storage
		// permission is not granted beforehand and the request happens.
		Activity launcher = Robolectric.buildActivity(com.velvaro.Borderlands2.Downloader.class).setup().get();
		denyThenGrant(launcher, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.PermissionRationale_WriteExternal, R.string.Permissions_DenyAndExit);
		assertEquals(LauncherTest.REFUSED, Host.message(Host.latestDialog()));
	}

	@Test
	public void G20_relaunchStartsTheAppsLauncherAnew() throws Exception
	{
		startGame();
		call("RelaunchApp");
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(app.getPackageName(), relaunch.getComponent().getPackageName());
		// The relaunch names the Downloader class explicitly and carries CLEAR_TOP.
		assertEquals("com.velvaro.Borderlands2.Downloader", relaunch.getComponent().getClassName());
	}
}
