/*
 * Keeps the Wi-Fi connection state, taken from network-state broadcasts, in the static isHasWifi
 * flag. When Wi-Fi comes back after a loss, it retries the current download task on a new thread;
 * when Wi-Fi is lost, it starts a thread that reports an error through that task if Wi-Fi is not
 * back within about 30 s. Any connected broadcast also clears Downloader.isPermit3G.
 */
package com.alterio.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

public class WifiChangedReceiver extends BroadcastReceiver {

	public static boolean isHasWifi;

	/**
	 * Shared by all instances, so the lost and regained transitions are tracked across receiver
	 * instances.
	 */
	private static boolean lastHadWifi;

	public WifiChangedReceiver() {
	}

	private boolean isFirst = true;

	@Override
	public void onReceive(Context context, Intent intent) {


		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
		{
			// The Wi-Fi on/off state is only logged; only network state changes drive the logic.
			int wifiState = intent.getIntExtra(
					WifiManager.EXTRA_WIFI_STATE, 0);
			Log.d("wjr", "wifiState" + wifiState);
		}

		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
				.getAction())) 
		{
			Parcelable parcelableExtra = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (null != parcelableExtra) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				NetworkInfo.State state = networkInfo.getState();
				boolean isConnected = state == NetworkInfo.State.CONNECTED;
				isHasWifi = isConnected ? true : false;
				Log.d("wjr", "WifiChangedReceiver->isHasWifi---"+isHasWifi);
				if(isHasWifi)
				{
					// A retry needs an existing task, a broadcast that is not this instance's
					// first, and a previous loss of Wi-Fi.
					if (Downloader.task != null && !this.isFirst && lastHadWifi == false) {
						new Thread(retryTask).start();
					}

					Downloader.isPermit3G = false;
					lastHadWifi = true;
					this.isFirst = false;
				}
				else
				{
					// Only the change from connected to lost starts a watcher, so repeated
					// disconnect broadcasts start just one.
					if(lastHadWifi )
					{
						lastHadWifi = false;
						new Thread(wifiTimeout).start();
					}
					this.isFirst = false;
				}
			}
		}
	}
	private Runnable wifiTimeout =new Runnable() {

		public void run() {
			
			try
			{
				// 在子线程中执行
				int i = 0;
				// Checks every 5 s, six times at most, which is about 30 s. The error is reported only
				// if Wi-Fi has not returned by then.
				while (isHasWifi == false && i < 30) {
					Log.d("Unity", "==有没有wifi--" + isHasWifi);
					i += 5;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// i reaches 30 only when the loop ends by timing out; if Wi-Fi returns earlier,
				// nothing is reported.
				if (i == 30 && isHasWifi == false) 
				{
					// 超时
					Log.d("Unity", "==wifi监听wifi未连上==" + Downloader.downState);
					Downloader.downState = 10000081;
					Downloader.task.errorCallBack(10000056);
				}
			}
			catch(Exception ex)
			{
				
			}
		}
	};

	private Runnable retryTask = new Runnable() {

		public void run() {
			
			AlertDialog myDialog = ResourceLoader.getDialog();
			// The task is retried only when a dialog exists and is not showing; with no dialog,
			// nothing happens.
			if (myDialog != null && myDialog.isShowing() == false) {
				Downloader.task.retry();
				Log.d("Unity", "==Task retry3333==");
			}
			
		}
	};
}
