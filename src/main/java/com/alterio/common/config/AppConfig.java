/*
 * Holds process-wide configuration: a Properties map that other code installs and reads string
 * values from, and four lists of method names read lazily from Android string-array resources.
 * checkInvoke combines these lists to decide whether a method name may be called. A name in
 * neither blacklist passes, and a blacklisted name passes only through a whitelist. The resource
 * lists need AutoUpdate.activity to be set before any list is first read.
 */
package com.alterio.common.config;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.CommonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AppConfig {
	
	private Properties pro;
	private static AppConfig configInstance;
	
	private List<String> commonBlacklist;
	private List<String> commonWhitelist;
	private List<String> mainBlacklist;
	private List<String> mainWhitelist;
	
	private AppConfig()
	{
		
	}
	
	/**
	 * Returns null both when no Properties have been set and when the key is absent; the cast
	 * assumes the stored value is a String.
	 */
	public String getPropertie(String _key)
	{
		if(pro != null && pro.containsKey(_key))
		{
			return (String) pro.get(_key);
		}
		
		return null;		
	}
	
	public void setProperties(Properties _pro)
	{
		pro = _pro;
	}
	
	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static AppConfig getInstance()
	{
		if(configInstance == null)
		{
			configInstance = new AppConfig();
		}
		
		return configInstance;
	}
	
    /**
     * String _methodName
     * 
     * 说明：检查方法是否允许调用
     * 说明：如果方法在MAIN/COMMON黑名单中，并且不在MAIN/COMMON白名单中，则不允许调用
     * 
     * return true/false
     */
    public boolean checkInvoke(String _methodName) 
    {
    	// Example trace: a name in mainBlacklist passes if mainWhitelist contains it. Only when
    	// mainWhitelist is empty is commonWhitelist consulted, so a non-empty main whitelist that
    	// lacks the name blocks it even if the common whitelist lists it.
    	if(getMainBlacklist().contains(_methodName) || getCommonBlacklist().contains(_methodName)) {
    		//黑名单里，如果在白名单里，则当成合法方法
    		if(CommonUtils.isNotEmpty(getMainWhitelist()) && getMainWhitelist().contains(_methodName)) {
    			return true;
    		//黑名单里，MAIN白名单为空，COMMON在白名单里，则当成合法方法
    		}else if(CommonUtils.isEmpty(getMainWhitelist()) && CommonUtils.isNotEmpty(getCommonWhitelist()) && getCommonWhitelist().contains(_methodName)) {
    			return true;
    		}
    	    return false;
    	}
    	//不在黑名单里，直接合法
    	return true;
    }
    public List<String> getCommonBlacklist() 
    {
    	// Read once and cached; Arrays.asList gives a fixed-size list backed by the resource
    	// array.
    	if(commonBlacklist == null)
    		commonBlacklist = Arrays.asList(AutoUpdate.activity.getResources().getStringArray(R.array.commonBlacklist));
		return commonBlacklist;
	}

	public List<String> getCommonWhitelist()
	{
		if(commonWhitelist == null)
    		commonWhitelist = Arrays.asList(AutoUpdate.activity.getResources().getStringArray(R.array.commonWhitelist));
		return commonWhitelist;
	}

	public List<String> getMainBlacklist()
	{
		if(mainBlacklist == null)
    		mainBlacklist = Arrays.asList(AutoUpdate.activity.getResources().getStringArray(R.array.mainBlacklist));
		return mainBlacklist;
	}

	public List<String> getMainWhitelist()
	{
		if(mainWhitelist == null)
    		mainWhitelist = Arrays.asList(AutoUpdate.activity.getResources().getStringArray(R.array.mainWhitelist));
		return mainWhitelist;
	}
}
