// Stand-in for the expansion downloader library: one extra expansion file to fetch.
package com.nvidia.lightspeed.downloader;

public class ExtraExpansionFile
{
	public final String url;
	public final String fileName;
	public final long size;

	public ExtraExpansionFile(String url, String fileName, long size)
	{
		this.url = url;
		this.fileName = fileName;
		this.size = size;
	}
}
