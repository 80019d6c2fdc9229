/*
 * Wraps a WebView and a progress bar, both inflated from one layout, into a single view. It sets
 * up zoom, JavaScript and scrollbars, and downloads any file the page offers. Each download runs
 * on a new thread that fetches the bytes, writes them to external storage through FileHelper and
 * reports back through the handler, which runs on the thread that built the view and shows toasts
 * there. A finished .apk is handed to the package installer. Back key presses walk the page
 * history before falling through to the default handling.
 */
package com.norteren.jikenews.webkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.WebViewActivity;
import com.norteren.utils.FileHelper;

import java.io.File;

public class JikeWeb extends LinearLayout {
	private Context context;
	private ViewGroup viewGroup;
	private WebView webView;
	private ProgressBar progressBar;
	
	/**
	 * Codes sent by the download thread: -1 for failure, 0 for started, and 1 for done with the
	 * saved File in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case -1:
					Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(context, "正在下载", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
					// Only a File payload gets the save-path toast and the install check.
					if(msg.obj instanceof File) {
						File file = (File) msg.obj;
						//弹出文件保存路径
						Toast.makeText(context, "保存路径:" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
						//自动安装APK
						if(file.getName().endsWith(".apk")) {  
		                    // ACTION_VIEW with the package-archive MIME type hands the APK to the
		                    // system installer.
		                    Intent intent = new Intent(Intent.ACTION_VIEW); 
		                    intent.setDataAndType(Uri.fromFile(file),  
		                                "application/vnd.android.package-archive");  
		                    context.startActivity(intent);  
		                }  
					}
					break;
			}
		}
	};

	public JikeWeb(Context context) {
		super(context);
		this.context = context;
		initWeb();
	}

	public JikeWeb(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context =context;
		initWeb();
	}
	
	private void initWeb() {
		// Inflating with this view as root attaches the layout's children to this LinearLayout, so
		// the webview and progress ids are looked up under it.
		viewGroup = (ViewGroup) inflate(context, R.layout.web_view, this);
		webView = (WebView) viewGroup.findViewById(R.id.webview);
		progressBar = (ProgressBar) viewGroup.findViewById(R.id.progress);
		WebSettings setting = webView.getSettings();
		//开启多点触摸缩放
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		//设置JavaScript
		setting.setJavaScriptEnabled(true);
		//禁止多窗口
		setting.setSupportMultipleWindows(false);
		//设置触摸强光
		setting.setLightTouchEnabled(true);
		//显示水平滚动条
		webView.setHorizontalScrollBarEnabled(true);
		//设置水平滚动条覆盖在页面之上
		webView.setHorizontalScrollbarOverlay(true);
		//显示垂直滚动条
		webView.setVerticalScrollBarEnabled(true);
		//设置垂直滚动条覆盖在页面之上
		webView.setVerticalScrollbarOverlay(true);
		//请求光标
		webView.requestFocus();
		//设置WebViewClient
		webView.setWebViewClient(new JikeWebViewClient());
		// Drives the progress bar above the page; see GosoWebChromeClient.
		webView.setWebChromeClient(new GosoWebChromeClient());
		//支持APK下载
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				//结束当前webview界面
				if(webView.getUrl() == null && context instanceof WebViewActivity) {
    				//如果界面是重定向后不刷新界面，则结束Activity
    				((WebViewActivity) context).finish();
    			}
				// Copied into a final local so the anonymous thread can read it.
				final String _url = url;
				new Thread() {
					public void run() {
						handler.sendEmptyMessage(0);
						try {
				            // The file name is everything after the last slash, so
				            // ".../files/app.apk" gives "app.apk"; a URL with no slash keeps the
				            // whole string.
				            int lastSlash = _url.lastIndexOf("/");
				            String filename = _url.substring(lastSlash + 1);
				            HttpNetClient nc = new HttpNetClient(context);
				            // The two-argument FileHelper writes to the JikeNews folder on
				            // external storage.
				            FileHelper fileHelper = new FileHelper(context, filename);
				            byte[] bytes = nc.asBytesByGet(_url);
				            fileHelper.write(bytes);
				            File file = fileHelper.getFile();
				            Message msg = new Message();
				            msg.what = 1;
				            msg.obj = file;
				            handler.sendMessage(msg);
						}  catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
				            msg.what = -1;
				            handler.sendMessage(msg);
						}
					}
				}.start();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is consumed only while the WebView has history; otherwise the event goes to the
		// default handling, so the screen can close as usual.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void clearHistory() {
		webView.clearHistory();
	}
	
	public WebView getView() { return webView; }
	
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}
	
	/**
	 * Shows the bar while progress is under 100 and removes it from the layout at 100.
	 */
	public class GosoWebChromeClient extends WebChromeClient {
	    
	    public void onProgressChanged(WebView view, int progress) {
	    	progressBar.setProgress(progress);
	    	if (progress < 100) {
	    		progressBar.setVisibility(View.VISIBLE);
	    	} else {
	    		progressBar.setVisibility(View.GONE);
	    	}
	    }
	   
	}
}
