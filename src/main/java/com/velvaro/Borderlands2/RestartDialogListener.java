package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class RestartDialogListener implements DialogInterface.OnClickListener
{
	final UE3JavaApp$18 outer; //UE3JavaApp$18

	RestartDialogListener(UE3JavaApp$18 nouter) //UE3JavaApp$18
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Runs systemInit again with 512, passing true only when the device reports the leanback
		// (TV) feature.
		outer.app.systemInit(512, outer.app.getPackageManager().hasSystemFeature("android.software.leanback") ? true : false);
	}
}
