// Stand-in for the Google Play Games achievements helper. Achievements are a service that is not
// rebuilt here: requests are logged, and the UI never shows since the client is never connected.
package com.nvidia.gpgs;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

public class AchievementsManager
{
	private final String mTag;
	private GoogleApiClient mApiClient = null;

	public AchievementsManager(String tag, Activity activity)
	{
		mTag = tag;
	}

	public void initialize(GoogleApiClient apiClient, File dir, String playerId, String appKey)
	{
		mApiClient = apiClient;
	}

	public void unlockByName(String name)
	{
		Log.d(mTag, "AchievementsManager.unlockByName(" + name + ")");
	}

	public void incrementByName(String name, int steps)
	{
		Log.d(mTag, "AchievementsManager.incrementByName(" + name + ", " + steps + ")");
	}

	public boolean showUI()
	{
		return mApiClient != null && mApiClient.isConnected();
	}

	public boolean isShowingAchievements()
	{
		return false;
	}

	public void resetShowingAchievements()
	{
	}
}
