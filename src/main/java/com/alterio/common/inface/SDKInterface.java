/*
 * Contract that a platform SDK adapter implements so SDKManager can forward login, payment,
 * logout, account and in-game requests to it.
 */
package com.alterio.common.inface;

import android.content.Context;
import android.os.Bundle;

public interface SDKInterface {
	/**
	 * None of these codes has a case in SDKManager's message switch, so a message carrying one
	 * reaches expandMessage.
	 */
	int USERCENTER = 3;
	int BINDACCOUNT = 5;
	int INVITEFRIENDS = 7; 
	int GOSUSWINDOW = 8;
	int EXITSUSWINDOW = 9;
	int SEEKSERVICE = 10;
	int MATCH = 11;
	int ANNOUNCEMENT = 12;
	int INTEGRALWALL = 13;
	int ANTIADDICTION = 14;
	int VIP = 15;
	
	void init();
	void login();
	void pay(int serverId, Context context);
	void rateApp();
	void expandMessage(int code);
	void logout();
	void changeAccount();
	void deleteUser();
	void ShowButtonInGame();
	void facebookInviter(Bundle data);
}
