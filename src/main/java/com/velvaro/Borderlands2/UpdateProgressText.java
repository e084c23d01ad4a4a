/*
 * Runnable that sets a TextView to a fixed string when run, so the update can be posted to the
 * thread that owns the view.
 */
package com.velvaro.Borderlands2;

import android.widget.TextView;

class UpdateProgressText implements Runnable {

	private static final String TAG = "BL2";
	private String NewText;
	private TextView OurText;

	public UpdateProgressText (TextView AnOurText, String ATextString) {
		OurText = AnOurText;
		NewText = ATextString;
		}
		
	public void run() {
		OurText.setText(NewText);
		}
	}
