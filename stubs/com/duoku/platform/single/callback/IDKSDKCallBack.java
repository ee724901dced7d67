/*
 * Stand-in for Baidu's single-player game SDK callback: answers arrive as JSON text.
 */
package com.duoku.platform.single.callback;

public interface IDKSDKCallBack {
    void onResponse(String paramString);
}
