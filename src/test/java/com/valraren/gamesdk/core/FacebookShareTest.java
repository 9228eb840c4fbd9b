package com.valraren.gamesdk.core;

import com.facebook.share.Sharer;

import org.junit.Test;

/** The callback of a share to Facebook. */
public class FacebookShareTest {

	@Test
	public void aShareWithNoListenerEndsQuietly() {
		new PostFacebookCallback(null).onSuccess(new Sharer.Result("post1"));
	}
}
