package com.velvaro.Borderlands2;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
