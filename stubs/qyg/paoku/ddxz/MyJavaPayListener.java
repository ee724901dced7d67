/*
 * Stand-in for the host game's pay listener class, which the game ships, not this SDK.
 * Cocos2dxResPath.RemoteJsonName reads LHSDK_BIAOQIAN[1].
 */
package qyg.paoku.ddxz;

public class MyJavaPayListener {
    public static String[] LHSDK_BIAOQIAN = {"lhsdk", "lhsdk_remote.json"};
}
