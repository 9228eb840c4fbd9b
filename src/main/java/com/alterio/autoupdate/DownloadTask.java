/*
 * Runs one resource download as a Task. start sends the start event and calls doing on a new
 * thread; doing checks the network, then creates a DownLoadMgr and starts it. update turns the
 * byte counters, set through the synchronized setters, into speed, a progress percent and a size
 * text for the handler. stop and doing share the task's lock, so a stop that arrives before the
 * manager exists keeps one from starting. Completion notifies ResourceLoader and sends the end
 * event.
 */
package com.alterio.autoupdate;

import android.util.Log;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.SDKInterfaceImpl;
import com.alterio.util.Strings;

public class DownloadTask extends Task {
	private DownLoadMgr dm;
	/** 当前文件字节数 */
	private volatile long fileBytes = 0;
	/** 总共字节数 */
	private volatile long totalBytes = 0;
	/** 当前下的字节点数 */
	private volatile long downBytes = 0;
	
	private volatile long lastDownBytes = 0;
	/** 下载文件地址 */
	private String url;
	
	public DownloadTask(int order, String url) {
		super(order);
		this.taskType = TASK_TYPE_DOWNLOAD;
		this.url = url;
	}

	@Override
	public void doing() {
		try {
			// Without a network, only the error text and code are set and no manager is created.
			if (ResourceLoader.isNetworkAvailable(AutoUpdate.activity) == false) {
				errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_wifi_weak")) + "！！！！";
				// 网络不可用
				errorCallBack(10000023);
			} else if (!stopped) {
				// The manager is built outside the lock, with a save path that AutoUpdate derives
				// from the URL.
				DownLoadMgr mgr = new DownLoadMgr(mHandler, AutoUpdate.config, this, url, AutoUpdate.getSavePath(url));
				// Kept under the lock that stop checks it under, so a stop that found no manager
				// keeps this one from starting.
				synchronized (this) {
					if (stopped) return;
					dm = mgr;
				}
				dm.toStart();
			}
		} catch (Exception e) {
			// Any exception while creating or starting the download is reported as the download
			// error.
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
			// 下载出错
			errorCallBack(10000017);
		}
	}
	
	public synchronized void update() {
		if (totalBytes > 0) {
			// Speed is the bytes gained since the previous update call, so its scale depends on
			// how often update runs.
			ResourceLoader.downloadSpeed = downBytes - lastDownBytes;
			lastDownBytes = downBytes;
			// Progress counts fileBytes plus downBytes against totalBytes: 200 + 300 of 1000 gives
			// 50. The totalBytes > 0 check keeps this from dividing by zero.
			setCurrentProcess((int) ((((double) downBytes + fileBytes) / totalBytes) * 100d));
			setDownAndAllBytes(Strings.getUnitFileSize(fileBytes + downBytes) + "/" + Strings.getUnitFileSize(totalBytes));
			// Two empty messages tell the handler that new values are ready.
			mHandler.sendEmptyMessage(10000024);
			mHandler.sendEmptyMessage(10000038);
		}
	}

	public void start() {
		super.start();
		Log.d("Unity", "====Event KSXZ");
		// 开始下载事件
		SDKManager.sendMessage(SDKInterfaceImpl.RESOURCE_START_DOWNLOAD);
		// doing runs off the caller's thread, since it creates and starts the manager.
		new Thread(new Runnable() {
			public void run() {
				doing();
			}
		}).start();
	}

	public void stop() {
		if (completed) {// 下载已完成则直接停止
			super.stop();
		} else {
			// super.stop runs only after dm.toStop finishes. If doing has not yet created dm,
			// the task is stopped alone and doing then creates none.
			new Thread(new Runnable() {
				public void run() {
					synchronized (DownloadTask.this) {
						if (dm == null) stopped = true;
					}
					if(dm != null){
						dm.toStop();
					}
					DownloadTask.super.stop();
				}
			}).start();
		}
	}
	
	public void completedCallBack() {
		super.completedCallBack();
		ResourceLoader.getInstance().stoppedCallBack(this);
		// 下载完成事件
		SDKManager.sendMessage(SDKInterfaceImpl.RESOURCE_END_DOWNLOAD);
	}

	public void retry() {
		super.retry();
		// An existing manager is restarted; otherwise doing runs again, this time on the calling
		// thread.
		if (dm != null) {
			dm.toStart();
		} else {
			doing();
		}
	}
	
	public void computeTotalSize() {
		// The size is fetched through the static path, so no manager is needed.
		DownLoadMgr.computeTotalSize(url, mHandler, this);
	}

	/** 当前文件字节数 */
	public synchronized long getFileBytes() {
		return fileBytes;
	}

	/** 当前文件字节数 */
	public synchronized void setFileBytes(long bytes) {
		this.fileBytes = bytes;
	}

	/** 总共字节数 */
	public synchronized long getTotalBytes() {
		return totalBytes;
	}

	/** 总共字节数 */
	public synchronized void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/** 当前下的字节点数 */
	public synchronized long getDownBytes() {
		return downBytes;
	}

	/** 当前下的字节点数 */
	public synchronized void setDownBytes(long downBytes) {
		this.downBytes = downBytes;
	}
}
