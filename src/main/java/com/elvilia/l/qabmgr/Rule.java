/*
 * Picks an ad source for each request by matching a server-supplied JSON config against the
 * current time, the device's region and the app channel. The constructor starts two background
 * timers. The first, every 30 seconds, compares the cached and server config versions, fetches or
 * reloads the config, and posts it to the handler. The handler initializes the SDKs through rh
 * only on the first successful delivery, and on every delivery refreshes the default source, loop
 * flag and ad interval. The second timer keeps fetching the holiday flag and the location until
 * both are known. getAD uses the shared counters in RHInfo or RhAd to step through the combined
 * source list on retries, and resetTimerAdInterval closes the adIntervalOK gate for the configured
 * number of seconds.
 */
package com.elvilia.l.qabmgr;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvilia.l.rhad.RhAd;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rule {
    /**
     * Copied into each config message's what field and raised only after a delivery that carried a
     * parsed config, so the handler sees 0 until the first good config arrives.
     */
    private int updateCount;
    /**
     * Timer and task for the current ad-interval wait. Both are replaced on each
     * resetTimerAdInterval call.
     */
    private Timer timerAdInterval;
    private TimerTask ttAdInterval;
    /**
     * Written by the holiday/location timer thread and read by getAdByLocation. It stays null
     * until a lookup succeeds, and the timer retries while it is null.
     */
    volatile String location;
    /**
     * -1 means not fetched yet, and the timer keeps retrying while it is -1. getAdByTime treats
     * any value of 0 or less as not a holiday, so an unknown state fails the holiday rule.
     */
    volatile int isHolidayToday = -1;//1是 0不是
    /**
     * The last config delivered to the handler. It is set back to null when a delivery carried
     * nothing, which makes the next version check load the cached file.
     */
    JSONObject cfg;
    String timeRule;
    String regionRule;
    String channelRule;
    String singleAdPointRule;
    String probabilityRule;
    String otherRule;
    /**
     * Filled from the version file only while it is still 0, so it keeps the first nonzero value
     * read.
     */
    long localCfgVersion;
    /**
     * The last version the server reported. getServerCfg writes it to the version file after a
     * fetched config parses.
     */
    volatile long serverCfgVersion;
    /**
     * Milliseconds used for time-rule matching. It falls back to the device clock whenever it is
     * 0.
     */
    volatile long serverTime;
    /**
     * Read from the config's "loop" key. When it is above 0, each tag's first call starts at a
     * rotating offset instead of index 0.
     */
    int loop;
    /**
     * Gate length in seconds. With 0, the reopening task is scheduled with no delay.
     */
    int adIntervalSecond = 0;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates Rule. Messages posted from the timer threads are therefore handled, and the SDKs
     * initialized, on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //msg.obj == null 表示可能是网络连接异常
            if (msg.obj == null) {
                cfg = null;
            } else {
                cfg = (JSONObject) msg.obj;
            }
            if (rh == null || cfg == null) return;
            // updateCount starts at 0, so only the first config delivered sets up the SDKs. Later
            // refreshes only update the default source, loop flag and ad interval.
            if (msg.what == 0) {
                // Both id tables already set means the SDKs were initialized by hand, so automatic
                // init is skipped. The three refresh calls below still run.
                if (rh.rhadids != null && rh.adids != null) {
                    Log.w("RHAD", "已经手动初始化了sdk");
                } else {
                    // The SDKs are initialized from the "ad" entries before the id tables and
                    // native types are copied into rh, and the listener is told last, once all of
                    // them are set.
                    String[][] appinfos = getAppInfos(cfg);
                    rh.initSdks(appinfos);
                    getRhAdIds(cfg);
                    getAdIds(cfg);
                    setNativeTypes(cfg);
                    if (rh.listener != null) {
                        rh.listener.inited(null);
                    }
                    Log.w("RHAD", "网络获取参数，自动初始化sdk，有延迟。");
                }
            }
            setDefAdId(cfg);
            getIsLoop(cfg);
            getAdIntervalCfg(cfg);
        }
    };

    /**
     * Later config messages go to the given handler instead of the built-in one. With null, no
     * messages are sent and updateCount stops advancing.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Set to false by resetTimerAdInterval and back to true when its timer task fires.
     */
    public volatile boolean adIntervalOK = true;
    RH rh;

    /**
     * Both timers first run one second after construction and read rh.activity, cpid, appid and
     * channel, so rh must already hold them.
     */
    public Rule(RH rh) {
        this.rh = rh;
        updateRule();
        updateHolidayAndLocation();
    }

    /**
     * Reads the "version" file in the private "wui" directory. It returns 0 when the file is
     * missing or does not parse, so any positive server version counts as newer.
     */
    private long getLocalCfgTime() {
        String path = rh.activity.getDir("wui", Context.MODE_PRIVATE).getPath() + File.separator;
        byte[] data = NetIO.readDataFromFile(path, "version");
        long ret = 0;
        if (data != null) {
            String data2Str = new String(data);
            try {
                ret = Long.parseLong(data2Str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (localCfgVersion == 0) {
                localCfgVersion = ret;
            }
        }
        return ret;
    }

    /**
     * Starts at 1, so a failed request or an unparsable reply returns 1. For example, with no
     * local version (0) a failed check still gives 1 > 0 and a fetch is tried, while a local
     * version of 1 or more skips the fetch.
     */
    private long getServerCfgTime() {
        long ret = 1;
        try {
            byte[] data = NetIO.httpConn(RH.host + "version?cpid=" + rh.cpid + "&appid=" + rh.appid + "&channel=" + rh.channel);
            if (data != null) {
                String data2Str = new String(data);
                ret = Long.parseLong(data2Str);
                serverCfgVersion = ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The reply is cached under a name built from cpid, appid and channel, so each combination
     * keeps its own file, and the version file is written only once the reply parses. The message
     * is sent even when jobj is null, and the handler reads that as a failure.
     */
    private void getServerCfg() {
        JSONObject jobj = null;
        try {
            byte[] data = NetIO.httpConn(RH.host + "cfg?cpid=" + rh.cpid + "&appid=" + rh.appid + "&channel=" + rh.channel);
            if (data != null) {
                String path = rh.activity.getDir("wui", Context.MODE_PRIVATE).getPath() + File.separator;
                // The raw reply is written before it is parsed.
                NetIO.writeData2File(path, "l_qyg_ad_rule_" + rh.cpid + "_" + rh.appid + "_" + rh.channel + ".cfg", data);
                String data2Str = new String(data);
                jobj = new JSONObject(data2Str);
                // Stores the version from the most recent getServerCfgTime, which updateRule
                // always calls just before this method.
                NetIO.writeData2File(path, "version", String.valueOf(serverCfgVersion).getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = updateCount;
            msg.obj = jobj;
            msg.sendToTarget();
            // The counter is raised only after a parsed config has been sent, so a failed first
            // attempt leaves SDK initialization pending for a later delivery.
            if (jobj != null) updateCount++;
        }
    }

    /**
     * Loads the cached config for the same cpid/appid/channel name that getServerCfg writes. Like
     * the server path, it sends null on a missing or unparsable file.
     */
    private void getLocalCfg() {
        byte[] data = null;
        JSONObject jobj = null;
        try {
            String path = rh.activity.getDir("wui", Context.MODE_PRIVATE).getPath() + File.separator;
            data = NetIO.readDataFromFile(path, "l_qyg_ad_rule_" + rh.cpid + "_" + rh.appid + "_" + rh.channel + ".cfg");
            if (data != null) {
                String data2Str = new String(data);
                if (data2Str != null)
                    jobj = new JSONObject(data2Str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = updateCount;
            msg.obj = jobj;
            msg.sendToTarget();
            if (jobj != null) updateCount++;
        }
    }

    /**
     * A private 192.168 address cannot be located, so the public address is asked for first. The
     * reply is cut between ip:" and the next quote. If that fails, ip stays "-100" and is still
     * sent to the lookup. The lookup's country, region, city and isp are joined with commas, and
     * getAdByLocation matches against that text by substring.
     */
    private void getLocation() {
        //[北美,加利福尼亚州,圣荷塞,电信]
        String ip = DeviceInfo.getIpAddress(this.rh.activity);
        if (ip != null && ip.startsWith("192.168")) {
            byte[] data = NetIO.httpConn("https://www.taobao.com/help/getip.php");
            //ipCallback({ip:"203.0.113.16"})
            ip = "-100";
            if (data != null) {
                String str = new String(data);
                if (str.startsWith("ipCallback")) {
                    int index = str.indexOf("ip:\"");
                    int len = "ip:\"".length();
                    int index2 = str.indexOf("\"", index + len);
                    if (index >= 0 && index2 >= 0) {
                        ip = str.substring(index + len, index2);
                    }
                }
            }
        }
        byte[] data = NetIO.httpConn("http://ip.taobao.com/service/getIpInfo.php?ip=" + ip);
        if (data != null) {
            String data2Str = new String(data);
            try {
                JSONObject jobj = new JSONObject(data2Str);
                jobj = jobj.getJSONObject("data");
                // The raw reply text must contain both "region" and "city" before the four fields
                // are read. Otherwise location stays null and the timer tries again.
                if (data2Str.indexOf("region") >= 0 && data2Str.indexOf("city") >= 0) {
                    location = jobj.getString("country") + "," + jobj.getString("region") + "," +
                            jobj.getString("city") + "," + jobj.getString("isp"); //国家+区域+城市+isp
                } else {
                    Log.w("RHAD", "getLocation 返回数据异常");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the reply does not parse, serverTime keeps its previous value. It is replaced by the
     * device clock only when it is still 0, whether or not the request returned data.
     */
    private void updateServerTime() {
        if (rh != null) {
            byte[] data = NetIO.httpConn(RH.host + "time");
            if (data != null) {
                String data2Str = new String(data);
                try {
                    serverTime = Long.parseLong(data2Str);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (serverTime == 0 || data2Str == null) {
                    serverTime = System.currentTimeMillis();
                }
            }
        } else {
            Log.w("RHAD", "rh is null, can't get host.");
        }
        if (serverTime == 0) {
            serverTime = System.currentTimeMillis();
        }
    }

    /**
     * Calendar.HOUR is the 12-hour field (0 to 11), and no field is zero-padded. The weekday name
     * from getWeek is appended at the end.
     */
    private String getDateTimeStr() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR); //获取年份
        int month = c.get(Calendar.MONTH) + 1;//月
        int day = c.get(Calendar.DATE); // date是月份中的天数，而day是星期中的天数
        int h = c.get(Calendar.HOUR);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        String datetime = String.format("%d-%d-%d %d:%d:%d %s", year, month, day, h, m, s, getWeek());
        return datetime;
    }

    /**
     * Uses the device clock and the 12-hour field. The weekday is in the 1 to 7 range, not the 0
     * to 6 range getAD's time rules use.
     */
    private int[] getDateTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR); //获取年份
        int month = c.get(Calendar.MONTH) + 1;//月
        int day = c.get(Calendar.DATE); // date是月份中的天数，而day是星期中的天数
        int h = c.get(Calendar.HOUR);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        int day_of_week = c.get(Calendar.DAY_OF_WEEK); //1~7 星期天为1
        return new int[]{year, month, day, h, m, s, day_of_week};
    }

    /**
     * The order of the returned fields is the order getAdByTime compares time-rule rows in: row 0
     * is year, row 1 quarter, row 2 month, row 3 weekday (0 to 6), row 4 day, row 5 hour
     * (24-hour), row 6 minute and row 7 second. For example, month 8 gives quarter (8-1)/3+1 = 3.
     * A serverTime of 0 or less leaves the device clock in place.
     */
    private int[] getDateTime(long serverTime) {
        Calendar c = Calendar.getInstance();
        if (serverTime > 0) {
            c.setTime(new Date(serverTime));
        }
        int year = c.get(Calendar.YEAR); //获取年份
        int month = c.get(Calendar.MONTH) + 1;//月
        int quarter = (month - 1) / 3 + 1;
        int day = c.get(Calendar.DATE); // date是月份中的天数，而day是星期中的天数
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1; //0~6 星期天为0
        return new int[]{year, quarter, month, day_of_week, day, h, m, s};
    }

    /**
     * Returns Calendar's weekday directly, with Sunday as 1 and Saturday as 7.
     */
    private int getWeekInd() {
        Calendar c = Calendar.getInstance();
        int day_of_week = c.get(Calendar.DAY_OF_WEEK); //1~7 星期天为1
        return day_of_week;
    }

    /**
     * Maps the 0 to 6 weekday to its Chinese name. Any other value leaves the empty string.
     */
    private String getWeek() {
        Calendar c = Calendar.getInstance();
        int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1; //0~6 星期天为0
        String week = "";
        switch (day_of_week) {
            case 0:
                week = "星期日";
                break;
            case 1:
                week = "星期一";
                break;
            case 2:
                week = "星期二";
                break;
            case 3:
                week = "星期三";
                break;
            case 4:
                week = "星期四";
                break;
            case 5:
                week = "星期五";
                break;
            case 6:
                week = "星期六";
                break;
        }
        return week;
    }

    /**
     * Reads the integer "data" field from the holiday service. On any failure isHolidayToday stays
     * -1, so the timer asks again next minute.
     */
    private void holidayToday() {
        byte[] data = NetIO.httpConn("http://api.goseek.cn/Tools/holiday");
        if (data != null) {
            String data2Str = new String(data);
            try {
                JSONObject jobj = new JSONObject(data2Str);
                isHolidayToday = jobj.getInt("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 更新规则
     */
    private void updateRule() {
        // A newer server version triggers a fetch. Otherwise the cache is loaded only while cfg is
        // null, so a config already delivered is not sent again every cycle. The server time is
        // refreshed on every run either way.
        TimerTask tt = new TimerTask() {
            public void run() {
                long localtime = getLocalCfgTime();
                long servertime = getServerCfgTime();
                if (servertime > localtime) {
                    getServerCfg();
                } else if (cfg == null) {
                    getLocalCfg();
                }
                updateServerTime();
            }
        };
        Timer timer = new Timer();
        // Each run happens on this Timer's own background thread, first after one second and then
        // every 30 seconds.
        timer.schedule(tt, 1000, 30 * 1000);
    }

    private void updateHolidayAndLocation() {
        TimerTask tt = new TimerTask() {
            public void run() {
                // Each lookup repeats only until its value is known. Once both are set, the task
                // does nothing on later runs.
                if (isHolidayToday == -1) {
                    holidayToday();
                }
                if (location == null) {
                    getLocation();
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(tt, 1000, 60 * 1000);
    }

    /**
     * Returns a bare source index for a tag, or -1 when no source is left. The first call for a
     * tag (index -1) returns the start entry, and each later call is treated as a retry: it steps
     * to the next entry with wraparound and gives -1 once it comes back to the start. For example,
     * with adids [3,10005,7], loop 1 and prevLoopStartInd 1: the first call gives 5 with
     * self-render on, then 7, then 3, then -1.
     */
    public int getAD(int rhid, int adposition) {
        int ret = -1;
        int defAd = rh.defAd;
        int adids[] = getFinalAd(rhid);
        RHInfo rhi = this.rh.getRHInfoByTag(adposition);
        if (rhi != null) {
            // Empty list: from a fresh index of -1, the increment gives 0 and the default source
            // is returned. From 0, it gives 1, which resets to 0 and returns -1.
            if (adids == null || adids.length == 0) {
                rhi.curRuleCfgInd++;
                if (rhi.curRuleCfgInd >= 1) {
                    rhi.curRuleCfgInd = 0;
                } else {
                    ret = defAd;
                }
                Log.v("RHAD", "找不到匹配源，使用缺省源：" + ret);
            } else {
                if (rhi.curRuleCfgInd == -1) { //第一次调用该tag
                    if (loop > 0) {
                        // prevLoopStartInd is static and shared by all tags, so each new tag
                        // starts one position after the previous one and wraps at this list's
                        // length.
                        rhi.curFirstInvokeCfgInd = RhAd.prevLoopStartInd; //起始位置
                        rhi.curRuleCfgInd = RhAd.prevLoopStartInd; //循环下从上一次起始位置开始
                        RhAd.prevLoopStartInd++;
                        if (RhAd.prevLoopStartInd >= adids.length) {
                            RhAd.prevLoopStartInd = 0;
                        }
                        // The shared start may come from a longer list for another rhid, so it is
                        // reset to 0 when it falls outside this list.
                        if (rhi.curRuleCfgInd >= adids.length) {
                            rhi.curRuleCfgInd = 0;
                        }
                    } else {
                        rhi.curRuleCfgInd = 0;
                    }
                    ret = adids[rhi.curRuleCfgInd];
                    // The -1 and -2 entries in the list both mean the default source.
                    if (ret == -1) ret = defAd; //异常防御
                    if (ret == -2) ret = defAd;
                    Log.v("RHAD", "loop=" + loop + " RhAd.curRuleCfgInd=" + rhi.curRuleCfgInd + " RhAd.prevLoopStartInd=" + RhAd.prevLoopStartInd);
                    // Entries of 10000 or more carry the self-render flag. It is removed here and
                    // recorded on the RHInfo.
                    if (ret >= 10000) {
                        ret -= 10000; //10000以上表示自渲染
                        rhi.curRenderSelf = true;
                    }
                    return ret;
                }
                rhi.curRuleCfgInd++;
                if (rhi.curRuleCfgInd >= adids.length) {
                    rhi.curRuleCfgInd = 0;
                }
                ret = adids[rhi.curRuleCfgInd];
                if (ret == -1) ret = defAd; //异常防御
                if (ret == -2) ret = defAd;
                Log.v("RHAD", "调用失败，尝试使用下一个AD源：ret=" + ret + " RhAd.curRuleCfgInd=" + rhi.curRuleCfgInd);
                if (ret >= 10000) {
                    ret -= 10000; //10000以上表示自渲染
                    rhi.curRenderSelf = true;
                } else {
                    rhi.curRenderSelf = false;
                }
                // Only the loop branch records the start position, so with loop > 0, arriving back
                // at it means every entry has been tried once.
                if (rhi.curFirstInvokeCfgInd == rhi.curRuleCfgInd) {
                    ret = -1; //没有可用源，进入跳过逻辑。
                    Log.v("RHAD", "无可用源跳过：" + ret);
                }
            }
        } else {
            // With no RHInfo for the tag, the same stepping runs on static fields in RhAd that all
            // such calls share. Unlike the tag branch, -1 and -2 entries are returned as they are.
            if (adids == null || adids.length == 0) {
                RhAd.curRuleCfgInd++;
                if (RhAd.curRuleCfgInd >= 1) {
                    RhAd.curRuleCfgInd = 0;
                } else {
                    ret = defAd;
                }
                Log.v("RHAD", "找不到匹配源，使用缺省源：" + ret);
            } else {
                if (RhAd.curRuleCfgInd == -1) {
                    if (loop > 0) {
                        RhAd.curFirstInvokeCfgInd = RhAd.prevLoopStartInd; //起始位置
                        RhAd.curRuleCfgInd = RhAd.prevLoopStartInd; //循环下从上一次起始位置开始
                        RhAd.prevLoopStartInd++;
                        if (RhAd.prevLoopStartInd >= adids.length) {
                            RhAd.prevLoopStartInd = 0;
                        }
                        if (RhAd.curRuleCfgInd >= adids.length) {
                            RhAd.curRuleCfgInd = 0;
                        }
                    } else {
                        RhAd.curRuleCfgInd = 0;
                    }
                    Log.v("RHAD", "loop=" + loop + " RhAd.curRuleCfgInd=" + RhAd.curRuleCfgInd + " RhAd.prevLoopStartInd=" + RhAd.prevLoopStartInd);
                    ret = adids[RhAd.curRuleCfgInd];
                    if (ret >= 10000) {
                        ret -= 10000; //10000以上表示自渲染
                        RhAd.curRenderSelf = true;
                    }
                    return ret;
                }
                RhAd.curRuleCfgInd++;
                if (RhAd.curRuleCfgInd >= adids.length) {
                    RhAd.curRuleCfgInd = 0;
                }
                ret = adids[RhAd.curRuleCfgInd];
                Log.v("RHAD", "调用失败，尝试使用下一个AD源：ret=" + ret + " RhAd.curRuleCfgInd=" + RhAd.curRuleCfgInd);
                if (ret >= 10000) {
                    ret -= 10000; //10000以上表示自渲染
                    RhAd.curRenderSelf = true;
                } else {
                    RhAd.curRenderSelf = false;
                }
                if (RhAd.curFirstInvokeCfgInd == RhAd.curRuleCfgInd) {
                    ret = -1; //没有可用源
                    Log.v("RHAD", "无可用源跳过：" + ret);
                }
            }
            return ret;
        }
        return ret;
    }

    /**
     * 获取appInfo appid appName
     */
    private String[][] getAppInfos(JSONObject jobj) {
        String[][] ret = null;
        if (jobj != null) {
            try {
                JSONArray jarr = jobj.getJSONArray("ad");
                ret = new String[jarr.length()][];
                for (int i = 0; i < ret.length; i++) {
                    JSONArray jarr2 = jarr.getJSONArray(i);
                    if (jarr2.length() > 1) {
                        ret[i] = new String[jarr2.length()];
                        for (int j = 0; j < ret[i].length; j++) {
                            ret[i][j] = jarr2.getString(j);
                            if (ret[i][j] == null) {
                                ret[i][j] = "";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Collects element 1 of each "ad" entry. Entries with fewer than two elements leave null.
     */
    private String[] getCpids(JSONObject jobj) {
        String[] ret = null;
        if (jobj != null) {
            try {
                JSONArray jarr = jobj.getJSONArray("ad");
                ret = new String[jarr.length()];
                for (int i = 0; i < ret.length; i++) {
                    if (jarr.getJSONArray(i).length() > 1) {
                        ret[i] = jarr.getJSONArray(i).getString(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Collects element 2 of each "ad" entry. Entries with fewer than three elements leave null.
     */
    private String[] getAppids(JSONObject jobj) {
        String[] ret = null;
        if (jobj != null) {
            try {
                JSONArray jarr = jobj.getJSONArray("ad");
                ret = new String[jarr.length()];
                for (int i = 0; i < ret.length; i++) {
                    if (jarr.getJSONArray(i) == null) continue;
                    if (jarr.getJSONArray(i).length() > 2) {
                        JSONArray tmp = jarr.getJSONArray(i);
                        if (tmp != null) {
                            ret[i] = tmp.getString(2);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Collects element 3 of each "ad" entry. Entries with fewer than four elements leave null.
     */
    private String[] getAppNames(JSONObject jobj) {
        String[] ret = null;
        if (jobj != null) {
            try {
                JSONArray jarr = jobj.getJSONArray("ad");
                ret = new String[jarr.length()];
                for (int i = 0; i < ret.length; i++) {
                    if (jarr.getJSONArray(i).length() > 3) {
                        ret[i] = jarr.getJSONArray(i).getString(3);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Element 0 of each rule entry is a list of rhids, and -1 matches any rhid. For example, with
     * entries for [-1], [2,4] and [5], rhid 4 gives [0,1], in config order. A parse failure keeps
     * the indices found so far, and a null cfg gives an empty array.
     */
    private int[] getCfgIndByTypeAndRhid(String type, int rhid) {
        List<Integer> vec = new LinkedList<Integer>();
        if (cfg != null) {
            try {
                JSONArray jarr = cfg.getJSONArray(type);
                for (int i = 0; i < jarr.length(); i++) {
                    JSONArray jarr2 = jarr.getJSONArray(i).getJSONArray(0);
                    for (int j = 0; j < jarr2.length(); j++) {
                        int isThisRhid = jarr2.getInt(j);
                        if (isThisRhid == -1 || isThisRhid == rhid) {
                            vec.add(i); //配到了，退出
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int[] ret = new int[vec.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = vec.get(i);
        }
        return ret;
    }

    /**
     * Each string becomes a [from, to] pair. For example, "1-3" gives [1,3], "-5" splits into ""
     * and "5", which gives [-1,5], and "8-" gives [8,-1]. The single codes -1, -2, -3, -4 and
     * -100 give a pair holding the code twice.
     */
    private int[][] getCfgTimeRegion(int ind, int rhid) {
        int[][] ret = null;
        List<Integer> vec = new LinkedList<Integer>();
        if (cfg != null) {
            try {
                // In a time entry, element 1 holds the render flags, element 2 the range strings
                // and element 3 the source list.
                JSONArray jarr = cfg.getJSONArray("time").getJSONArray(ind).getJSONArray(2);
                if (jarr != null) {
                    int sz = jarr.length();
                    if (sz > 0) {
                        ret = new int[jarr.length()][2];
                        for (int i = 0; i < jarr.length(); i++) {
                            String sf = jarr.getString(i); //1-3 14
                            if (sf == null) sf = "-100";
                            if (sf.equals("-1") || sf.equals("-2") || sf.equals("-3") || sf.equals("-4") || sf.equals("-100")) {
                                int d = Integer.valueOf(sf);
                                ret[i][0] = d;
                                ret[i][1] = d;
                                continue;
                            }
                            // The -1 limit keeps trailing empty parts, so "8-" still gives two
                            // parts. A string such as "1-2-3" uses only the first two parts.
                            String[] sfs = sf.split("-", -1);
                            if (sfs.length >= 2) {
                                try {
                                    if (sfs[0].length() == 0) {
                                        sfs[0] = "-1";//面版没有写起始，-1，表示最小值。
                                    }
                                    if (sfs[1].length() == 0) {
                                        sfs[1] = "-1";//面版没有写终止，-1，表示最大值。
                                    }
                                    int d0 = Integer.valueOf(sfs[0]);
                                    int d1 = Integer.valueOf(sfs[1]);
                                    ret[i][0] = d0;
                                    ret[i][1] = d1;
                                } catch (Exception e) {
                                    // -100 fails every comparison in getAdByTime, so an unparsable
                                    // range makes its entry unmatchable.
                                    ret[i][0] = -100;
                                    ret[i][1] = -100;//对应星期 月 这样的不会匹配
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e("RHAD", "时段配置格式异常");
                                ret[i][0] = -100;
                                ret[i][1] = -100;//无效值 不匹配
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Takes the first time entry for this rhid whose ranges all accept the current server time.
     * Its source list is returned with the self-render flag added. If no entry matches, the result
     * is null.
     */
    private int[] getAdByTime(int rhid) {
        int[] ret = null;
        boolean matchOk = true;
        int finalCfgInd = -1;
        int cfgInd = -1;
        if (cfg != null) {
            try {
                // serverTime is still 0 until the first updateServerTime run, so the device clock
                // is used until then.
                if (serverTime == 0) {
                    serverTime = System.currentTimeMillis();
                }
                int[] now = getDateTime(serverTime);//返回值int [] {year, quarter, month, day_of_week, day, h, m, s};
                int[] cfgList = getCfgIndByTypeAndRhid("time", rhid);
                if (cfgList != null) {
                    for (int i = 0; i < cfgList.length; i++) {
                        cfgInd = cfgList[i];
                        if (cfgInd < 0) {
                            matchOk = false;
                            continue;
                        }
                        int[][] timeRegion = getCfgTimeRegion(cfgInd, rhid);
                        if (timeRegion != null) {
                            // A range list shorter than the eight time fields throws on the
                            // missing row. The catch then keeps the entry being checked, as long
                            // as the rows before it matched. For example, with only year and
                            // quarter ranges, both matching, that entry is chosen.
                            for (int ii = 0; ii < now.length; ii++) { //now只取到s 没有取毫秒。
                                //匹配的前提是rhid已经匹配，即包含了rhid，我们只需要判断这个索引对不对即可。
                                int a = timeRegion[ii][0];
                                int b = timeRegion[ii][1];
                                int value = now[ii];
                                matchOk = true;
                                // -1 leaves that end open, so [-1,-1] accepts any value for this
                                // field, and -100 rejects it.
                                if (a == -1 && b == -1) {
                                    matchOk = true;
                                } else if (a == -100 || b == -100) {
                                    matchOk = false;
                                    break;
                                } else if ((a != -1 && value < a) || (b != -1 && value > b)) {
                                    matchOk = false;
                                    break;
                                }
                            }
                            Log.v(null, "wtf?");
                            if (matchOk) {
                                // Rows after the eighth hold special codes. -2 needs
                                // isHolidayToday above 0, -3 needs month 3 and a day of 15 or
                                // less, and -4 needs an hour of 19 or later or 6 or earlier. Any
                                // other code passes.
                                for (int ii = now.length; ii < timeRegion.length; ii++) { //查看节假日等特殊情况。
                                    int a = timeRegion[ii][0];
                                    int b = timeRegion[ii][1];
                                    matchOk = true;
                                    if (a == -1) { //全部匹配
                                        matchOk = true;
                                    } else if (a == -2) { //必须是假日
                                        if (isHolidayToday <= 0) {
                                            matchOk = false;
                                            break;
                                        }
                                    } else if (a == -3) { //三月十五号
                                        if (now[2] != 3 || now[4] > 15) {
                                            matchOk = false;
                                            break;
                                        }
                                    } else if (a == -4) { //19:00-6:00
                                        if (now[5] < 19 && now[5] > 6) {
                                            matchOk = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The first matching entry in config order wins, and later entries are
                            // not checked.
                            if (matchOk) {
                                finalCfgInd = cfgInd;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                //时段配置项不足时，以当前已匹配的时段为准
                finalCfgInd = cfgInd;
            }
        }
        //使用最终的时间规则匹配
        if (matchOk && finalCfgInd >= 0) {
            try {
                JSONArray jarr = cfg.getJSONArray("time");
                JSONArray jarr2 = jarr.getJSONArray(finalCfgInd).getJSONArray(3);
                if (jarr2 != null) {
                    int sz = jarr2.length();
                    ret = new int[sz];
                    for (int i = 0; i < ret.length; i++) {//转标准Ad源集合
                        ret[i] = jarr2.getInt(i);
                    }
                    JSONArray jarr3 = jarr.getJSONArray(finalCfgInd).getJSONArray(1);
                    // A leading -1 expands to every source index in rh.rh, and the first render
                    // flag applies to all of them. For example, three sources with the flag true
                    // give [10000,10001,10002].
                    if (ret.length > 0 && ret[0] == -1) { //-1 表示使用全部源
                        boolean r = jarr3.getBoolean(0);
                        ret = new int[this.rh.rh.length];
                        for (int i = 0; i < ret.length; i++) {
                            ret[i] = i;
                            ret[i] += r ? 10000 : 0;
                        }
                    } else { //找标准源 标准源 渲染属性
                        // The flags apply by position, and sources beyond the flag list stay
                        // unflagged. For example, [4,-2,6] with flags [true,false] and defAd 1
                        // gives [10004,1,6].
                        for (int i = 0; i < jarr3.length(); i++) {//加渲染位 1表示自家渲染
                            if (i < ret.length) {
                                boolean r = jarr3.getBoolean(i);
                                if (ret[i] == -2) ret[i] = this.rh.defAd; //兼容防止匹配后的源-2
                                ret[i] = ret[i] + (r ? 10000 : 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Takes the first "area" entry whose region list holds "-1" or a string found inside location.
     * While location is null, only "-1" matches. The result takes the same form as in getAdByTime.
     */
    private int[] getAdByLocation(int rhid) {
        int[] ret = null;
        if (cfg != null) {
            try {
                JSONArray jarr = cfg.getJSONArray("area");
                int tarInd = -1;
                for (int i = 0; i < jarr.length(); i++) {
                    JSONArray jarr2 = jarr.getJSONArray(i).getJSONArray(2);
                    for (int ii = 0; ii < jarr2.length(); ii++) {
                        String regionIt = jarr2.getString(ii); //"-1"全部
                        if (regionIt != null && regionIt.length() > 0) {
                            if (regionIt.equals("-1") || (location != null && location.indexOf(regionIt) >= 0)) {
                                tarInd = i;
                                break;
                            }
                        }
                    }
                    if (tarInd >= 0) break; //匹配一个就退出
                }
                if (tarInd >= 0) {
                    JSONArray jarr3 = jarr.getJSONArray(tarInd).getJSONArray(3);
                    int sz = jarr3.length();
                    ret = new int[sz];
                    for (int i = 0; i < jarr3.length(); i++) {//转标准Ad源集合
                        ret[i] = jarr3.getInt(i);
                    }
                    JSONArray jarr4 = jarr.getJSONArray(tarInd).getJSONArray(1);
                    if (ret.length > 0 && ret[0] == -1) {
                        boolean r0 = jarr4.getBoolean(0);
                        ret = new int[this.rh.rh.length];
                        for (int i = 0; i < ret.length; i++) {
                            ret[i] = i;
                            ret[i] += r0 ? 10000 : 0;
                        }
                    } else {
                        for (int i = 0; i < jarr4.length(); i++) {//加渲染位 1表示自家渲染
                            if (i < ret.length) {
                                boolean r = jarr4.getBoolean(i);
                                if (ret[i] == -2) ret[i] = this.rh.defAd; //兼容防止匹配后的源-2
                                ret[i] = ret[i] + (r ? 10000 : 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Takes the first "channel" entry whose list holds "-1", "-2" or a substring of rh.channel.
     * For example, entry "ch" matches channel "ch01". It returns null when rh.channel is null.
     */
    private int[] getAdByChannel(int rhid) {
        int[] ret = null;
        if (cfg != null && rh != null && rh.channel != null) {
            try {
                JSONArray jarr = cfg.getJSONArray("channel");
                int tarInd = -1;
                for (int i = 0; i < jarr.length(); i++) {
                    JSONArray jarr2 = jarr.getJSONArray(i).getJSONArray(2);
                    for (int ii = 0; ii < jarr2.length(); ii++) {
                        String regionIt = jarr2.getString(ii); //"-1"全部
                        if (regionIt.equals("-1") || regionIt.equals("-2") || rh.channel.indexOf(regionIt) >= 0) {
                            tarInd = i;
                            break;
                        }
                    }
                    if (tarInd >= 0) break; //匹配一个就退出
                }
                if (tarInd >= 0) {
                    JSONArray jarr3 = jarr.getJSONArray(tarInd).getJSONArray(3);
                    ret = new int[jarr3.length()];
                    for (int i = 0; i < jarr3.length(); i++) {//转标准Ad源集合
                        ret[i] = jarr3.getInt(i);
                    }
                    JSONArray jarr4 = jarr.getJSONArray(tarInd).getJSONArray(1);
                    // An empty source list throws here, and the catch returns the empty array
                    // already allocated.
                    if (ret[0] == -1) {
                        boolean r1 = jarr4.getBoolean(0);
                        ret = new int[this.rh.rh.length];
                        for (int i = 0; i < ret.length; i++) {
                            ret[i] = i;
                            ret[i] += r1 ? 10000 : 0;
                        }
                    } else {
                        for (int i = 0; i < jarr4.length(); i++) {
                            if (i < ret.length) {//加渲染位 1表示自家渲染
                                boolean r = jarr4.getBoolean(i);
                                if (ret[i] == -2) ret[i] = this.rh.defAd; //兼容防止匹配后的源-2
                                ret[i] = ret[i] + (r ? 10000 : 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * If any of the three rules gives no list, the result is null and getAD uses the default.
     * Entries are compared position by position, up to the shortest list, with the render flag
     * removed, so the result holds bare source indices. For example, time [10001,2], area [1,2]
     * and channel [10001,2] give [1,2].
     */
    private int[] getFinalAd(int rhid) {
        int[] ret = null;
        int[] timeAds = getAdByTime(rhid);
        int[] areaAds = getAdByLocation(rhid);
        int[] channelAds = getAdByChannel(rhid);
        if (timeAds == null || areaAds == null || channelAds == null) return ret;
        // 取三种规则的交集
        List<Integer> ll = new LinkedList<Integer>();
        for(int i = 0; i < timeAds.length && i < areaAds.length && i < channelAds.length; i++) {

            // Entries are compared after removing the self-render flag. A source counts only when
            // all three lists hold it at the same position.
            int timeAd = timeAds[i] >= 10000 ? timeAds[i] - 10000 : timeAds[i];
            int areaAd = areaAds[i] >= 10000 ? areaAds[i] - 10000 : areaAds[i];
            int channelAd = channelAds[i] >= 10000 ? channelAds[i] - 10000 : channelAds[i];
            if(timeAd == areaAd && timeAd == channelAd) {
                ll.add(channelAd);
            }
        }
        int[] successCounts = new int[ll.size()];
        // 交集针对次数剔除的问题，写在这里。
        for (int i = 0; i < ll.size(); i++) {
            int ad = ll.get(i);
            int ad1 = ad;
            // 渲染标志 10000
            if (ad >= 10000) {
                ad1 -= 10000; //回原值
            }
            // A type of -1 means rh has no type for this rhid and source, and the count is taken
            // as 0.
            int type = this.rh.getTypeByRhIdAndAdChannel(rhid, ad1);
            if(type == -1){
                successCounts[i] = 0;
            }else{
                successCounts[i] = this.rh.getAdInvokeSuccessCount(ad1, type); //获取AD的成功次数
            }
            // A reward video source with more than 5 successful calls is dropped from the list. The
            // index steps back so the entry moved into its place is still checked.
            if (type == RhAd.AD_TYPE_REWARDVIDEO) { //该类型成功超过5次后剔除
                if (successCounts[i] > 5) {
                    ll.remove(i); i--;
                }
            }
        }
        ret = new int[ll.size()];
        for (int i = 0; i < ret.length; i++) {//转标准Ad源集合
            ret[i] = ll.get(i);
        }
        return ret;
    }

    /**
     * Copies each "rhadids" entry into rh.rhadids as a string row. An empty array leaves the old
     * table, and a parse failure leaves the rows filled so far.
     */
    private void getRhAdIds(JSONObject jobj) {
        if (jobj != null && rh != null) {
            try {
                JSONArray jarr = jobj.getJSONArray("rhadids");
                int sz = jarr.length();
                if (sz > 0) {
                    rh.rhadids = new String[sz][];
                    for (int i = 0; i < sz; i++) {
                        JSONArray jarrChild = jarr.getJSONArray(i);
                        if (jarrChild != null) {
                            rh.rhadids[i] = new String[jarrChild.length()];
                            for (int j = 0; j < rh.rhadids[i].length; j++) {
                                rh.rhadids[i][j] = jarr.getJSONArray(i).getString(j);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the three-level "adids" array into rh.adids. An empty top-level array leaves the old
     * table in place.
     */
    private void getAdIds(JSONObject jobj) {
        if (jobj != null && rh != null) {
            try {
                JSONArray jarr = jobj.getJSONArray("adids");
                int sz = jarr.length();
                if (sz > 0) {
                    rh.adids = new String[sz][][];
                    for (int i = 0; i < sz; i++) {
                        JSONArray jarrChild1 = jarr.getJSONArray(i);
                        if (jarrChild1 != null) {
                            int sz1 = jarrChild1.length();
                            if (sz1 > 0) {
                                rh.adids[i] = new String[sz1][];
                                for (int j = 0; j < sz1; j++) {
                                    JSONArray jarrChild = jarrChild1.getJSONArray(j);
                                    if (jarrChild != null) {
                                        int sz2 = jarrChild.length();
                                        rh.adids[i][j] = new String[sz2];
                                        for (int k = 0; k < sz2; k++) {
                                            rh.adids[i][j][k] = jarr.getJSONArray(i).getJSONArray(j).getString(k);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes "defAd" to rh. A missing key leaves the previous default unchanged.
     */
    private void setDefAdId(JSONObject jobj) {
        if (jobj != null && rh != null) {
            try {
                int defad = jobj.getInt("defAd");
                this.rh.setDefAd(defad);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing or invalid "loop" key keeps the previous value, which starts at 0.
     */
    public int getIsLoop(JSONObject jobj) {
        if (jobj != null && rh != null) {
            try {
                loop = jobj.getInt("loop");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loop;
    }

    /**
     * A missing key keeps the previous interval, which starts at 0 seconds.
     */
    private int getAdIntervalCfg(JSONObject jobj) {
        if (jobj != null && rh != null) {
            try {
                if (jobj.has("adIntervalSecond")) {
                    adIntervalSecond = jobj.getInt("adIntervalSecond");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return adIntervalSecond;
    }

    /**
     * Copies the three-level int array "rhadNative" and always assigns the result to
     * rh.nativeTypes. A missing key therefore sets it to null, and a parse failure leaves a partly
     * filled array.
     */
    private int[][][] setNativeTypes(JSONObject jobj) {
        int[][][] ret = null;
        if (jobj != null) {
            try {
                JSONArray jarr = jobj.getJSONArray("rhadNative");
                int sz = jarr.length();
                ret = new int[sz][][];
                for (int i = 0; i < ret.length; i++) {
                    JSONArray jarrChild1 = jarr.getJSONArray(i);
                    ret[i] = new int[jarrChild1.length()][];
                    for (int j = 0; j < ret[i].length; j++) {
                        JSONArray jarrChild = jarrChild1.getJSONArray(j);
                        ret[i][j] = new int[jarrChild.length()];
                        for (int k = 0; k < ret[i][j].length; k++) {
                            ret[i][j][k] = jarrChild.getInt(k);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (rh != null) rh.nativeTypes = ret; //配置下来后，设置到rh里面
        return ret;
    }

    /**
     * Closes the gate and schedules one task that reopens it after adIntervalSecond seconds. For
     * example, 30 gives a delay of 30000 ms. A negative interval makes Timer.schedule throw.
     */
    public void resetTimerAdInterval() {
        adIntervalOK = false;
        // The earlier timer and task are cancelled first, so only the most recent reset can reopen
        // the gate.
        if (timerAdInterval != null) {
            timerAdInterval.cancel();
            timerAdInterval = null;
        }
        if (ttAdInterval != null) {
            ttAdInterval.cancel();
            ttAdInterval = null;
        }
        timerAdInterval = new Timer();
        ttAdInterval = new TimerTask() {
            public void run() {
                adIntervalOK = true;
            }
        };
        int adint = adIntervalSecond * 1000;
        timerAdInterval.schedule(ttAdInterval, adint);
    }
}
