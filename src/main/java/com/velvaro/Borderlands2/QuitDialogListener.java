/*
 * Quit dialog button listener; a click ends the process with System.exit(0).
 */
package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class QuitDialogListener implements DialogInterface.OnClickListener
{
	final UE3JavaApp outer;

	QuitDialogListener(UE3JavaApp nouter)
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		System.exit(0);
	}
}
