/*
 * Extracts a zip archive into a folder on its own thread and reports progress, failure and
 * completion through the shared handler and loader. start marks the task started and runs doing on
 * a new thread. doing calls unZipFile, which sums entry sizes, refuses when free space is short,
 * then copies each entry while advancing the static counters that update turns into a percentage.
 * On success the archive is deleted, the resource version is saved and completedCallBack runs.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnZipTask extends Task {
	/**
	 * Shared by all instances: fileSize is the current archive's summed entry size and unzipSize
	 * the bytes written so far; update divides them, and retry resets both.
	 */
	public static long fileSize = 0l;
	public static long unzipSize = 0l;
	
	int BUFF_SIZE = 1024*100; //100KB

	private ZipFile zfile;
	private OutputStream os;
	private InputStream is;
	private File zipFile;
	private String folderPath;
	private AtomicBoolean isRunning = new AtomicBoolean(true);
	
	public UnZipTask(int taskId, File zipFile, String folderPath){
		super(taskId);
		taskType =  TASK_TYPE_UNZIP;
		this.zipFile = zipFile;
		this.folderPath = folderPath;	
	}
	
	public void completedCallBack(){
		super.completedCallBack();
	}
	
	public void start(){
		System.out.println("UnZipTask 任务"+ this.taskId + " 开始.....");
		super.start();
		new Thread (new Runnable(){
			@Override
			public void run() {
				doing();
			}
		}).start();
	}

	
	@Override
	public void doing() {
		try {
			unZipFile(zipFile, folderPath);
		} catch (Exception e) {

			e.printStackTrace();
			// Any exception from extraction, including an entry that resolves outside the folder,
			// is reported as error 10000021 with a localized text.
			this.errorText =  AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			this.errorCallBack(10000021);
		} finally {
			// A failed or refused extraction leaves the archive and the entry's streams open.
			try {
				if (zfile != null) zfile.close();
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void retry() {	
		super.retry();
		fileSize = 0;
		unzipSize = 0;
		start();
	}


	@Override
	public void update() {
		// Skipped while the total is zero, which avoids a division by zero; e.g. 250,000 of
		// 1,000,000 bytes sends 25 with message 10000024.
		if(fileSize > 0l){
			setCurrentProcess((int)((double)unzipSize/(double)fileSize * 100));
			mHandler.sendEmptyMessage(10000024);
		}
	}
	
	
	public int unZipFile(File zipfile,String folder) throws ZipException, IOException{
		File desDir = new File(folder);    
	    if (!desDir.exists()){
	       desDir.mkdirs();    
	    }	  

	    zfile = new ZipFile(zipfile);
	    Enumeration<?> zList = zfile.entries();
	    ZipEntry ze = null;
	    byte[] buf = new byte[BUFF_SIZE];
	    //计算zip里面的文件总大小
	    Log.i("Unity","==UnZipTask==开始计算");
	    // The first pass only sums file sizes for the progress scale and the space check; a second
	    // enumeration does the copying.
	    int totalSize = 0;
	    while(zList.hasMoreElements()){    
	          ze = (ZipEntry)zList.nextElement();       
	          if(!ze.isDirectory()){
	        	  totalSize += (int)ze.getSize();
	          }
	    } 
	    Log.i("Unity","==UnZipTask==计算结束" + totalSize);
	    int r = 0;
	    int pos = 0;
	    zList = zfile.entries(); 
	    
	    Log.i("Unity","==手机可用空间："+AutoUpdate.getCurrentAvailableMemorySize());
	    fileSize = totalSize;
	    
	    // Needs the unpacked size plus a 50 MiB margin; e.g. 30 MiB of entries needs 83,886,080
	    // bytes, shown as 80 in the message. This refusal returns without completing, and doing's
	    // finally closes the archive.
	    if ((fileSize+50*1024*1024) > AutoUpdate.getCurrentAvailableMemorySize()) {
	    	long need_size = (fileSize+50*1024*1024)/(1024*1024);
	    	this.errorText = AutoUpdate.activity.getString( ResourceUtil.getStringId( AutoUpdate.activity, "ddl_extract_sd_failed"), String.valueOf(need_size));
		    errorCallBack(10000021);
		    return 0;
	    }
	    
	    if (totalSize > 0){
		    // blocks is about 1% of the total, so progress is sent once that many more bytes are
		    // written; below 100 bytes it is 0 and every read reports.
		    int blocks = totalSize/100;				   
		    int lastBlock = 0;
	    	
		    while(zList.hasMoreElements()){            //循环读取所有文件	      
		          if(!isRunning.get()){
		        	  return 0;
		          }
		          ze = (ZipEntry)zList.nextElement();         //获取zip文件内的单个文件对象      
		          if(ze.isDirectory()){
			           String dirstr = folder + ze.getName();
		               dirstr = new String(dirstr.getBytes("8859_1"),"GB2312");
		               File f = new File(dirstr);
		               if(!isInsideFolder(desDir, f)){
		            	   throw new ZipException("Entry outside target folder: " + ze.getName());
		               }
		               if(!f.exists()) { 
		            	   f.mkdir(); 
		            	   }
		               continue;
		          }     
		          // Each file entry is checked before anything is written, so one bad name aborts
		          // the whole extraction.
		          if(!isInsideFolder(desDir, new File(desDir, ze.getName()))){
		        	  throw new ZipException("Entry outside target folder: " + ze.getName());
		          }
		          os = new BufferedOutputStream(new FileOutputStream( AutoUpdate.getRealFileName(folder, ze.getName())));   // 提取解压文件
		          is = new BufferedInputStream(zfile.getInputStream(ze));    //获取解压文件输入流      
		          while((r = is.read(buf, 0, BUFF_SIZE)) != -1){     
		        	  os.write(buf, 0, r);      
		        	  pos+=r;		        	     	
			          if(pos - lastBlock >= blocks){
			              lastBlock = pos;
			              unzipSize = pos;					
					      update();
		        	  }else if(pos >= totalSize){
		        		  unzipSize = fileSize;
		        		  update();
		        		  pos = totalSize;
		        	  }
		          }
				  is.close();		     
		          os.close();		          
		    } 
	    }

        zfile.close();
        
        // The archive is deleted and, unless getResAllVersion returns -1, its version becomes the
        // current resource version before saving.
        if(zipfile != null && zipfile.exists()){
        	zipfile.delete();
        	int ver = AutoUpdate.getResAllVersion();
        	if (ver != -1)
        		AutoUpdate.config.curresver = ver;
        	AutoUpdate.SaveLocalVer();        	
        }

        
        // Also reached when no entry holds file bytes, so an empty archive still completes.
        completedCallBack();
		return 0;
	}

	private static boolean isInsideFolder(File baseDir, File target) throws IOException {
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		// The separator is appended so a sibling such as /data/res2 does not pass as inside
		// /data/res.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

}
