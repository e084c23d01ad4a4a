// Stand-in for the expansion downloader library's launcher activity. The licence server and the
// expansion download are not here: the licence check always refuses, the user is told, and
// nothing is downloaded. No key is made and nothing passes this check.
package com.nvidia.lightspeed.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public abstract class LightspeedDownloaderActivity extends Activity
{
	public abstract Class<? extends Activity> getMainActivityClass();
	public abstract String getPublicKey();
	public abstract int getLeanbackIcon();
	public abstract int getImageResource();
	public abstract ExtraExpansionFile[] getExtraExpansionFiles();
	public abstract void debugLog(String msg);

	public void startGame()
	{
		startActivity(new Intent(this, getMainActivityClass()));
		finish();
	}

	public void startDownloader(ExtraExpansionFile[] extraFiles)
	{
		if (extraFiles == null)
			debugLog("No extra expansion files");
		else
			for (ExtraExpansionFile file : extraFiles)
				debugLog("Extra expansion file: " + file.fileName + " (" + file.size + " bytes) from " + file.url);

		if (!checkLicence(getPublicKey()))
		{
			debugLog("Licence check refused");
			new AlertDialog.Builder(this)
				.setMessage("The licence of this copy could not be verified.")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.show();
		}
	}

	// Stand-in for the licence server: it refuses every request.
	private boolean checkLicence(String publicKey)
	{
		return false;
	}
}
