// Stand-in for the Google Play Games sign-in helper. Sign-in is a service that is not rebuilt
// here: every sign-in completes at once as an offline player, with a client that is not connected.
package com.nvidia.gpgs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;

public class GoogleServicesSignIn
{
	public interface Listener
	{
		void onSignInCompleted(GoogleApiClient apiClient, Invitation invitation, String playerId, String playerName, int playerAge, String[] playerFriends, String playerToken);
	}

	private final String mTag;
	private final Listener mListener;

	public GoogleServicesSignIn(String tag, Activity activity, Listener listener, String clientId)
	{
		mTag = tag;
		mListener = listener;
	}

	public void signIn(boolean silent, boolean forUI)
	{
		Log.d(mTag, "GoogleServicesSignIn.signIn(silent=" + silent + ", forUI=" + forUI + "): offline player");
		mListener.onSignInCompleted(new GoogleApiClient(), null, null, null, 0, null, null);
	}

	public void signOut()
	{
		Log.d(mTag, "GoogleServicesSignIn.signOut");
	}

	public void onStart()
	{
		Log.d(mTag, "GoogleServicesSignIn.onStart");
	}

	public void onStop()
	{
		Log.d(mTag, "GoogleServicesSignIn.onStop");
	}

	public void showProfile(String player)
	{
		Log.d(mTag, "GoogleServicesSignIn.showProfile(" + player + ")");
	}

	public boolean isShowingSignIn()
	{
		return false;
	}

	public boolean onActivityResult(int request, int response, Intent data)
	{
		return false;
	}
}
