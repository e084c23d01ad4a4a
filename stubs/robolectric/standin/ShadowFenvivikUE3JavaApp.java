// Stand-in for the native engine behind com.fenvivik.Borderlands2.UE3JavaApp: a thin shadow that serves
// each NativeCallback_* method from the engine stand-in (Engine).
package standin;

import android.view.Surface;

import com.fenvivik.Borderlands2.UE3JavaApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(UE3JavaApp.class)
public class ShadowFenvivikUE3JavaApp extends ShadowActivity
{
	@RealObject private UE3JavaApp app;

	private final Runnable fatalError = new Runnable()
	{
		public void run()
		{
			app.JavaCallback_NVSIFatalError();
		}
	};

	/**
	 * No native engine starts here: the call is only recorded in Engine.calls, and the result is
	 * true unless Engine.initFails is set, so a run can take the path of an engine that fails to
	 * start.
	 */
	@Implementation public boolean NativeCallback_Init(int w, int h, float diag, boolean multiTouch, Object assets, boolean crashed, int totalRAM, boolean tv) { return Engine.init(w, h, diag, multiTouch, assets, crashed, totalRAM, tv); }
	@Implementation public void NativeCallback_Cleanup() { Engine.receive("Cleanup"); }
	@Implementation public boolean NativeCallback_onPause() { return Engine.receive("onPause"); }
	@Implementation public boolean NativeCallback_onResume() { return Engine.receive("onResume"); }
	@Implementation public void NativeCallback_ForceGarbageCollection(boolean lowMemory) { Engine.receive("ForceGarbageCollection", lowMemory); }
	@Implementation public void NativeCallback_Render(int a, int b) { Engine.receive("Render", a, b); }
	@Implementation public void NativeCallback_PostInitUpdate(Surface surface, int w, int h) { Engine.receive("PostInitUpdate", surface, w, h); }
	@Implementation public void NativeCallback_NetworkUpdate(boolean online, boolean wifi, long ip) { Engine.receive("NetworkUpdate", online, wifi, ip); }
	@Implementation public void NativeCallback_ContentPurchased(String product) { Engine.receive("ContentPurchased", product); }
	@Implementation public void NativeCallback_PostVSync(long frameTimeNanos) { Engine.receive("PostVSync", frameTimeNanos); }
	@Implementation public boolean NativeCallback_DeviceEvent(int device, int type, boolean connected) { return Engine.receive("DeviceEvent", device, type, connected); }
	@Implementation public boolean NativeCallback_KeyEvent(int device, int action, int keyCode, int unicode, long time) { return Engine.receive("KeyEvent", device, action, keyCode, unicode, time); }
	@Implementation public boolean NativeCallback_InputEvent(int type, int x, int y, int pointerId, long time) { return Engine.receive("InputEvent", type, x, y, pointerId, time); }
	@Implementation public boolean NativeCallback_MotionEvent(int device, int type, float hatX, float hatY, float x, float y, float z, float rz, float lTrigger, float rTrigger, int pointerId, long time) { return Engine.receive("MotionEvent", device, type, hatX, hatY, x, y, z, rz, lTrigger, rTrigger, pointerId, time); }
	@Implementation public boolean NativeCallback_MouseEvent(int device, float x, float y, float relX, float relY, int lButton, int rButton, int scroll) { return Engine.receive("MouseEvent", device, x, y, relX, relY, lButton, rButton, scroll); }
	@Implementation public boolean NativeCallback_InterruptionChanged(boolean interrupted) { return Engine.receive("InterruptionChanged", interrupted); }
	@Implementation public void NativeCallback_KeyboardFinished(String text, boolean cancelled) { Engine.receive("KeyboardFinished", text, cancelled); }
	@Implementation public boolean NativeCallback_SystemStats(long availMem, int numProcs) { return Engine.receive("SystemStats", availMem, numProcs); }
	@Implementation public void NativeCallback_MovieFinished() { Engine.receive("MovieFinished"); }
	@Implementation public void NativeCallback_LanguageSet(String language) { Engine.receive("LanguageSet", language); }
	@Implementation public void NativeCallback_SignInChanged(boolean signedIn, String playerId, String name, int age, String[] friends, String token) { Engine.receive("SignInChanged", signedIn, playerId, name, age, friends, token); }
	@Implementation public int NativeCallback_nvsiInitWrapper(int language) { return Engine.nvsi("nvsiInitWrapper", fatalError, language); }
	@Implementation public int NativeCallback_nvsiCheckStatusWrapper() { return Engine.nvsi("nvsiCheckStatusWrapper", fatalError); }
	@Implementation public int NativeCallback_nvsiLockWrapper() { return Engine.nvsi("nvsiLockWrapper", fatalError); }
	@Implementation public int NativeCallback_nvsiUnlockWrapper() { return Engine.nvsi("nvsiUnlockWrapper", fatalError); }
	@Implementation public int NativeCallback_nvsiCloseWrapper() { return Engine.nvsi("nvsiCloseWrapper", fatalError); }
	@Implementation public int NativeCallback_nvsiPauseWrapper() { return Engine.nvsi("nvsiPauseWrapper", fatalError); }
	@Implementation public int NativeCallback_nvsiResumeWrapper() { return Engine.nvsi("nvsiResumeWrapper", fatalError); }
	@Implementation public String NativeCallback_GetGraphicsPath() { return Engine.graphicsPath(); }
}
