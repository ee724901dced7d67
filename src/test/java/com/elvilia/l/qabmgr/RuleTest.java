/*
 * Builds configs from small rule rows and checks the source Rule.getAD picks. row makes one row of
 * four parts, [-1], one false flag, the names or time fields to match and the sources, and rows
 * joins rows into a list; load writes the sample config for a new channel with loop 0 and the
 * three lists, then starts RH and waits for its config and server time.
 */
package com.elvilia.l.qabmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import com.elvilia.l.rhad.RhAd;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Rule.getAD against configs served by the stub server as RH loads them. Each rule list is set
 * so that a wrong pick leaves the three lists without a common source, and getAD gives defAd (5).
 */
@RunWith(RobolectricTestRunner.class)
public class RuleTest {
    @Rule
    public AdStub stub = new AdStub();

    /**
     * Eight open time fields, left without the closing bracket so a row can close it or add a
     * ninth field, as the holiday rows add -2.
     */
    static final String ANY = "[\"-1\",\"-1\",\"-1\",\"-1\",\"-1\",\"-1\",\"-1\",\"-1\"";

    static String rows(String... rows) {
        return "[" + String.join(",", rows) + "]";
    }

    static String row(String names, String sources) {
        return "[[-1], [false], " + names + ", " + sources + "]";
    }

    RH load(String channel, String time, String area, String chan, String more) throws Exception {
        stub.config(channel, "{\"loop\": 0, \"time\": " + time + ", \"area\": " + area + ", \"channel\": " + chan + more + "}");
        return stub.start(channel);
    }

    static int pick(RH rh, int rhid) {
        return rh.rule.getAD(rhid, rh.makeRHInfo().uuid);
    }

