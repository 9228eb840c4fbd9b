/*
 * Keeps app state, such as the resource package type and the base resource version, in one static
 * string map shared by the whole process and backed by a key=value text file. newInstance must be
 * called first: it fixes the file path and loads the file, and until then refresh and the reload
 * in reset do nothing. put only changes memory, and refresh writes the map back, except that a
 * LARGE value removes the file, so a missing file stands for the large package.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class AppStateSaved {
	public static final String KEY_RES_PACKAGE_TYPE = "RES_PACKAGE_TYPE";
	public static final String RES_TYPE_BASE = "BASE";
	public static final String RES_TYPE_LARGE = "LARGE";
	public static final String KEY_BASE_RES_VER	= "BASE_RES_VER";	//base资源版本号
	
	public static final String APP_STATE_FILENAME	= "config/AppState.txt";  //Cfg
	private static HashMap<String,String> kvs	= new HashMap<String,String>();
	private static String path;
	private static AppStateSaved instance	= null;
	private AppStateSaved() {}
	
	/**
	 * Only the first call has any effect; later calls with another dir or name keep the original
	 * path.
	 */
	public static void newInstance(String dir,String name){
		if(instance == null){
			instance = new AppStateSaved();
			instance.readAppStateConfig(dir,name);
		}
	}

	public static int getInt(String key){
		
		// A missing or empty value reads as 0; non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		String ret	= kvs.get(key);
		if(ret == null || ret.equals(""))
			return 0;
		return Integer.valueOf(ret);
	}
	
	public static String getString(String key){
		return kvs.get(key);
	}
	
	public static void put(String key,String val){
		kvs.put(key,val);
	}
	
	public static void put(String key,int val){
		kvs.put(key, val + "");
	}

	/**
	 * Drops puts that were never saved and reloads from disk; when there is no file, it reseeds
	 * the LARGE default.
	 */
	public static void reset(){
		kvs.clear();
		readAppStateConfig();
	}
	
	private void readAppStateConfig(String dir,String name){
		path =dir + name + APP_STATE_FILENAME;
		
		AppStateSaved.readAppStateConfig();
	}
	
	private static void readAppStateConfig(){
		FileInputStream fis = null;
		DataInputStream dis	= null;
		try{
			Log.d("Unity","AppStateSaved path: " + path);
			if(path == null || "".equals(path))
				return;
			
			File cfg = new File(path);
			
			if (!cfg.exists()) {
				initAndCreate();
				return;
			}
			
			Log.d("Unity","AppStateSaved file exists = true");
			
			fis = new FileInputStream(cfg);
			dis = new DataInputStream(fis);
			
			String str = null;
			
    		while((str = dis.readLine()) != null){
    			
    			// A line containing '#' anywhere is skipped whole, not only a line that starts
    			// with it.
    			if(str.trim().equals("")) continue;
    			if(str.startsWith("#")) continue;
    			if(str.contains("#")) continue;
    			
    			// Only the first two pieces are kept: "a=b=c" stores a→b, and "key=" splits into
    			// one piece and is skipped.
    			String[] split = str.split("=");
    			
    			if(split.length < 2)
    				continue;
    			
    			kvs.put(split[0], split[1]);
    		}
			
			
		}catch(IOException e){
			
		}finally{
			try {
				
				if(fis != null)
					fis.close();
				
				if(dis != null)
					dis.close();
				
			} catch (IOException e) {}
		}
	}
	
	private static void initAndCreate() {
		// The LARGE value makes refresh delete rather than write, so no file is created here.
		kvs.put(KEY_RES_PACKAGE_TYPE, RES_TYPE_LARGE);	//默认安装包为大包
		
		refresh();
	}
	
	public static void refresh(){
		if(path == null || path.equals(""))
			return;
		
		if(kvs.size() == 0)
			return;
		
		FileOutputStream fos	= null;
		StringBuilder sb		= new StringBuilder();
		File file				= new File(path);
		
		for(String key : kvs.keySet()){
			// A single LARGE value anywhere deletes the file and skips writing every other key.
			if(kvs.get(key).equals(RES_TYPE_LARGE)){
				if(file.exists())
					file.delete();
				return;
			}
			
			sb.append(key);
			sb.append("=");
			sb.append(kvs.get(key));
			// Entries are written as CRLF-terminated key=value lines in HashMap iteration order,
			// replacing the whole file.
			sb.append("\r\n");
			
		}
		
		try{
			fos	= new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF-8"));
			fos.flush();
			
			
		}catch(IOException e){
			
		}finally{
			if(null != fos){
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}
	}
	
	public static void deleteAppStateFile(){
		// Needs the path set by newInstance, since new File(null) throws NullPointerException.
		File cfg = new File(path);
		if(cfg.exists())
			cfg.delete();
	}
	
	/*
	 * @功能：判断游戏资源包是否包含base包
	 * @return 包含base包 true
	 * 		   不包含base包 false
	 * **/
	public static boolean isWithBaseRes(){
		boolean ret	= false;
		// Returns true only when newInstance has run, the file still exists and the stored type is
		// BASE.
		if(instance != null){
			File file = new File(	path);
			if(file.exists()){
				String type	= getString(KEY_RES_PACKAGE_TYPE);
				if(type != null)
					ret	= type.equals(RES_TYPE_BASE);
			}
		}
		
		return ret;
	}
	
	/*
	 * @功能：获取游戏包类型 base包或大包
	 * **/
	public static String getResType(){
		return getString(KEY_RES_PACKAGE_TYPE);
	}
	
}
