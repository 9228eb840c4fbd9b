package com.alterio.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientHelper {

	/** A client for http and https URLs (the default scheme registry has both). */
	public static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}
}
