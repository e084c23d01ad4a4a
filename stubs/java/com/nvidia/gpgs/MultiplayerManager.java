// Stand-in for the Google Play Games multiplayer helper. Multiplayer is a service that is not
// rebuilt here: requests are logged, and no invitation ever arrives.
package com.nvidia.gpgs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;

import java.util.Arrays;

public class MultiplayerManager
{
	private final String mTag;

	public MultiplayerManager(String tag, Activity activity)
	{
		mTag = tag;
	}

	public void initialize(GoogleApiClient apiClient, Invitation invitation)
	{
	}

	public String invitePopReceived()
	{
		return null;
	}

	public String invitePopAccepted(int[] playerIds)
	{
		Log.d(mTag, "MultiplayerManager.invitePopAccepted(" + Arrays.toString(playerIds) + ")");
		return null;
	}

	public boolean inviteShowInboxUI()
	{
		return false;
	}

	public void inviteShowSendUI(int minPlayers, int maxPlayers)
	{
		Log.d(mTag, "MultiplayerManager.inviteShowSendUI(" + minPlayers + ", " + maxPlayers + ")");
	}

	public void inviteSetLobby(int minAutoMatchingPlayers)
	{
		Log.d(mTag, "MultiplayerManager.inviteSetLobby(" + minAutoMatchingPlayers + ")");
	}

	public void inviteSend(String roomName)
	{
		Log.d(mTag, "MultiplayerManager.inviteSend(" + roomName + ")");
	}

	public void leaveRoom()
	{
		Log.d(mTag, "MultiplayerManager.leaveRoom");
	}

	public boolean isShowingInboxOrInvite()
	{
		return false;
	}

	public boolean onActivityResult(int request, int response, Intent data)
	{
		return false;
	}
}
