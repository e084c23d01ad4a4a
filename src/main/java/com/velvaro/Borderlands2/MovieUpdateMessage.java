package com.velvaro.Borderlands2;

/**
 * Callback through which movie preparation reports that playback failed to start.
 */
interface MovieUpdateMessage {
	void MovieError();
    }
