/*
 * Shows a fatal error alert on the given activity that cannot be cancelled, so its only way out is
 * the Quit button, which exits the process.
 */
package com.velvaro.Borderlands2;

import android.app.AlertDialog;

class FatalErrorRunnable implements Runnable
{
	final UE3JavaApp activity;

	FatalErrorRunnable(UE3JavaApp outer, UE3JavaApp nactivity)
	{
		activity = nactivity;
	}

	//Display error message dialog
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.NVSIFatalError);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.Quit, new FatalErrorQuitListener(this));
		builder.show();
	}
}
