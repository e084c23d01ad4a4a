// Stand-in for the game's native engine (libUnrealEngine3), which is not rebuilt here.
// It accepts every NativeCallback_* call, logs it under its own tag and keeps the calls in order,
// so a run or a test can read what the engine received. It answers as a working engine would;
// its licence check (nvsi*) always refuses. It never calls other JavaCallback_* methods by itself.
package standin;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine
{
	public static final String TAG = "Engine";
	public static final int NVSI_INVALID = 2;
	/** The path the engine renders from. */
	public static final String GRAPHICS_PATH = "CookedAndroid_DXT";

	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

	/** While set, Init fails as an engine that cannot start does (for runs of that path). */
	public static boolean initFails = false;

	/** Records a call; calls that answer with a boolean succeed. */
	public static boolean receive(String name, Object... args)
	{
		Call call = new Call(name, args);
		Log.d(TAG, call.toString());
		calls.add(call);
		return true;
	}

	public static boolean init(Object... args)
	{
		return receive("Init", args) && !initFails;
	}

	/** The licence check refuses; Init reports the refusal to the game as the engine does. */
	public static int nvsi(String name, Runnable fatalError, Object... args)
	{
		receive(name, args);
		if (name.equals("nvsiInitWrapper"))
			fatalError.run();
		return NVSI_INVALID;
	}

	public static String graphicsPath()
	{
		receive("GetGraphicsPath");
		return GRAPHICS_PATH;
	}
}
