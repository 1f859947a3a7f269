/*
 * A full-screen Activity that loads, in a WebView, the local page URL stored by
 * BradedexRealize.showWebview; it finds its layout and view by resource name. Links open inside
 * the same WebView, and Back steps through its history before the screen closes.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TheLawWebview extends Activity {
	
	private WebView webview;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  Log.i("unity", "url4:");
	  //设置无标题栏并全屏
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	   WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  
	  // Both lookups are done by name at run time and give 0 when the resource is missing.
	  // requestWindowFeature has to come before setContentView.
	  int layoutId = this.getResources().getIdentifier("the_law_webviewa", "layout", getPackageName());
	  setContentView(layoutId);
	  int webviewId = this.getResources().getIdentifier("LawWebView", "id", getPackageName());
	  webview = (WebView) findViewById(webviewId);//webview的控件
	  
	  //启动支持 javascript
	  WebSettings setting = webview.getSettings();
	  setting.setJavaScriptEnabled(true);
	  setting.setAllowFileAccess(true); 
	  setting.setBuiltInZoomControls(true);
	  Log.i("unity", "BradedexRealize.getUrl():" + BradedexRealize.getUrl());
	  // Shows whatever showWebview last stored in BradedexRealize.
	  webview.loadUrl(BradedexRealize.getUrl());
	  //设置 WebView 支持页面内跳转
	  webview.setWebViewClient(new webViewClient());
	  
	 }
	 
	 private class webViewClient extends WebViewClient{
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
	   // Loading the URL here and returning true keeps links inside this WebView instead of
	   // handing them to another app.
	   view.loadUrl(url);
	   return true;
	  }
	 } 
	 
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Back walks the WebView history. Any other key, or Back with no history left, finishes the
	  // activity and returns false.
	  if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()){
	   webview.goBack();
	   return true;
	  }
	  
	  finish();
	  
	  return false;
	 }
}
