/*
 * Runs a Unity player inside an Android activity and holds back game start behind a network check
 * and an update pass. onCreate reads settings through ConstantUtil, sets this activity as the
 * current one for Unity, SDKManager and AutoUpdate, and creates the player. It then calls
 * DDLNetworkAndInit, which either starts AutoUpdate.Check or, when offline, shows a dialog that
 * offers the settings screen or exit. StartGame puts the player on screen and registers the
 * connectivity receiver. Lifecycle, key and touch callbacks go to the player, while the
 * CalledByU3D methods, getServers and the extra-package accessors start activities or return data.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.autoupdate.AlertDialog;
import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ServerBean;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.common.receiver.ConnectionChangeReceiver;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.CommonUtils;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements View.OnTouchListener {

	static public boolean isPause = false;
	protected UnityPlayer mUnityPlayer;
	/**
	 * Read later by getServers and getServerJson for the server, upload and download properties.
	 */
	private AppConfig appConfig = AppConfig.getInstance();
	
	protected AutoUpdate au = null;
	
	/**
	 * Text for the next toast: showToast stores it before posting message 3, and the handler reads
	 * it on the handler's thread.
	 */
	private String _message = "";
	protected String verUrl = "";
	protected String testverurl = "";
	protected String platformTag;
	
	private ConnectionChangeReceiver mReceiver = null;
	
	/**
	 * Subclasses return their SDK implementation class, and onCreate passes it to SDKManager.init.
	 */
	public abstract Class<? extends SDKInterface> getSDKInterface();

	/**
	 * requestWindowFeature must run before any content is set, and ConstantUtil.init must run
	 * before the getStringValue reads below. The player is created here but is only shown by
	 * StartGame.
	 */
	@Override protected void onCreate (Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ConstantUtil.init(this);
		super.onCreate(savedInstanceState);
		AutoUpdate.activity = this;
		verUrl = ConstantUtil.getStringValue("verUrl");
		testverurl = ConstantUtil.getStringValue("testverurl");
		platformTag = ConstantUtil.getStringValue("platformTag");

        UnityPlayer.currentActivity = this;
        SDKManager.currentActivity = this;
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mUnityPlayer = new UnityPlayer(this);
        SDKManager.init(getSDKInterface());
        
        // Called last, so mUnityPlayer and the SDK manager already exist when the update flow
        // starts.
        DDLNetworkAndInit();
    }
	
	/**
	 * Called only from StartGame. mReceiver stays null until then, which is why onDestroy
	 * unregisters only when it is set.
	 */
	private void initReceiver() {
		mReceiver = new ConnectionChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, filter);
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		super.onDestroy();
		Log.e("unity", "onDestroy");
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer.destroy();
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);		
		}
	}

	@Override protected void onStart (){
		super.onStart();
		Log.e("unity", "onStart");
		if (mUnityPlayer != null) {
			mUnityPlayer.start();
		}
	}
	@Override protected void onStop (){
		super.onStop();
		Log.e("unity", "onStop");
		if (mUnityPlayer != null) {
			mUnityPlayer.stop();
		}
	}
	// Pause Unity
	@Override protected void onPause (){
		super.onPause();
		Log.e("unity", "onPause");
		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
			// When the activity is finishing, the player is also quit here, before onDestroy.
			if (this.isFinishing()) {
				mUnityPlayer.quit();
			}
		}
	}

	// Resume Unity
	@Override protected void onResume ()
	{
		super.onResume();
		Log.e("unity", "onResume");
		// Tells the player it has focus before resuming it.
		onWindowFocusChanged(true);
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
	}

	@Override public void onLowMemory ()
	{
		super.onLowMemory();
		if (mUnityPlayer != null) {
			mUnityPlayer.lowMemory();
		}
	}

	// Unity frees memory only at the critical trim level.
	@Override public void onTrimMemory (int level)
	{
		super.onTrimMemory(level);
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
	}

	// This ensures the layout will be correct.
	@Override public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null) {
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}

	// Force event injection by overriding dispatchKeyEvent().
	@Override public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Only ACTION_MULTIPLE events go straight to the player here. Others take the normal
		// dispatch path, which reaches onKeyDown or onKeyUp below when no view takes them.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		}
		return super.dispatchKeyEvent(event);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyDown     (int keyCode, KeyEvent event) {
		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return false;
	}
	@Override public boolean onKeyUp       (int keyCode, KeyEvent event)   {
		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return false;
	}
	@Override public boolean onTouchEvent  (MotionEvent event) {
		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return false;
	}
	@Override public boolean onGenericMotionEvent(MotionEvent event) {
		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return false;
	}
	
    /**
     * Bound to the thread that builds the activity, so UI work posted from other threads runs
     * there. Message 1 cancels any spinner and ends the process, 2 shows the spinner, and 3 shows
     * _message as a short toast unless it is empty.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	Log.d("Unity", "=======msg.what:" + msg.what);
        	
            switch(msg.what){
	            case 1:
	            	if(xh_pDialog!=null){
	            		xh_pDialog.cancel();
	            	}
	                System.exit(0);
	                break;
	            case 2:
	                showProgressBar();
	                break;
	            case 3:
	            	if(!"".equals(_message)){
						Toast toast = Toast.makeText(UnityPlayer.currentActivity,_message,Toast.LENGTH_SHORT);
						toast.show();
	            	}
	    		default:
                break;
            }
        }
    };
    /**
     * Each showProgressBar call creates a new dialog here, and message 1 cancels only the latest
     * one.
     */
    private ProgressDialog xh_pDialog;
    
    /**
     * The dialog cannot be cancelled by the user, so it stays on screen until message 1 cancels it
     * just before exit.
     */
    private void showProgressBar(){
        xh_pDialog = new ProgressDialog(this);
        xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        xh_pDialog.setTitle(getResources().getString(R.string.ddl_prompt));
        xh_pDialog.setMessage(getResources().getString(R.string.ddl_fix_prompt));
        xh_pDialog.setIndeterminate(false);
        xh_pDialog.setCancelable(false);
        xh_pDialog.show();
    }


	/**
	 * Can be called from any thread, since the toast itself is shown by mHandler.
	 */
	public void showToast(String message)
	{
		_message = message;
		mHandler.sendEmptyMessage(3);
	}

	/**
	 * These delegates need au, which exists only after DDLNetworkAndInit found a network; before
	 * that, or when offline, they throw NullPointerException.
	 */
	public void showDownloadExtraPackage()
	{
		au.showDownloadExtraPackage();
	}

	public boolean isBasePackage()
	{
		return au.isBasePackage();
	}
	
	public String getExtraPackageSize()
	{
		return au.getExtraPackageSize();		
	}

	public boolean isDownloadExtraPackage()
	{
		return au.isDownloadExtraPackage();
	}
	
	public String getExtraVersion()
	{
		return au.getExtraVersion();
	}

	/**
	 * Returns false both when no network is active and when the lookup throws, so callers see any
	 * error as offline.
	 */
	public static boolean isNetworkAvailable(Context context) {  
        try {  
            ConnectivityManager connectivityManager =(ConnectivityManager) context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  
            if (networkInfo != null && networkInfo.isConnected()) {  
                return true;  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return false;  
    }  

	/**
	 * Starts CameraActivity with the role id and save path. type is stored as a byte extra, so the
	 * receiver must read it with getByteExtra.
	 */
	@CalledByU3D
	public void captureTexture(byte type, String userId, String savePath) {
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("roleId", userId);
		intent.putExtra("savePath", savePath);
		startActivity(intent);
	}

	/**
	 * Same launch as above, plus the full photo size as bigWidth/bigHeight and the cut size as
	 * smallWidth/smallHeight, all int extras.
	 */
	@CalledByU3D
	public void captureTexture(byte type, String userId, String savePath,
			int photoWidth, int photoHeight, int cutWidth, int cutHeight) {
		Log.d("Unity",
				"==captureTexture new==" + photoWidth + "||" + photoHeight
						+ "||" + cutWidth + "|" + cutHeight);
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("roleId", userId);
		intent.putExtra("savePath", savePath);

		intent.putExtra("bigWidth", photoWidth);
		intent.putExtra("bigHeight", photoHeight);
		intent.putExtra("smallWidth", cutWidth);
		intent.putExtra("smallHeight", cutHeight);
		startActivity(intent);
	}
	
	/**
	 * 获的SD path
	 * @return the external storage directory path
	 */
	private String getSDPath() {
		File sdDir = null;
		// Returns null unless external storage is mounted, so savePhoto can skip writing when no
		// card is present.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir == null ? null : sdDir.toString();
	}

	/**
	 * Writes the bytes into DCIM/Camera on external storage and registers the file with the media
	 * store as a JPEG. It returns "" when storage is not mounted. Otherwise path is set before the
	 * stream opens, so that path is returned even when opening or writing fails.
	 */
	public String savePhoto(byte[] photodata, String photoName){	
		FileOutputStream fos = null;
		String path = "";
		try {
			if (getSDPath() == null)
				return path;
			File file = new File(getSDPath() + "/DCIM/Camera/" + photoName);
			Log.e("Unity", "[patch]----->" + file.getAbsolutePath());
			path = file.getAbsolutePath();
			fos = new FileOutputStream(file);
			fos.write(photodata);
			// Posts message 3, which toasts whatever _message holds at that moment; this method
			// does not set it.
			mHandler.sendEmptyMessage(3);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.toString());// 这里放图片路径
			values.put(MediaStore.Images.Media.DESCRIPTION, "save image ---");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			ContentResolver cs = getContentResolver();
			cs.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
		} catch (FileNotFoundException e) {
			Log.e("Unity", "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Unity", "IOException");
			e.printStackTrace();
		} finally {
			// Closes the stream in finally, so it is released on both the success and the
			// exception paths.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return path;

	}
	
    /**
     * When offline, au stays null and no update runs: one button opens system settings, the other
     * dismisses the dialog and ends the process. When online, the AutoUpdate constructor is chosen
     * by whether platformTag is set, and the check starts at once.
     */
    protected void DDLNetworkAndInit() {
        if (!isNetworkAvailable(this)) {
            final AlertDialog ab = new AlertDialog(this);
            ab.initDialog();
            ab.setMessage(getResources().getString(R.string.ddl_net_prompt));
            ab.setTitle(getResources().getString(
                    R.string.ddl_app_name));
            Button b_setting = ab.getButtonYes();
            b_setting.setText(getResources().getString(R.string.ddl_setting));
            b_setting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent("android.settings.SETTINGS");
                    startActivityForResult(intent,0);
                }
            });
            Button b_cancel = ab.getButtonNo();
            b_cancel.setText(getResources().getString(R.string.ddl_exit));
            b_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ab.myDialogCancel();
                    System.exit(0);
                }
            });
            ab.myDialogShow();
        } else {
        	// An empty or null tag selects the constructor without a platform tag.
        	if("".equals(platformTag) || platformTag == null) {
                au = new AutoUpdate(this, R.drawable.app_icon, verUrl, testverurl, this);        		
        	} else { 
                au = new AutoUpdate(this, R.drawable.app_icon, verUrl, testverurl, this, platformTag);
        	}
            initAutoUpdate();
        }
    }

    protected void initAutoUpdate() {
        au.Check();
    }
    
    /**
     * Sets the keyguard-dismiss and keep-screen-on flags and lets a subclass rewrite the "unity"
     * intent extra, which is then stored back on the intent. Only after that does it show the
     * player view and register the connectivity receiver.
     */
    public void StartGame() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String str = getIntent().getStringExtra("unity");
		str = updateUnityCommandLineArguments(str);
		getIntent().putExtra("unity", str);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		Log.e("Unity", "========StartGame end=======" + mUnityPlayer.getClass().getName());
		initReceiver();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    		// Replaces the stored intent, so later getIntent calls, such as the one in StartGame,
    		// see the newest extras.
    		setIntent(intent);
    }
    
    /**
     * Hook for subclasses; the base version returns the argument unchanged, which is null when the
     * intent has no "unity" extra.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
		return cmdLine;
    }
    
	/**
	 * The body is empty here; subclasses can override it to show a dialog.
	 */
	@CalledByU3D
    public void showFeedBackDialog(String title, String message) {
    	
    }

	/**
	 * Opens BirthdayActivity in "create" mode.
	 */
	@CalledByU3D
    public void showBirthdaySet() {
    	Log.e("unity", "showBirthdaySet--");
		Intent intent = new Intent(this, BirthdayActivity.class);	
		intent.putExtra("type", "create");
        startActivity(intent);
    }

	/**
	 * Opens BirthdayActivity in "change" mode, passing the current birthday string.
	 */
	@CalledByU3D
    public void changeBirthdaySet(String bir) {
		Intent intent = new Intent(this, BirthdayActivity.class);	
		intent.putExtra("type", "change");
		intent.putExtra("birthday", bir);
        startActivity(intent);
    }

    /**
     * The "section" property gives the count N, and entries 1 to N read keys with a numeric
     * suffix, such as sectionname1 and sectionip1. For example, section "2" builds two servers
     * from the ...1 and ...2 keys, and an empty section builds none. When ismaintain is "1", every
     * server gets state 1 and the strmaintain text. A non-numeric section or sectionstate value
     * throws NumberFormatException out of this method.
     */
    public String getServers() {
    	String section = appConfig.getPropertie("section");
    	int serverCount = 0;
    	if(CommonUtils.isNotEmpty(section)){
    		serverCount = Integer.parseInt(section);
    		Log.d("Unity", "========serverCount=======" + serverCount);
    	}
    	// Replaced on each call, so the field keeps only the last list built.
    	serverList = new ArrayList<ServerBean>(serverCount);
    	String ismaintain = appConfig.getPropertie("ismaintain");
    	String strmaintain = appConfig.getPropertie("strmaintain");
        for(int index = 0 ; index < serverCount ; index ++){
        	ServerBean sb = new ServerBean();
        	
    		sb.name = appConfig.getPropertie("sectionname" + (index + 1));
    		sb.ip = appConfig.getPropertie("sectionip" + (index + 1));
    		sb.state = Integer.parseInt(appConfig.getPropertie("sectionstate" + (index + 1)));
    		sb.stateMessage = appConfig.getPropertie("sectionstatestr" + (index + 1));
    		sb.section = appConfig.getPropertie("sectionrecommend" + (index + 1));
    		sb.id = appConfig.getPropertie("sectionsortid" + (index + 1));
    		if("1".equals(ismaintain)){
    			sb.state = 1;
    			sb.stateMessage = strmaintain;
    		}
    		serverList.add(sb);
        }
        return getServerJson(serverList);
	}
    
    private List<ServerBean> serverList;
    
    /**
     * Produces {servers:[...], upload:[{ip,port}], download:[{ip,port}], versioncode}, with each
     * server's state written as a string. Any failure, including a missing package entry, shows a
     * toast and returns "".
     */
    private String getServerJson(List<ServerBean> serverList) {
    	String json = "";
    	JSONObject object = new JSONObject();
		try {
			
			JSONArray arrayServer = new JSONArray();
			for(ServerBean sb: serverList){
				JSONObject serverJson = new JSONObject();
				serverJson.put("id", sb.id);
				serverJson.put("name", sb.name);
				serverJson.put("ip", sb.ip);
				serverJson.put("state", String.valueOf(sb.state));
				serverJson.put("str", sb.stateMessage);
				serverJson.put("section", sb.section);
				arrayServer.put(serverJson);
			}
			object.put("servers", arrayServer);
			
			JSONArray arrayUpLoad = new JSONArray();
			JSONObject upLoadJson = new JSONObject();
			upLoadJson.put("ip", appConfig.getPropertie("uploadip"));
			upLoadJson.put("port", appConfig.getPropertie("uploadport"));
			arrayUpLoad.put(upLoadJson);
			object.put("upload", arrayUpLoad);
			
			JSONArray arrayDownLoad = new JSONArray();
			JSONObject downLoadJson = new JSONObject();
			downLoadJson.put("ip", appConfig.getPropertie("downloadip"));
			downLoadJson.put("port", appConfig.getPropertie("downloadport"));
			arrayDownLoad.put(downLoadJson);
			object.put("download", arrayDownLoad);
			
			PackageManager pm = getPackageManager();
			PackageInfo pi;

			// Looks up this app's own package; its versionName becomes the "versioncode" value.
			pi = pm.getPackageInfo(getPackageName(), 0);
			object.put("versioncode", pi.versionName);
			json = object.toString();
			Log.e("unity", "server" + json);
		} catch (Exception e) {
			Toast.makeText(this, "json数据格式错误", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} 
    	return json;
    }

}
