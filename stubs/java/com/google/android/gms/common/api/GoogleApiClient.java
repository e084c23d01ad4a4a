// Stand-in for Google Play services' API client (not served by any registry here).
// Nothing connects to Google on this host, so the client is never connected.
package com.google.android.gms.common.api;

public class GoogleApiClient
{
	public boolean isConnected()
	{
		return false;
	}
}
