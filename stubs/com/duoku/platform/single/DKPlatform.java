/*
 * Stand-in for Baidu's single-player game SDK (a billing service, not rebuilt here). It lets
 * BaiDuPayUtil run: init answers success (5001), the pay center answers unpaid (3014, the player
 * closed it) unless a test sets another status with setPayStatus, and exit answers at once.
 */
package com.duoku.platform.single;

import android.app.Activity;
import android.app.Application;

import com.duoku.platform.single.callback.IDKSDKCallBack;
import com.duoku.platform.single.item.GamePropsInfo;

public class DKPlatform {
    private static final DKPlatform instance = new DKPlatform();
    private int payStatus = 3014;

    public static DKPlatform getInstance() {
        return instance;
    }

    /** For tests only: the status the pay center answers from now on. */
    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public void invokeBDInitApplication(Application application) {
    }

    public void resumeBaiduMobileStatistic(Activity activity) {
    }

    public void pauseBaiduMobileStatistic(Activity activity) {
    }

    public void init(Activity activity, boolean debug, DKPlatformSettings.SdkMode mode, IDKSDKCallBack callback) {
        callback.onResponse("{\"function_code\":5001}");
    }

    public void bdgameInit(Activity activity, IDKSDKCallBack callback) {
        callback.onResponse("{}");
    }

    public void invokePayCenterActivity(Activity activity, GamePropsInfo props, IDKSDKCallBack callback, String extra) {
        callback.onResponse("{\"function_status_code\":" + payStatus + "}");
    }

    public void bdgameExit(Activity activity, IDKSDKCallBack callback) {
        callback.onResponse("{}");
    }
}
