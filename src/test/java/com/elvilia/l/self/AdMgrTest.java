/*
 * Exercises AdMgr directly, with a listener that records each callback name so that tests can wait
 * on or check for it. The first test caches a banner and an interstitial. It then deletes the
 * banner's image and recaches only that ad, and runs show, hide, show and release on the same
 * view. The second test checks that an interstitial whose info cannot be found reports failure and
 * never success.
 */
package com.elvilia.l.self;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elvilia.l.qabmgr.AdStub;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMgrTest {
    @Rule
    public AdStub stub = new AdStub();

    /**
     * Callbacks may be added while waitFor is reading the list, and a copy-on-write list lets that
     * happen without locking.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    AdListener listener = new AdListener() {
        public void failed(int adNo, String msg) { events.add("failed"); }
        public void ready(int adNo) { events.add("ready"); }
        public void success(int adNo) { events.add("success"); }
        public void hide(int adNo) { events.add("hide"); }
        public void close(int adNo) { events.add("close"); }
        public void click(int adNo, String success) { events.add("click"); }
        public void release(int adNo) { events.add("release"); }
    };

    @Test
    public void cachesShowsHidesAndReleasesABanner() {
        Activity activity = AdStub.activity();
        AdMgr mgr = AdMgr.init(activity, listener, "1001", "2001");
        int ad = mgr.adBanner("self_banner");
        AdInfo info = mgr.listInfo.getLast();
        mgr.adInterstitial("self_interstitial");
        AdInfo other = mgr.listInfo.getLast();
        // Both ads must be cached before the image is deleted, so that the later recache is the
        // only thing that can bring the file back.
        AdStub.waitFor(() -> info.state == AdInfo.STATE_CACHED && other.state == AdInfo.STATE_CACHED);
        File cache = new File(activity.getDir(AdMgr.cacheFolder, Context.MODE_PRIVATE), "self_banner/banner.png");
        assertTrue(cache.delete());
        // Recaching one ad must leave the other ad's state as STATE_CACHED, as the next line
        // checks.
        mgr.cache(ad);
        assertEquals(AdInfo.STATE_CACHED, other.state);
        AdStub.waitFor(cache::exists);

        mgr.show(ad);
        assertTrue(events.contains("success"));
        View view = info.adVg;
        assertEquals(View.VISIBLE, view.getVisibility());

        mgr.hide(ad);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(events.contains("hide"));
        // Showing again after a hide makes the same view visible again; no new view is built.
        mgr.show(ad);
        assertEquals(View.VISIBLE, view.getVisibility());

        mgr.release(ad);
        // Release detaches the view from its parent and deletes the ad's folder under cacheFolder.
        assertNull(view.getParent());
        assertFalse(cache.getParentFile().exists());
        assertTrue(events.contains("release"));
    }

    @Test
    public void anAdWhoseInfoIsMissingFails() {
        AdMgr mgr = AdMgr.init(AdStub.activity(), listener, "1001", "2001");
        mgr.adInterstitial("no_such_ad");
        mgr.show();
        // The failure comes in later rather than during the show() call, so the test waits for it.
        AdStub.waitFor(() -> events.contains("failed"));
        assertFalse(events.contains("success"));
    }
}
