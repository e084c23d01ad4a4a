package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener
{
	final UE3JavaApp$13 outer; //UE3JavaApp$13

	ExitDialogListener(UE3JavaApp$13 nouter) //UE3JavaApp$13
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Any button wired to this ends the process with status 0.
		System.exit(0);
	}
}
