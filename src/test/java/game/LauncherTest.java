/*
 * Robolectric tests of the variant's downloader launcher, built on AppCase's activity(), idle()
 * and variant. Each test sets up the device through Host (gamepads, build time, files, locale),
 * starts the launcher with startLauncher, then checks the latest dialog or the next started
 * activity. The order of the checks follows from the tests: loose game files start the game even
 * without a controller, while an old build, a missing controller and a refused licence each stop
 * at a dialog. Tests that touch JVM-wide state, /sdcard or the default Locale restore it in
 * finally.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.InputDevice;

import com.nvidia.lightspeed.downloader.ExtraExpansionFile;
import com.nvidia.lightspeed.downloader.LightspeedDownloaderActivity;
import com.velvaro.Borderlands2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppCase
{
	/**
	 * This is the dialog text shown when every earlier check passes and the licence check refuses,
	 * so many tests use it as the sign that the start got that far.
	 */
	static final String REFUSED = "The licence of this copy could not be verified.";

	Activity startLauncher() throws Exception
	{
		// The permission is granted beforehand so the start does not stop at the storage
		// permission request; VelvaroTest covers that request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity launcher = Robolectric.buildActivity(activity("Downloader")).setup().get();
		// Runs the pending looper work so the dialogs and activity starts posted during the start
		// have happened before the test looks.
		idle();
		return launcher;
	}

	static int integer(int id)
	{
		// The NeedOTA values are in seconds; the tests multiply by 1000 to compare them with
		// Build.TIME in milliseconds.
		return RuntimeEnvironment.getApplication().getResources().getInteger(id);
	}

	@Test
	public void S1_theManifestDeclaresTheVariantsDownloaderAsALauncher() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> launchers = new ArrayList<String>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0))
			launchers.add(info.activityInfo.name);
		assertTrue(launchers.toString(), launchers.contains(activity("Downloader").getName()));
	}

	@Test
	public void D1_looseGameFilesStartTheGame() throws Exception
	{
		File sdcard = new File("/sdcard");
		// made and placed record what this test created, so the cleanup removes only its own file
		// and directories.
		boolean made = !sdcard.exists();
		File loose = new File(sdcard, "Borderlands2/WillowGame/CookedAndroid_DXT/Coalesced_INT.bin");
		loose.getParentFile().mkdirs();
		boolean placed = loose.createNewFile();
		try
		{
			Activity launcher = startLauncher();
			// No gamepad is attached here, yet the game starts, so loose files win before the
			// controller check.
			assertEquals(activity("UE3JavaApp").getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
			assertTrue(launcher.isFinishing());
		}
		finally
		{
			if (placed)
				loose.delete();
			if (made)
				for (File dir = loose.getParentFile(); !dir.getPath().equals("/"); dir = dir.getParentFile())
					dir.delete();
		}
	}

	@Test
	public void D2_anOldSystemAsksForAnUpdate() throws Exception
	{
		Host.attach(Host.gamepad(1, 1), Host.GAMEPAD_KEYS);
		// The build time is one second before the tablet threshold, for example (T - 1) s in
		// milliseconds.
		Host.setBuildTime(1000L * integer(R.integer.NeedOTA_TimeTablet) - 1000);
		Activity launcher = startLauncher();
		AlertDialog update = Host.latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NeedOTA_Title), shadowOf(update).getTitle());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NeedOTA_Message), Host.message(update));
		assertFalse(shadowOf(update).isCancelable());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_SYSTEM_UPDATE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void D2_theOldestBuildAllowedDependsOnTheVariantAndTv() throws Exception
	{
		Host.attach(Host.gamepad(1, 1), Host.GAMEPAD_KEYS);
		Host.setBuildTime(1000L * integer(R.integer.NeedOTA_TimeTablet) + 1000);
		// The build is one second past the tablet threshold yet still under NeedOTA_Time, so the
		// outcome shows which threshold each case uses.
		assertTrue(integer(R.integer.NeedOTA_TimeTablet) + 1 < integer(R.integer.NeedOTA_Time));
		startLauncher();
		String tablet = Host.message(Host.latestDialog());
		// The second launcher starts with the leanback feature set, so it is checked as a TV.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		startLauncher();
		String tv = Host.message(Host.latestDialog());
		String update = RuntimeEnvironment.getApplication().getString(R.string.NeedOTA_Message);
		// fenvivik lets the tablet through to the licence check, while velvaro applies
		// NeedOTA_Time to tablets too.
		assertEquals(variant.equals("fenvivik") ? REFUSED : update, tablet);
		assertEquals(update, tv);
	}

	@Test
	public void D3_withoutAControllerTheUserIsAskedUntilOneIsAttached() throws Exception
	{
		startLauncher();
		AlertDialog ask = Host.latestDialog();
		String required = RuntimeEnvironment.getApplication().getString(R.string.ControllerRequired);
		assertEquals(required, Host.message(ask));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Quit), Host.button(ask, DialogInterface.BUTTON_POSITIVE));
		// The negative button repeats the check: without a controller, a new dialog asks again.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog again = Host.latestDialog();
		assertNotSame(ask, again);
		assertEquals(required, Host.message(again));

		// Once a gamepad is attached, the retry passes the controller check and reaches the
		// licence refusal.
		Host.attach(Host.gamepad(1, 1), Host.GAMEPAD_KEYS);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(REFUSED, Host.message(Host.latestDialog()));
	}

	@Test
	public void D3_whichKeyboardCountsAsAController() throws Exception
	{
		Host.attach(Host.device(2, "Remote", 0, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC));
		startLauncher();
		String ask = Host.message(Host.latestDialog());
		Host.attach(Host.device(3, "Keyboard", 0, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC));
		startLauncher();
		assertEquals(REFUSED, Host.message(Host.latestDialog()));
		// The remote counts as a controller only in fenvivik; the alphabetic keyboard, attached
		// alongside it, counts in both variants.
		assertEquals(variant.equals("fenvivik") ? REFUSED : RuntimeEnvironment.getApplication().getString(R.string.ControllerRequired), ask);
	}

	@Test
	public void D4_theLicenceCheckRefusesAndTheUserIsTold() throws Exception
	{
		Host.attach(Host.gamepad(1, 1), Host.GAMEPAD_KEYS);
		Activity launcher = startLauncher();
		AlertDialog refused = Host.latestDialog();
		assertEquals(REFUSED, Host.message(refused));
		// Under the test's default locale no extra expansion file applies, which
		// D4_extraExpansionFilesFollowTheLanguage shows gives null for English.
		assertTrue(Host.log("BL2").contains("Downloader: No extra expansion files"));
		assertNull(shadowOf(launcher).getNextStartedActivity());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void D4_extraExpansionFilesFollowTheLanguage() throws Exception
	{
		LightspeedDownloaderActivity launcher = (LightspeedDownloaderActivity) startLauncher();
		Locale before = Locale.getDefault();
		// Language i maps to file "other" + (i + 2): fr gives other2 and es gives other6.
		String[] languages = { "fr", "de", "it", "ja", "es" };
		try
		{
			for (int i = 0; i < languages.length; i++)
			{
				Locale.setDefault(new Locale(languages[i]));
				ExtraExpansionFile[] files = launcher.getExtraExpansionFiles();
				assertEquals(1, files.length);
				assertTrue(files[0].fileName, files[0].fileName.startsWith("other" + (i + 2) + ".16.com."));
				assertTrue(files[0].url, files[0].url.startsWith("https://"));
				assertTrue(files[0].url.endsWith("/other" + (i + 2) + ".16.com.gearbox.Borderlands2.obb"));
				assertTrue(files[0].size > 500000000L);
			}
			Locale.setDefault(Locale.ENGLISH);
			// English gets null rather than an empty array.
			assertNull(launcher.getExtraExpansionFiles());
		}
		finally
		{
			Locale.setDefault(before);
		}
	}
}
