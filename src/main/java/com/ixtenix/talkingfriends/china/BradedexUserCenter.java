/*
 * Wraps an external login and analytics SDK behind static calls. The first Init builds the single
 * instance, whose constructor initializes the SDK (full init is skipped when config "preInit" is
 * "1"), shows the login screen and registers a login listener. On login success the listener
 * stores the returned devId as the open id, hands it and the notch info to a reflectively loaded
 * BradedexInterface, saves it in SharedPreferences and reports it with the UDID. The lifecycle
 * methods and the getters forward to the SDK only after Init has run; before that they just log.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.bradedex.demand.BradedexInterface;
import com.jkjoy.Initialization;
import com.jkjoy.LoginListener;
import com.net.jinke.proxySdk.InitProxySdk;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.GetUserConfig;

public class BradedexUserCenter {

	private static BradedexUserCenter mBradedexUserCenter = null;
	private  BradedexInterface mBradedexInterface = null;
	private static Activity mActivity = null;
	private static String mOpenId = "";//先给个空字符串 
   public static void Init(Activity activity) {
		
        // The activity must be stored before the constructor runs, because the constructor and the
        // listener read mActivity. Later calls only replace the stored activity and do not
        // initialize the SDK again.
        mActivity=activity;
		if(mBradedexUserCenter == null)
		{
			mBradedexUserCenter = new BradedexUserCenter();
			InitProxySdk.initProxy(mActivity);
		}
		   
	   }
	private BradedexUserCenter() 
	{
		
			GetUserConfig.getInstance().init(mActivity);
			String preInit = GetUserConfig.getInstance().get("preInit");
			// Only the exact value "1" counts as pre-initialized. An empty or null value leads to
			// the full Initialization.init call.
			boolean isPreInit = (!TextUtils.isEmpty(preInit)) && preInit.equals("1") ? true : false;
			if (isPreInit == false)// 如果不是预初始化
			{
				Initialization.init(mActivity);
			}
			// This runs whether or not the pre-init path was taken.
			Initialization.onActivityCreate(mActivity);
			// 显示登录界面
			Initialization.showLogin(mActivity);
	    	 //设置用户中心登录回调，在登录完成和用户注销时触发
	        UserLogin();
		  
		
	} 
	private void UserLogin(){
	  try{
	  // If the lookup fails, mBradedexInterface stays null and onLoginSuccess then ignores every
	  // login, so nothing is stored or sent.
	  mBradedexInterface=(BradedexInterface)Class.forName("com.bradedex.demand.BradedexRealize").newInstance();}
	  catch(Exception e)
	  {Log.e("LCAO", "反射类出现异常 com.bradedex.demand.BradedexRealize");}
	  Initialization.setLoginListener(new LoginListener() {

			@Override
			public void onLogoutSuccess() {
				//TODO 登出成功后的处理
			}

			@Override
			public void onLoginSuccess(String memberID, String age, int isLogin, String devId, String token) {
				//判断 mBradedexInterface 是否为空
				if(mBradedexInterface != null){
					//将openId字符串变量更新成金科返回的openId
					if(devId != null){//不为空时才更新
						// A null devId leaves the previous mOpenId in place. The calls below still
						// receive devId as given.
						mOpenId = devId;
					}

					mBradedexInterface.OpenId(devId);
					mBradedexInterface.PhoneBang(getBangScreen());
					//将openId保存到SharedPreferences中

					mActivity.getSharedPreferences("Bradedex",
							Activity.MODE_PRIVATE).edit().putString("OpenId",devId).apply();
					InitProxySdk.setGameData(FunNetworks.getUDID(), devId);
				}
			}

			@Override
			public void onError(int code, String message) {
				// TODO 登录错误时的处理
			}
		});
	}
	public static void PayState(String key,String Order,String Price,String PName,String PUnique){
		//充值状态统计：
		//orderId - 【String】订单号
		//price - 【int】支付金额。整数，单位为分。例如：20元，就是2000。
		//payMethod - 【String】支付货币：CNY-人民币支付

		double dollars = Double.parseDouble(Price);
		// Rounds to whole cents. For example, "12.34" becomes 1234. A non-numeric Price throws
		// NumberFormatException and a null Price throws NullPointerException, before any key is
		// checked.
		int rmb = (int) Math.round(dollars * 100);


		// Keys are compared case-sensitively, and an unmatched key is only logged. Unlike the
		// lifecycle methods, this does not check that Init has run.
		if ("Reques".equals(key)) {
			Initialization.payRequest(1, "", 0, 0, 0, Order, rmb, "CNY", PName, PUnique, 0);
		} else if("Success".equals(key)){
			Initialization.paySuccess(1, "", 0, 0, 0, Order, rmb, "CNY", PName, PUnique, 0);
		}else if("Fail".equals(key)){
			Initialization.payFail(1, "", 0, 0, 0, Order, rmb, "CNY", PName, PUnique, 0);
		}else if("Cancel".equals(key)){
			Initialization.payCancel(1, "", 0, 0, 0, Order, rmb, "CNY", PName, PUnique, 0);
		}else{
			Log.e("LCAO","金科支付统计传参错误");
		}

	}
	/**
	 * The same guard is used in each lifecycle forwarder, so calls made before Init are logged and
	 * dropped instead of reaching the SDK.
	 */
	public static void onResume() {
		if(mBradedexUserCenter != null)
		{
			Initialization.onActivityResume();
		}
		else
		{
			Log.e("LCAO", "未初始化金科用户中心");
		}
	}

	public static void onRestart() {
		if(mBradedexUserCenter != null)
		{
			Initialization.onActivityRestart();
		}
		else
		{
			Log.e("LCAO", "未初始化金科用户中心");
		}
	}

	public static void onPause() {
		if(mBradedexUserCenter != null)
		{
			Initialization.onActivityPause();
		}
		else
		{
			Log.e("LCAO", "未初始化金科用户中心");
		}
	}


	public static void onStop() {
		if(mBradedexUserCenter != null)
		{
			Initialization.onActivityStop();
		}
		else
		{
			Log.e("LCAO", "未初始化金科用户中心");
		}
	}

	public static void onDestroy() {
		if(mBradedexUserCenter != null)
		{
			Initialization.onActivityDestroy();
			// Destroy also shuts down the proxy SDK that Init started.
			InitProxySdk.exit();
		}
		else
		{
			Log.e("LCAO", "未初始化金科用户中心");
		}
	}
	 public static BradedexInterface getBradedexInterface() {

		 if (mBradedexUserCenter != null) {
				// Returns null even after Init if the reflective load in UserLogin failed.
				return mBradedexUserCenter.mBradedexInterface;
			} else {
				Log.e("LCAO", "未初始化金科用户中心");
			}
		 return null;
	 }
	 //获取刘海屏高度
	 public static String getBangScreen() {

		 if (mBradedexUserCenter != null) {
				// The notch info is queried twice, once for the log and once for the return value.
				Log.e("LCAO", "刘海屏高度"+"="+Initialization.getPhoneNotchInfo());
				return Initialization.getPhoneNotchInfo();
			} else {
				Log.e("LCAO", "未初始化金科用户中心");
			}
		 return null;
	 }
	 //获取openId
	 public static String getOpenId(){
		 // This is the empty string until a login delivers a non-null devId. The value saved in
		 // SharedPreferences is not read back here.
		 return mOpenId;
	 }
}
