/*
 * Dialog button listener that does nothing, so a click only dismisses the dialog.
 */
package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener
{
	final UE3JavaApp outer;

	EmptyDialogListener(UE3JavaApp nouter)
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		return;
	}
}
