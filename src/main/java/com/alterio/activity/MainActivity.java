/*
 * Main game screen, built on BaseActivity and tied to SDKInterfaceImpl as its SDK bridge. It
 * passes activity results on to the game SDK, unregisters the SDK's local broadcast receiver when
 * destroyed, and handles touch and permission callbacks without acting on them.
 */
package com.alterio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.inface.SDKInterface;
import com.alterio.sdk.SDKInterfaceImpl;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Unity", "Main activity");
        Log.e("unity", "versioncode==" + Build.VERSION.SDK_INT);
    }

    @Override
    public Class<? extends SDKInterface> getSDKInterface() {
        // Returns the class itself rather than an instance, so BaseActivity decides what to do
        // with it.
        return SDKInterfaceImpl.class;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The game SDK sees every result first, for any request and result code, before the switch
        // below runs.
        com.valraren.gamesdk.core.SplayGameSDK.handleActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK and RESULT_CANCELED have cases, and both read SDKInterfaceImpl.facebook
        // only when the request code is not 0xface; any other result code does nothing here.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // 0xface is the Facebook SDK request code
                if (requestCode != 0xface) {
                    boolean facebook = SDKInterfaceImpl.facebook;
                }
                break;
            case Activity.RESULT_CANCELED:
                if (requestCode != 0xface) {
                    boolean facebook = SDKInterfaceImpl.facebook;
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // The base class is torn down first, then the receiver is removed.
        super.onDestroy();
        // The receiver was registered with LocalBroadcastManager, so it is unregistered there;
        // nothing is unregistered while the field is null.
        if (SDKInterfaceImpl.vnScoinReceiver != null) {
            Log.d("Unity", "====destroy vnScoinReceiver");
            // The receiver is held in a static field of SDKInterfaceImpl, so this activity does
            // not own it and only unregisters it.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(SDKInterfaceImpl.vnScoinReceiver);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false reports the touch as not consumed, so it goes on to normal handling.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Only logs; super is not called and no permission flow depends on this.
        Log.e("Unity", "====onRequestPermissionsResult requestCode：" + code);
    }

}
