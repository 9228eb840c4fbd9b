/*
 * Runs the launcher's update flow for a Unity game on Android. It checks storage, reads an
 * optional override of the version-descriptor URL, then downloads and parses that descriptor on a
 * background thread into the shared static config and posts result codes to mHandler. The handler
 * checks for maintenance, then copies bundled assets to storage, wipes old resources, or builds
 * paired download-and-unzip tasks for resource patches and the APK and hands them to the
 * ResourceLoader singleton. On later messages it saves the new resource version, restarts,
 * installs the APK, reports an extension-package download to Unity, or starts the game. State is
 * shared through static fields (activity, config, dialog, resPath) and small marker files under
 * the resource root's config folder; the static helpers read activity and config, which the
 * constructors assign.
 */
package com.alterio.autoupdate;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.config.AppConfig;
import com.alterio.common.dialog.LoadingDialog;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.alterio.util.PreferencesUtil;
import com.alterio.util.Strings;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most state is static, so handler callbacks, methods called from Unity and static helpers all see
 * one config, one activity and one loading view.
 */
public class AutoUpdate {

	/**
	 * Activity used for resources, dialogs, assets and package info; each constructor call
	 * overwrites it.
	 */
	public static BaseActivity activity;

	/**
	 * Holds settings merged from the downloaded descriptor and local version files. InitVariable
	 * replaces it wholesale when the installed APK is far enough ahead of the server, keeping only
	 * the test URL.
	 */
	public static XMLConfig config;
	/**
	 * Read-buffer size in bytes for the small text files read here.
	 */
	int BUFF_SIZE = 1024;

	/**
	 * Ordered tasks handed to ResourceLoader; createDownLoadTask appends a download and its unzip
	 * with consecutive ids.
	 */
	private Vector<Task> allTask = new Vector<Task>();

	/**
	 * Set when the bundled-asset copy starts, so the next 10000015 message takes the post-copy
	 * branch instead of the post-download one.
	 */
	private boolean apkUnzipable;

	/**
	 * True while an extension-package download runs; the handler then sends completion to
	 * onExtPackageDownloaded instead of starting the game.
	 */
	static boolean extpackageDownloading = false;

	/**
	 * When true, a 10000015 message with no pending resource versions and no extension download
	 * installs the APK at config.ApkTempFile instead of starting the game.
	 */
	static boolean needInstallApk = false;

	/**
	 * When true, resUpdate does not queue the APK download even if the server's APK version is
	 * newer.
	 */
	private static boolean thirdUpdatedApk = false;

	/**
	 * Raw key/value pairs from the descriptor; null until InitVariable gets that far, which
	 * getProperties checks.
	 */
	private Properties pro;

	ProgressDialog proDialog = null;

	static String Version_Path = "";
	static String DATA_PATH = "";
	static String versionFileName = "";

	/**
	 * Channel from the second constructor; eventCount only tests it for emptiness.
	 */
	static String channel;

	public static void setThirdUpdatedApk(boolean isUpdated) {
		thirdUpdatedApk = isUpdated;
	}

	static String[] dirbaseParts;
	static String assetDir = "";

	/**
	 * 100 * 1000 = 100000 ms, the connect limit for the descriptor request.
	 */
	static final int CONNECT_TIMEOUT = 100 * 1000; // 设置连接的工作
	/**
	 * 300 * 1000 = 300000 ms, five minutes without data before a read fails.
	 */
	static final int READ_TIMEOUT = 300 * 1000; // 设置读超时的工作

	/**
	 * Stores the activity and both descriptor URLs in fresh static state; a later call discards
	 * the previous config.
	 */
	public AutoUpdate(BaseActivity baseActivity, int resId, String verurl,
			String testverurl, Context context) {
		activity = baseActivity;
		config = new XMLConfig();
		config.verurl = verurl;
		config.testverurl = testverurl;
		AutoUpdate.context = context;

	}

	/**
	 * Same as the other constructor, but also records the channel that eventCount reads.
	 */
	public AutoUpdate(BaseActivity baseActivity, int resId, String verurl,
			String testverurl, Context context, String channels) {
		channel = channels;
		activity = baseActivity;
		config = new XMLConfig();
		config.verurl = verurl;
		config.testverurl = testverurl;
		AutoUpdate.context = context;
	}

