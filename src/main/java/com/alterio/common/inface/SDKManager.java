/*
 * Bridges the Unity player and a pluggable SDKInterface implementation. init creates the given
 * class reflectively and keeps it in a static singleton, whose main-looper handler turns integer
 * codes into SDK calls. Unity reaches it either by numeric codes through sendMessage or
 * SendUnityMessage, or through invoke, which queues a reflective call by method name. invoke tries
 * the SDK class, then this class, then the current activity. Player and role data arrive as JSON
 * in setUserInfo and are kept in public static fields. currentActivity must be set before init,
 * since the constructor takes the handler's looper from it.
 */
package com.alterio.common.inface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.activity.PayFace;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.config.AppConfig;
import com.alterio.common.dialog.LoginDialog;
import com.alterio.util.CommonUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager 
{
	private static SDKManager sdkManager;
	/**
	 * Must be set before init; its looper drives the handler, and invoke falls back to its class
	 * and uses it as the receiver.
	 */
	public static Activity currentActivity;
	private SDKInterface sdk;
	public static boolean isUI_World = false; // 标记用户是否已进入游戏 true：已登陆  false：未登陆
	private static boolean hasPayFace = true;
	public static String mExt;
	//SDK登陆成功后的用户信息---------------------------------------
	public static long accountID;
	public static String username;
	public static String puid;
	public static int serverid;
	public static String servername;
	public static String roleid;
	public static String roleName;
	public static int pid;
	public static String paymentString;
	public static String money;
	public static String group;
	public static String rolelevel;
	public static String vipLevel;
	/**
	 * The value "0" makes setUserInfo replace it with a time-derived string.
	 */
	public static String createtime="0";

	/**
	 * Every call dispatched by code or by invoke runs on this handler, that is, on the main
	 * thread.
	 */
	private Handler m_Handler;

	/**
	 * A null class leaves any earlier singleton in place; each non-null call replaces it with a
	 * new manager and handler. If instantiation fails, the manager still exists with a null sdk,
	 * which the handler and invoke check for.
	 */
	public static void init(Class<? extends SDKInterface> sdkClass)
    {
		if (sdkClass == null)
			return;

		// hasPayFace is static and only ever set to false, so it stays false for the process once
		// any class marks pay.
		setHasPayFace(sdkClass);

    	sdkManager = new SDKManager();
    	sdkManager.sdk = getSDKInstance(sdkClass);
    	
		if(sdkManager.sdk != null)
			sdkManager.sdk.init();
    }

    private SDKManager()
    {
    	m_Handler = new Handler(currentActivity.getMainLooper())
    	{
			@Override
			public void handleMessage(Message msg)
			{
				// Codes handled below are 1, 2, 4, 6, 18, 19, 20 and 201; any other code goes to
				// expandMessage.
				int code = msg.what;
				super.handleMessage(msg);
				Log.d("Unity", "====code:" + code);
				if (sdk== null) {
					Log.d("Unity", "sdk is null :"+code);
					return;
				}
				Log.d("Unity", "====code111:" + code);

				switch (code)
				{
				case 1://登陆，有提示信息时先弹出提示
					Log.e("unity", "code=="+code);
					String tmsg = AppConfig.getInstance().getPropertie("tmsg");
					// With a tmsg configured, login waits until the user presses the tip dialog's
					// button. Either way isUI_World is set right after sdk.login returns, not when
					// login actually completes.
					if(null == tmsg || "".equals(tmsg))
					{
						sdk.login();
						isUI_World = true;
					}
					else
					{
						showTipDialog(tmsg);
					}
					break;
				case 2://充值
					// This local holds Unity's current activity and hides the static field of the
					// same name.
					Activity currentActivity = UnityPlayer.currentActivity;
					// hasPayFace is false when the SDK's pay method carries HasNoPayFaceUI; then
					// pay is called directly with server id 0 instead of opening PayFace.
					if(hasPayFace){
						Intent intent = new Intent(currentActivity,PayFace.class);
						currentActivity.startActivity(intent);
					}else{
						sdk.pay(0, currentActivity);
					}
					break;
				case 4://账号登出
					sdk.logout();
					break;
					
		        case 6://系统的用户中心换帐号的界面
		        	sdk.changeAccount();
		        	break;
		        case 18://删除账号
		        	sdk.deleteUser();
		        	break;
		        case 19://游戏内按钮
		        	sdk.ShowButtonInGame();
		        	break;
		        case 20:
		        	sdk.rateApp();
		        	break;
		        case 201:
		        	// Only sendMessage(Message) can attach the Bundle read here; code-only
		        	// messages carry an empty one.
		        	sdk.facebookInviter(msg.getData());
		        	break;
		        default:
		        	Log.d("Unity", "====default expandMessage:" + code);
		        	sdk.expandMessage(code);
		        	break;
				}
			}
        };
    }
    
    private void showTipDialog(String msg){
        Activity currentActivity = UnityPlayer.currentActivity;
        LoginDialog dialog=new LoginDialog(currentActivity);
        dialog.showDialog();
        dialog.setText(msg);
        // The listener is set just after show, but this runs on the main thread, so no button
        // press can be handled before it is in place.
        dialog.setDialogDismissLinstener(new LoginDialog.DialogDismissLinstener() {

			@Override
			public void dialogDismissLinstener() {
				sdk.login();
				isUI_World = true;
			}
		});
    }

    private static SDKInterface getSDKInstance(Class<? extends SDKInterface> sdkClass) {
		try {
			// Needs an accessible no-argument constructor. Instantiation and access failures
			// return null, while an exception thrown by the constructor itself propagates to init.
			return sdkClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static SDKInterface getSDKInterface() {
		if (sdkManager == null)
			return null;
		return sdkManager.sdk;
	}

	public static void setHasPayFace(Class<? extends SDKInterface> sdkClass)
	{
		HasNoPayFaceUI anno;

		try {
			// getMethod finds the public pay(int, Context), inherited ones included, so the
			// annotation must sit on the method it resolves to. If no such method exists, the
			// trace is printed and the flag is left as it was.
			Method method = sdkClass.getMethod("pay", int.class, Context.class);
			anno = method.getAnnotation(HasNoPayFaceUI.class);
			if (anno != null) {
				hasPayFace = false;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public static void sendMessage(int code) {
		// Dereferences the singleton without a null check, so it must not be called before init.
		sdkManager.m_Handler.sendEmptyMessage(code);
	}
	
	public static void sendMessage(Message msg) {
		sdkManager.m_Handler.sendMessage(msg);
	}
	
	/**Unity调用函数*/
	
	@CalledByU3D
	void SendUnityMessage(String code)
	{
		// Non-numeric text makes parseInt throw before any message is queued.
		SendUnityMessage(Integer.parseInt(code));
	}
	
	public static void SendUnityMessage(int code)
	{
		// Checks the handler but not the singleton, so it too needs init to have run.
		if(sdkManager.m_Handler != null)
			sdkManager.m_Handler.sendEmptyMessage(code);
	}
	
	@CalledByU3D
	public static void invoke(final Object... args)
	{
		try
		{
			if(sdkManager == null)
			{
				Log.e("Unity", "! -->>SDKManager invoke error! sdkManager is null");
				return;
			}
			if(sdkManager.sdk == null)
			{
				Log.e("Unity", "! -->>SDKManager invoke error! sdk is null");
				return;
			}
			if(args == null || args.length == 0)
			{
				Log.e("Unity", "! -->>SDKManager invoke error! args is null");
				return;
			}
			
			// The first argument is the method name and the rest become the call's arguments; a
			// non-String first argument throws ClassCastException, which is logged below.
			final String methodName = (String) args[0];
			if(CommonUtils.isEmpty(methodName))
			{
				Log.e("Unity", "! -->>SDKManager invoke error! methodName is null");
				return;
			}
	    	
	    	// The lookup and call run later on the main thread, so invoke returns first and gives
	    	// the caller no result or error.
	    	sdkManager.m_Handler.post(new Runnable() 
	    	{
				@Override
				public void run() 
				{
					Object[] params = null;
					// Example: args ("createRoleSuccess", "42") gives params ["42"]; args
					// ("logout") alone leaves params null, and the helper then calls the first
					// same-named method with no arguments.
					if(args.length - 1 > 0)
					{
						params = new Object[args.length - 1];
						for(int i=0; i<args.length - 1; i++)
						{
							params[i] = args[i + 1];
						}
					}
					
					// The first class where a call succeeds ends the search.
					Class<?> cls = sdkManager.sdk.getClass();
					boolean isOK = sdkManager.invoke(cls, methodName, params);
					if(isOK == false)
					{
				    	isOK = sdkManager.invoke(SDKManager.class, methodName, params);
					}
					if(isOK == false)
					{
				    	isOK = sdkManager.invoke(SDKManager.currentActivity.getClass(), methodName, params);
					}
					if(isOK == false)
						Log.w("Unity", "! -->>SDKManager invoke error! method \"" + methodName+"\" not found");
				}
			});
		}
		catch(Exception e)
		{
			Log.e("Unity", "====SDKManager invoke Exception：" + e.getMessage());
		}
	}
	
	private boolean invoke(Class<?> cls, String methodName, Object[] params)
	{
		try
		{
			Method[] methods;
			
			// Activities are searched with getMethods, covering public methods including inherited
			// ones. Other classes use getDeclaredMethods, covering only their own methods of any
			// visibility.
			if(Activity.class.isAssignableFrom(cls)) {
				methods = cls.getMethods();
			}
			else
				methods = cls.getDeclaredMethods();
			
	        for(Method m : methods)
	        {
	        	if(m.getName().equals(methodName) == false)
	        		continue;
	        	
	        	Class<?>[] paramTypes = m.getParameterTypes();
	        	
	        	// The annotation only triggers a warning; unannotated methods are still called.
	        	if(m.getAnnotation(CalledByU3D.class) == null)
	        		Log.w("Unity", "! -->>SDKManager invoke warning! method not add @CalledByU3D annotation");
	    		try
	    		{
	    			Object obj;
		        	// Receiver is the singleton for this class, the static currentActivity for
		        	// activity classes and the SDK otherwise; static methods ignore it.
		        	if(cls == SDKManager.class) {
		        		obj = sdkManager;
		        	}
		        	else if(Activity.class.isAssignableFrom(cls)) {
		        		obj = SDKManager.currentActivity;
		        	}
		        	else
		        		obj = sdkManager.sdk;
					
					// Matching uses the name and argument count only. When argument types do not
					// fit, Method.invoke throws, the trace is printed and the loop moves to the
					// next same-named method.
					if(params == null || paramTypes == null)
					{
						Log.d("Unity", "! -->>SDKManager invoke params is null");
						m.invoke(obj);
					}
					else if(paramTypes.length == params.length)
					{
						Log.d("Unity", "! -->>SDKManager invoke params length right");
						m.invoke(obj, params);
					}
					else
						continue;
					
					Log.i("Unity", "-->>SDKManager invoke: "+ methodName +" ok");
					return true;
				}
				catch (Exception e) 
				{
					// An exception thrown inside the called method also lands here. The search
					// then continues and can call a same-named method in the next class.
					e.printStackTrace();
				}
	        }
		}
		catch(Exception e)
		{
			Log.e("Unity", "====SDKManager invoke Exception: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * 设置用户信息
	 * 
	 * @param uInfo
	 */
	@CalledByU3D
	public void setUserInfo(String uInfo) {
		Log.e("unity", "tempInfo=="+uInfo);
		JSONObject jsonObject;
		try {
			// Expects a "user" object. getString throws for any missing key other than createtime,
			// and fields are assigned in order, so a failure leaves earlier fields updated and
			// later ones unchanged.
			jsonObject = new JSONObject(uInfo);
			jsonObject = jsonObject.getJSONObject("user");
			accountID = Long.valueOf(jsonObject.getString("accountid"))
					.longValue();
			username = jsonObject.getString("username");
			puid = jsonObject.getString("roleid");
			String serID = jsonObject.getString("serverid");
			// An empty serverid gives 0. Non-numeric serverid or accountid text throws
			// NumberFormatException, which the JSONException handler below does not catch.
			if (serID != null && serID.length() > 0)
				serverid = Integer
						.valueOf(jsonObject.getString("serverid"));
			else
				serverid = 0;
			servername = jsonObject.getString("servername");
			roleid = jsonObject.getString("roleid");
			roleName = jsonObject.getString("rolename");

			rolelevel = jsonObject.getString("rolelevel");
			pid = jsonObject.getInt("pid");
			paymentString = jsonObject.getString("paymentstring");
			money = jsonObject.getString("money");
			group = jsonObject.getString("group");

			vipLevel = jsonObject.getString("viplevel");

			// Stores the account id under key "account" in the "accountid" preferences file,
			// opened with mode 0 (private).
			UnityPlayer.currentActivity.getSharedPreferences("accountid", 0).edit().putLong("account", accountID).commit();
			
			// enterGame runs before createtime is updated below, so at that point the field still
			// holds its value from before this call.
			if (sdk instanceof SDKEnterGameInterface) {
				((SDKEnterGameInterface)sdk).enterGame();
			}
			if (jsonObject.has("createtime")) {
				createtime = jsonObject.getString("createtime");
				Log.i("Unity", "==setuserinfo createtime=="+createtime);
			}
			// When createtime is missing or "0", it is replaced by the last ten characters of
			// System.currentTimeMillis() written as text.
			if(createtime.equals("0")||!jsonObject.has("createtime")){
				String currenttime=String.valueOf(System.currentTimeMillis());
				createtime=currenttime.substring(currenttime.length()-10, currenttime.length());		
				Log.i("Unity", "==setuserinfo 0=="+createtime);
			}
		} catch (JSONException e1) {
			Log.i("Unity", "==setuserinfo error=="+e1.toString());
			e1.printStackTrace();
		}
	}
	
	/**
	 * 第三方是否有退出界面
	 */
	@CalledByU3D
	public static boolean hasThirdExit()
	{
		// Whenever the SDK implements SDKThirdExit, code 4 is also queued, so sdk.logout runs on
		// the main thread whatever hasThirdExit returned.
		if(sdkManager.sdk instanceof SDKThirdExit)
		{
			boolean hasThird = ((SDKThirdExit)sdkManager.sdk).hasThirdExit();
			sdkManager.m_Handler.sendEmptyMessage(4);
			return hasThird;
		}
		return false;
	}
	/**
	 * 创建角色成功后调用此方法
	 * @param roleId 角色Id
	 */
	@CalledByU3D
	public void createRoleSuccess(String roleId)
	{
		if(sdk instanceof SDKRoleInterface){
			((SDKRoleInterface)sdk).createRoleSuccess(roleId);
		}
	}
	
	/**
	 * 升级角色等级成功后调用此方法
	 * @param newLevel 角色升级后的等级
	 */
	@CalledByU3D
	public void upgradeRoleLevel(String newLevel)
	{
		if(sdk instanceof SDKRoleInterface){
			// parseInt throws for non-numeric level text before the SDK is reached.
			int intLevel = Integer.parseInt(newLevel);
			((SDKRoleInterface)sdk).upgradeRoleSuccess(intLevel);
		}
	}
	
	/**
	 * 把文本复制到剪贴板
	 * @param text 要复制的文本
	 */
	@CalledByU3D
	public void clipboardText(final String text) {
		Log.e("Unity", "clipboardText1:"+text);
		if (TextUtils.isEmpty(text))
			return;

		// The clipboard is written on the main thread through the handler; setText replaces the
		// current clip with the plain text.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				Log.e("Unity", "clipboardText2:"+text);
				ClipboardManager cmb = (ClipboardManager) UnityPlayer.currentActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.getText();
				Log.e("Unity", "clipboardText3:"+text);
				cmb.setText(text);
				Log.e("Unity", "clipboardText4:"+text);
			}
		});

	}
	
	/**
	 * 获取手机联网的网络类型
	 */
	@CalledByU3D
	public String getNetworkType()
	{
		return CommonUtils.getNetworkType(UnityPlayer.currentActivity);
	}	
	
	/**
	 * 获取系统可用内存
	 */
	@CalledByU3D
	public String getCurrentAvailableMemorySize()
	{
		// The empty-string concatenation turns the returned number into its decimal text.
		return ""+AutoUpdate.getCurrentAvailableMemorySize();
	}
	
	@CalledByU3D
	public void onUmengEvent(String roleId) {

	}
	
	@CalledByU3D
	public String getMD5(String str)
	{
		return CommonUtils.md5(str);
	}
	
	@CalledByU3D
	public String getResDownloadUrl()
	{
		// Null when no properties were installed or the key is absent.
		return AppConfig.getInstance().getPropertie("resdownurl");
	}

	@CalledByU3D
	public void GetFeedBackInfo() {

	}

	private void feedbackSendMessageToUnity() {

	}
	
	public static void sendUnityMessage(String callbackName,String messageContent)
	{
		// Wraps both strings in one JSON object for the PT_ThirdNoticer object's OnGetMessageSuc
		// method; a null value makes JSONObject.put remove that key, so it is left out of the
		// JSON.
		JSONObject json = new JSONObject();
		try {
			Log.e("unity", "callbackName="+callbackName);
			json.put("callbackName", callbackName);
			Log.e("unity", "messageContent="+messageContent);
			json.put("messageContent", messageContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		UnityPlayer.UnitySendMessage("PT_ThirdNoticer", "OnGetMessageSuc", json.toString());
	}
}
