/*
 * On each connectivity broadcast, checks the active network and shows a short toast when there is
 * none or it is not connected; getting a connection back shows nothing.
 */
package com.alterio.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.alterio.autoupdate.ResourceUtil;

/**
 * Registered while the game runs: tells the player when the connection is lost.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info means no active network at all; a network that is still connecting counts as
		// lost.
		if (info == null || !info.isConnected()) {
			Toast.makeText(context,
					ResourceUtil.getStringId(context, "ddl_net_prompt"),
					Toast.LENGTH_SHORT).show();
		}
	}
}
