/*
 * Decides whether ad requests may go out, limiting them only for apps whose package name contains
 * ".vivo". One instance, built through Init, loads the first-launch time, total payment and user
 * tag from the private "ChinaAdLimit" preferences. It writes the launch time on the first run
 * only. isFetchAd refuses ads for paying users and allows them for users tagged "oldUser". For
 * anyone else it allows them only once the local date differs from the first-launch date.
 */
package com.ixtenix.engine.ads;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description  中国VIVO广告限制
 *
 */
public class ChinaAdLimit {
    private static String TAG = "LIBADS_"+ChinaAdLimit.class.getName();
    private static ChinaAdLimit mChinaAdLimit;
    /**
     * Holds the activity only while Init runs the constructor; Init clears it right after, so the
     * instance keeps no reference to it.
     */
    private static Activity mActivity;
    private SharedPreferences mPreferences;
    private String PackageName;  //应用包名
    private String UserTypes = "";
    private String StartupDMTTime;  //第一次启动时间字符串
    private int PayMoney = 0;
    private long StartupTime = 0; //第一次启动的时间戳
    private SimpleDateFormat simpleDateFormat;


    //表示广告类型
    public enum AdType {
        ChinaBanner,
        ChinaInterstitial,
        ChinaNativeInterstitial,
        ChinaUnity,
        ChinaSplash
    }

    /**
     * Requires Init to have set mActivity first. The launch time is stored once and never
     * overwritten, so later runs keep the first-launch day.
     */
    private ChinaAdLimit(){
        mPreferences =  mActivity.getSharedPreferences("ChinaAdLimit",Activity.MODE_PRIVATE);
        PayMoney = mPreferences.getInt("PayMoney",0);
        StartupTime = mPreferences.getLong("StartupTime",0);
        if( StartupTime == 0 ){
            StartupTime = System.currentTimeMillis();  //获取时间戳
            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putLong("StartupTime", StartupTime);
            edit.commit();
        }
        StartupDMTTime = conversionTime(StartupTime);
        PackageName = mActivity.getPackageName();
        setUserTypes("");
    }

    /**
     * Only the first call's activity is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static synchronized ChinaAdLimit Init(Activity activity) {
        if (null == mChinaAdLimit) {
            mActivity = activity;
            mChinaAdLimit = new ChinaAdLimit();
            mActivity = null;
        }
        return mChinaAdLimit;
    }

    /**
     * @return  boolean 是否允许请求广告，返回true表示允许
     */
    public boolean isFetchAd(AdType mAdType){
        if(!PackageName.contains(".vivo")){  //不是VIVO则不限制
            return true;
        }
        if(PayMoney > 0){  //有付费
            AdLimitLog(false,mAdType);
            return false;
        }
        if("oldUser".equals(UserTypes)){  //老用户 直接打开广告
            AdLimitLog(true,mAdType);
            return true;
        }
        long curTime = System.currentTimeMillis();  //当前时间
        // Ads open from the next local calendar day, not after 24 hours: launching at 23:50 and
        // checking at 00:10 gives different date strings, so ads are allowed after 20 minutes. A
        // clock earlier than the launch time falls through to a refusal.
        if(curTime > StartupTime){  //当前时间是否大于应用第一次打开的时间
            if(!StartupDMTTime.equals(conversionTime(curTime))){  //是否不是第一次启动的那一天
                AdLimitLog(true,mAdType);
                return true;
            }
        }
        AdLimitLog(false,mAdType);
        return false;
    }

    /**
     * @Description 设置标签
     */
    public void setUserTypes(String uT){
        // The first non-empty tag is saved for good, and later tags are ignored. The constructor
        // passes "" only to load the saved value.
        UserTypes = mPreferences.getString("UserTypes","");
        if("".equals(UserTypes) && !"".equals(uT)){  // 没有保存过 并且 有收到标签
            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putString("UserTypes", uT);
            edit.commit();
            UserTypes = uT;
        }

    }

    /**
     * Uses the default time zone, so the day boundary in isFetchAd follows the device clock.
     */
    private String conversionTime(long  timestamp){  //时间戳转化为日期字符串
        if(simpleDateFormat == null){
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        java.util.Date date = new java.util.Date(timestamp);
        String DataStr = simpleDateFormat.format(date);
        return   "" + DataStr;
    }

    /**
     * @Description  累计付费
     */
    public void setAddPayMoney(int iapUnits){
        // Payments add up across runs, and any positive total makes isFetchAd refuse ads.
        PayMoney += iapUnits;
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt("PayMoney",PayMoney);
        edit.commit();
    }

    /**
     * @Description  日志
     */
    private void AdLimitLog(boolean b,AdType adType){
        if (b){
            com.ixtenix.funnetworks.util.Log.e(TAG, "中国区域限制VIVO广告"+adType+"，允许请求广告");
        }else{
            com.ixtenix.funnetworks.util.Log.e(TAG, "中国区域限制VIVO广告"+adType+"，不允许请求广告");
        }
    }
}
