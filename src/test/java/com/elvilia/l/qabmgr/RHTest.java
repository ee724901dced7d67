/*
 * Drives RH end to end against the stub server: fetching and caching the config, showing each ad
 * type through SELF, falling back between channels, counting successes per channel and showing by
 * provider id. AdStub collects listener events in order and next() takes them one at a time; after
 * a success the ad is the last view in the content frame. Configs are the sample with chosen
 * fields replaced.
 */
package com.elvilia.l.qabmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilia.l.rhad.RhAd;
import com.elvilia.l.self.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RHTest {
    @Rule
    public AdStub stub = new AdStub();

    /** The ad view that was put on screen last. */
    static View lastAd(RH rh) {
        // Each shown ad is added to the content frame, so the newest is its last child.
        ViewGroup content = rh.activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** Time, area and channel rules that give these two sources, in this order, everywhere. */
    static String everywhere(String sources) {
        // For "[0, 5]" each list holds the single row [[-1], [false, false], names, [0, 5]]: one
        // flag per source, so this fits two sources only. Area and channel keep the name -1; time
        // swaps it for ANY's eight -1 fields.
        String rows = RuleTest.rows(RuleTest.row("[\"-1\"]", sources).replace("[false]", "[false, false]"));
        return "\"time\": " + rows.replace("[\"-1\"]", RuleTest.ANY + "]") + ", \"area\": " + rows + ", \"channel\": " + rows;
    }

    static String text(View ad) {
        return ((TextView) ad.findViewById(R.id.adv_textView)).getText().toString();
    }

    @Test
    public void firstStartFetchesAndCachesConfigAndALaterStartInitsFromTheCache() {
        RH rh = stub.start("qyg_demo");
        stub.waitForEvent("inited");
        File wui = rh.activity.getDir("wui", Context.MODE_PRIVATE);
        assertTrue(new File(wui, "version").exists());
        // The cache file is named by cpid, appid and channel, so each channel gets its own.
        assertTrue(new File(wui, "l_qyg_ad_rule_1001_2001_qyg_demo.cfg").exists());
        assertNotNull(rh.rh[RH.AD_SELF]);
        assertEquals("self_banner", rh.rhadids[0][0]);

        // With the server stopped, the second RH can get its config only from these cached files.
        stub.server.stop(0);
        stub.events.clear();
        RH later = stub.start(rh.activity, "qyg_demo");
        stub.waitForEvent("inited");
        assertNotNull(later.rh[RH.AD_SELF]);
    }

    @Test
    public void showsBannerAndInterstitialCountsSuccessesClosesAndKeepsTheInterval() {
        RH rh = stub.inited("qyg_demo");

        rh.showADByRHAdId(0);
        assertEquals("success", stub.next());
        View banner = lastAd(rh);
        assertEquals("Banner: open the page", text(banner));
        BitmapDrawable image = (BitmapDrawable) ((ImageView) banner.findViewById(R.id.adv_imageView)).getDrawable();
        assertEquals(320, image.getBitmap().getWidth());
        // Successes are counted per channel and ad type; Rule reads these counts, as RuleTest's
        // reward limit shows.
        assertEquals(1, rh.getAdInvokeSuccessCount(RH.AD_SELF, RhAd.AD_TYPE_BANNER));

        rh.showADByRHAdId(1);
        assertEquals("success", stub.next());
        View interstitial = lastAd(rh);
        assertEquals("Interstitial: download the game", text(interstitial));
        interstitial.findViewById(R.id.adv_close).performClick();
        assertEquals("close", stub.next());
        assertNull(interstitial.getParent());

        // Right after the interstitial the interval has not yet passed, so this request is
        // cancelled.
        rh.showADByRHAdId(1);
        assertEquals("cancel", stub.next());
    }

    @Test
    public void splashSkipsByItsTextAndANativeAdReportsSuccess() throws Exception {
        stub.write("adinfo/1001/2001/self_native.json", "{\"imgUrl\": \"http://${host}/img/banner.png\", \"text\": \"Native\", \"clickEvent\": 2, \"clickUrl\": \"http://${host}/\"}");
        // adids has seven channel slots of five type lists, ordered banner, interstitial, reward
        // video, native, splash in these configs; slot 0 holds csj ids and slot 5 self ids.
        stub.config("native", "{\"rhadids\": [[\"self_banner\"], [\"self_interstitial\"], [\"self_splash\"], [\"self_native\"]],"
                + "\"adids\": [[[],[],[],[],[]], [[],[],[],[],[]], [[],[],[],[],[]], [[],[],[],[],[]], [[],[],[],[],[]],"
                + " [[\"self_banner\"], [\"self_interstitial\"], [], [\"self_native\"], [\"self_splash\"]], [[],[],[],[],[]]],"
                + "\"adIntervalSecond\": 0}");
        RH rh = stub.inited("native");

        rh.showADByRHAdId(2);
        assertEquals("success", stub.next());
        View splash = lastAd(rh);
        TextView skip = splash.findViewById(R.id.adv_textClose);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals("close", stub.next());

        // Even with adIntervalSecond 0 the next show waits until the interval flag is set again.
        AdStub.waitFor(() -> rh.rule.adIntervalOK);
        rh.showADByRHAdId(3);
        assertEquals("success", stub.next());
    }

    @Test
    public void aPositionFallsBackPastAnAbsentSdkAndSelfRewardVideoAndCancelsWhenAllFail() throws Exception {
        // rhadDefaultType gives position 2 the reward video type, and loop 1 moves the starting
        // source on each request, which is why the two requests at position 2 start at different
        // sources.
        stub.config("fallback", "{\"rhadids\": [[\"self_banner\"], [\"csj_banner\", \"self_banner\"], [\"csj_rv\", \"self_rv\"]],"
                + "\"adids\": [[[\"csj_banner\"],[],[\"csj_rv\"],[],[]], [[],[],[],[],[]], [[],[],[],[],[]], [[],[],[],[],[]], [[],[],[],[],[]],"
                + " [[\"self_banner\"], [], [\"self_rv\"], [], []], [[],[],[],[],[]]],"
                + "\"loop\": 1, \"rhadDefaultType\": [0, 0, 2], " + everywhere("[0, 5]") + "}");
        RH rh = stub.inited("fallback");

        // Starts at the absent CSJ, moves on to SELF's banner.
        rh.showADByRHAdId(1);
        assertEquals("success", stub.next());
        assertEquals("Banner: open the page", text(lastAd(rh)));
        // Starts at SELF's reward video, then the absent CSJ, then cancels; then the other way round.
        rh.showADByRHAdId(2);
        assertEquals("cancel", stub.next());
        rh.showADByRHAdId(2);
        assertEquals("cancel", stub.next());
    }

    @Test
    public void aRetryOnAnotherChannelCountsItsSuccessThere() throws Exception {
        // With sources [5, 0] and loop 0 the request starts at slot 5 and retries on slot 0.
        stub.config("retry", "{\"rhadids\": [[\"self_rv\", \"csj_banner\"]], \"loop\": 0,"
                + "\"adids\": [[[\"csj_banner\"],[],[],[],[]], [], [], [], [], [[],[],[\"self_rv\"],[],[]], []], "
                + everywhere("[5, 0]") + "}");
        RH rh = stub.inited("retry");
        // A second channel whose banner always shows; SELF has no reward video.
        rh.rh[RH.AD_CSJ] = new RhAd(rh.activity, "", "") {
            public void banner(String piId, ViewGroup vg, int tag) { staticSendMsg(1, 0, tag, null); }
            public void interstitial(String piId, ViewGroup vg, int tag) { }
            public void nativeAd(String piId, String nativeId, ViewGroup vg, int tag) { }
            public void rewardVideo(String piId, ViewGroup vg, int tag) { }
            public void splash(String piId, ViewGroup vg, int tag) { }
            public void removeAd(int type) { }
            public void reset() { }
        };

        rh.showADByRHAdId(0);
        assertEquals("success", stub.next());
        // The success counts under the channel that showed the ad, not where the request began.
        assertEquals(1, rh.getAdInvokeSuccessCount(RH.AD_CSJ, RhAd.AD_TYPE_BANNER));
        assertEquals(0, rh.getAdInvokeSuccessCount(RH.AD_SELF, RhAd.AD_TYPE_REWARDVIDEO));
    }

    @Test
    public void showsByProviderIdAndFallsBackToDefAdForAnUnknownId() {
        RH rh = stub.inited("qyg_demo");

        rh.showADByProviderAdId("self_interstitial");
        assertEquals("success", stub.next());
        assertEquals("Interstitial: download the game", text(lastAd(rh)));
        // An id that no channel lists is shown through defAd, which here gives the banner.
        rh.showADByProviderAdId("no_such_id");
        assertEquals("success", stub.next());
        assertEquals("Banner: open the page", text(lastAd(rh)));
    }

    @Test
    public void aGameThatInitsTheSdksItselfIsNotSetUpAgainByTheConfig() {
        // make does not wait for the config, so the game's ids and SDK parameters are in place
        // before it arrives; afterwards RH still holds the same rhadids array, sends no inited and
        // uses slot 5 as defAd.
        RH rh = stub.make(AdStub.activity(), "qyg_demo");
        String[][] rhadids = {{"self_banner"}};
        rh.setRhAdIds(rhadids);
        rh.setAdids(new String[][][]{{}, {}, {}, {}, {}, {{"self_banner"}}, {}});
        // Only slot 5 gets parameters; every other channel slot is null.
        rh.initSdks(new String[][]{null, null, null, null, null, {"SELF", "1001", "2001", "game"}, null});
        AdStub.waitFor(() -> rh.rule.cfg != null);
        assertSame(rhadids, rh.rhadids);
        assertTrue(stub.events.isEmpty());
        assertEquals(5, rh.defAd);

        rh.showADByRHAdId(0);
        assertEquals("success", stub.next());
    }
}
