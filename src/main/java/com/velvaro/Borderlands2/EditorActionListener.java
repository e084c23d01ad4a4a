/*
 * Handles the keyboard action on the input dialog's text field: Done or an Enter key press closes
 * the dialog and records that the input was not cancelled.
 */
package com.velvaro.Borderlands2;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener
{
	final UE3JavaApp outer;

	EditorActionListener(UE3JavaApp nouter)
	{
		outer = nouter;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		Log.d("BL2","KeyboardText.onEditorAction(" + actionId + ", " + event + ")");

		// Only the key-down of Enter counts, so the key-up of the same press is ignored.
		if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			// Done or Enter closes the input dialog without cancelling it
			outer.CloseInputDialog();
			outer.bWasInputCancelled = false;
		}
		// Returning false leaves the action unconsumed.
		return false;
	}
}
