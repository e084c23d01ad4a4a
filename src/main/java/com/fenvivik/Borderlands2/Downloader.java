/*
 * Launch screen that decides at startup whether to go straight to the game, ask for a system
 * update, require a controller, or start the inherited downloader with a language-specific list of
 * extra expansion files. onCreate checks these conditions in a fixed order, and the first one that
 * matches wins. Loose data on external storage skips every later check. The controller prompt
 * keeps re-showing itself until a qualifying input device is found or the user quits.
 */
package com.fenvivik.Borderlands2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;

import com.nvidia.lightspeed.downloader.ExtraExpansionFile;

import java.io.File;
import java.util.Locale;

public class Downloader extends com.nvidia.lightspeed.downloader.LightspeedDownloaderActivity {
	
	/**
	 * Returns true as soon as any device reports both the gamepad and joystick source bits, or
	 * reports the keyboard bit, so a plain keyboard also qualifies. Source constants can share
	 * bits, so each test compares the masked value with the whole constant rather than checking
	 * for nonzero. An empty device list gives false.
	 */
	private boolean isControllerConnected() {
		int sources, deviceIds[] = InputDevice.getDeviceIds();
		
		for (int deviceId : deviceIds) {
			sources = InputDevice.getDevice(deviceId).getSources();
			
	        if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD && (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) || (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
	        	return true;
	    }
		
		return false;
	}
	
	/**
	 * Tapping outside does not close this dialog. Continue re-checks the devices and either starts
	 * the downloader or shows a fresh copy of this prompt. The only ways past it are connecting a
	 * device or quitting.
	 */
	private void promptForController() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ControllerRequired);
		builder.setNegativeButton(R.string.Continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				if (isControllerConnected())
				    Downloader.this.startDownloader(getExtraExpansionFiles());
				else
					promptForController();
			}
		});
			
		builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener() {
			// Quit ends the whole process, not just this activity.
			public void onClick(DialogInterface dialog, int id) { System.exit(0); }
		});
			
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	public void debugLog(String msg) {
		Log.d("BL2", "Downloader: " + msg);
	}
	
	public Class<? extends Activity> getMainActivityClass() {
		return com.fenvivik.Borderlands2.UE3JavaApp.class;
	}
	
	public String getPublicKey() {
		return "YOUR_LICENSE_PUBLIC_KEY";
	}
	
	public int getLeanbackIcon() {
		return R.drawable.icon;
	}
	
	public int getImageResource() {
		return R.drawable.featureimage;
	}	
	
	/**
	 * Only the default locale's language code is used and the region is ignored, so both fr_FR and
	 * fr_CA get the first entry. Any other language, English included, falls through to null, and
	 * that null is what onCreate and the controller prompt pass to startDownloader. Each entry
	 * holds a source URL, the local file name and the expected size in bytes.
	 */
	public ExtraExpansionFile[] getExtraExpansionFiles() {
		String language = Locale.getDefault().getLanguage();
		
		if (language.equals("fr"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other2.16.com.gearbox.Borderlands2.obb", "other2.16.com.gearbox.Borderlands2.obb", 575438848L) };
		
		else if (language.equals("de"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other3.16.com.gearbox.Borderlands2.obb", "other3.16.com.gearbox.Borderlands2.obb", 590958592L) };
		
		else if (language.equals("it"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other4.16.com.gearbox.Borderlands2.obb", "other4.16.com.gearbox.Borderlands2.obb", 595947520L) };
		
		else if (language.equals("ja"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other5.16.com.gearbox.Borderlands2.obb", "other5.16.com.gearbox.Borderlands2.obb", 541257728L) };
		
		else if (language.equals("es")) 
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other6.16.com.gearbox.Borderlands2.obb", "other6.16.com.gearbox.Borderlands2.obb", 564658176L) };
		
		return null;
	}
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// TV devices, detected by the leanback feature, and tablets use separate minimum build
    	// times. The resource value is in seconds, while Build.TIME is in milliseconds.
    	int needOTATime = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) ? R.integer.NeedOTA_Time : R.integer.NeedOTA_TimeTablet;
    	// The existence of this one file is taken as the sign that unpacked game data is already
    	// on the card.
    	File looseFile = new File("/sdcard/Borderlands2/WillowGame/CookedAndroid_DXT/Coalesced_INT.bin");
    	
    	// If we have files on the SD card, don't do any OBB crap
    	if (looseFile.exists()) {
    		debugLog("Skipping downloader because loose files exist");
    		// The controller check and the downloader are both skipped on this path.
    		startGame();
    	}
    	// System build is older than required; ask for a system update
    	else if (Build.TIME < 1000L * getResources().getInteger(needOTATime)) {
    		// The 1000L factor makes the multiplication a long: 1,400,000,000 seconds times an int
    		// 1000 would overflow, but as a long it gives 1,400,000,000,000 ms. The dialog cannot
    		// be cancelled, and its button opens the system update settings and finishes this
    		// activity, so the download flow is never reached.
    		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.NeedOTA_Title).setMessage(R.string.NeedOTA_Message).setCancelable(false).setPositiveButton(R.string.NeedOTA_Button, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			startActivity(new Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS));
        			finish();
        		}
        	}).create().show();
    	}
    	else if (!isControllerConnected()) promptForController();
    	else startDownloader(getExtraExpansionFiles());
	}
}
