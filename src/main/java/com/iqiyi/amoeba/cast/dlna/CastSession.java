/*
 * Keeps one lazily created, process-wide record of the current cast session, which other code
 * fills through setters and reads back through getters. Nothing is synchronized, so each caller
 * sees whatever value was written last.
 */
package com.iqiyi.amoeba.cast.dlna;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于存储投屏相关信息
 */
public class CastSession {
	private int state;
	private int connectionType;

	/**
	 * Starts at 30 until setTimeout replaces it.
	 */
	private int timeout = 30; // 默认超时时间
	private int position = 0;
	private int volume;
	private String featureBitmap;

	private CastVideo device;
	private String url;
	private List<DownloadTask> playlist = new ArrayList<>();
	private List<DownloadTask> history = new ArrayList<>();

	private CastSession() {
		state = 0;
	}

	public static CastSession getInstance() {
		return InstanceHolder.instance;
	}

	public int getState() {
		return state;
	}

	/**
	 * 设置投屏状态
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 当前播放位置（毫秒）
	 */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * 设备音量，由设备同步结果写入
	 */
	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	/**
	 * 设备功能位图，由设备同步结果写入
	 */
	public String getFeatureBitmap() {
		return featureBitmap;
	}

	public void setFeatureBitmap(String featureBitmap) {
		this.featureBitmap = featureBitmap;
	}

	/**
	 * 获取投屏类型
	 */
	public int getConnectionType() {
		return connectionType;
	}

	/**
	 * 设置超时时长
	 *
	 * @param timeout int
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 设置投屏链接
	 *
	 * @param url String
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 设置播放列表
	 *
	 * @param playlist List
	 */
	public void setPlaylist(List<DownloadTask> playlist) {
		// Stores the caller's list reference rather than a copy, so later changes by the caller
		// show through getPlaylist.
		this.playlist = playlist;
	}

	public List<DownloadTask> getPlaylist() {
		return playlist;
	}

	/**
	 * 设置投屏设备信息
	 */
	public void setDevice(CastVideo video, int connectionType) {
		this.device = video;
		this.connectionType = connectionType;
	}

	/**
	 * 获取当前投屏设备
	 *
	 * @return CastVideo 当前正在进行投屏的设备
	 */
	public CastVideo getDevice() {
		return device;
	}

	/**
	 * The holder class is loaded, and the instance built, only on the first getInstance call,
	 * which gives lazy creation guarded by class initialization.
	 */
	private static class InstanceHolder {
		private static final CastSession instance = new CastSession();
	}
}
