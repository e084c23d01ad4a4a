package com.velvaro.Borderlands2;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener
{
	final UE3JavaApp$19 outer; //UE3JavaApp$19

	EmptyDialogListener(UE3JavaApp$19 nouter)
	{
		outer = nouter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Does nothing here; the dialog's own button handling still dismisses it.
		return;
	}
}
