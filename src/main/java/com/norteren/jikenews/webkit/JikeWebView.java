/*
 * A WebView subclass with zoom disabled, JavaScript on, and a download hook that first moves the
 * page away from the download link and then saves the file on a background thread. That thread
 * reads the URL stream byte by byte into memory, writes it through FileHelper to the JikeNews
 * folder on external storage, and posts the File to the handler. The handler shows a toast and
 * opens .apk files with the package installer. A failed download sends no message, so the user
 * sees only the start toast. Back presses go through page history first.
 */
package com.norteren.jikenews.webkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.norteren.utils.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class JikeWebView extends WebView {
	private Context context;

	/**
	 * Handles only code 0 (started) and code 1 (finished, with the File in obj); it runs on the
	 * thread that built the view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					Toast.makeText(context, "正在下载", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
					if(msg.obj instanceof File) {
						File file = (File) msg.obj;
						//自动安装APK
						if(file.getName().endsWith(".apk")) {  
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
	
	public JikeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initWeb();
	}
	
	public JikeWebView(Context context, AttributeSet attrs) {
		// Passing the platform webViewStyle attribute keeps the default WebView styling when the
		// view is inflated from XML.
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public JikeWebView(Context context) {
		this(context, null);
	}
	
	private void initWeb() {
		WebSettings setting = getSettings();
		//开启多点触摸缩放
		setting.setBuiltInZoomControls(false);
		setting.setSupportZoom(false);
		//设置JavaScript
		setting.setJavaScriptEnabled(true);
		//禁止多窗口
		setting.setSupportMultipleWindows(false);
		//设置触摸强光
		setting.setLightTouchEnabled(true);
		//显示水平滚动条
		setHorizontalScrollBarEnabled(true);
		//设置水平滚动条覆盖在页面之上
		setHorizontalScrollbarOverlay(true);
		//显示垂直滚动条
		setVerticalScrollBarEnabled(true);
		//设置垂直滚动条覆盖在页面之上
		setVerticalScrollbarOverlay(true);
		//请求光标
		requestFocus();
		//设置WebViewClient
		setWebViewClient(new JikeWebViewClient());
		// JikeWebChromeClient casts this context to Activity, so this view must be created with an
		// Activity context.
		setWebChromeClient(new JikeWebChromeClient(context));
		//支持APK下载
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Leaves the download link's page: goes back one step if there is history,
				// otherwise loads the fixed start page.
				if(JikeWebView.this.canGoBack()) {
					JikeWebView.this.goBack();
				} else {
					JikeWebView.this.loadUrl("http://mobile.news.example");
				}
				new Thread() {
					public void run() {
						handler.sendEmptyMessage(0);
						File file = null;
						InputStream in = null;
						try {
				            // Everything after the last slash becomes the file name; a URL that
				            // ends in a slash gives an empty name.
				            int lastSlash = url.lastIndexOf("/");
				            String filename = url.substring(lastSlash + 1);
				            in = new URL(url).openStream();//连接到地址
				            FileHelper fileHelper = new FileHelper(context, filename);
				            //读取文件
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Reads one byte per call and holds the whole file in memory before
							// writing it.
							for(int ch; (ch = in.read()) != -1;) {
								baos.write(ch);
							}
							byte[] bytes = baos.toByteArray();
				            fileHelper.write(bytes);
				            file = fileHelper.getFile();
						}  catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The done message is sent only when a file was written; any exception
							// leaves file null, so nothing is posted.
							Message msg = new Message();
				            msg.what = 1;
				            msg.obj = file;
				            if (file != null) {
				            	handler.sendMessage(msg);
				            }
						}
					}
				}.start();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
			goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