	/**
	 * Entry point. Without mounted external storage it shows a fatal box whose button exits the
	 * process; low RAM only warns, and the update still begins.
	 */
	public void Check() {

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			DDLMessageBox(activity
					.getResources()
					.getString(
							ResourceUtil.getStringId(activity, "ddl_no_sdcard")));
		} else {
			// getAvailableMemorySize() returns free RAM in megabytes, so 150 MB free shows a toast
			// and then continues into Begin.
			if (getAvailableMemorySize() < 200)
				Toast.makeText(
						activity,
						activity.getResources().getString(
								ResourceUtil.getStringId(activity,
										"ddl_money_short")), Toast.LENGTH_SHORT).show();

			Begin();
		}
	}

	private void Begin() {
		Log.d("AutoUpdate", "AutoUpdate:Begin");
		// Stops with a fatal box when the override file can't be read or no descriptor URL is set;
		// otherwise the network work moves to a worker thread.
		if (ReadVersionUrl() == false || config.verurl.equals("")) {
			DDLMessageBox(activity.getResources().getString(
					ResourceUtil.getStringId(activity, "ddl_connection_timeout")));
			return;
		}
		InitVariableInThread();
	}

	/**
	 * Chooses how to fill local resources once the descriptor is loaded. It is reached from
	 * checkCopyRes and again after a bundled-asset copy finishes.
	 */
	private void Start() {

		boolean baseAll = isAllExists(activity);
		Log.i("Unity", "---\u93c4\ue21a\u60c1\u701b\u6a3a\u6e6abaseall===" + baseAll);
		int unityVersion = getUnityVersion();
		Log.i("Unity", "---UnityVersion\u93c8\ue100\u6e74\u93c4\ue21a\u60c1\u701b\u6a3a\u6e6a===" + unityVersion);
		String resType = AppStateSaved.getResType();
		Log.i("Unity", "---\u93c8\ue100\u6e74Res\u7eeb\u8bf2\u7037===" + resType);
		Log.i("Unity", "---AppState\u93c8\ue100\u6e74\u701b\u6a3a\u6e6a==" + isAppStateExisted());

		if (isFirst() && !isAppStateExisted()) // 第一次运行并且没有下载过AppState.txt
		{
			// Writes the Unity version marker first, so later runs read a nonzero getUnityVersion
			// and don't wipe the res folder.
			Log.i("Unity", "---\u93c2\u626e\u6564\u93b4\u70fd\ue6fb\u5a06\u2033\u7568\u7441\ufffd472===" + save_Unity472());
			// With all.zip or baseall.zip bundled in the game asset folder, resources are copied
			// from the APK instead of downloaded.
			if (baseAll) {
				Log.i("Unity", "---\u93c2\u626e\u6564\u93b4\u70fd\ue6fb\u5a06\u2033\u3047\u9286\u4f77\u8151\u9356\u5470\u0412\u9358\u5b29\u6362\u9354\ufffd===");
				copyAssetsResToSdCard();
			} else {
				Log.i("Unity", "---\u93c2\u626e\u6564\u93b4\u5cf0\u76ac\u9356\ufffd===");
				resUpdate();
			}
		} else if (resType != null) {
			if (unityVersion == 0) {
				deleteLocalRes();
			} else {
				Log.i("Unity", "---\u9470\u4f7a\u6564\u93b4\u950b\ue11c\u752f\u7a3f\u5bd8===");
				resUpdate();
			}
		} else {
			resUpdate();
		}
	}

	/**
	 * Queues downloads for missing resource versions and a newer APK. It then either shows the
	 * progress view and initialises ResourceLoader, or starts the game when nothing was queued.
	 * Ids come in pairs, download n and unzip n+1, and the APK download takes apkTaskId + 1.
	 */
	public void resUpdate() {
		Log.d("Unity", "---resUpdate-:" + thirdUpdatedApk);
		int apkTaskCount = 0;
		int resTaskCount = 0;
		int apkTaskId = 0;

		// Fills config.curresver from version8.txt; an I/O failure there aborts with an error box.
		if (ReadLocalVer() == true) {
			if (true == config.IsConfigValid()) {
				// Removes an APK left by an earlier run unless it is still the wanted update and
				// its MD5 checks out.
				DeleteTempApkFile();

				// Base-resource installs follow their own version line; this target is compared
				// with the local version below.
				int maxVersion = AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated
						: config.svrresver;
				Log.i("Unity", "==\u8930\u64b3\u58a0\u74a7\u52ec\u7c2e\u9417\u581f\u6e70\u9359\u51e4\u7d30" + config.curresver
						+ "==\u93c8\u5d85\u59df\u9363\u3128\u796b\u5a67\u612e\u5897\u93c8\ue100\u5f7f\u951b\ufffd" + maxVersion);
				// 需要更新资源文件
				if (config.curresver < maxVersion) {
					// Chosen for the current version: the full-archive URL from AppConfig while
					// curresver is below the server's full version, otherwise the next patch.
					String urlStr = getResUrl(config.curresver);
					Log.i("Unity", "==\u74a7\u52ec\u7c2e\u6d93\u5b2d\u6d47\u74ba\ue21a\u7dde\u951b\ufffd" + urlStr);
					int taskId = 0;
					// A full archive replaces every patch, so one download/unzip pair (ids 0 and
					// 1) is enough and the APK gets id 2.
					if (urlStr.endsWith("all.zip")
							|| urlStr.endsWith("baseall.zip")) {
						createDownLoadTask(taskId, urlStr);
						apkTaskId = taskId + 1;
					} else {
						// Example: curresver 3 and target 6 give patches 4, 5 and 6 as pairs 0/1,
						// 2/3 and 4/5; apkTaskId becomes 6, so the APK download gets id 7.
						int offsetVersion = getResVersionSub();
						for (int i = 0; i < offsetVersion; i++) {
							createDownLoadTask(taskId, getResUrl(config.curresver + i));
							taskId += 2;
						}
						apkTaskId = taskId;
					}
					// Only marks that resources were queued; it is 1 however many pairs were
					// added.
					resTaskCount = 1;
				}

				// Compares the installed versionCode with the server's apkver; with no resource
				// tasks apkTaskId is still 0, so the APK gets id 1.
				if (getCurrentVersion() < config.svrapkver && (!thirdUpdatedApk)) // 需要更新主程序
				{
					Log.d("AutoUpdate", "AutoUpdate:222 " + getAppUrl());
					Task downloadTask = new DownloadTask(apkTaskId + 1,
							getAppUrl());
					downloadTask.tipText = activity
							.getResources()
							.getString(
									ResourceUtil.getStringId(activity,
											"ddl_updating_main"));

					allTask.add(downloadTask);

					apkTaskCount = 1;
				} else {
					Log.d("Unity", "---getCurrentVersion(): "
							+ getCurrentVersion() + "config.svrapkver:"
							+ config.svrapkver + "--" + thirdUpdatedApk);
				}
			} else {
				DDLMessageBox(activity
						.getResources()
						.getString(
								ResourceUtil
										.getStringId(activity,
												"ddl_boot_configuration_errors")));
				return;
			}
		} else {
			DDLMessageBox(activity.getResources().getString(
					ResourceUtil.getStringId(activity, "ddl_local_res_error")));
			return;
		}

		// The loader is initialised here but not started, unlike the extension and asset-copy
		// paths, which call start() themselves.
		if (apkTaskCount != 0 || resTaskCount != 0) {
			showWaitDialog("");
			ResourceLoader.getInstance().init(allTask, mHandler);
		} else
			StartMainGame();
	}

	/**
	 * Appends a download task and an unzip task that needs it. The unzip reads the file named by
	 * getSavePath(url) and extracts it into the resource root plus dirbase.
	 */
	void createDownLoadTask(int taskId, String url) {
		Task downloadTask = new DownloadTask(taskId, url);
		downloadTask.tipText = activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_updating_res"));
		allTask.add(downloadTask);

		String savefile = getSavePath(url);
		File file = new File(savefile);
		Task unzip = new UnZipTask(taskId + 1, file, getSDPath()
				+ config.dirbase);
		unzip.needTaskId = downloadTask.taskId;
		unzip.tipText = activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_extract"));

		allTask.add(unzip);
	}

	/**
	 * Replaces any queued tasks with one download/unzip pair for the extension package, starts it
	 * at once without the loader's confirmation, and lets the user cancel from the progress view.
	 */
	private void createExtpackageDownloadTask() {
		// Clearing first keeps resource or APK tasks from an earlier run out of this download.
		allTask.clear();
		showWaitDialog("");

		createDownLoadTask(0, config.extResUrl);

		ResourceLoader loader = ResourceLoader.getInstance();
		loader.init(allTask, mHandler);
		loader.setNeedConfirm(false);
		Log.i("Unity", "==start()22222222222222222222");
		loader.start();

		// Attached after showWaitDialog built a new view, because each call replaces dialog and
		// the old view's listeners go with it.
		addCancelExtPackageListener();
		dialog.showProcess();
	}

	private void addCancelExtPackageListener() {
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelExtPackageMessageBox();
			}
		});

	}

	/**
	 * Number of versions still to fetch, e.g. target 10 and local 7 gives 3 patches.
	 */
	private int getResVersionSub() {
		return (AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated
				: config.svrresver) - config.curresver;
	}

	private String getResUrl(int curresver) {
		return AppStateSaved.isWithBaseRes() ? getBaseResUrl(curresver)
				: getAllResUrl(curresver);
	}

	/**
	 * The full-or-patch test reads config.curresver rather than the argument, so every URL built
	 * in one resUpdate loop follows the same choice; a patch for argument 4 ends in 5.zip.
	 */
	private String getAllResUrl(int curresver) {
		return config.curresver < config.allresver ? AppConfig.getInstance()
				.getPropertie("allresurl") : config.GetResUrl()
				+ Integer.toString(curresver + 1) + ".zip";
	}

	/**
	 * Base-resource counterpart: the full base archive while below baseResVersionAll, otherwise
	 * baseResUrl + "base" + (version + 1) + ".zip", e.g. base3.zip for version 2.
	 */
	private String getBaseResUrl(int curresver) {
		return config.curresver < config.baseResVersionAll ? AppConfig
				.getInstance().getPropertie("baseallresurl") : config.baseResUrl
				+ "base"
				+ Integer.toString(curresver + 1)
				+ ".zip";
	}

	private String getAppUrl() {
		return config.apkurl;
	}

	/**
	 * Exceptions escaping InitVariable are dropped here, so results reach the UI only through
	 * mHandler messages.
	 */
	private void InitVariableInThread() {

		try {
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						InitVariable();

					} catch (Exception e) {
					}

				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches and parses the descriptor, copies its keys into config, then posts exactly one
	 * result: 10000011 on failure, 10000029 to reload from the test URL, 10000028 for a single
	 * server section, or 10000010 otherwise. A missing numeric key makes parseInt throw, which
	 * also ends in 10000011.
	 */
	private void InitVariable() {
		String uriAPI = config.verurl;
		if (!URLUtil.isNetworkUrl(uriAPI)) {
			mHandler.sendEmptyMessage(10000011);
			return;
		}
		java.net.URL url;
		HttpURLConnection cnnVersion = null;
		InputStream versionStream = null;

		try {
			url = new URL(uriAPI);
			cnnVersion = (HttpURLConnection) url.openConnection();
			cnnVersion.setRequestProperty("Accept-Encoding", "identity"); // 探测实际下载数据长度
			cnnVersion.setUseCaches(false);
			cnnVersion.setConnectTimeout(CONNECT_TIMEOUT);
			cnnVersion.setReadTimeout(READ_TIMEOUT);
			cnnVersion.connect();
			// The stream only confirms that the URL answers; ParseXML is given the URL, not this
			// stream, and fetches the descriptor itself.
			versionStream = cnnVersion.getInputStream();
			if (versionStream == null) {
				mHandler.sendEmptyMessage(10000011);
				return;
			}

			ParseXML parserUpdateDesc = new ParseXML();

			try {
				parserUpdateDesc.parse(uriAPI);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(10000011);
				return;
			}

			pro = parserUpdateDesc.getProps();

			// Shares the raw properties with AppConfig, where getAllResUrl and getBaseResUrl read
			// the full-archive URLs.
			AppConfig.getInstance().setProperties(pro);
			config.allresver = Integer.parseInt(pro.getProperty("allresver"));
			Downloader.serverResVersion = Integer.parseInt(pro.getProperty("resver"));
			config.nIsServerMaintain = Integer.parseInt(pro
					.getProperty("ismaintain"));
			config.strServerMaintain = pro.getProperty("strmaintain");
			config.nIsServerOpen = Integer.parseInt(pro.getProperty("isopen"));
			config.strServerOpen = pro.getProperty("stropen");
			config.svrapkver = Integer.parseInt(pro.getProperty("apkver"));
			config.svrresver = Integer.parseInt(pro.getProperty("resver"));
			config.apkurl = pro.getProperty("apkurl");
			config.resurl = pro.getProperty("resurl");
			config.dirbase = pro.getProperty("dirbase");
			config.md5Apk = pro.getProperty("md5apk");
			config.md5AllRes = pro.getProperty("md5allres");
			// One checksum slot per resource version 0..svrresver, e.g. resver 5 gives 6 entries.
			config.md5Res = new String[config.svrresver + 1];
			config.resdownurl = pro.getProperty("resdownurl");

			for (int i = 0; i <= config.svrresver; i++) {
				config.md5Res[i] = pro.getProperty("md5res" + Integer.toString(i));
			}
			// Created only now because its files live under the resource root, which depends on
			// dirbase.
			AppStateSaved.newInstance(getSDPath(), config.dirbase);
			config.md5Apk = pro.getProperty("md5apk");
			config.md5AllRes = pro.getProperty("md5allres");
			config.md5Res = new String[config.svrresver + 1];
			config.serverip = pro.getProperty("serverip");

			for (int i = 0; i <= config.svrresver; i++) {
				config.md5Res[i] = pro.getProperty("md5res" + Integer.toString(i));
			}

			config.section = Integer.parseInt(pro.getProperty("section"));

			// Section arrays are 1-based and slot 0 stays null; section 3 gives arrays of length 4
			// filled at 1..3, and 0 or below is treated as 1.
			if (config.section <= 0)
				config.section = 1;// 若为0 则一个
			config.sectionName = new String[config.section + 1];

			for (int i = 1; i <= config.section; i++) {
				config.sectionName[i] = pro
						.getProperty("sectionname" + Integer.toString(i));
			}

			config.sectionIp = new String[config.section + 1];
			for (int i = 1; i <= config.section; i++) {
				config.sectionIp[i] = pro
						.getProperty("sectionip" + Integer.toString(i));
			}

			config.apkUrlBase = pro.getProperty("apkurlbase");
			config.md5ApkBase = pro.getProperty("md5apkbase");

			if (pro.containsKey("extresurl")) {
				config.extResUrl = pro.getProperty("extresurl");
				config.md5ExtResAll = pro.getProperty("extmd5");
			}

			if (pro.containsKey("baseresurl")) {
				config.baseResUrl = pro.getProperty("baseresurl");
				config.md5BaseResAll = pro.getProperty("basemd5allres");
				// Base-resource fields are read only when baseresurl is present; otherwise they
				// keep their earlier values.
				config.baseResVersionUpdated = Integer.valueOf(pro.getProperty(
						"baseresver").trim());
				config.baseResVersionAll = Integer.valueOf(pro.getProperty(
						"baseallresver").trim());
				config.md5BaseResUpdated = new String[config.baseResVersionUpdated + 1];
				for (int i = 0; i <= config.baseResVersionUpdated; i++) {
					config.md5BaseResUpdated[i] = pro.getProperty("basemd5res" + i);
				}
			}

			config.iver = Integer.parseInt(pro.getProperty("iver"));
			config.UploadIp = pro.getProperty("uploadip");
			config.UploadPort = pro.getProperty("uploadport");
			config.DownloadIp = pro.getProperty("downloadip");
			config.DownloadPort = pro.getProperty("downloadport");

			if (pro.containsKey("picurl")) {
				config.picurl = pro.getProperty("picurl");
				if (pro.containsKey("picsize")) {
					config.picsize = Integer.parseInt(pro.getProperty("picsize"));
				} else {
					config.picsize = 0;
				}
				// Picture checksums are also 1-based; without picsize the array holds only slot 0.
				config.md5Pic = new String[config.picsize + 1];
				for (int i = 1; i <= config.picsize; i++) {
					config.md5Pic[i] = pro.getProperty("md5pic" + i);
				}
			}

			if (pro.containsKey("notice")) {
				config.notice = pro.getProperty("notice");
			}
			if (pro.containsKey("tips")) {
				config.tips = pro.getProperty("tips");
			}

			if (pro.containsKey("loginurl")) {
				config.loginUrl = pro.getProperty("loginurl");
			}
			
			if (pro.containsKey("billurl")) {
				config.billUrl = pro.getProperty("billurl");
			}

			if (pro.containsKey("photowalldownloadport")) {
				config.photoWallDownloadPort = pro.getProperty("photowalldownloadport");
				Log.d("Unity", "InitVariable photoWallDownloadPort: " + config.photoWallDownloadPort);
			}

			if (pro.containsKey("photowalldownloadurl")) {
				config.photoWallDownloadUrl = pro.getProperty("photowalldownloadurl");
				Log.d("Unity", "InitVariable photoWallDownloadUrl: " + config.photoWallDownloadUrl);
			}

			if (pro.containsKey("photowalluploadport")) {
				config.photoWallUploadPort = pro.getProperty("photowalluploadport");
				Log.d("Unity", "InitVariable photoWallUploadPort: " + config.photoWallUploadPort);
			}

			if (pro.containsKey("photowalluploadurl")) {
				config.photoWallUploadUrl = pro.getProperty("photowalluploadurl");
				Log.d("Unity", "InitVariable photoWallUploadUrl: " + config.photoWallUploadUrl);
			}

			// If the installed versionCode leads the server's by at least iver, config is rebuilt
			// with the test URL as its descriptor URL and the fetch repeats through 10000029.
			// Example: installed 120, server 118, iver 2 switches.
			if (getCurrentVersion() - config.svrapkver >= config.iver) {
				String version = config.testverurl;
				config = new XMLConfig();
				config.verurl = version;
				mHandler.sendEmptyMessage(10000029);

				return;
			}

			if (pro.containsKey("feedbackurl")) {
				config.feedbackUrl = pro
						.getProperty("feedbackurl");
			}

			Log.d("Unity", "version=" + config.verurl);

			if (pro.containsKey("extallver")) {
				Log.i("Unity",
						"==\u93c8\u5d85\u59df\u9363\u3126\u58bf\u705e\u66de\u5bd8\u93c8\ufffd\u93c2\u626e\u5897\u93c8\ue10a\u7d30" + pro.getProperty("extallver"));
				config.extraVersion = Integer.parseInt(pro.getProperty("extallver"));
			}

			// clean.txt absent means leftover archives have not been purged for this root;
			// cleanBadFiles deletes them and writes the marker, so this runs once.
			if (isClean()) {
				cleanBadFiles();
			}

			String scaz = PreferencesUtil.get("scaz");
			if (CommonUtils.isEmpty(scaz)) {
				PreferencesUtil.save("scaz", "YES");
			}

			// With one section the server IP is sectionIp[1]; otherwise serverip keeps the
			// descriptor value until selectServerSuccess sets it. Both codes lead to checkCopyRes
			// in the handler.
			if (config.section <= 1) {
				config.serverip = config.sectionIp[1];
				mHandler.sendEmptyMessage(10000028);
			}

			else
				mHandler.sendEmptyMessage(10000010);

		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(10000011);
		}
	}

	/**
	 * Returns null before InitVariable has filled pro, or for an absent key.
	 */
	public String getProperties(String key) {
		if (pro != null) {
			return (String) pro.get(key);
		}
		return null;
	}

	/**
	 * An existing config/urlxml.txt overrides the descriptor URL with all whitespace stripped; a
	 * missing file keeps the constructor's URL. Only an IOException returns false.
	 */
	private boolean ReadVersionUrl() {
		try {
			Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl");
			File f = new File(getSDPath() + config.dirbase
					+ "config/urlxml.txt");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[BUFF_SIZE];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int len = 0;
				while ((len = fis.read(buf)) != -1)
					baos.write(buf, 0, len);

				String strVersion = new String(baos.toByteArray());

				config.verurl = ReplaceBlank(strVersion);
				Log.d("AutoUpdate", "AutoUpdate:" + config.verurl);
				fis.close();
				baos.close();
			} else
				Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl" + getSDPath()
						+ config.dirbase + "config/urlxml.txt");

		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * Writes server, upload, download and photo-wall endpoints as INI sections to
	 * config/Servers.ini, creating the folder if needed, and returns false on any write error.
	 * Values are concatenated as they are, so a null field is written as the text null.
	 */
	public static boolean SaveLocalServerIni() {
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/Servers.ini"));

			fos.write("[Server]".getBytes());

			String lineSeparator = System.getProperty("line.separator");
			fos.write(lineSeparator.getBytes());

			fos.write(("serverIp=" + config.serverip).getBytes());
			fos.write(lineSeparator.getBytes());
			// The game-server port is a fixed value here, not read from the descriptor.
			fos.write(("serverport=" + "7750").getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(lineSeparator.getBytes());
			fos.write(("[Upload]").getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(("UploadIp=" + config.UploadIp).getBytes());
			fos.write(lineSeparator.getBytes());
			fos.write(("UploadPort=" + config.UploadPort).getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(lineSeparator.getBytes());
			fos.write(("[Download]").getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(("DownloadIp=" + config.DownloadIp).getBytes());
			fos.write(lineSeparator.getBytes());
			fos.write(("DownloadPort=" + config.DownloadPort).getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(lineSeparator.getBytes());
			fos.write(("[PhotoWallDownload]").getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(("IP=" + config.photoWallDownloadUrl).getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(("Port=" + config.photoWallDownloadPort).getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(lineSeparator.getBytes());
			fos.write(("[PhotoWallUpload]").getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(("IP=" + config.photoWallUploadUrl).getBytes());

			fos.write(lineSeparator.getBytes());
			fos.write(("Port=" + config.photoWallUploadPort).getBytes());

			fos.flush();
			fos.close();
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * Stores config.curresver as decimal text, e.g. version 12 becomes the text 12, which
	 * ReadLocalVer reads back.
	 */
	public static boolean SaveLocalVer() {
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/version8.txt"));
			Log.d("AutoUpdate", "SaveLocalVer:"
					+ Integer.toString(config.curresver).getBytes());
			fos.write(Integer.toString(config.curresver).getBytes());

			fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * An empty or whitespace-only version8.txt counts as 0, and a missing one is created holding
	 * 0. Returns false on an I/O error or if that new file can't be written.
	 */
	private boolean ReadLocalVer() {
		try {

			File f = new File(getSDPath() + config.dirbase
					+ "config/version8.txt");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[BUFF_SIZE];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int len = 0;
				while ((len = fis.read(buf)) != -1)
					baos.write(buf, 0, len);

				String strVersion = new String(baos.toByteArray());
				String trimmedVersion = ReplaceBlank(strVersion);

				Log.d("ReadLocalVer", "ReadLocalVer:" + trimmedVersion);

				if (null == trimmedVersion || "".equals(trimmedVersion)) {
					config.curresver = 0;
				} else {
					config.curresver = Integer.parseInt(trimmedVersion);
				}
				fis.close();
				baos.close();
			} else {
				config.curresver = 0;
				if (false == SaveLocalVer())
					return false;
			}

		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * versionCode of the installed package, or 0 when the lookup fails.
	 */
	private int getCurrentVersion() {
		PackageInfo pi;
		try {
			pi = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * One-button box whose confirm button closes it and exits the process with System.exit(0). It
	 * handles every fatal case, including server maintenance and a closed server.
	 */
	private static void DDLMessageBox(String t) {
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.initDialog();
		dialog.setMessage(t);
		dialog.setTitle(activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_app_name")));

		Button btnYes = dialog.getButtonYes();
		btnYes.setText(activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_confirm")));
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View id) {
				dialog.myDialogCancel();
				System.exit(0);
			}
		});
		dialog.getButtonNo().setVisibility(View.GONE);
		dialog.myDialogShow();
	}

	/**
	 * Asks whether to cancel the extension download. Confirming shows a canceling state on the
	 * shared progress view, detaches its cancel listener so the question is not asked again, stops
	 * the loader and tells Unity.
	 */
	private void cancelExtPackageMessageBox() {
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.initDialog();
		dialog.setMessage(activity.getString(ResourceUtil.getStringId(activity,
				"ddl_cancel_extpackage_tip")));
		if (dialog.isShowing())
			return;

		Button btnYes = dialog.getButtonYes();
		btnYes.setText(activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_confirm")));
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View id) {
				AutoUpdate.dialog.showLoading(activity.getString(ResourceUtil.getStringId(
						activity, "ddl_canceling_extpackage")));
				dialog.closeDialog();
				AutoUpdate.dialog.setOnCancelListener(null);
				ResourceLoader.getInstance().stop();
				cancelDownloadExtraPackage();
			}
		});

		Button btnNo = dialog.getButtonNo();
		btnNo.setText(activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_cancel")));
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.closeDialog();
			}
		});

		dialog.myDialogShow();
	}

	/**
	 * The single progress/loading view shared by all update paths; the handler and cancel
	 * listeners reach it statically.
	 */
	static WelcomeLoadingView dialog = null;

	/**
	 * Closes any existing view before creating a new one, so listeners set on the old view do not
	 * carry over.
	 */
	public static void showWaitDialog(String t) {
		if (dialog != null) {
			dialog.closeDialog();
		}
		dialog = new WelcomeLoadingView(activity);
		dialog.initDialog();
		dialog.myDialogShow();
	}

	/**
	 * config/apktemp.txt holds the path of a previously downloaded APK. That APK is kept only
	 * while the server version is still newer than the installed one and its MD5 matches md5apk;
	 * otherwise the APK, the record file and its _config sidecar are removed.
	 */
	private void DeleteTempApkFile() {
		try {
			String filename = getSDPath() + config.dirbase
					+ "config/apktemp.txt";
			File f = new File(filename);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[BUFF_SIZE];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int len = 0;
				while ((len = fis.read(buf)) != -1)
					baos.write(buf, 0, len);
				fis.close();
				baos.close();

				String strDes = new String(baos.toByteArray());

				strDes = ReplaceBlank(strDes);
				String filenameofApk = strDes;
				File apkF = new File(filenameofApk);
				if (getCurrentVersion() < config.svrapkver
						&& apkF.exists()
						&& config.md5Apk
								.equalsIgnoreCase(MD5Util
										.getFileMD5String(apkF))) {

				} else {
					// A recorded path shorter than 5 characters is not deleted; the record file
					// itself still is.
					if (strDes.length() >= 5)
						delFile(strDes);

					delFile(filename);
					File configFileP = new File(filenameofApk + "_config");
					if (configFileP.exists()) {
						if (configFileP.exists()) {
							configFileP.delete();
						}
					}
				}
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Records the downloaded APK's path so DeleteTempApkFile can verify or remove it on a later
	 * launch; write errors are ignored.
	 */
	private static void SaveTempApkFile(String filename) {
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/apktemp.txt"));
			fos.write(filename.getBytes());
			fos.close();
		} catch (IOException ioe) {
		}
	}

	/**
	 * Reads a resource version from the first line of config/version.txt, then deletes the file so
	 * the value is used once. Returns -1 when the file is missing or its first line is blank.
	 */
	public static int getResAllVersion() {
		String filename = getSDPath() + config.dirbase
				+ "config/version.txt";
		File f = new File(filename);
		int resVersion = -1;
		if (f.exists()) {
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				fis = new FileInputStream(f);
				dis = new DataInputStream(fis);
				String line;
				if ((line = dis.readLine()) != null) {
					if (!line.trim().equals("")) {
						resVersion = Integer.valueOf(line);
					}
				}

			} catch (IOException ioe) {
			} finally {
				try {
					if (dis != null) {
						dis.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}
			f.delete();
		}
		return resVersion;
	}

	/**
	 * Closes the progress view and resets AppStateSaved. The game launches only when the server's
	 * isopen is 1; otherwise its closed message appears in a fatal box.
	 */
	private void StartMainGame() {

		if (dialog != null) {
			dialog.myDialogCancel();
			dialog.closeDialog();
		}
		AppStateSaved.reset();

		if (config.nIsServerOpen == 1) {
			activity.StartGame();
		} else {
			DDLMessageBox(config.strServerOpen);
		}

	}

	/**
	 * Maps a URL to config/<last segment> under the resource root, e.g. one ending in /res5.zip
	 * gives <root><dirbase>config/res5.zip. The URL needs a dot after its last slash, or substring
	 * throws.
	 */
	public static String getSavePath(String url) {
		String startstr = url.substring(url.lastIndexOf("/") + 1,
				url.lastIndexOf("."));
		String endstr = url.substring(url.lastIndexOf(".") + 1, url.length());

		return getSDPath() + config.dirbase + "config/" + startstr + "."
				+ endstr;
	}

	/**
	 * From Android M on, the APK is offered through the FileProvider authority
	 * <package>.ddlfileprovider with a temporary read grant, and the app keeps running. Earlier
	 * versions use a file URI, then finish and exit right after starting the installer.
	 */
	private static void InstallAPK(File f) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			/*
			 * 备注//安装程序，主要涉及到android的intent启动因为所以需要取ACTION_VIEW的值，将apk的路径保存到intent里面，并指定apk的保存格式application/vnd .android.package-archive，调用startactivity启动安装程序：
			 */

			Uri apkUri = FileProvider.getUriForFile(activity,
					activity.getPackageName() + ".ddlfileprovider", f);

			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
			activity.startActivity(intent);

		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(f),
					"application/vnd.android.package-archive");
			activity.startActivity(intent);
			activity.finish();
			System.exit(0);
		}

	}

	/**
	 * Returns the package name from PackageManager, or null if the lookup throws.
	 */
	public static String getPackageName(Context context) {
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);

			return info.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void delFile(String filename) {
		File f = new File(filename);
		if (f.exists())
			f.delete();
	}

	/**
	 * Resolves the resource root once per process and caches it in resPath. A saved preference is
	 * reused only while its <dirbase>config folder exists; otherwise a root is chosen again and
	 * saved.
	 */
	public static String getSDPath() {
		String savedPath = "";
		if (CommonUtils.isEmpty((resPath))) {
			savedPath = PreferencesUtil.get("resPath");
			if (CommonUtils.isEmpty((savedPath)) || !checkResValid()) {
				savedPath = firstRecordResPath();
				PreferencesUtil.save("resPath", savedPath);
			}
			resPath = savedPath;
		}
		Log.e("unity", "resPath==" + resPath);
		return resPath;
	}

	/**
	 * Valid means the saved root already holds the config folder for the current dirbase.
	 */
	private static boolean checkResValid() {
		String resPathBak = PreferencesUtil.get("resPath");
		if (CommonUtils.isEmpty((resPathBak))) {
			return false;
		}
		File resFile = new File(resPathBak + config.dirbase + "config");
		return resFile.exists();
	}

	/**
	 * Prefers a volume that already holds resources. Otherwise it takes built-in storage with more
	 * than 2147483648 bytes (2 GiB) free, then removable storage above that, then whichever has
	 * more free space. The chosen volume gets the app's Android/data/<package>/files suffix.
	 */
	private static String firstRecordResPath() {
		String sdPath = null;

		String[] sdcardPaths = { getStoragePath(context, false),
				getStoragePath(context, true) };
		Log.d("Unity", "==sdPaths[0]==" + sdcardPaths[0]);
		Log.d("Unity", "==sdPaths[1]==" + sdcardPaths[1]);
		long defaultSize = 0;
		long externalSize = 0;
		if (sdcardPaths[1] != null) {
			externalSize = getAvailableMemorySize(new File(sdcardPaths[1]));
		}
		String existedResPath = findExistingResPath(sdcardPaths);
		Log.d("Unity", "==existPath==" + existedResPath);
		if (CommonUtils.isEmpty(existedResPath)) {
			if (sdcardPaths[0] != null) {
				defaultSize = getAvailableMemorySize(new File(sdcardPaths[0]));
				if (defaultSize > 2147483648L) { // 手机自带存储大于2G
					Log.d("Unity", "==defaultSize > memorySize==");
					sdPath = sdcardPaths[0];
				} else {
					if (sdcardPaths[1] != null) {
						externalSize = getAvailableMemorySize(new File(
								sdcardPaths[1]));
						if (externalSize > 2147483648L) { // 拓展存储大于2G
							Log.d("Unity", "==externalSize > memorySize==");
							sdPath = sdcardPaths[1];
						} else {
							Log.d("Unity", "==defaultSize:" + defaultSize
									+ "||externalSize:" + externalSize
									+ "||sdPath" + sdPath);
							// Example: 1.5 GiB built-in and 1 GiB removable picks built-in; equal
							// sizes pick removable.
							if (defaultSize > externalSize)
								sdPath = sdcardPaths[0];
							else
								sdPath = sdcardPaths[1];
						}
					} else {
						Log.d("Unity", "==all null sdcard==");
						sdPath = getPackageContentPath();
					}
				}
			} else {
				if (sdcardPaths[1] != null) {
					sdPath = sdcardPaths[1];
				} else {
					Log.d("Unity", "==all null sdcard==");
					sdPath = getPackageContentPath();
				}
			}
			Log.d("Unity", "==compare size==defaultSize:" + defaultSize
					+ "||externalSize:" + externalSize + "||sdPath" + sdPath);
			// An empty choice falls back to the app's own files folder, without the Android/data
			// suffix.
			if (CommonUtils.isEmpty(sdPath)) {
				sdPath = getPackageContentPath();
			} else {
				// mkdir creates only the last level, so the folder appears only if
				// Android/data/<package> already exists.
				sdPath = sdPath + "/Android/data/"
						+ activity.getPackageName() + "/files";
				File f = new File(sdPath);
				if (!f.exists())
					f.mkdir();
			}

			Log.i("Unity", "==first sdPath:" + sdPath);
			return sdPath;
		}
		return existedResPath;
	}

	/**
	 * Takes the app's external files path from /Android/data onward and looks for it plus dirbase
	 * and config on each volume, returning the first match. A path without that part, or no path
	 * at all, shows a toast and returns null.
	 */
	private static String findExistingResPath(String[] sdcardPaths) {
		if (CommonUtils.isEmpty(sdcardPaths)) {
			return null;
		}
		String dataPath = getPackageContentPath();
		if (CommonUtils.isEmpty(dataPath)) {
			Log.d("Unity", "==dataPath is null==" + dataPath);
			showSDPathExceptionDialog();
			return null;
		}
		Log.e("Unity", "findExistingResPath dataPath:" + dataPath);
		// e.g. /storage/emulated/0/Android/data/<package>/files yields
		// /Android/data/<package>/files, which is appended to each volume path.
		if (dataPath.indexOf("/Android/data") > 0) {
			dataPath = dataPath.substring(dataPath.indexOf("/Android/data"));
			for (String sdcardPath : sdcardPaths) {
				File desRes = new File(sdcardPath + dataPath + config.dirbase
						+ "config");
				if (desRes.exists())
					return sdcardPath + dataPath;
			}
		} else {
			showSDPathExceptionDialog();
		}
		return null;
	}

	/**
	 * Posts the toast to SDKManager.currentActivity's UI thread, so it can be called from the
	 * worker thread that runs InitVariable.
	 */
	private static void showSDPathExceptionDialog() {
		SDKManager.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String sdPathException = activity
						.getResources()
						.getString(
								ResourceUtil.getStringId(activity,
										"ddl_sdcard_exception"));
				Toast.makeText(SDKManager.currentActivity, sdPathException,
						Toast.LENGTH_LONG).show();
				Log.e("Unity", "\u5a13\u544a\u5799\u6769\u6d98\u53c6\u6fb6\u8fab\u89e6\u951b\u5c83\ue1ec\u93ae\u3129\u5678\u935a\ue21b\u589c\u93c8\u54c4\u6097\u951b\u5c7d\u5540\u704f\u6fca\u762f\u6769\u6d98\u53c6\u5a13\u544a\u5799\u951b\u5c83\u963f\u748b\ue76e\u7d12");
			}
		});

	}

	/**
	 * Free bytes on the volume holding the saved root preference; 0 if that path does not exist.
	 */
	public static long getCurrentAvailableMemorySize() {
		String savedPath = PreferencesUtil.get("resPath");
		Log.i("Unity", "==savePath:" + savedPath);

		return getAvailableMemorySize(new File(savedPath));
	}

	/**
	 * Builds basePath/<dirs>/<name> from a slash-separated relative name and creates the folders
	 * in between. Each segment is re-decoded from ISO-8859-1 bytes as GB2312, which leaves ASCII
	 * names unchanged; ("/r/", "config/a.txt") makes /r/config and returns /r/config/a.txt.
	 */
	public static File getRealFileName(String basePath, String fullFileName) {

		String[] dirs = fullFileName.split("/");
		File ret = new File(basePath);
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				String dir = dirs[i];
				// 解决中文文件名乱码问题
				try {
					dir = new String(dir.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, dir);
			}
			// mkdirs creates every missing level, so callers can write into config/ before it
			// exists.
			if (!ret.exists())
				ret.mkdirs();

			String dir = dirs[dirs.length - 1];
			// 解决中文文件名乱码问题
			try {
				dir = new String(dir.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ret = new File(ret, dir);
		} else if (dirs.length == 1)
			ret = new File(ret, fullFileName);
		return ret;
	}

	/**
	 * Removes every whitespace character, inner spaces included, e.g. " 12\r\n" becomes "12"; null
	 * gives an empty string.
	 */
	public static String ReplaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * Free RAM from ActivityManager in whole megabytes (bytes / 1048576).
	 */
	private long getAvailableMemorySize() {
		ActivityManager am = ((ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem / (1024 * 1024);
	}

	/**
	 * Free bytes on the filesystem holding path, as available blocks times block size; 0 for a
	 * null or missing path.
	 */
	public static long getAvailableMemorySize(File path) {
		if (path == null || !path.exists())
			return 0;
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		return sf.getAvailableBlocks() * blockSize;
	}

	/**
	 * Joins all lines of an asset with no separators; returns null on any error.
	 */
	public String readAssetTxt(Context context, String filename) {
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getResources().getAssets().open(filename));
			BufferedReader bufReader = new BufferedReader(inputReader);
			LineNumberReader reader = new LineNumberReader(bufReader);
			String line = reader.readLine();
			String text = "";
			while (line != null) {
				text += line;
				line = reader.readLine();
			}
			reader.close();
			bufReader.close();
			return text;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Starts one task that copies bundled resources to storage and shows progress. apkUnzipable
	 * makes the handler save the copied version, write the first-run marker and run Start again.
	 */
	public void copyAssetsResToSdCard() {
		Vector<Task> tasks = new Vector<Task>();
		showWaitDialog("");

		Task task = new AssetsResToSdCardTask(3, dialog);
		task.tipText = activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_extract"));

		ResourceLoader resLoader = ResourceLoader.getInstance();
		tasks.add(task);
		resLoader.init(tasks, mHandler);
		Log.i("Unity", "==start()1111111111111111");
		resLoader.start(); // 启动任务
		dialog.showProcess();

		apkUnzipable = true;
	}

	// 判断是否是第一次启动
	public boolean isFirst() {
		// The marker's name is the first line of assets/isFirst.txt, looked up under config/; an
		// unreadable asset counts as not first.
		boolean isFirst = true;
		try {
			android.content.res.AssetManager am = activity.getAssets();
			InputStream ins = am.open("isFirst.txt");
			BufferedReader inR = new BufferedReader(new InputStreamReader(ins));
			String lineRead = "config" + File.separator + inR.readLine();
			File retSavePath = new File(getSDPath() + config.dirbase
					+ lineRead);
			isFirst = !retSavePath.exists();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return isFirst;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this AutoUpdate.
	 * Worker threads post result codes here, and these cases do the UI work.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e("unity", "msg.what==" + msg.what);
			switch (msg.what) {
			// Clears the extension flag and closes the progress view.
			case 10000035: {
				if (extpackageDownloading) {
					extpackageDownloading = false;
				}
				if (dialog != null) {
					dialog.closeDialog();
				}
				break;
			}
			case 10000036:// 监听关闭拓展包下载的事件
				addCancelExtPackageListener();
				break;
			// Runs resUpdate again with the current config.
			case 10000012:
				resUpdate();
				break;
			// After a bundled-asset copy: adopt any version from version.txt, save it, write the
			// first-run marker and re-enter Start. Otherwise, pending resource versions restart
			// the app, an extension download reports to Unity, a pending install runs, and the
			// default starts the game.
			case 10000015:
				if (apkUnzipable == true) {
					int version = getResAllVersion();
					if (version != -1) {
						config.curresver = version;
						SaveLocalVer();
					}
					save_isFirst();
					apkUnzipable = false;
					Start();
				} else {
					int maxVersion = AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated
							: config.svrresver;
					// If the local version is still below the target, restartApp runs on the UI
					// thread.
					if (config.curresver < maxVersion) {
						Log.e("unity1", "config.curresver==" + config.curresver);
						Log.e("unity1", "AppStateSaved.isWithBaseRes()=="
								+ AppStateSaved.isWithBaseRes());
						Log.e("unity1", "config.baseResVersionUpdated=="
								+ config.baseResVersionUpdated);
						Log.e("unity1", "config.svrresver==" + config.svrresver);
						Log.e("unity1",
								"(AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated\n"
										+ "\t\t\t\t\t\t: config.svrresver)=="
										+ (AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated
												: config.svrresver));
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AutoUpdate.restartApp();
							}
						});

					}
					else if (extpackageDownloading) {
						extpackageDownloading = false;
						AppStateSaved.deleteAppStateFile();
						onExtPackageDownloaded();
						if (dialog != null) {
							dialog.closeDialog();
						}
					}
					else if (needInstallApk) {
						AutoUpdate.installAPK();
					} else
						StartMainGame();
				}
				break;
			// Descriptor fetch or parse failed; the box exits the app.
			case 10000011:
				DDLMessageBox(activity
						.getResources()
						.getString(
								ResourceUtil.getStringId(activity,
										"ddl_server_connection_failed")));
				break;
			case 10000023:
				DDLMessageBox(activity
						.getResources()
						.getString(
								ResourceUtil.getStringId(activity,
										"ddl_wifi_weak")) + "！！！！");
				break;

			case 10000028:
				checkCopyRes();
				break;
			// Fetches again, now from the test URL that InitVariable set as verurl.
			case 10000029:
				InitVariableInThread();
				break;
			// Queues and starts the extension download requested by showDownloadExtraPackage.
			case 10000039:
				extpackageDownloading = true;
				createExtpackageDownloadTask();
				break;
			case 10000010:
				checkCopyRes();
				break;

			// Posted when deleteLocalRes finishes. It hides the loading dialog, writes the Unity
			// version marker, resets the saved resource version to 0 and restarts the app.
			case 10000041:
				Log.d("Unity", "----show22222----");
				LoadingDialog.hideLoading();
				Log.i("Unity", "--2.\u701b\ufffd472===" + save_Unity472());

				AutoUpdate.config.curresver = 0;
				AutoUpdate.SaveLocalVer();

				// 需重启
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AutoUpdate.restartApp();
					}
				});
				resUpdate();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * A maintenance flag of 1 blocks with the server's maintenance text; otherwise resource
	 * selection starts.
	 */
	public void checkCopyRes() {
		if (config.nIsServerMaintain == 1) {
			DDLMessageBox(config.strServerMaintain);
		} else {
			Start();
		}
	}

	/**
	 * Creates the first-run marker named by assets/isFirst.txt, so isFirst() returns false from
	 * then on.
	 */
	static boolean save_isFirst() {
		try {
			android.content.res.AssetManager am = activity.getAssets();
			InputStream ins = am.open("isFirst.txt");
			BufferedReader inR = new BufferedReader(new InputStreamReader(ins));
			String lineRead = "config" + File.separator + inR.readLine();
			FileOutputStream retSave = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, lineRead));
			retSave.write("true".getBytes());
			retSave.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// 判断是否存在baseall.zip 和 all.zip
	public boolean isAllExists(Context context) {
		// Looks for a bundled full archive in the XMLConfig.GAME_DIR asset folder; a listing error
		// counts as absent.
		AssetManager am = context.getAssets();
		try {
			String[] strArray = am.list(XMLConfig.GAME_DIR);
			if (strArray != null && strArray.length != 0) {
				for (int i = 0; i < strArray.length; i++) {
					String strFileDest = strArray[i];
					if ("all.zip".equals(strFileDest)
							|| "baseall.zip".equals(strFileDest)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
		}
		return false;
	}

	public boolean isClean() {
		// True while clean.txt is missing, meaning the purge has not yet run for this resource
		// root.
		boolean clean = true;
		try {
			File cleanfile = new File(getSDPath() + config.dirbase
					+ "config/clean.txt");
			clean = !cleanfile.exists();
		} catch (Exception e) {

		}
		return clean;
	}

	// 删除残留的下载文件并记下已清理
	private boolean cleanBadFiles() {
		// Deletes archives and their _ and _config companions by wildcard pattern, then records
		// the purge.
		DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase + "config/*.zip");
		DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase + "config/*.zip_");
		DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase + "config/*.zip_config");
		return save_isClean();
	}

	private boolean save_isClean() {
		try {
			FileOutputStream retSave = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/clean.txt"));
			retSave.write("true".getBytes());
			retSave.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Called once the user picks a server section; it sets the IP and continues down the
	 * single-section path.
	 */
	public void selectServerSuccess(String serverip, String serverName) {
		config.serverip = serverip;
		mHandler.sendEmptyMessage(10000028);
	}

	public static void eventCount(String countName) {
		if (CommonUtils.isNotEmpty(channel)) {
			CommonUtils.isNotEmpty(countName);
		}
	}

	/**
	 * Returns true once the command has started and waitFor has returned, whatever the exit code.
	 */
	public boolean execCommand(String command) {
		boolean result = false;
		Log.d("Unity", "----execCommand-----");
		try {
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Acts only when the downloaded APK exists, and records it in apktemp.txt before opening the
	 * installer so a later launch can verify or delete it.
	 */
	static void installAPK() {
		File f = new File(config.ApkTempFile);
		if (f.exists()) {
			SaveTempApkFile(config.ApkTempFile);
			InstallAPK(f);
		}
	}

	public String getLoginUrl() {
		return config.loginUrl;
	}
	
	public String getBillUrl() {
		return config.billUrl;
	}

	/**
	 * Saves the current local extension version, then posts 10000039, whose case queues and starts
	 * the download.
	 */
	public void showDownloadExtraPackage() {
		Log.i("Unity", "==\u93b5\u2541\u774d\u9356\u546c\u7b05\u675e\u85c9\u7d11\u6fee\ufffd==");
		saveExtraVerToLocal();
		mHandler.sendEmptyMessage(10000039);
	}

	public boolean isBasePackage() {
		return AppStateSaved.isWithBaseRes();
	}

	// 获取拓展包总大小
	public String getExtraPackageSize() {
		// Opens a connection only to read Content-Length and formats it with
		// Strings.getUnitFileSize; any exception returns "-1". An unknown length reaches the
		// formatter as -1.
		try {
			java.net.URL url = new URL(config.extResUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// We need to know how much data is going to be delivered for
			// updating progress-bar.
			conn.setRequestProperty("Accept-Encoding", "identity");
			// approximately how much data we need to download?
			int filesize = conn.getContentLength();

			return Strings.getUnitFileSize(filesize);
		} catch (Exception e) {
			Log.d("AutoUpdate", "AutoUpdate:getExtraPackageSize -1");

			return "-1";
		}
	}

	// 拓展包回调
	public void onExtPackageDownloaded() {
		// Adopts the server's extension version as the local one, saves it and notifies Unity's
		// MainLogic object.
		Log.i("Unity", "==\u93b5\u2541\u774d\u9356\u546c\u7b05\u675e\u85c9\u756c\u93b4\ufffd==");
		config.currentExtVer = config.extraVersion;
		saveExtraVerToLocal();
		UnityPlayer.UnitySendMessage("MainLogic", "OnPackageDownloaded", "");
	}

	/**
	 * Uses reflection on StorageManager.getVolumeList and on StorageVolume's getPath and
	 * isRemovable, returning the first volume whose removability matches. Returns null when none
	 * matches or reflection fails.
	 */
	private static String getStoragePath(Context mContext, boolean wantRemovable) {
		// 使用getSystemService(String)检索一个StorageManager用于访问系统存储功能。
		StorageManager mStorageManager = (StorageManager) mContext
				.getSystemService(Context.STORAGE_SERVICE);
		Class<?> storageVolumeClazz = null;
		try {
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = mStorageManager.getClass().getMethod(
					"getVolumeList");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
			Object result = getVolumeList.invoke(mStorageManager);
			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String path = (String) getPath.invoke(storageVolumeElement);
				boolean removable = (Boolean) isRemovable
						.invoke(storageVolumeElement);
				if (wantRemovable == removable) {
					return path;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 判断是否含有AppState.txt
	public static boolean isAppStateExisted() {
		// Start pairs this check with isFirst.
		File usedFile = new File(getSDPath() + config.dirbase
				+ "config/AppState.txt");
		if (usedFile.exists())
			return true;
		else
			return false;
	}

	/**
	 * Reads the marker named by assets/UnityVersion.txt and parses its first line; a missing file
	 * or asset gives 0. A blank line yields an empty string, which Integer.valueOf rejects with
	 * NumberFormatException.
	 */
	public static int getUnityVersion() {
		try {
			android.content.res.AssetManager am = activity.getAssets();
			InputStream ins = am.open("UnityVersion.txt");
			BufferedReader inR = new BufferedReader(new InputStreamReader(ins));
			String lineRead = "config" + File.separator + inR.readLine();
			File versionFile = new File(getSDPath() + config.dirbase
					+ lineRead);
			Log.i("Unity", "---isUnity472IsExist===" + versionFile.exists());
			if (versionFile.exists()) {
				String savedVersion = getContent(versionFile);
				return Integer.valueOf(savedVersion);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}

	/**
	 * Writes the text 472 into that marker, so getUnityVersion returns 472 afterwards.
	 */
	public static boolean save_Unity472() {
		try {
			android.content.res.AssetManager am = activity.getAssets();
			InputStream ins = am.open("UnityVersion.txt");
			BufferedReader inR = new BufferedReader(new InputStreamReader(ins));
			String lineRead = "config" + File.separator + inR.readLine();
			FileOutputStream unity = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, lineRead));
			unity.write("472".getBytes());
			unity.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first line of f untrimmed, or an empty string when the file is empty or
	 * unreadable or the line is only whitespace.
	 */
	public static String getContent(File f) {
		DataInputStream dis = null;
		FileInputStream fis = null;
		String ver = "";
		try {
			fis = new FileInputStream(f);
			dis = new DataInputStream(fis);
			String line;
			if ((line = dis.readLine()) != null) {
				ver = "";
				if (!line.trim().equals(ver)) {
					ver = line;
				}
			}
		} catch (IOException ioe) {

		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return ver;

	}

	/**
	 * Context from the constructor, used for volume lookups and the toast and loading dialog in
	 * deleteLocalRes.
	 */
	private static Context context;
	/**
	 * Root cached by getSDPath, set once and reused for the rest of the process.
	 */
	private static String resPath;

	/**
	 * Deletes the res folder under the resource root with rm -rf on a worker thread. It posts
	 * 10000041 whether or not the deletion worked, so the handler resets the version and restarts.
	 */
	public void deleteLocalRes() {

		Log.d("Unity", "----\u5bee\ufffd\u6fee\u5b2a\u57b9\u95c4\ufffd-----");
		Toast.makeText(context, "Đang sắp xếp lại tài nguyên, vui lòng đợi……",
				Toast.LENGTH_LONG).show();
		LoadingDialog.show(context);
		new Thread(new Runnable() {

			@Override
			public void run() {
				File file = new File(getSDPath() + config.dirbase + "res");
				if (file.exists()) {
					Log.d("Unity", "----res exist-----");
					String resDir = getSDPath() + config.dirbase + "res";

					try {
						Process process = Runtime.getRuntime().exec(
								new String[] { "rm", "-rf", resDir });
						process.waitFor();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("Unity", "----\u9352\u72bb\u6ace\u7039\u5c7e\u579a-----");
				}
				mHandler.sendEmptyMessage(10000041);
			}
		}).start();

	}

	/**
	 * Deletes children first, since File.delete removes only empty directories.
	 */
	public void DeleteFile(File file) {
		if (file.exists() == false) {
			return;
		} else {
			if (file.isFile()) {
				file.delete();
				return;
			}
			if (file.isDirectory()) {
				File[] childFile = file.listFiles();
				if (childFile == null || childFile.length == 0) {
					file.delete();
					return;
				}
				for (File f : childFile) {
					DeleteFile(f);
				}
				file.delete();
			}
		}
	}

	/**
	 * Schedules the launch intent with AlarmManager at RTC time 1, a moment already past, so it
	 * fires at once; then it finishes the activity and kills the process.
	 */
	public static void restartApp() {
		Log.i("Unity", "==restartApp1==" + activity.getPackageName());

		Intent intent = activity.getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(activity.getPackageName());
		PendingIntent restartIntent = PendingIntent.getActivity(activity, 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, 1, restartIntent);

		activity.finish();
		Log.i("Unity", "==overApp00==" + activity.getApplicationContext());
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Uses the app's external files folder when storage is mounted and the folder is available,
	 * else the internal files folder; null when activity is not set yet.
	 */
	private static String getPackageContentPath() {
		if (activity == null) {
			Log.d("Unity", "==AutoUpdate.activity is null==" + activity);
			return null;
		}
		String dataPath = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File externalFP = activity.getExternalFilesDir(null);
			if (externalFP == null) {
				dataPath = activity.getFilesDir().getAbsolutePath();
			} else {
				dataPath = externalFP.getAbsolutePath();
			}
		} else {
			dataPath = activity.getFilesDir().getAbsolutePath();
		}

		return dataPath;
	}

	/**
	 * Loads config.currentExtVer from extallver.txt like ReadLocalVer does. A missing file is
	 * created holding 0, and I/O errors leave the current value.
	 */
	public void getLocalExtraVersion() {
		try {
			String filename = getSDPath() + config.dirbase
					+ "config/extallver.txt";
			File f = new File(filename);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[BUFF_SIZE];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int len = 0;
				while ((len = fis.read(buf)) != -1)
					baos.write(buf, 0, len);

				String strVersion = new String(baos.toByteArray());
				String trimmedVersion = ReplaceBlank(strVersion);

				Log.d("Unity", "ReadLocalExtVer:" + trimmedVersion);

				if (null == trimmedVersion || "".equals(trimmedVersion)) {
					config.currentExtVer = 0;
				} else {
					config.currentExtVer = Integer.parseInt(trimmedVersion);
				}
				fis.close();
				baos.close();
			} else {
				config.currentExtVer = 0;
				saveExtraVerToLocal();
			}

		} catch (IOException ioe) {
		}
	}

	/**
	 * Writes config.currentExtVer as decimal text; called before an extension download and again
	 * by onExtPackageDownloaded.
	 */
	public boolean saveExtraVerToLocal() {
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/extallver.txt"));
			Log.d("Unity", "SaveLocalExtVer:"
					+ Integer.toString(config.currentExtVer).getBytes());
			fos.write(Integer.toString(config.currentExtVer).getBytes());

			fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reloads the local value first, then is true when the server's extension version is newer,
	 * e.g. local 2 and server 3.
	 */
	@CalledByU3D
	public boolean isDownloadExtraPackage() {
		getLocalExtraVersion();
		Log.i("Unity", "==isDownloadExtraPackage==currentExtVer:"
				+ config.currentExtVer + "extallVersion:" + config.extraVersion);
		return config.currentExtVer < config.extraVersion;
	}

	/**
	 * Server's extallver as text; it is set only when the descriptor holds that key.
	 */
	@CalledByU3D
	public String getExtraVersion() {
		Log.i("Unity", "==getExtraVersion==" + config.extraVersion);
		return String.valueOf(config.extraVersion);
	}

	/**
	 * Tells Unity's MainLogic object the extension download was canceled, after the loader was
	 * stopped.
	 */
	public void cancelDownloadExtraPackage() {
		Log.i("Unity", "==cancelDownloadExtraPackage==");
		UnityPlayer.UnitySendMessage("MainLogic", "OnPackageDownloadCanceled",
				"");
	}

}
