/*
 * Forwards page-load progress to the hosting Activity's progress indicator, scaling the WebView's
 * 0 to 100 range to the Activity's 0 to 10000, so 45 becomes 4500.
 */
package com.norteren.jikenews.webkit;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JikeWebChromeClient extends WebChromeClient {
	private Context context;
	
	public JikeWebChromeClient(Context context) {
		this.context = context;
	}
    
    /**
     * The context must be an Activity, or the cast throws.
     */
    public void onProgressChanged(WebView view, int progress) {
    	((Activity) context).setProgress(progress * 100);
    }
   
}
