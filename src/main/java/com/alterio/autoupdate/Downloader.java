/*
 * Downloads one file over HTTP into a local file, resuming from the bytes already saved there,
 * then checks the result against MD5 sums from the config and reports to the shared DownloadTask.
 * A static state code, downState, drives the flow. The constructor sets it to not-started. toStart
 * runs prepare, which checks space and size and moves the state to stopped. toStart then sets it
 * to downloading, starts a ping timer and calls loading on the caller's thread. loading copies the
 * body in 100 KB chunks while the state stays downloading; toStop or the timer end the copy by
 * changing the state from another thread. When saved plus downloaded bytes reach the total,
 * processWhenOk verifies the file and calls completedCallBack or errorCallBack, with Handler
 * messages marking the phases.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.alterio.util.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader{
	
	private Handler mHandler;
	private XMLConfig mXmlConfig;
	private String url;
	private File fileSave; //保存文件
	/**
	 * Taken from Content-Length, which is -1 when the server gives none; prepare treats any value
	 * at or below zero as a network failure.
	 */
	private volatile long totalBytes = 0; //文件总大小
	private volatile long fileBytes = 0; //文件已存在多少 ,续传用
	private volatile long downBytes = 0; //已经下载多少
	/**
	 * Pings every 10 seconds during a download; loading cancels it when the copy ends, and the
	 * timer cancels itself after two failed pings in a row.
	 */
	private Timer timer;
	
	/**
	 * Consecutive failed pings; a successful ping or a fresh timer resets it to zero.
	 */
	private int pingCount = 0;

	/**
	 * Static, so every instance and the timer thread read and write the same value.
	 */
	public static int downState; //10000078=未开始 10000079=完成 10000080=下载中 10000081=停止或暂停
	/**
	 * Counts computeTotalSize probes that finished, across all calls, under the Downloader.class
	 * lock.
	 */
	private static int downTaskId = 0;
	/**
	 * Each constructor call replaces this, so all callbacks go to the most recently built
	 * downloader's task.
	 */
	public static DownloadTask task;
	public static int serverResVersion = -1;

	/**
	 * startNetListener stores a new receiver here on every call.
	 */
	private static WifiChangedReceiver wifiChangedReceiver;

	/**
	 * Read by the ping timer; startNetListener sets it to true when Wi-Fi is not available.
	 */
	public static boolean isPermit3G = false;

	/**
	 * getContentLength connects, so this constructor does network I/O on the calling thread; if
	 * that throws IOException, totalBytes stays 0 and prepare later reports a weak network.
	 */
	public Downloader(Handler handler, XMLConfig xmlConfig, DownloadTask task, String url, String savePath) {
		Downloader.task = task;
		this.mHandler = handler;
		this.mXmlConfig = xmlConfig;
		this.url = url;
		this.fileSave = new File(savePath);
		try {
			if (!this.fileSave.exists()) this.fileSave.createNewFile();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			this.totalBytes = con.getContentLength();
		} catch (IOException e) {
			e.printStackTrace();
		}
		downState = 10000078;
	}
	
	/**
	 * The space check compares ResourceLoader.needDownBytes, the whole pending amount, on the
	 * first download, and only this file's totalBytes after that. Every failure calls
	 * errorCallBack and returns with the state still not-started, so toStart's following check for
	 * stopped fails and nothing is downloaded. Success sets the state to stopped, which toStart
	 * takes as ready to begin.
	 */
	private void prepare() {
		try {
			if(ResourceLoader.isFirstDown){//如果是第一次下载是否空间充足
				if(ResourceLoader.needDownBytes > AutoUpdate.getCurrentAvailableMemorySize()) {
					task.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"), Strings.getUnitFileSize(ResourceLoader.needDownBytes));
					task.errorCallBack(10000017);
					return;
				}
				// Cleared only after the check passes, so a failed first attempt rechecks the full
				// pending size next time.
				ResourceLoader.isFirstDown = false;
			} else {//非第一次下载，只需判断待下载文件大小
				if(totalBytes > AutoUpdate.getCurrentAvailableMemorySize()) {
					task.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"), Strings.getUnitFileSize(totalBytes));
					task.errorCallBack(10000017);
					return;
				}
			}

			// Catches both -1 (no Content-Length) and 0 (constructor's request failed).
			if(getTotalBytes()<=0){//检查网络连接失败
				task.errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_wifi_weak")) + "！！！！";
				task.errorCallBack(10000023);
				return;
			}
		} catch (Exception e) {
			task.errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_update_exception"));
			task.errorCallBack(10000017);
			return;
		}
		// startNetListener fills WifiChangedReceiver.isHasWifi and isPermit3G, which the ping
		// timer reads.
		SendDownLoadMsg(10000024);
		downState = 10000081;
		startNetListener();
		
	}

	/**
	 * Synchronized so the timer, download and caller threads post messages one at a time; does
	 * nothing without a handler.
	 */
	public synchronized void SendDownLoadMsg(int msg) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(msg);
		}
	}

	/**
	 * Runs on the calling thread until the body ends or another thread moves downState away from
	 * downloading; it ends in either finished (after processWhenOk) or stopped.
	 */
	private void loading() {
		Log.d("Unity","==loading()ssssssssss==");
		OutputStream outStream = null;
		ReadableByteChannel readByteChannel = null;
		WritableByteChannel writeByteChannel = null;
		int statusCode = 0;
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(this.url);

		// 设置httpGet请求中断点续传
		httpGet.setHeader("RANGE", "bytes=" + this.fileBytes + "-");

		try {
			// 获取http 响应
			HttpResponse response = httpClient.execute(httpGet);
			// A server that ignores the range answers 200 with the whole file, which then replaces the saved part.
			boolean whole = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			// Resetting fileBytes keeps the completion sum below based on the whole file.
			if (whole) {
				fileBytes = 0;
				task.setFileBytes(0);
			}

			// 打开要保存文件的文件流
			outStream = new FileOutputStream(this.fileSave, !whole);
			writeByteChannel = Channels.newChannel(outStream);
			//buffered cache
			ByteBuffer bb = ByteBuffer.allocateDirect(1024 * 100);
			
			statusCode = response.getStatusLine().getStatusCode();
			//没有错误继续下载
			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				// 获取连接的输入流
				InputStream inStream = response.getEntity().getContent();
				readByteChannel = Channels.newChannel(new BufferedInputStream(inStream)); //注意使用  BufferedInputStream 提高下载速度
				
				Log.d("Unity","==1loading=="+downState);
				// The state is tested after each read, so the chunk read just before a stop stays
				// in the buffer; the drain loop below also checks the state and leaves it
				// unwritten.
				while (readByteChannel.read(bb) != -1 && downState == 10000080) {
					//use buffer load to mem
					bb.flip();

					// 缓存写入实际文件
					downBytes += bb.limit(); // 计算下载量   

					task.setDownBytes(downBytes);
					writeByteChannel.write(bb);
					bb.compact();
				}
				//release resource
				if (timer != null) {
                    timer.cancel();
				}
				// Writes out what the last reads left in the buffer, only while still downloading.
				bb.flip();
				while(bb.hasRemaining() && downState == 10000080)
				{
				    writeByteChannel.write(bb);
				}
				bb.clear();
			}
			// 若相同证明下载完成
			if (downBytes + fileBytes == totalBytes){
				downState = 10000079;
				Log.i("Unity", "==DownLoader:processWhenOk11111");
				processWhenOk();
			}else
				downState = 10000081;// 停止
		}
		catch (IOException e) {
			// statusCode is still 0 when execute or opening the file threw before the status was
			// stored; the error is reported only if the state is still downloading, so a stop made
			// by toStop is not reported.
			if (statusCode == 0) {
				if (downState == 10000080) {
					downState = 10000081;// 停止
					Log.d("Unity","==boom_e:"+e.toString());
					task.errorCallBack(10000057);
				}
			}else
			{
				downState = 10000081;// 停止
			}
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null) outStream.close();
				if (writeByteChannel != null) writeByteChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isNone() {
		return downState == 10000078;
	}

	public boolean isLoading() {
		return downState == 10000080;
	}

	public boolean isStopped() {
		return downState == 10000081;
	}

	public boolean isFinished() {
		return downState == 10000079;
	}

	public void toStart() {
		Log.d("Unity","==toStart()==");
		try {
			// Opening in "rw" mode creates the file if missing; its length becomes the resume
			// offset.
			RandomAccessFile cfile = new RandomAccessFile(this.fileSave, "rw"); // 判断文件是否下载过（不完整），有则进行断点续传，无则重新下载
            this.fileBytes = cfile.length();
			cfile.close();
			this.downBytes = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// prepare runs only from not-started; a failed prepare leaves that state, so the block
		// below is skipped.
		if(downState == 10000078){
			prepare();
		}

		// Also reached after a pause, where prepare is skipped and the download resumes.
		if (downState == 10000081) // 开始
		{
			task.setDownBytes(0);
			task.setFileBytes(fileBytes);
			task.update();
			
			// Must be set before the timer and loading start, since both act only while the state
			// is downloading.
			downState = 10000080;
			
            // When the saved file is already at least totalBytes long, nothing is fetched and the
            // MD5 check decides.
            if(fileBytes < totalBytes){
        		// Only one timer pings at a time; a timer left from an earlier run is cancelled
        		// here.
        		if(timer!=null){
        			timer.cancel();
        			this.pingCount = 0;
        		}
                timer = new Timer();  
                // First run after 5 seconds, then every 10 seconds; each run blocks on ping.
                timer.schedule(new TimerTask(){  
                	
                	@Override  
                    public void run() {
                		Log.d("Unity","==begin download=="+downState);
                		if (downState == 10000080) {

                			// Pings only when on Wi-Fi or when mobile data is allowed.
                			if(WifiChangedReceiver.isHasWifi || isPermit3G){
                				if(!ping() && downState == 10000080){
                    				pingCount++;
                    				Log.d("Unity","==pingCount:"+pingCount);
                    				
                    				// Two failures in a row stop the download: fail at 5 s gives
                    				// 1, success at 15 s resets to 0, failures at 25 s and 35 s
                    				// reach 2. Setting the state to stopped also ends the copy
                    				// loop in loading.
                    				if(pingCount == 2){
	                    			 	downState=10000081;
	                    				if(WifiChangedReceiver.isHasWifi){
                    						task.errorCallBack(10000057);
                    						Log.d("Unity","==wifi网络信号差==");
	                    				}else{
	                    					task.errorCallBack(10000056);
	                    					Log.d("Unity","==手机流量信号差==");
	                    				}
	                    				if(timer != null){
	                                        timer.cancel();
	                    				}
                    				}

                				}else{
                					pingCount = 0;
                				}
                				
                			}
                			
                		}
                    }
                }, 5000, 10000);
				
				
				Log.d("Unity","==扩展包下载下载==");
				// Blocks this thread until the copy ends.
				this.loading();
				
			}else{
				Log.i("Unity", "==DownLoader:processWhenOk2222");
				processWhenOk();
			}
			

		}
	}

	//run on the working thread ( load or unzip) 
	public synchronized void toStop() {
		// Only downloading or finished move to stopped; the copy loop in loading notices on its
		// next read. The ping timer keeps firing but acts only while the state is downloading.
		try {
			if (isLoading() || isFinished()) {
				Log.d("Unity","==Downloader==toStop");
				downState = 10000081;// 停止
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true whatever the delete result.
	 */
	public boolean toDelete() {
		toStop();
		if (this.fileSave != null && this.fileSave.exists())
			this.fileSave.delete();
		return true;
	}

	/**
	 * Runs hashing on the calling thread after message 10000022 is sent. Files of types other than
	 * apk and zip get no callback at all.
	 */
	public synchronized void processWhenOk() {
		//download finish check md5  
		String absPath = this.fileSave.getAbsolutePath();
		// For a path ending in "/base3.zip", fileInfo is "base3" and fileType is "zip".
		String fileInfo = absPath.substring(absPath.lastIndexOf("/") + 1, absPath.lastIndexOf("."));
		String fileType = absPath.substring(absPath.lastIndexOf(".") + 1, absPath.length());

		boolean bMd5OK = false;
		String md5Temp = "";
		
		try {
			// For the "extall" package the dialog loses its cancel listener before verification.
			if(fileInfo.equalsIgnoreCase("extall"))
				AutoUpdate.dialog.setOnCancelListener(null);
			SendDownLoadMsg(10000022);
			md5Temp = MD5Util.getFileMD5String(this.fileSave);
		} catch (IOException e) {
		}
		
		if (fileType.equals("apk")) {
			// A matching apk has its path stored in the config for later use.
			if (md5Temp.equalsIgnoreCase(this.mXmlConfig.md5Apk)) {				
				this.mXmlConfig.ApkTempFile = absPath;
				SendDownLoadMsg(10000013);
				task.completedCallBack();
			} else {
				Log.i("Unity","==下载出错==");
				this.fileSave.delete();
				task.errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
				task.errorCallBack(10000017);
			}
		} else if (fileType.equals("zip")) {
			// "baseall" and "all" also need config/version.txt inside the zip; "extall" is matched
			// ignoring case; "baseN" uses index N; any other name must be a plain number, or
			// parseInt throws out of this method.
			if (fileInfo.equals("baseall")) {
				bMd5OK = md5Temp.equalsIgnoreCase(this.mXmlConfig.md5BaseResAll);
				// checkVersionFile 失败时已自行回调错误
				if (bMd5OK && !checkVersionFile(fileSave)) {
					return;
				}
			} else if (fileInfo.equals("all")) {
				bMd5OK = md5Temp.equalsIgnoreCase(this.mXmlConfig.md5AllRes);
				if (bMd5OK && !checkVersionFile(fileSave)) {
					return;
				}
			} else if (fileInfo.equalsIgnoreCase("extall")) {
				bMd5OK = md5Temp.equalsIgnoreCase(this.mXmlConfig.md5ExtResAll);
			} else if (fileInfo.startsWith("base")) {
				// Drops the "base" prefix: "base12" gives index 12.
				int index = Integer.parseInt(fileInfo.substring(4));
				bMd5OK = md5Temp.equalsIgnoreCase(this.mXmlConfig.GetMd5ResByIndex(index));
			} else {
				int index = Integer.parseInt(fileInfo);//本地库编号
				bMd5OK = md5Temp.equalsIgnoreCase(this.mXmlConfig.GetMd5ResByIndex(index));
			}

			if (bMd5OK) {
				int resallver;
				// Cap for the current version: baseResVersionUpdated when the app carries base
				// resources, svrresver otherwise.
				int maxVer = AppStateSaved.isWithBaseRes() ? AutoUpdate.config.baseResVersionUpdated : AutoUpdate.config.svrresver;
				// "all", "baseall" and "extall" all end in "all", so only numbered packs bump
				// curresver one step, and only while below the cap.
				if (!fileInfo.endsWith("all")) {
					if (AutoUpdate.config.curresver < maxVer) {
						AutoUpdate.config.AddCurVer();
					}
				}
				resallver = AutoUpdate.getResAllVersion();
				// A version read back from the full resource set, when not -1, overrides the
				// bumped value.
				if(resallver != -1){											
					AutoUpdate.config.curresver = resallver;
				}
				Log.i("Unity", "==DownLoader_bMd5OK==tasktype" + task.taskType);
				task.completedCallBack();
			} else {
				this.fileSave.delete();
				// toDelete also calls toStop, which turns the finished state into stopped, so a
				// later toStart starts over from an empty file.
				toDelete();
				task.errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
				task.errorCallBack(10000017);
				
				if("extall".equals(fileInfo)){
					SendDownLoadMsg(10000036);
				}
			}
		}
	}

	public String getURL() {
		return url;
	}

	public File getFileSave() {
		return fileSave;
	}

	public File getFileProcess() {
		return fileSave;
	}

	/**
	 * Each call starts its own thread that reads the remote size and the saved file's length into
	 * the task, then counts itself finished. When the count reaches ResourceLoader.downTaskCount
	 * (the third probe of three, say), message 10000037 goes to the handler. A failed probe
	 * reports an error and does not count.
	 */
	public static void computeTotalSize(final String targetUrl, final Handler handler, final DownloadTask downloadTask) {

		new Thread(new Runnable() {
			public void run() {
				try {
					// 取得欲下载文件的大小
					HttpURLConnection con = (HttpURLConnection) new URL(targetUrl).openConnection();
					long totalSize = con.getContentLength();
					// 判断文件是否下载过，返回已下载的字节
					
					File fileSave = new File(AutoUpdate.getSavePath(targetUrl));
					if (!fileSave.exists()) fileSave.createNewFile();
					
					// Length of any partly downloaded file, shown to the task as already saved.
					long fileSize = new RandomAccessFile(fileSave, "rw").length();

					downloadTask.setTotalBytes(totalSize);
					downloadTask.setFileBytes(fileSize);

					// Class lock keeps concurrent probe threads from losing an increment or
					// sending the message twice.
					synchronized (Downloader.class) {
						downTaskId++;

						// 是否执行资源初始化
						if (downTaskId == ResourceLoader.downTaskCount) {
							handler.sendEmptyMessage(10000037);
						}
					}

				} catch (Exception e) {
					downloadTask.errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_update_exception"));
					downloadTask.errorCallBack(10000017);
				}
			}
		}).start();
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public long getDownBytes() {
		return downBytes;
	}

	public void setDownBytes(long downBytes) {
		this.downBytes = downBytes;
	}

	public long getFileBytes() {
		return fileBytes;
	}

	public void setFileBytes(long fileBytes) {
		this.fileBytes = fileBytes;
	}

	@SuppressWarnings("rawtypes")
	private boolean checkVersionFile(File fileSave){
		String fileName = "config/version.txt";
		try {
			ZipFile zipFile = new ZipFile(fileSave);
			Enumeration entries = zipFile.entries();			
			while (entries.hasMoreElements()) {
				if(fileName.equals(((ZipEntry)entries.nextElement()).getName())){
					return true;
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		task.errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_allzip_no_versiontxt_failed"));
		task.errorCallBack(10000017);
		return false;
	}
	

    /**
     * Registers a new receiver on the activity for Wi-Fi and connectivity changes on every call.
     * Both flags are seeded from one availability check, so right after this call exactly one of
     * them is true.
     */
    public void startNetListener(){
    	wifiChangedReceiver=new WifiChangedReceiver(); 
    	 IntentFilter mWifiFilter = new IntentFilter();  
    	 mWifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);  
    	 mWifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);  
    	 mWifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
         AutoUpdate.activity.registerReceiver(wifiChangedReceiver,mWifiFilter);
         WifiChangedReceiver.isHasWifi = isWifiConnected(AutoUpdate.activity);
         Downloader.isPermit3G = !isWifiConnected(AutoUpdate.activity);
    }
	
	 /**
	  * Runs the system ping once with a 2-second deadline and waits for it; only exit status 0
	  * gives true, and a failure to run it or an interrupt gives false.
	  */
	 public static final boolean ping() {  
	        try {  
	            String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网  
	            Process p = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 2 " + ip);// ping网址1次  
	            // ping的状态  
	            int status = p.waitFor();  
	
	            Log.d("Unity","==ping--status:"+status);
	            
	            if (status == 0) {  
	                return true;  
	            }  

	        } catch (IOException e) {  
	            Log.d("Unity","==ping--IOException:"+e.toString());
	        } catch (InterruptedException e) {  
	            Log.d("Unity","==ping--InterruptedExceptio:"+e.toString());
	        } 
            return false;

	    }  
	
	/**
	 * Reports NetworkInfo.isAvailable for the Wi-Fi network rather than its connected state; a
	 * null context or no Wi-Fi info gives false.
	 */
	public boolean isWifiConnected(Context context) {
	    if (context != null) {
	        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mWifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (mWifiNetworkInfo != null) {
	            return mWifiNetworkInfo.isAvailable();
	        }
	    }
	    return false;
	}
}
