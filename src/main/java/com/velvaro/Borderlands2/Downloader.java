/*
 * Gates the game's expansion download behind a chain of checks started from onCreate. On API 23
 * and later it first gets write access to external storage. It then skips straight to the game if
 * loose data files already exist, and otherwise refuses to go on while the system build is older
 * than a configured time. Finally it insists on a gamepad or physical keyboard before calling the
 * inherited startDownloader. Each step either calls the next or shows a dialog whose buttons
 * re-enter the chain or end the process. The remaining overrides supply icons, the main activity
 * class, the key, log output and locale-specific extra files to the base downloader activity.
 */
package com.velvaro.Borderlands2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InputDevice;

import com.nvidia.lightspeed.downloader.ExtraExpansionFile;
import com.nvidia.lightspeed.downloader.LightspeedDownloaderActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class Downloader extends LightspeedDownloaderActivity {

	/**
	 * Request code tying the permission request to its result; onRequestPermissionsResult matches
	 * on it and hands any other code to the superclass.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 1903543520;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Build.VERSION.SDK is a string, so it is parsed first. Above API 22 permissions are
		// granted at run time, so unless access is already held the chain pauses until
		// onRequestPermissionsResult resumes it.
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				debugLog("onCreate:  requesting write permission");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
				}
			else {
				continueCreateDebug();
				}
			}
		else {
			continueCreateDebug();  //Up to LOLLIPOP_MR1 there are no runtime permissions
		    }
	    }

	/**
	 * Reached only once storage access is settled, since the check reads shared storage. Finding
	 * the file bypasses the OTA, controller and download steps entirely.
	 */
	private void continueCreateDebug () {
		/* If there are loose files, then the downloader is not needed - just start the app */
		if ((new File("/sdcard/Borderlands2/WillowGame/CookedAndroid_DXT/Coalesced_INT.bin")).exists()) {
			debugLog("Skipping downloader because loose files exist");
			startGame();
			}
		else {
			continueCreate();
			}
		}

	private void continueCreate() {
		/* Check the system build time, and ask for a system update if it's too old */
		if (Build.TIME < 1000L * getResources().getInteger(R.integer.NeedOTA_Time)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog NeedOTA_Dialog = builder.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.NeedOTA_Title)
				.setMessage(R.string.NeedOTA_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.NeedOTA_Button, new AlertDialog.OnClickListener () {
					public void onClick(DialogInterface dialog, int id) {
						// Opens the system update screen and finishes, so the downloader never
						// starts on a build older than the threshold.
						startActivity(new Intent (Settings.ACTION_SYSTEM_UPDATE_SETTINGS));
						finish();
						}
					})
				.create();
			NeedOTA_Dialog.show();
			}
		else {
			// With no controller the prompt repeats until one appears or the user quits; otherwise
			// the download starts with the current locale's extra files.
			if (!isControllerConnected()) 
				promptForController();
			else {
	    		/* Now start the downloader */
	    		startDownloader(getExtraExpansionFiles()); 
				}
		    }
	    }

	/**
	 * Scans every input device and stops at the first one that qualifies: either it reports both
	 * gamepad and joystick sources, or it is a non-virtual alphabetic keyboard. Masking and then
	 * comparing with the constant requires all of the constant's bits, not just any overlap.
	 */
	private boolean isControllerConnected() {
		boolean isControllerConnected = false;
		int[] deviceIds = InputDevice.getDeviceIds();  
		  
		for (int deviceId : deviceIds) {  
			InputDevice dev = InputDevice.getDevice(deviceId);  
			int sources = dev.getSources();  
        
			// if the device is both a gamepad and a joystick.   
			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)  
			&& ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))  
				{  
				isControllerConnected = true;  
				break;  
				}
			else if (((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
				&& (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
				&& (!dev.isVirtual()))
				{
				isControllerConnected = true;  
				break;  
				}
			}
		return isControllerConnected;           
		}

	private void promptForController() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog ControllerDialog;
		builder.setMessage(R.string.ControllerRequired);
		builder.setNegativeButton(R.string.Continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Continue re-checks the devices; if nothing is connected yet, a fresh dialog is
				// built, so this repeats until a controller is found or Quit exits.
				if (isControllerConnected()) {
	    			/* Now start the downloader */
	    			startDownloader(getExtraExpansionFiles()); 
					}
				else {
					promptForController();
					}
				}
			});
		builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
				}
			});
        ControllerDialog = builder.create();
        // Touches outside the dialog are ignored, leaving its buttons to move the chain on.
        ControllerDialog.setCanceledOnTouchOutside(false);
        ControllerDialog.show();
        }

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		debugLog("onRequestPermissionsResult:  (" + requestCode + ") " + Arrays.toString(permissions) + Arrays.toString(grantResults));
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION: {
				/* If permission was denied, then offer a chance to explain ourselves again.
				 * If permission was granted, then continue with our business
				 */
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					showWriteExternalPermissionRationaleDialog();
					}
				else {
					continueCreateDebug();
					}
				break;
				}
			default: {
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
				}
			}
		}
	
	public void showWriteExternalPermissionRationaleDialog () {
		debugLog("showWriteExternalPermissionRationaleDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog AlertDlg; 
	    builder.setMessage(R.string.PermissionRationale_WriteExternal);
	    builder.setNegativeButton(R.string.Permissions_DenyAndExit, 
								  new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    		System.exit(0);
	    		}
	    	});
	    // Captured because inside the listener, this refers to the listener rather than the
	    // activity.
	    final Activity callingActivity = this;
	    builder.setPositiveButton(R.string.Permissions_Continue,
	    						  new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    		// When this returns false after a denial, the system will not show the request
	    		// again (for instance, after the user chose not to be asked), so re-requesting
	    		// would get nowhere and the process exits instead.
	    		if (ActivityCompat.shouldShowRequestPermissionRationale (callingActivity, 
	    																 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    			ActivityCompat.requestPermissions(callingActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
	    			}
	    		else {
	    			System.exit(0);
	    			}
	    		}
	    	});
	    AlertDlg = builder.create();
	    AlertDlg.setCanceledOnTouchOutside(false);
	    AlertDlg.show();
	    }

	@Override
	public int getLeanbackIcon () { 
		return R.drawable.icon;
		}	
	
	@Override
    public int getImageResource () {
		return R.drawable.featureimage;
		}
		
	@Override
	public Class<? extends Activity> getMainActivityClass() {
		return UE3JavaApp.class;
		}

	@Override
	public String getPublicKey() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0CeZ4exEd1hdyt7aC/8kESw30ph6GiIQDSMh9o+5wH5JFb57rkc9HJNwPwRbM/pUoUPvHOeqqcNXlm+sWjE3S6UZFpa0OzX3qdnCXmQUMjemeW1wZC17pRo/ZXQFz2BkKj+h5uHARNOhbasxqzJ/rne66PZ+HuLnf/rf3TkREKXXE8wbpQhaooe6BpkOFaOxMYzpnJKuiaMEzkjMjAmkuVbMrNhWdomdQ/gtfJLLLFJ4q6bgRD+KZSu06HEi+ghn16qSE2YwIBgLmWqOoGqvGaVPTAyeb8jWCz2VOn3b6rXpQCZsBZC0AVIW/Lgys96D0rCuuevkYL+ANAErFeralwIDAQAB";
		}

	@Override
	public void debugLog(String message) {
		Log.d("BL2", "Downloader: " + message);
		}
		
	@Override
	public ExtraExpansionFile[] getExtraExpansionFiles() {
		// Picks the extra file by the default locale's language code. Only French, German,
		// Italian, Japanese and Spanish get one, e.g. a de_DE locale yields the other3 file; any
		// other language returns null.
		String language = java.util.Locale.getDefault().getLanguage();
		if (language.equals("fr"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other2.16.com.gearbox.Borderlands2.obb", "other2.16.com.velvaro.Borderlands2.obb", 575438848L )
				};
		else if (language.equals("de")) 
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other3.16.com.gearbox.Borderlands2.obb", "other3.16.com.velvaro.Borderlands2.obb" , 590958592L)
				};
		else if (language.equals("it"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other4.16.com.gearbox.Borderlands2.obb", "other4.16.com.velvaro.Borderlands2.obb" , 595947520L)
				};
		else if (language.equals("ja"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other5.16.com.gearbox.Borderlands2.obb","other5.16.com.velvaro.Borderlands2.obb" ,  541257728L)
				};
		else if (language.equals("es"))
			return new ExtraExpansionFile[] {
				new ExtraExpansionFile("https://international.download.nvidia.com/tegrazone/payload/borderlands2/P8ij45WQdg9xIb37/other6.16.com.gearbox.Borderlands2.obb", "other6.16.com.velvaro.Borderlands2.obb", 564658176L)
				};
		else
			return null;
		}

	}
