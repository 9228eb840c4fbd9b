package com.alterio.autoupdate;

/**
 * One game server of the version XML's section list, as handed to Unity by getServers().
 */
public class ServerBean {
	public String id;
	public String name;
	public String ip;
	public int state;
	public String stateMessage;
	public String section;
}
