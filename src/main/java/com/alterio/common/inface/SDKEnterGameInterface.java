package com.alterio.common.inface;

/** An SDK that is told when the player enters the game. */
public interface SDKEnterGameInterface {
	void enterGame();
}
