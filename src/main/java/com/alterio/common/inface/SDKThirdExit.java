package com.alterio.common.inface;

/** An SDK with an exit dialog of its own. */
public interface SDKThirdExit {
	boolean hasThirdExit();
}
