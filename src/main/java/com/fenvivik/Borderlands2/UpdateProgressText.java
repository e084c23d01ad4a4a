/*
 * Sets a TextView's text when run. Android views must only be changed on the UI thread, so post
 * this there.
 */
package com.fenvivik.Borderlands2;

import android.widget.TextView;

class UpdateProgressText implements Runnable
{
	private static final String TAG = "BL2";
	
	private TextView OurText;
	private String NewText;
	
	public UpdateProgressText (TextView var_Text, String var_String)
	{
		OurText = var_Text;
		NewText = var_String;
	}
				
	public void run ()
	{
		OurText.setText(NewText);
	}

}
