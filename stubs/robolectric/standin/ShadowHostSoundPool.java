// Host stand-in: Robolectric's SoundPool loads any path, where a device's load returns 0 for a file
// that is not there.
package standin;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;

@Implements(SoundPool.class)
public class ShadowHostSoundPool extends ShadowSoundPool
{
	@Implementation
	@Override
	protected int load(String path, int priority)
	{
		return new File(path).isFile() ? super.load(path, priority) : 0;
	}
}
