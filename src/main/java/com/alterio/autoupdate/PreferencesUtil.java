/*
 * Stores and reads string values in the private "game_config" preferences of AutoUpdate.activity.
 * save posts the write to the UI thread and returns at once, while get reads directly, so a get
 * right after a save can return the old value until the posted write runs.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.alterio.common.annotations.CalledByU3D;

public class PreferencesUtil {

    private static final String CONFIG_NAME = "game_config";

    
    /**
     * 异步存储，在UI线程上执行
     */
    @CalledByU3D
    public static void save(final String key, final String val) {
        synchronized (PreferencesUtil.class) {
            AutoUpdate.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					SharedPreferences.Editor editor = getSP().edit();
					editor.putString(key, val);
					// commit writes to disk synchronously, on the UI thread here.
					editor.commit();
					Log.e("Unity", "PreferencesUtil::endSave::key:"+key + "  val:"+val);
				}
			});
        }
    }

    @CalledByU3D
    public static String get(String key) {
        synchronized (PreferencesUtil.class) {
            // A missing key gives an empty string.
            String ret = getSP().getString(key, "");
            Log.e("Unity", "PreferencesUtil::endGet::key:"+key + " val:"+ret);
            return ret;
        }
    }

    private static SharedPreferences getSP() {
        return AutoUpdate.activity.getSharedPreferences(CONFIG_NAME, Activity.MODE_PRIVATE);
    }

}
