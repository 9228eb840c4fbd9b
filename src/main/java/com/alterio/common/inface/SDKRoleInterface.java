package com.alterio.common.inface;

/** An SDK that is told of role creation and level-ups. */
public interface SDKRoleInterface {
	void createRoleSuccess(String roleId);

	void upgradeRoleSuccess(int level);
}
