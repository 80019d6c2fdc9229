/*
 * An empty WebViewClient; setting any client makes links open inside the WebView rather than in a
 * browser app.
 */
package com.norteren.jikenews.webkit;

import android.webkit.WebViewClient;

public class JikeWebViewClient extends WebViewClient {
}
