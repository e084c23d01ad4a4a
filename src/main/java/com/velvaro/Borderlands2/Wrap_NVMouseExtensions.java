package com.velvaro.Borderlands2;

import android.hardware.input.InputManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PointerIcon;

import java.lang.reflect.Method;

/**
 * Finds the platform's mouse extensions by reflection, so the app still loads where they are
 * missing: init() throws when any of them is absent.
 */
class Wrap_NVMouseExtensions
{
	private static int nAxisRelativeX;
	private static int nAxisRelativeY;
	private static Method mSetPointerIconType;

	public static void init() throws Exception
	{
		nAxisRelativeX = MotionEvent.class.getField("AXIS_RELATIVE_X").getInt(null);
		nAxisRelativeY = MotionEvent.class.getField("AXIS_RELATIVE_Y").getInt(null);
		mSetPointerIconType = InputManager.class.getMethod("setPointerIconType", int.class);
	}

	public static void setCursorVisibility(InputManager inputManager, boolean bVisible)
	{
		try
		{
			mSetPointerIconType.invoke(inputManager, bVisible ? PointerIcon.TYPE_ARROW : PointerIcon.TYPE_NULL);
		}
		catch (Exception e)
		{
			Log.d("BL2", "setCursorVisibility: " + e);
		}
	}

	public static int getAxisRelativeX()
	{
		return nAxisRelativeX;
	}

	public static int getAxisRelativeY()
	{
		return nAxisRelativeY;
	}
}
