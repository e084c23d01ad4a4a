// Stand-in for the Google Play Games saved-games helper: a real local store of one file per save
// in the directory given to initialize. There is no cloud here, so synchronizing returns at once.
package com.nvidia.gpgs;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class SaveGameManager
{
	private final String mTag;
	private File mDir = null;

	public SaveGameManager(String tag)
	{
		mTag = tag;
	}

	public void initialize(GoogleApiClient apiClient, File dir)
	{
		mDir = dir;
	}

	public void synchronizeWait(boolean force)
	{
	}

	public boolean write(String name, byte[] data)
	{
		if (mDir == null)
			return false;
		try
		{
			FileOutputStream out = new FileOutputStream(new File(mDir, name));
			out.write(data);
			out.close();
			return true;
		}
		catch (IOException e)
		{
			Log.w(mTag, "SaveGameManager.write(" + name + "): " + e);
			return false;
		}
	}

	public byte[] read(String name, long[] size)
	{
		if (mDir == null || !new File(mDir, name).isFile())
			return null;
		try
		{
			byte[] data = Files.readAllBytes(new File(mDir, name).toPath());
			size[0] = data.length;
			return data;
		}
		catch (IOException e)
		{
			Log.w(mTag, "SaveGameManager.read(" + name + "): " + e);
			return null;
		}
	}

	public boolean delete(String name)
	{
		return mDir != null && new File(mDir, name).delete();
	}

	public String[] enumerate()
	{
		String[] names = mDir == null ? null : mDir.list();
		return names == null ? new String[0] : names;
	}
}
