/*
 * Wraps one Downloader built from the handler, config, task, URL and save path, and forwards
 * start, delete and size calls to it. After toStop the reference is dropped, so a later toStart
 * does nothing and toDelete returns false. computeTotalSize is static and needs no instance.
 */
package com.alterio.autoupdate;

import android.os.Handler;

public class DownLoadMgr {
	/** 下载 */
	private Downloader downloader = null;
	/** 下载进程 */
	public DownLoadMgr(Handler mHandler, XMLConfig config, DownloadTask task, String urlStr, String path) {
		downloader = new Downloader(mHandler, config, task, urlStr, path);
	}

	/** 计算出总大小 */
	public static void computeTotalSize(final String urlStr, Handler mHandler, final DownloadTask task) {
		Downloader.computeTotalSize(urlStr, mHandler, task);
	}
	
	public long getTotalBytes(){
		return downloader.getTotalBytes();
	}

	/** 开始下载 */
	public void toStart() {
		if (downloader != null) {
			downloader.toStart();
		}
	}
	
	/** 停止下载文件 */
	public void toStop() {
		if (downloader != null) {
			downloader.toStop();
			downloader = null;
		}
	}
	
	/** 删除下载文件 */
	public boolean toDelete() {
		if (downloader != null) {
			return downloader.toDelete();
		}
		return false;
	}
	
}
