/*
 * Checks that Cocos2dxResPath gives the fixed resource folder, and takes its remote JSON name from
 * index 1 of the game's LHSDK_BIAOQIAN array.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import qyg.paoku.ddxz.MyJavaPayListener;

public class Cocos2dxResPathTest {

    @Test
    public void givesTheResourcePathAndTheGamesRemoteJsonName() {
        assertEquals("ttlypic", Cocos2dxResPath.getResPath());
        assertEquals(MyJavaPayListener.LHSDK_BIAOQIAN[1], Cocos2dxResPath.RemoteJsonName());
    }
}
