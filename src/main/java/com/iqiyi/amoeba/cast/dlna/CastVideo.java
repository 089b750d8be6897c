package com.iqiyi.amoeba.cast.dlna;

/**
 * The video being cast: the URL pushed to the renderer, its title, the local file it comes from and
 * its duration in ms.
 */
public class CastVideo {
	public String url;
	public String title;
	public String filePath;
	public int duration;

	public CastVideo() {
	}

	public CastVideo(String url, String title, String filePath) {
		this.url = url;
		this.title = title;
		this.filePath = filePath;
	}
}
