/*
 * Activity whose only content is the web layout, with its WebView loading one fixed fan page
 * address when the activity is created.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.valraren.aumobilevtc.R;

public class ShareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		    setContentView(R.layout.web);
		      WebView myWebView = (WebView)this.findViewById(com.valraren.splay.R.id.web_view);
		      myWebView.loadUrl("http://fanpage.game.example");   
	}
}
