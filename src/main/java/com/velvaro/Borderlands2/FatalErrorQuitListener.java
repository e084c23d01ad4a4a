/*
 * Quit button listener for the FatalErrorRunnable dialog; a click ends the process with
 * System.exit(0).
 */
package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class FatalErrorQuitListener implements DialogInterface.OnClickListener
{
	final FatalErrorRunnable outer;

	FatalErrorQuitListener(FatalErrorRunnable nouter)
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		System.exit(0);
	}
}
