/*
 * Stand-in for Baidu's single-player game SDK settings: only the mode BaiDuPayUtil names.
 */
package com.duoku.platform.single;

public class DKPlatformSettings {
    public enum SdkMode {
        SDK_PAY
    }
}
