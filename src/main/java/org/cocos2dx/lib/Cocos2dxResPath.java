/*
 * Supplies a fixed resource path and a remote JSON name taken from entry 1 of
 * MyJavaPayListener.LHSDK_BIAOQIAN.
 */
package org.cocos2dx.lib;

import android.content.Context;

import qyg.paoku.ddxz.MyJavaPayListener;

public class Cocos2dxResPath {

    public static String getResPath() {
        return "ttlypic";
    }

    public static String RemoteJsonName() {
        return MyJavaPayListener.LHSDK_BIAOQIAN[1];
    }

    public static native void XXOO(Context context, String str);

}
