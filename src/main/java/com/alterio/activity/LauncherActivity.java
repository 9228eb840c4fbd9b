/*
 * Shows a launch layout and, where runtime permissions exist, asks for four permissions before
 * moving on to MainActivity. On SDK 23 and newer, if any one of the four is missing, all four are
 * requested together, and the result callback continues whatever the user chose. Below SDK 23, or
 * when all four are already granted, it moves on at once. Every path ends in StartMainActivity,
 * which replaces this screen with MainActivity.
 */
package com.alterio.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alterio.autoupdate.ResourceUtil;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before any content is set, because Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(this, "launcher"));
        // Below SDK 23 these permissions come from the manifest at install time, so there is
        // nothing to ask for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(LauncherActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(LauncherActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(LauncherActivity.this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The code is not checked in onRequestPermissionsResult, so its value does not
                // matter.
                int requestCode = 1;
                Log.e("Unity", "Main activity======权限");
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                }, requestCode);
            } else {
                StartMainActivity();
            }
        } else {
            StartMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("Unity", "====onRequestPermissionsResult requestCode：" + requestCode);
        // It runs whether the permissions were granted or denied.
        StartMainActivity();
    }

    private void StartMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

}
