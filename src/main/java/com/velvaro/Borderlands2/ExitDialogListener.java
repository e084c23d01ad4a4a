/*
 * Dialog button listener that ends the whole process with System.exit(0).
 */
package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener
{
	final UE3JavaApp outer;

	ExitDialogListener(UE3JavaApp nouter)
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		System.exit(0);
	}
}
