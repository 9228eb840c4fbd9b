/*
 * Unpacks a zip bundled in the APK assets into the game directory on external storage, then
 * records the package type and the resource version in AppStateSaved. It unpacks baseall.zip when
 * the base asset exists and all.zip otherwise. start runs copyAssetsResToSdCard on a new thread.
 * unZip checks free space, sometimes after a scan pass (calculate) that totals entry sizes, and
 * then streams each entry to disk once its canonical path is confirmed to be inside the output
 * directory. The Handler reports scan progress every 100 ms, and update reports extraction
 * progress, both through setCurrentProcess and mHandler; failures set errorText from a string
 * resource and call errorCallBack(10000021).
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alterio.util.PreferencesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsResToSdCardTask extends Task {
	public AssetsResToSdCardTask(int taskId, WelcomeLoadingView dialog) {
		super(taskId);
		taskType=TASK_TYPE_UNZIP;
		this.dialog=dialog;
	}

	
	private ZipInputStream zipInputStream;
	private long fileSize;//为了进度条计算，大包文件大小
	/**
	 * Sum of compressed entry sizes from the scan, capped at zipFileSize.
	 */
	private long zipSize = 0;
	/**
	 * Sum of uncompressed entry sizes from the scan; it becomes the disk-space estimate.
	 */
	private long uncompressedSize = 0;
	private long count = 0;
	private long unzipSize;//需要根据当前的进度计算
	/**
	 * The asset length minus 5 MiB, used as the denominator for scan progress; a 105 MiB asset
	 * gives 100 MiB.
	 */
	private long zipFileSize = 0;
	/**
	 * Set when the scan ends; it stops the Handler from reposting and lets update report.
	 */
	private boolean isOver = false;
	private WelcomeLoadingView dialog;

	/**
	 * Handler() binds to the constructing thread's Looper, so construct this task on a Looper
	 * thread. It reposts itself every 100 ms until calculate sets isOver.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void dispatchMessage(Message msg) {
	    	if (dialog != null) {
	    		dialog.setPressText("Đang đọc file giải nén: Đã đọc"+ count + "file này");
				 
				// Scan percentage: a zipSize of 50 MiB against a zipFileSize of 100 MiB posts 50.
				if (fileSize > 0 &&  zipSize > 0) {
					setCurrentProcess((int) (((double) zipSize / zipFileSize) * 100));
					ResourceLoader.downTaskCount=0;
					mHandler.sendEmptyMessage(10000024);
				}

			}
			if (!isOver) {
				handler.sendEmptyMessageDelayed(0, 100L);
			} else {
				if (dialog != null) {
					dialog.setPressText("Đang giải nén……");
				}
			}
	    }
	};

	
	@Override
	public void start() {
		// Extraction blocks until the whole archive is written, so it runs on a new thread, and
		// the callbacks from doing arrive on that thread.
		super.start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				doing();
			}

		}).start();
	}

	@Override
	public void doing() {
		copyAssetsResToSdCard();
	}

	@Override
	public void update() {
		// Reports nothing until isOver is set, so extraction progress is not posted when the scan
		// is skipped; 30 MiB written of a 120 MiB asset posts 25.
		if(isOver){
			if (fileSize > 0) {
				setCurrentProcess((int) (((double) unzipSize / fileSize) * 100));
				mHandler.sendEmptyMessage(10000024);
			}
		}	
	}
	
	

	/**
	 * 把assets目录下的资源包拷贝到SD卡下
	 * 
	 * */
	public void copyAssetsResToSdCard() {
		// dirbase must split on '/' into at least three pieces; for example "/game/res/" gives
		// DATA_PATH <sd>/game/ and assetDir "res". These lines run before the try, so a shorter
		// value throws out of the worker thread.
		AutoUpdate.dirbaseParts = AutoUpdate.config.dirbase.split("/");
		AutoUpdate.DATA_PATH = AutoUpdate.getSDPath() + "/" + AutoUpdate.dirbaseParts[1] + "/";
		AutoUpdate.assetDir = AutoUpdate.dirbaseParts[2];
		
		boolean isBaseResExists = false;      // baseall.zip 是否存在
		
		String    zipfileName = AutoUpdate.assetDir + File.separator;

		if(isBaseAllExists(AutoUpdate.activity)){   //如果base包存在，则解baseall.zip
			zipfileName += "baseall.zip";
			isBaseResExists = true;
		}else{
			zipfileName += "all.zip";
		}
		
		String    toFile = AutoUpdate.DATA_PATH + XMLConfig.GAME_DIR + File.separator;	
		 AutoUpdate.Version_Path = AutoUpdate.getSDPath() + AutoUpdate.config.dirbase +  "config" +File.separator;
		 AutoUpdate.versionFileName = "version8.txt";
		
		 mHandler.sendEmptyMessage(10000026); //显示正在读取文件资源
		
		try {		
			if (unZip(AutoUpdate.activity, zipfileName,toFile)) {					                                                                                                   
				Log.i("Unity","==解压完成==");
				// 更改保存的游戏包的状态
				AppStateSaved.reset();
				AutoUpdate.save_isFirst();
				int resVer = AutoUpdate.getResAllVersion();
				if(isBaseResExists){
					AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE,
							AppStateSaved.RES_TYPE_BASE);
			
				}else{
					AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE,
							AppStateSaved.RES_TYPE_LARGE);
				}
				
				// A result of -1 skips updating curresver and saving it.
				if(resVer != -1){
					AutoUpdate.config.curresver =resVer;
					AutoUpdate.SaveLocalVer();	//保存当前资源版本号
				}
	
				AppStateSaved.refresh();
				
				// Sets progress to the full asset length so that update can post 100% before
				// completion is reported.
				unzipSize = fileSize;
				Log.i("Unity","==update1111");			
				update();
				completedCallBack();
			}else{
				errorCallBack(10000021);
			}
		} catch (FileNotFoundException e) {
			// This catch also takes the failure of openFd on an asset stored compressed in the
			// APK, not only a missing asset.
			Log.e("AssetsResToSdCardTask","AssetsResToSdCardTask:"+ e.getMessage());
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_zip_notfound_failed"));
			errorCallBack(10000021);

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("AssetsResToSdCardTask","---++IOException" + e.toString());
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_extract_failed"));
			errorCallBack(10000021);
		} catch (Exception e) {
			Log.e("AssetsResToSdCardTask","AssetsResToSdCardTask:---" + e.getMessage());
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_extract_failed"));
			errorCallBack(10000021);
		}
	}
	
	public boolean unZip(Context mContext, String assetName, String outputDirectory) throws IOException {		
		
		safeMkdirs(new File(outputDirectory));
	    
		AssetManager assetManager = mContext.getAssets();
		
		AssetFileDescriptor fileDescriptor  = assetManager.openFd(assetName);
		// fileSize is the stored asset length, which is the 100% mark for extraction progress.
		fileSize =fileDescriptor.getLength();
		zipFileSize = fileSize -1024*1024*5;
		
		Log.i("Unity","==压缩包大小："+fileSize+"||"+"/assets/"+assetName);
		
		ZipEntry zipEntry = null;
		
		long hasWrite = 0;
		long needMemorySize = 0;
		long readLength = 0;
		byte[] buffer = new byte[1024 * 100];
		
		// When the flag is set, the archive is rescanned and its size cached; otherwise the cached
		// unzipSize preference is reused without a scan, and isOver stays false.
		boolean isStorageEnough = PreferencesUtil.getBoolean("isStorageEnough");
		// This local variable shadows the field: it holds the uncompressed total for the space
		// check, while this.unzipSize tracks progress.
		long unzipSize = PreferencesUtil.getLong("unzipSize");
		
		
		Log.i("Unity","==unzipSize："+unzipSize);
		
		if(isStorageEnough ){				
			unzipSize = calculate(mContext,assetName);				
			PreferencesUtil.saveLong("unzipSize",unzipSize);
				
		}
		// Adds 50 MiB of headroom: 300 MiB uncompressed needs 350 MiB free, and the error text
		// then shows 350.
		needMemorySize = unzipSize + 1024 * 1024 * 50;
		
		Log.i("Unity","==计算压缩包大小：needMemorySize"+needMemorySize+"||AvailableMemorySize:"+AutoUpdate.getCurrentAvailableMemorySize());
		
		if(needMemorySize>AutoUpdate.getCurrentAvailableMemorySize()){
			Log.i("Unity","==手机空间不够==");
			// Saving the flag as false makes the next attempt skip the scan and reuse the cached
			// size.
			PreferencesUtil.saveBoolean("isStorageEnough",false);    // 记下空间是否充足
			errorText =	AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_extract_sd_failed"),needMemorySize/(1024*1024L));
			errorCallBack(10000021);
			return false;		
		} 
		PreferencesUtil.saveBoolean("isStorageEnough",true);
		Log.i("Unity","==手机空间足够=="+assetName);
		InputStream inputStream = assetManager.open(assetName);	
		if(inputStream == null) {
			Log.i("Unity","==inputStream is null==");
		}
		
		boolean hasVersion = false;
		
		zipInputStream = new ZipInputStream(inputStream);
		zipEntry = zipInputStream.getNextEntry();		
		
		while (zipEntry != null) {
			File tempFile = new File(outputDirectory + File.separator + zipEntry.getName()); // 创建打开文件的文件
			
			// 防止zip路径跳转篡改漏洞，出现安全问题。
            try {
            	// Any entry that resolves outside outputDirectory, such as "../x", aborts the
            	// whole extraction with false.
            	ensureZipPathSafety(tempFile,outputDirectory);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			// The archive must contain config/version.txt, or an error is reported after
			// extraction.
			if("config/version.txt".equals(zipEntry.getName()))
				hasVersion = true;
			
			if (!zipEntry.isDirectory()) {
				
				// No parent directories are created for file entries, so each directory entry must
				// come before the files inside it.
				tempFile.createNewFile(); 
				FileOutputStream out = new FileOutputStream(tempFile);

				while ((readLength = zipInputStream.read(buffer)) > 0) {

					out.write(buffer, 0, (int) readLength);
				}
				
				// Progress counts compressed bytes to match fileSize, and the cap below keeps it
				// from passing 100%.
				hasWrite += zipEntry.getCompressedSize();
				this.unzipSize = hasWrite;
				
				if(this.unzipSize >= fileSize) //防止显示大于100%的百分比
					this.unzipSize = fileSize;
				
				update();				
				out.close();
				
			} else {

				safeMkdirs(tempFile);
			}
			
			zipEntry = zipInputStream.getNextEntry();	
		}
		zipInputStream.close();		
		inputStream.close();	
		
		if(!hasVersion){
			errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_allzip_no_versiontxt_failed"));
			errorCallBack(10000021);
		}
		
		return true;
	}
	/*
	 * @功能：防止zip路径跳转篡改漏洞
	 * */
	private void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {
		String destDirCanonicalPath = (new File(destDirectory)).getCanonicalPath();
        String outputFilePath = outputFile.getCanonicalPath();
        if (!outputFilePath.startsWith(destDirCanonicalPath)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", new Object[]{null}));
        }
	}
	
	/**
	 * Totals accumulate across calls, and retry zeroes them. Message 1 starts the Handler ticking
	 * while this loop runs.
	 */
	private long calculate(Context mContext,String assetName){
		Log.i("Unity","==caculate==");		
		handler.sendEmptyMessage(1);
		ZipEntry zipEntry = null;
		try {
			InputStream inputStream = mContext.getAssets().open(assetName);						
			zipInputStream = new ZipInputStream(inputStream);
			zipEntry = zipInputStream.getNextEntry();		
			while(zipEntry !=null){
				// Entry names containing "../" are left out of the totals and the count.
				if (zipEntry .getName().contains("../")) {
					zipEntry = zipInputStream.getNextEntry();	
					continue;
				}
				zipSize += zipEntry.getCompressedSize();
				uncompressedSize += zipEntry.getSize();
				count++;
				zipEntry = zipInputStream.getNextEntry();	
				
			}
			zipInputStream.close();
			inputStream.close();
			
		} catch (IOException e) {
			// An IOException ends the scan, and the partial totals are still returned.
			e.printStackTrace();
			Log.e("Unity","==caculate.e=="+e.toString());
		}
		
		if(zipSize >= zipFileSize)
			zipSize = zipFileSize;
		Log.i("Unity","==caculate=zipSize="+zipSize+"||unsize:"+uncompressedSize+"||fileCount:"+zipFileSize);
		isOver = true;
		Log.i("Unity","==over文件个数：" + zipFileSize);	
		return uncompressedSize;
	}
	
	public boolean isBaseAllExists(Context context){
		boolean flag = false;
		try {
			InputStream inputStream;
			inputStream = context.getAssets().open(XMLConfig.ASSETSALLRES_BASE);
			inputStream.close();
			flag = true;			
		} catch (IOException e) {
			flag = false;
		}
		return flag;
	}
	
	static void safeMkdirs(File tempFile) {  
		if (!tempFile.exists()) {
			tempFile.mkdirs(); 
		}
	}
	
	@Override
	public void completedCallBack() {
		super.completedCallBack();
	}
	
	
	/**
	 * Clears progress and the scan's totals and reruns the whole copy on a new thread.
	 */
	@Override
	public void retry() {
		super.retry();
		// zipFileSize is not reset here because unZip recomputes it from the asset.
		fileSize=0;
		unzipSize=0;
		zipSize=0;
		uncompressedSize=0;
		count=0;
		isOver=false;
		setCurrentProcess(0);
		start(); //重新开始
		
	}
	
}
