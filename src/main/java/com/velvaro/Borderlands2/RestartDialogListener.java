/*
 * Dialog button listener that calls the app's systemInit again, passing 512 and whether the device
 * reports the leanback (TV) feature.
 */
package com.velvaro.Borderlands2;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

class RestartDialogListener implements DialogInterface.OnClickListener
{
	final UE3JavaApp outer;

	RestartDialogListener(UE3JavaApp nouter)
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		outer.systemInit(512, outer.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
	}
}
