package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velvaro.Borderlands2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The part of a job only fenvivik has. */
@RunWith(RobolectricTestRunner.class)
public class FenvivikTest extends AppCase
{
	public FenvivikTest()
	{
		super("fenvivik");
	}

	@Test
	public void G1_theGameAsksForStorageAndStartsOnceGranted() throws Exception
	{
		app = Robolectric.buildActivity(com.fenvivik.Borderlands2.UE3JavaApp.class).setup().get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(received("Init").isEmpty());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Host.answerPermissions(app, false);
		AlertDialog rationale = Host.latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PermissionRationale_WriteExternal), Host.message(rationale));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Permissions_DenyAndExit), Host.button(rationale, DialogInterface.BUTTON_NEGATIVE));
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue("asked again", Host.answerPermissions(app, true));
		last("Init");
	}
}
