package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velvaro.Borderlands2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs only velvaro has. */
@RunWith(RobolectricTestRunner.class)
public class VelvaroTest extends AppCase
{
	public VelvaroTest()
	{
		super("velvaro");
	}

	@Test
	public void D5_storagePermissionIsAskedWithARationaleOnDenial() throws Exception
	{
		Host.attach(Host.gamepad(1, 1), Host.GAMEPAD_KEYS);
		Activity launcher = Robolectric.buildActivity(com.velvaro.Borderlands2.Downloader.class).setup().get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Host.answerPermissions(launcher, false);
		AlertDialog rationale = Host.latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PermissionRationale_WriteExternal), Host.message(rationale));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Permissions_DenyAndExit), Host.button(rationale, DialogInterface.BUTTON_NEGATIVE));
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue("asked again", Host.answerPermissions(launcher, true));
		idle();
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
	}
}
