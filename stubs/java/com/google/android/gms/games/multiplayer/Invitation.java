// Stand-in for Google Play Games' multiplayer invitation type (not served by any registry here).
// No invitation ever arrives on this host: the type only.
package com.google.android.gms.games.multiplayer;

public interface Invitation
{
}
