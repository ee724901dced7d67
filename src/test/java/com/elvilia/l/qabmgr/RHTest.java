package com.elvilia.l.qabmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RHTest {
    @Rule
    public AdStub stub = new AdStub();

    @Test
    public void firstStartFetchesAndCachesConfigAndALaterStartInitsFromTheCache() {
        RH rh = stub.start("qyg_demo");
        stub.waitForEvent("inited");
        File wui = rh.activity.getDir("wui", Context.MODE_PRIVATE);
        assertTrue(new File(wui, "version").exists());
        assertTrue(new File(wui, "l_qyg_ad_rule_1001_2001_qyg_demo.cfg").exists());
        assertNotNull(rh.rh[RH.AD_SELF]);
        assertEquals("self_banner", rh.rhadids[0][0]);

        stub.server.stop(0);
        stub.events.clear();
        RH later = stub.start("qyg_demo");
        stub.waitForEvent("inited");
        assertEquals(5, later.defAd);
    }
}
