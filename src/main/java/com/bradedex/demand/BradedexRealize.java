/*
 * Holds, in static fields, the values an outside SDK pushes in through the interface callbacks
 * (app id, open id, screen data, init state) and hands them back through static getters. Init must
 * run first with the host Activity, because onExit, ActivitySignature and showWebview use it.
 * InitComplete and isGameLogin together decide when the stored Login callback fires.
 * ActivitySignature signs a string with HMAC-SHA1, keyed by a string resource, and returns Base64
 * text. showWebview puts an asset URL in a static field that TheLawWebview reads when it starts.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class BradedexRealize implements BradedexInterface{
	

	private static Activity mActivity = null;
	
	private static Login mLogin = null;
	/**
	 * Unity 调用客户端的唯一标示 ,传值时对应的游戏默认为9
	 * */
	private static String mAppId = "9";
	/**
	 * 服务SDk初始化进度
	 * */
	private static boolean InitComplete = false;
	/**
	 * 游戏是否已经登录
	 * */
	private static boolean isGameLogin = false;
	
	/**
	 * 服务SDK 传入的 OpenID
	 * */
	private static String mOpenId = "";
	
	/**
	 * 反射出来的用户的邦数据
	 * */
	public static String mBangData = "";
	
	/**
	 * EULA and Policy 的URL
	 * */
	public static String mUrl;
	
	/**
	 * Must run before onExit or ActivitySignature, which use mActivity with no null check; only
	 * showWebview checks it for null.
	 */
	public static void Init(Activity activity)
	{
		mActivity = activity;
	}

	public BradedexRealize()
	{
		
	}
	
	@Override
	public void AppId(String data) 
	{
		mAppId = data;
	}
	
	@Override
	public void OpenId(String data) 
	{
		Log.e("lcao", "----反射openid ： "+data);
		mOpenId = data;
	}
	
	
	@Override
	public void InitComplete(boolean complete) 
	{
		// Fires the pending login only if the SDK started and isGameLogin ran first, so the game's
		// Login callback is set before the SDK finishes starting.
		InitComplete = complete;
		// Login fires here only if isGameLogin already stored a callback with true. If the calls
		// come in the other order, nothing calls InitLogin until InitComplete(true) arrives again.
		if(complete && isGameLogin)
		{
			mLogin.InitLogin();
		}
	}
	
	
	
	public static boolean getInitComplete()
	{
		return InitComplete;
	}
	/**
	 * Only stores the flag and the callback; it never calls InitLogin itself, even when init is
	 * already complete.
	 */
	public static void  isGameLogin(boolean islogin,Login login)
	{
		isGameLogin = islogin;
		mLogin = login;
	}
	
	
	@Override
	public void PhoneBang(String data) 
	{
		Log.e("lcao", "----反射全屏屏： "+data);
		mBangData = data;		
	}
	
	/**
	 * Returns the open id, the same value as UnitygetOpenid.
	 */
	public static String UnitygetAppkey()
	{
		return mOpenId;
	}
	
	/**
	 * unity 调用
	 * @return 当前服务SDk 的Appid
	 */
	public static String UnitygetAppid()
	{
		Log.e("lcao", "----Unity 调用 UnitygetAppid： ");
		return mAppId;
	}
	
	/**
	 * unity 调用服务SDK获取OpenID
	 * @return 当前的 OpenID
	 */
	public static String UnitygetOpenid()
	{
		Log.e("lcao", "----Unity 调用 UnitygetOpenid： ");
		return mOpenId;
	}
	
	/**
	 * 客户端SDK调用服务SDK 退出的函数
	 * 退出游戏
	 */
	public static void onExit() {
		// Posts to the UI thread so the back-press event is fired there, whatever thread the
		// caller is on.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.e("lcao", "------------退出调用 ");
				EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED);
			}
		});

	}
	
	/**
	 * 服务SDK 获得JinkeSDK 签名工具*/
	public static String ActivitySignature(String data)
	{
		Log.e("lcao", "------------调用ctivitySignature date:"+data);
		
		// The key is looked up by resource name at run time; if no such string exists,
		// getIdentifier gives 0 and getString throws Resources.NotFoundException.
		final String key = mActivity.getString(mActivity.getResources().getIdentifier("activity_signature_key", "string", mActivity.getPackageName()));  
		String signature = genHMAC(data,key);
		
		Log.e("lcao", "----genHMAC: "+ signature);
		return signature;
		
	}
	
	/**
	 * Key and message are turned into bytes with the platform default charset. If the algorithm or
	 * key is rejected, the error message goes to stderr and null is returned.
	 */
	private static String genHMAC(String message, String key)  {  
        byte [] bytes = null;  
  
        try {    
  
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");  
            Mac mac = Mac.getInstance("HmacSHA1");  
            mac.init(secretKeySpec);  
            byte[] text = message.getBytes();  
            byte[] finalText = mac.doFinal(text);  
            bytes = Base64.encodeBase64(finalText);  
  
        } catch (NoSuchAlgorithmException e) {  
            System.err.println(e.getMessage());  
        } catch (InvalidKeyException e) {  
            System.err.println(e.getMessage());  
        }  
  
        if (bytes != null) {  
           // HMAC-SHA1 yields 20 bytes, so the Base64 text is 28 characters ending in one '='.
           return new String (bytes);  
        }  
  
        return null;  
    }  

	/**
	 * 服务SDk  展示EULA 页 和 privacy 页面
	 * @param mDes 参数为 eula 或 policy
	 */
	public static void showWebview(String mDes){
		Log.i("unity", "url1:" + mDes);
		// Any value other than "eula" or "policy" returns early, leaving mUrl unchanged and
		// opening no screen.
		if("eula".equals(mDes)){
			mUrl = "file:///android_asset/html/eula.htm";
		} else if("policy".equals(mDes)){
			mUrl = "file:///android_asset/html/privacy.htm";
		}else{
			return ;
		}
		Log.i("unity", "mUrl: " + mUrl +" ,mActivity " +mActivity);
		// mUrl is set before this check, so with no Activity the URL still changes but no screen
		// opens.
		if(mActivity != null){
			mActivity.startActivity(new Intent(mActivity,TheLawWebview.class));
		}
	}
	
	public static String getUrl()
	{
		return mUrl;
	}
	
	public interface Login 
	{
		public void InitLogin();
	}
	
}