    static void wifi(String ip) throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wm).setConnectionInfo(info);
    }

    @Test
    public void timeRowsMatchNowFallThroughOnAnotherHourAndHolidayRowsNeedAHoliday() throws Exception {
        Calendar c = Calendar.getInstance();
        // Year, quarter as month/3+1 (July, month 6, gives 3), month 1-12, weekday with Sunday as
        // 0, day of month and hour.
        int[] now = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) / 3 + 1, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY)};
        StringBuilder held = new StringBuilder("[");
        for (int v : now) {
            held.append("\"").append(v).append("-").append(v).append("\",");
        }
        String nowRegions = held + "\"-1\",\"-1\"]";
        // Only the hour range is followed by "-1", so only it moves to the next hour, 23 wrapping
        // to 0, and the first row cannot match now even when the day equals the hour.
        String otherHour = nowRegions.replace("\"" + now[5] + "-" + now[5] + "\",\"-1\"", "\"" + (now[5] + 1) % 24 + "-" + (now[5] + 1) % 24 + "\",\"-1\"");
        String plain = row("[\"-1\"]", "[2]");
        RH rh = load("time", rows("[[0], [false], " + otherHour + ", [1]]", "[[0], [false], " + nowRegions + ", [2]]"), rows(plain), rows(plain), "");
        assertEquals(2, pick(rh, 0));

        // The first row needs a holiday through its ninth field -2 and gives 3; the second matches
        // any time but gives 2, which area and channel (3 only) reject, so a workday yields 5.
        String holiday = rows("[[0], [false], " + ANY + ",\"-2\"], [3]]", "[[0], [false], " + ANY + "], [2]]");
        RH workday = load("workday", holiday, rows(row("[\"-1\"]", "[3]")), rows(row("[\"-1\"]", "[3]")), "");
        // isHolidayToday stays -1 until the holiday answer arrives, so picking earlier would not
        // test the holiday row.
        AdStub.waitFor(() -> workday.rule.isHolidayToday != -1);
        assertEquals(5, pick(workday, 0));

        // Listing today's date in the stub's holidays.txt makes today a holiday for the next RH.
        stub.write("holidays.txt", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 1\n");
        RH rest = load("holiday", holiday, rows(row("[\"-1\"]", "[3]")), rows(row("[\"-1\"]", "[3]")), "");
        AdStub.waitFor(() -> rest.rule.isHolidayToday != -1);
        assertEquals(3, pick(rest, 0));
    }

    @Test
    public void areaRowsMatchTheLookedUpLocationAndAnUnknownOneOnlyMatchesAll() throws Exception {
        String area = rows(row("[\"北京\"]", "[1]"), row("[\"深圳\"]", "[2]"), row("[\"-1\"]", "[3]"));
        wifi("1.2.3.4");
        RH shenzhen = load("shenzhen", rows(row(ANY + "]", "[2]")), area, rows(row("[\"-1\"]", "[2]")), "");
        AdStub.waitFor(() -> shenzhen.rule.location != null);
        assertEquals(2, pick(shenzhen, 0));

        wifi("9.9.9.9");
        RH unknown = load("unknown", rows(row(ANY + "]", "[3]")), area, rows(row("[\"-1\"]", "[3]")), "");
        AdStub.waitFor(() -> unknown.rule.isHolidayToday != -1);
        assertEquals(3, pick(unknown, 0));
    }

    @Test
    public void aChannelRowMatchesASubstringOfTheChannel() throws Exception {
        String plain = rows(row("[\"-1\"]", "[2]"));
        // qyg_baidu_01 contains baidu but not huawei, so the second channel row applies.
        RH rh = load("qyg_baidu_01", rows(row(ANY + "]", "[2]")), plain, rows(row("[\"huawei\"]", "[1]"), row("[\"baidu\"]", "[2]")), "");
        assertEquals(2, pick(rh, 0));
    }

    @Test
    public void withLoopSuccessiveRequestsStartAtSuccessiveSources() throws Exception {
        // Three sources need three flags; with loop 1 each pick starts one source later, wrapping
        // from 3 back to 1.
        String all = rows(row("[\"-1\"]", "[1, 2, 3]").replace("[false]", "[false, false, false]"));
        RH rh = load("loop", all.replace("[\"-1\"]", ANY + "]"), all, all, ", \"loop\": 1");
        assertEquals(1, pick(rh, 0));
        assertEquals(2, pick(rh, 0));
        assertEquals(3, pick(rh, 0));
        assertEquals(1, pick(rh, 0));
    }

    @Test
    public void aRewardVideoSourceDropsOutAfterFiveSuccessesToday() throws Exception {
        String both = rows(row("[\"-1\"]", "[6, 5]").replace("[false]", "[false, false]"));
        // Slot 6 lists only rv6 under reward video, and its source comes before SELF's 5.
        RH rh = load("reward", both.replace("[\"-1\"]", ANY + "]"), both, both,
                ", \"rhadids\": [[\"self_banner\", \"rv6\"]], \"adids\": [[], [], [], [], [], [[\"self_banner\"]], [[], [], [\"rv6\"]]]");
        for (int i = 0; i < 5; i++) {
            rh.updateAdInvokeSuccessCount(6, RhAd.AD_TYPE_REWARDVIDEO);
        }
        // Five counted successes still leave slot 6 eligible; the sixth makes getAD skip it and
        // fall to 5.
        assertEquals(6, pick(rh, 0));
        rh.updateAdInvokeSuccessCount(6, RhAd.AD_TYPE_REWARDVIDEO);
        assertEquals(5, pick(rh, 0));
    }

    @Test
    public void sourceZeroWithTheRenderFlagStillMatchesPlainZero() throws Exception {
        String plain = rows(row("[\"-1\"]", "[0]"));
        // [true] flags source 0 in the time list only; getAD must still treat it as the same
        // source as the plain 0 in the other lists.
        RH rh = load("render", rows("[[-1], [true], " + ANY + "], [0]]"), plain, plain, "");
        assertEquals(0, pick(rh, 0));
    }

    @Test
    public void openHourRangesBoundOnlyTheirGivenEnd() throws Exception {
        // The hour is the sixth of the eight fields; "-5" bounds only the end, "8-" only the
        // start.
        String hours = "[[-1], [false], [\"-1\",\"-1\",\"-1\",\"-1\",\"-1\",\"%s\",\"-1\",\"-1\"], [%d]]";
        String one = rows(row("[\"-1\"]", "[1]"));
        RH rh = load("hours", rows(String.format(hours, "-5", 2), String.format(hours, "8-", 1)), one, one, "");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        rh.rule.serverTime = c.getTimeInMillis();
        // At 9 only "8-" matches, giving 1; at 7 neither range holds, so getAD gives 5.
        assertEquals(1, pick(rh, 0));
        c.set(Calendar.HOUR_OF_DAY, 7);
        rh.rule.serverTime = c.getTimeInMillis();
        assertEquals(5, pick(rh, 0));
    }

    @Test
    public void aTimeRowForAllSourcesMeetsShorterAreaAndChannelLists() throws Exception {
        String two = rows(row("[\"-1\"]", "[0, 1]").replace("[false]", "[false, false]"));
        // A time source of -1 accepts any source, so the pick is the first shared by area and
        // channel, 0.
        RH rh = load("all", rows(row(ANY + "]", "[-1]")), two, two, "");
        assertEquals(0, pick(rh, 0));
    }

    @Test
    public void theRefreshOutlivesBadAnswersAndAFailedFirstLoadThenInits() throws Exception {
        // Under "bad/" the server answers from plain files: a version, an error page for the
        // time, and at first no config. The cached version file holds an error page too.
        RH.host += "bad/";
        stub.write("bad/version", "1");
        stub.write("bad/time", "<html>error</html>");
        Activity activity = AdStub.activity();
        Files.write(new File(activity.getDir("wui", Context.MODE_PRIVATE), "version").toPath(), "<html>".getBytes());
        RH rh = stub.make(activity, "qyg_demo");
        // This passes only once RH has set a server time even though the time answer is an error
        // page.
        AdStub.waitFor(() -> rh.rule.serverTime != 0);
        // The config appears only after the first load has failed, so inited shows a later refresh
        // found it.
        stub.write("bad/cfg", stub.sample());
        // The next refresh comes 30 seconds after the first.
        AdStub.waitFor(() -> stub.events.contains("inited"), 40000);
    }

    @Test
    public void aQuarterThreeRowMatchesInJuly() throws Exception {
        String plain = rows(row("[\"-1\"]", "[2]"));
        // replaceFirst changes the second field, the quarter, to "3-3"; July is month 6, and 6/3+1
        // gives 3.
        RH rh = load("july", rows(row(ANY.replaceFirst(",\"-1\"", ",\"3-3\"") + "]", "[2]")), plain, plain, "");
        Calendar july = Calendar.getInstance();
        july.set(2026, Calendar.JULY, 15);
        rh.rule.serverTime = july.getTimeInMillis();
        assertEquals(2, pick(rh, 0));
    }
}
