/*
 * Holds update settings in two layers: static names for the game folder, archives and files under
 * config, and per-instance fields that other code fills with server versions, download URLs, MD5
 * lists and server sections. IsConfigValid checks the minimum values an update needs, and
 * AddCurVer moves the current resource version forward by one. GetMd5ResByIndex reads a 1-based
 * MD5 table, picking the base or full table from the app state. ROOT_DIR and GAME_DIR can be
 * reassigned, but the derived constants take their values when the class loads and dirbase takes
 * them when each object is built.
 */
package com.alterio.autoupdate;

import java.io.File;

public class XMLConfig {
	public static String ROOT_DIR = "xuanqu";
	public static String GAME_DIR = "lwts";
	public static final String RES_DIR = "res";
	public static final String CONFIG_DIR = "config";
	public static final String ALL_ZIP = "all.zip";
	public static final String EXT_RES_ALL_ZIP = "extall.zip";
	public static final String BASEALL_ZIP = "baseall.zip";
	/**
	 * Built once when the class loads. GAME_DIR is not final, but reassigning it later does not change
	 * this value. With '/' as separator it is "lwts/all.zip".
	 */
	public static final String ASSETSALLRES = GAME_DIR + File.separator + ALL_ZIP;
	/**
	 * Built at class load in the same way, e.g. "lwts/baseall.zip" with '/' as separator.
	 */
	public static final String ASSETSALLRES_BASE = GAME_DIR + File.separator + BASEALL_ZIP;
	
	public static final String LOCALSERVERSINI="config/Servers.ini";
	
	public static final String VERSIONFILENAME = "config/version8.txt";
	public static final String ISFIRST = "config/isFirst11.txt";
	public static final String ISFIRST_BASE = "config=/isBaseFirst11.txt";

	public static final String VERSION_OF_RES_PKG = "config/version.txt";
	public static final String EXTVERSIONFILE = "config/extallver.txt";
	
	public static final String ISCLEAN = "config/clean.txt";

	public static final String CLEAN_NAME_ZIP = "config/*.zip";
	public static final String CLEAN_NAME_ZIP_= "config/*.zip_";
	public static final String CLEAN_NAME_ZIP_CONFIG = "config/*.zip_config";
	/**
	 * Static, so every instance and every caller sees the same value; it starts out null.
	 */
	public static String isFirst = null;
	
	public XMLConfig() {
	}
	
	public String verurl = "";
	public String apkurl = "";
	public String resurl = "";
	public String allresurl = "";
	public int svrapkver = 0;
	public int svrresver = 0;
	/**
	 * Fixed when the object is constructed from ROOT_DIR and GAME_DIR as they stand then, e.g.
	 * "/xuanqu/lwts/".
	 */
	public String dirbase = File.separator + ROOT_DIR + File.separator + GAME_DIR 
			+ File.separator;

	public int nIsServerMaintain = 0;
	public String strServerMaintain = "";
	public int nIsServerOpen = 1;
	public String strServerOpen = "";
	public int allresver = 0;
	public String feedbackUrl = "";
	public String serverip = "";
	public String md5Apk = "";
	public String md5AllRes = "";
	public String notice = "";
	public String tips = "";
	public String versionCode = "";
	
	public int curresver = 0;
	public int nDownloadSpeed = 0;

	public String curdownloadurl="";
	public int section = 0;
	public String[] sectionName;
	public String[] sectionIp;

	public String testverurl = "";
	
	public String UploadIp = "";
	public String UploadPort = "";
	public String DownloadIp = "";
	public String DownloadPort = "";
	
	public String apkUrlBase = "";
	public String md5ApkBase = "";
	public int iver;

	public String extResUrl = "";
	public String baseResUrl = "";
	
	public int baseIVersion;
	public int baseResVersionAll; //基础资源包总的版本数
	public int baseResVersionUpdated; //基础资源包更新的版本数
	
	public String md5ExtResAll = "";
	public String md5BaseResAll = "";
	
	public String loginUrl = "";

	public String billUrl = "";
	
	public String photoWallDownloadPort = "";
	public String photoWallDownloadUrl = "";
	public String photoWallUploadPort = "";
	public String photoWallUploadUrl = "";
	public String picurl = "";
	public int picsize;
	public String[] md5Pic = new String[0];
	public String[] md5Res;
	public String[] md5BaseResUpdated;
	
	public String ApkTempFile;
	
	/**
	 * True only when apkurl and resurl are non-empty and svrapkver is at least 1; the two resource
	 * versions only need to be non-negative, so 0 passes. dirbase always holds at least three
	 * separators, so its length test always passes.
	 */
	public boolean IsConfigValid() {
		return (apkurl.length() > 0) 
		&& (dirbase.length() > 0)
		&& (resurl.length() > 0)
		&& (svrapkver > 0)
		&& (svrresver >= 0) 
		&& (curresver >= 0);
	}
	
	public void AddCurVer() {
		this.curresver++;
	}
	
	public String GetResUrl() {
		return this.resurl;
	}
	
	public String resdownurl = "";
	
	/**
	 * Valid indexes run from 1 up to the matching count (baseResVersionUpdated or svrresver), and
	 * anything outside, including 0, returns null without reading the array. For example, with
	 * svrresver 3 and no base resources, index 3 reads md5Res[3] and index 4 returns null, so the
	 * array needs count + 1 slots.
	 */
	public String GetMd5ResByIndex(int index) {
		if (AppStateSaved.isWithBaseRes()) {
			if (index >= 1 && index <= this.baseResVersionUpdated) {
				return md5BaseResUpdated[index];
			} else {
				return null;
			}
			
		} else {
			if (index >= 1 && index <= this.svrresver) {
				return md5Res[index];
			} else {
				return null;
			}
			
		}
	}
	
	public int extraVersion = 0;
	public int currentExtVer = 0;

}
