/*
 * Checks, for the fenvivik build only, that engine Init waits for external storage to be granted,
 * through a denial, the rationale dialog and a grant.
 */
package game;

import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.velvaro.Borderlands2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The part of a job only fenvivik has. */
@RunWith(RobolectricTestRunner.class)
public class FenvivikTest extends AppCase
{
	@Test
	public void G1_theGameAsksForStorageAndStartsOnceGranted() throws Exception
	{
		// Built directly rather than through startGame, so no permission is granted beforehand.
		app = Robolectric.buildActivity(com.fenvivik.Borderlands2.UE3JavaApp.class).setup().get();
		assertTrue(received("Init").isEmpty());
		denyThenGrant(app, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.PermissionRationale_WriteExternal, R.string.Permissions_DenyAndExit);
		last("Init");
	}
}
