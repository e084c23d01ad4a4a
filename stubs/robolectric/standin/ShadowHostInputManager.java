// Host stand-in: the host shows no mouse pointer; this keeps the pointer icon type that a device
// would show, as set through InputManager.setPointerIconType.
package standin;

import android.hardware.input.InputManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

@Implements(InputManager.class)
public class ShadowHostInputManager extends ShadowInputManager
{
	public static int pointerIconType = -1;

	@Implementation
	protected void setPointerIconType(int iconType)
	{
		pointerIconType = iconType;
	}
}
