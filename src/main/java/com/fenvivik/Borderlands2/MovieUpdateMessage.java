/*
 * Callback used to report that a movie could not be started.
 */
package com.fenvivik.Borderlands2;

interface MovieUpdateMessage
{
	public void MovieError();
}
