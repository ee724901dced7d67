/*
 * Static helpers for the app's label, the WiFi connection's address as dotted text, and launching
 * another installed app, which only logs a warning when the package has no launch intent.
 */
package com.elvilia.l.qabmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 设备和应用信息
 */
public class DeviceInfo {

    /**
     * 应用名称
     */
    public static String getAppName(Activity activity) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /**
     * WIFI连接的IPv4地址，如 192.168.1.5
     */
    public static String getIpAddress(Activity activity) {
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * 打开已安装的应用，未安装时只记录日志
     */
    public static void tryOpenApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.w("RHAD", packageName + " 未安装");
            return;
        }
        activity.startActivity(intent);
    }
}
