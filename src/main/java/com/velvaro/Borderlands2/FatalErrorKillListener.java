/*
 * Dialog button listener tied to a FatalErrorRunnable that kills the app's own process by its pid.
 */
package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class FatalErrorKillListener implements DialogInterface.OnClickListener
{
	final FatalErrorRunnable outer;

	FatalErrorKillListener(FatalErrorRunnable nouter)
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
