// Stand-in for the secure-interface (licence) helper library. It only keeps the activity;
// the licence check itself runs in the engine, whose stand-in always refuses.
package com.nvidia.nvsi;

import android.app.Activity;

public class NvSecureInterfaceUtil
{
	private static NvSecureInterfaceUtil sInstance = null;
	private Activity mActivity = null;

	public static synchronized NvSecureInterfaceUtil getInstance()
	{
		if (sInstance == null)
			sInstance = new NvSecureInterfaceUtil();
		return sInstance;
	}

	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}
}
