/*
 * Routes ad requests across seven ad-network adapters that are loaded by reflection, and shows
 * each ad in one shared floating-window container. A caller builds RH, sets adids and rhadids (and
 * optionally the listener and defAd), then calls initSdks before showing anything. showADByRHAdId
 * creates an RHInfo on the UI thread, asks Rule for a channel, resolves the type and index from
 * the id tables, and passes them to showAD, which invokes the adapter. Adapters reply through
 * adHandler, which matches msg.arg2 to an RHInfo, retries on error, notifies the listener, and
 * keeps daily success counts in SharedPreferences. Request state lives both in each RHInfo and in
 * static fields on RhAd.
 */
package com.elvilia.l.qabmgr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.android.permission.FloatWindowManager;
import com.elvilia.l.rhad.RhAd;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;

/**
 * 广告联盟管理类
 */
public class RH {
    public static String host = "http://203.0.113.1:19800/";
    /**
     * rh广告id配置
     */
    public String[][] rhadids;
    /**
     * 各广告配置
     */
    public String[][][] adids;
    /**
     * Per-channel, per-type, per-index table; showAD does not read it and instead takes native
     * types from the rhadNative array in rule.cfg.
     */
    public int[][][] nativeTypes;//原生广告配置

    public static final int APP_INFO_APPID=0;
    public static final int APP_INFO_NAME=1;
    public static final int APP_INFO_PACKAGENAME=2;
    private String[][] appInfos;//app等信息

    /**
     * Channel that showAD falls back to when it is given -1, for example when showADByProviderAdId
     * finds no match.
     */
    public int defAd = 0;
    /**
     * These values index clsUri, rh and the first dimension of adids, so their order must stay
     * aligned with clsUri.
     */
    public static final int AD_CSJ = 0;
    public static final int AD_JDT = 1;
    public static final int AD_OPPO = 2;
    public static final int AD_VIVO = 3;
    public static final int AD_JF = 4;
    public static final int AD_SELF = 5;
    public static final int AD_JCSJ = 6;

    /**
     * The constructor points all five containers at the same floating view, so every ad type
     * renders into one ViewGroup.
     */
    protected ViewGroup splashViewGroup;
    protected ViewGroup bannerViewGroup;
    protected ViewGroup interstitialViewGroup;
    protected ViewGroup rewardVideoViewGroup;
    protected ViewGroup nativeViewGroup;

    /**
     * One adapter slot per channel constant; a slot stays null until initSdk builds it, and showAD
     * reports an error for null slots.
     */
    RhAd[] rh;

    Rule rule;
    RHListener listener;

    Random random = new Random();//随机数

    /**
     * Position i must name the adapter class for channel constant i, because initSdk loads
     * clsUri[ad] into rh[ad].
     */
    private final String[] clsUri = {//按照常量顺序 广告类列表
            "com.elvilia.l.csj.CSJ",
            "com.elvilia.l.jdt.JDT",
            "com.elvilia.l.oppo.OPPO",
            "com.elvilia.l.vivo.VIVO",
            "com.elvilia.l.jf.JF",
            "com.elvilia.l.self.SELF",
            "com.elvilia.l.jcsj.JCSJ"
    };

    String cpid;
    String appid;
    String appname;
    String channel;

    Activity activity;

    /**
     * Equals the seven entries of clsUri and sizes rh, so initSdks needs at least this many rows.
     */
    final int sdkNum = clsUri.length;//sdk数量

    /**
     * 构造方法，所有类型的广告都使用悬浮窗的视图作为容器
     */
    public RH(Activity activity, String cpid, String appid, String channel){
        this.activity = activity;
        // NetIO keeps the activity in a static field, so the most recently constructed RH decides
        // which activity it holds.
        NetIO.activity = this.activity;

        FloatWindowManager manager = FloatWindowManager.getInstance();
        // The floating window is requested first; element 0 of getFloatView() is then taken as the
        // one container for all ads.
        manager.applyOrShowFloatWindow(this.activity);
        ViewGroup viewGroup = (ViewGroup) FloatWindowManager.getInstance().getFloatView().get(0);
        // Any views left in the shared floating view are cleared before it is reused as the ad
        // container.
        viewGroup.removeAllViews();
        this.splashViewGroup = viewGroup;
        this.bannerViewGroup = viewGroup;
        this.interstitialViewGroup = viewGroup;
        this.rewardVideoViewGroup = viewGroup;
        this.nativeViewGroup = viewGroup;

        this.cpid = cpid;
        this.appid = appid;
        this.channel = channel;

        // The app name comes from the device, not from the constructor arguments.
        appname = DeviceInfo.getAppName(activity);

        rh = new RhAd[sdkNum];

        // Rule is created last and receives this manager; its getAD, cfg and adIntervalOK are read
        // on every request.
        rule = new Rule(this);
    }

    public void setListener(RHListener listener) {
        this.listener = listener;
    }

    public void setDefAd(int defAd) {
        this.defAd = defAd;
    }

    public void setAdids(String[][][] adids) {
        this.adids = adids;
    }

    public void setRhAdIds(String[][] rhadids) {
        this.rhadids = rhadids;
    }

    /**
     * 初始化sdk
     * @param sdkInfos 广告初始化信息，每项至少4个元素
     */
    public void initSdks(String[][] sdkInfos) {
        //公用参数初始化检查
        if (sdkInfos == null || sdkInfos.length < rh.length) {
            // A table shorter than the channel count aborts initialisation for every channel,
            // leaving all rh slots null.
            Log.w("RHAD", "缺少初始化参数");
            return;
        }
        for (int i = 0; i < rh.length; i++) {
            // Rows that are null or have fewer than four elements are skipped, so that channel's
            // slot stays null.
            if (sdkInfos[i] == null || sdkInfos[i].length<4) {
                continue;
            }

            // Row layout: column 1 is cpid, column 2 is appId and column 3 is channel; row index i
            // selects the channel constant.
            String platform = sdkInfos[i][0];
            String cpid = sdkInfos[i][1];
            String appId = sdkInfos[i][2];
            String channel = sdkInfos[i][3];

            if(appId != null){
                // The argument order differs from the row order: initSdk takes appid, channel and
                // cpid.
                initSdk(i, appId, channel, cpid);
            }else {
                Log.w("RHAD", i+" appid配置数量不匹配");
            }
        }
    }

    /**
     * 初始化sdk
     * @param ad 广告渠道常量
     * @param appid appid
     */
    private void initSdk(int ad, String appid, String channel, String cpid) {
        try {
            // ad must be below clsUri.length; an out-of-range value throws and is swallowed by the
            // catch below.
            if(clsUri!=null && clsUri[ad].length() > 0){
                // If the adapter class is not in the build, Class.forName throws
                // ClassNotFoundException, which is caught and leaves rh[ad] null.
                Class cls = Class.forName(clsUri[ad]);
                if(cls != null){
                    // Only AD_SELF's constructor also takes the cpid.
                    if(ad == AD_SELF){
                        rh[ad] = (RhAd)makeByConstructor(cls, new Class[]{Activity.class, String.class, String.class, String.class}, new Object[]{this.activity, appid, channel, cpid});
                    }else {
                        rh[ad] = (RhAd)makeByConstructor(cls, new Class[]{Activity.class, String.class, String.class}, new Object[]{this.activity, appid, channel});
                    }
                    // makeByConstructor returns null on reflective failure, so the handler is
                    // attached only to adapters that were actually built.
                    if(rh[ad] != null){
                        // Every adapter shares adHandler, so all of their callbacks arrive on the
                        // same Handler.
                        rh[ad].setHandler(adHandler);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Object makeByConstructor(Class cls, Class[] declaredTypes,
                                     Object[] initargs) {
        try {
            // getDeclaredConstructor needs an exact parameter-type match and, together with
            // setAccessible, also reaches non-public constructors.
            Constructor constructor = cls.getDeclaredConstructor(declaredTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(initargs);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            e.getCause().printStackTrace();
            System.out.println(e.getMessage());
            System.out.println(e.getLocalizedMessage());
            e.getTargetException().printStackTrace();
        }
        // Every caught reflective failure ends here, so callers must treat null as a failed
        // instantiation.
        return null;
    }

    public void changeObjField(Object o, String field, Object value) {
        try {
            // getField finds only public fields, inherited ones included; a missing field or a
            // type mismatch is only printed.
            Field f = o.getClass().getField(field);
            f.set(o, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据uuid获取rhinfo
     */
    public RHInfo getRHInfoByTag(int tag) {
        // Linear scan that returns the first RHInfo with a matching uuid; it returns null once
        // CLOSE or BREAK has removed the entry.
        for (int i = 0; i < listRhInfo.size(); i++) {
            if (listRhInfo.get(i).uuid == tag) {
                return listRhInfo.get(i);
            }
        }
        return null;
    }

    /**
     * One entry is added per request, and removal happens only in adHandler's CLOSE and BREAK cases.
     */
    public ArrayList<RHInfo> listRhInfo = new ArrayList<RHInfo>(2);

    public RHInfo makeRHInfo() {
        // The entry is registered before its uuid is used, because showAD and adHandler find
        // requests only through listRhInfo.
        RHInfo rhInfo = new RHInfo();
        listRhInfo.add(rhInfo);
        return rhInfo;
    }

    /**
     *
     * @param curRhAd 渠道常量
     * @param curRhAdType 广告类型常量
     * @param curRhAdInd 广告配置序号
     */
    private void showAD(int curRhAd, int curRhAdType, int curRhAdInd,
                        int uuid) {
        // Each -1 is replaced by a default; for example (-1, -1, -1) becomes channel defAd, a
        // banner, and configuration index 0.
        if (curRhAd == -1) {
            curRhAd = defAd;
        }
        if (curRhAdType == -1) {
            curRhAdType = RhAd.AD_TYPE_BANNER;
        }
        if (curRhAdInd == -1) {
            curRhAdInd = 0;
        }
        if (rh[curRhAd] != null) {
            // The native type is read from rhadNative[channel][type][index] in the rule config and
            // is -1 when that entry is missing.
            int nativeType = getNativeType(curRhAd, curRhAdType, curRhAdInd);//从配置获取原生广告类型
            rh[curRhAd].setNativeType(nativeType);

            RHInfo rhInfo = getRHInfoByTag(uuid);
            if (rhInfo != null) {
                rhInfo.nativeType = nativeType;
                // Each attempt for a request is recorded, so a retry on another channel counts its
                // success there. Without an RHInfo the static RhAd fields are used instead.
                rhInfo.curRhAd = curRhAd;
                rhInfo.curRhAdType = curRhAdType;
                rhInfo.curRhAdInd = curRhAdInd;
                rh[curRhAd].setCTag(uuid);
            } else {
                // The static fields are filled only while unset, so requests without an RHInfo
                // keep their first attempt until resetCurRhAll.
                if (RhAd.curRhAd == -1) {
                    RhAd.curRhAd = curRhAd;
                    RhAd.curRhAdType = curRhAdType;
                    RhAd.curRhAdInd = curRhAdInd;
                }
            }
            // The provider ad id is taken from adids[channel][type][index]; a type outside these
            // five cases makes no adapter call.
            switch (curRhAdType) {
                case RhAd.AD_TYPE_BANNER:
                    rh[curRhAd].banner(adids[curRhAd][curRhAdType][curRhAdInd], bannerViewGroup, uuid);
                    break;
                case RhAd.AD_TYPE_INTERSTITIAL:
                    rh[curRhAd].interstitial(adids[curRhAd][curRhAdType][curRhAdInd], interstitialViewGroup, uuid);
                    break;
                case RhAd.AD_TYPE_REWARDVIDEO:
                    rh[curRhAd].rewardVideo(adids[curRhAd][curRhAdType][curRhAdInd], rewardVideoViewGroup, uuid);
                    break;
                case RhAd.AD_TYPE_NATIVE:
                    // Native ads also receive the type constant as a string.
                    rh[curRhAd].nativeAd(curRhAdType + "", adids[curRhAd][curRhAdType][curRhAdInd], nativeViewGroup, uuid);
                break;
                case RhAd.AD_TYPE_SPLASH:
                    rh[curRhAd].splash(adids[curRhAd][curRhAdType][curRhAdInd], splashViewGroup, uuid);
                    break;
            }
        } else {
            Log.w("RHAD", curRhAd + " 为空，未初始化");
            // The error goes back through adHandler's ERROR case, which retries this uuid via
            // forceShowADByRHAdId.
            RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_ERROR, 0, uuid, curRhAd + " 为空，未初始化");
        }
    }

    /**
     * 移除所有渠道的广告
     * @param tag
     */
    public void removeOtherAd(int tag) {
        // Each initialised adapter gets removeAd with the value passed in; forceShowADByRHAdId
        // passes the resolved ad type here.
        for (int i = 0; i < rh.length; i++) {
            if (rh[i] != null) {
                rh[i].removeAd(tag);
            }
        }
    }

    /**
     * 通过各渠道的广告id展示广告
     */
    public void showADByProviderAdId(String appid) {
        // The search runs channel, then type, then index, and stops at the first match. For
        // example, if the id sits only at adids[2][1][0], it shows channel 2, type 1, index 0.
        int ad = -1;
        int type = -1;
        int ind = -1;
        for (int i = 0; i < adids.length; i++) {
            for (int j = 0; j < adids[i].length; j++) {
                boolean isBreak = false;
                for (int k = 0; k < adids[i][j].length; k++) {
                    if (appid.equals(adids[i][j][k])) {
                        ad = i;
                        type = j;
                        ind = k;
                        isBreak = true;
                        break;
                    }
                }
                if (isBreak) {
                    break;
                }
            }
            if (ad != -1) {
                break;
            }
        }
        // A new RHInfo is created for each call, and this path stays on the caller's thread,
        // unlike showADByRHAdId.
        showAD(ad, type, ind, makeRHInfo().uuid);
    }

    /**
     * 通过rh广告id展示广告
     */
    public void showADByRHAdId(final int aid) {
        // Without an activity, nothing is shown and no callback is sent.
        if (activity != null) {
            // The RHInfo is created and the adapter is invoked on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RHInfo rhInfo = makeRHInfo();
                    rhInfo.curRhAdId = aid;
                    Log.v("RHAD", "showADByRHAdId tag:"+rhInfo.uuid);
                    // Missing id tables end the request with BREAK, so the listener receives
                    // cancel and the RHInfo is removed.
                    if(rhadids == null || rhadids.length == 0 || adids == null || adids.length == 0){
                        RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_BREAK, 0, rhInfo.uuid, "可能未获取到数据，缺少必要参数：ad="+ RhAd.curRhAd+",type="+ RhAd.curRhAdType+",ind="+ RhAd.curRhAdInd);
                        return;
                    }
                    forceShowADByRHAdId(aid, rhInfo.uuid);
                }
            });
        }
    }

    private void forceShowADByRHAdId(int aid, int uuid) {
        // Rule picks the channel for this uuid; -1 means no channel applies and leads to BREAK
        // below.
        int ad = rule.getAD(aid, uuid);//获取对应的渠道
        if (ad != -1 && aid != -1) {
            // The type is the first type row of adids[ad] that contains any id listed in
            // rhadids[aid], or -1 if none does.
            int type = getTypeByRhIdAndAdChannel(aid, ad);//获取广告类型id
            removeOtherAd(type);//隐藏无关广告
            // The fallback is rhadDefaultType[aid], which defaults to 0 when missing, so the
            // second check only rejects a negative configured value.
            if (type < 0) {
                type = getDefaultAdType(aid);
            }
            if (type < 0) {
                Log.e("RHAD", "type异常，type="+type);
                RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_BREAK, 0, uuid, "获取type类型错误：ad=" + ad + ",type=" + type);
            } else {
                // A random index among all matching entries is used; no match becomes 0.
                int ind = getInd(aid, ad, type);//获取配置id
                if (ind < 0) {
                    ind = 0;
                }
                if (ad >= 0 && ad < adids.length && ind >= 0) {
                    // Banners ignore the interval limit, but other types end with BREAK while
                    // rule.adIntervalOK is false.
                    if (type != RhAd.AD_TYPE_BANNER && !rule.adIntervalOK) {
                        Log.e("RHAD", "配置时间间隔限制，不弹出广告，跳过。");
                        RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_BREAK, 0, uuid, "时间间隔限制，不弹出广告。");
                    } else {
                        RHInfo rhInfo = getRHInfoByTag(uuid);//获取本次调用的rhinfo
                        if (rhInfo != null) {
                            // Only the first channel tried for a request is recorded; retries
                            // through the ERROR case do not overwrite it.
                            if (rhInfo.curFirstInvokeAd == -1) {
                                rhInfo.curFirstInvokeAd = ad;
                            }
                        } else {
                            if (RhAd.curFirstInvokeAd == -1) {
                                RhAd.curFirstInvokeAd = ad;
                            }
                        }
                        Log.v("RHAD", "ad=" +ad + " type=" + type + " ind=" + ind);
                        // The static curRhAdId is also set, for code that reads RhAd directly
                        // rather than the RHInfo.
                        RhAd.curRhAdId = aid;
                        if (rhInfo != null) {
                            rhInfo.curRhAdId = aid;
                        }
                        showAD(ad, type, ind, uuid);//展示
                    }
                } else {
                    Log.e("RHAD", "规则异常，出现ad=" + ad+",type="+type+",ind="+ind);
                    RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_BREAK, 0, uuid, "没有符合的策略，跳过：ad=" + ad + ",type=" + type + ",ind=" + ind);
                }
            }
        } else {
            Log.e("RHAD", "forceShowADByRHAdId getAD ad=" + ad);
            RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_BREAK, 0, uuid, "没有符合的策略，跳过：ad=" + ad);
        }
    }

    /**
     * 重置渠道信息
     */
    private void resetAllAd() {
        for (RhAd rhAd : rh) {
            if(rhAd != null){
                rhAd.reset();
            }
        }
    }

    /**
     * 获取广告渠道的常量值
     * @param aid rh广告id
     * @param index 小于0时随机选取
     * @return 第一位 渠道常量 第二位 广告类型常量 第三位 配置序号
     */
    public int[] getAdTypeIndByRhIdAndInd(int aid, int index) {
        // A negative index picks a random entry of rhadids[aid]; for example, with two ids it
        // picks 0 or 1.
        int[] re = null;
        if(index < 0){
            index = random.nextInt(rhadids[aid].length);
        }
        // An index past the end, or an id found nowhere in adids, leaves re null.
        if(index < rhadids[aid].length){
            String id =  rhadids[aid][index];
            for (int i = 0; i < adids.length; i++) {
                for (int j = 0; j < adids[i].length; j++) {
                    boolean isBreak = false;
                    for (int k = 0; k < adids[i][j].length; k++) {
                        if (id.equals(adids[i][j][k])) {
                            re = new int[]{i,j,k};
                            isBreak = true;
                            break;
                        }
                    }
                    if(isBreak){
                        break;
                    }
                }
                if(re!=null){
                    break;
                }
            }
        }

        return re;
    }

    /**
     * 通过rh广告id和渠道常量id获取广告类型常量
     * @param aid rh广告id
     * @param ad 渠道常量值
     * @return 广告类型常量值
     */
    public int getTypeByRhIdAndAdChannel(int aid, int ad){
        // Returns -1 when either table is null. Example: with rhadids[aid] = {"p","q"} and
        // adids[ad] = {{"z"},{"q"}}, the result is 1.
        int type = -1;
        if(rhadids == null || adids == null){
            return type;
        }
        String[] ids = rhadids[aid];
        for (int j = 0; j < adids[ad].length; j++) {
            boolean isBreak = false;
            for (int k = 0; k < adids[ad][j].length; k++) {
                for (int k1 = 0; k1 < ids.length; k1++) {
                    if (ids[k1].equals(adids[ad][j][k])) {
                        type = j;
                        isBreak = true;
                        break;
                    }
                }
                if(isBreak)
                    break;
            }
            if(isBreak)
                break;
        }
        return type;
    }

    /**
     * 通过渠道常量值和广告类型常量值获取广告配置序号，多个匹配时随机选取
     */
    public int getInd(int aid, int ad, int type) {
        // Every match across all ids of rhadids[aid] is collected, so repeated ids carry more
        // weight in the pick. Example: ids {"p","q"} against {"q","r","p"} collect [2, 0].
        int ind = -1;
        LinkedList<Integer> equLinkedList = new LinkedList<>();
        for (int i = 0; i < rhadids[aid].length; i++) {
            String currentId = rhadids[aid][i];
            for (int j = 0; j < adids[ad][type].length; j++) {
                if (adids[ad][type][j].equals(currentId)) {
                    ind = j;
                    equLinkedList.add(j);
                }
            }
        }
        if (equLinkedList.size() > 0) {
            ind = equLinkedList.get(random.nextInt(equLinkedList.size()));
        }
        return ind;
    }

    /**
     * 更新广告调用成功，计数
     * @param ad
     * @param type
     */
    public void updateAdInvokeSuccessCount(int ad, int type) {
        // One preferences file holds a "date" key plus one counter per "channel|type" key, such as
        // "0|1".
        SharedPreferences sharedPreferences = activity.getSharedPreferences("qyg_l_rhAdCount", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String tag = ad + "|" + type;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        String sDate = df.format(new Date());

        String date = sharedPreferences.getString("date", null);//日期
        int count = sharedPreferences.getInt(tag, 0);

        // The first call ever stores today's date and starts this counter at 1.
        if (date == null) {
            editor.putString("date", sDate);
            editor.putInt(ad + "|" + type, count + 1);
        } else {
            if (date.equals(sDate)) {
                editor.putInt(ad + "|" + type, count + 1);
            } else {
                // On a new day every counter is cleared, so, for example, "0|1" at 5 from an
                // earlier day restarts at 1 and other keys disappear.
                editor.clear();
                editor.putString("date", sDate);
                editor.putInt(ad + "|" + type, 1);
            }
        }
        // commit writes synchronously on the calling thread, which here is adHandler's thread.
        editor.commit();
    }

    /**
     * 获取记录的今天的广告调用次数
     * @param ad 渠道
     * @param type 广告类型
     */
    public int getAdInvokeSuccessCount(int ad, int type) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("qyg_l_rhAdCount", Activity.MODE_PRIVATE);
        String tag = ad + "|" + type;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        String sDate = df.format(new Date());

        String date = sharedPreferences.getString("date", null);

        int result = 0;
        // A stored date other than today's yields 0 without clearing the file; only
        // updateAdInvokeSuccessCount clears it.
        if (date != null && date.equals(sDate)) {
            result = sharedPreferences.getInt(tag, 0);
        }
        return result;
    }

    private boolean isRenderSelf(int aid) {
        boolean re = false;
        if(rule != null && rule.cfg != null){
            try{
                JSONArray rhadRenderSelfList = rule.cfg.getJSONArray("rhadRenderSelf");
                if(rhadRenderSelfList!=null){
                    // rhadRenderSelf[aid] acts as a probability: nextDouble is in [0,1), so 1 or
                    // more always yields true and a missing entry yields false.
                    double rate = rhadRenderSelfList.getDouble(aid);
                    if(random.nextDouble() <= rate){
                        re = true;
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return re;
    }

    private int getNativeType(int platform, int type, int ind) {
        int nativeType = -1;
        if(rule != null && rule.cfg != null){
            try{
                // Any missing level makes getJSONArray or getInt throw JSONException, which is
                // caught, leaving -1.
                JSONArray nativeList = rule.cfg.getJSONArray("rhadNative");
                if(nativeList!=null){
                    JSONArray platformList = nativeList.getJSONArray(platform);
                    if(platformList!=null){
                        JSONArray typeList = platformList.getJSONArray(type);
                        if(typeList!=null){
                            nativeType = typeList.getInt(ind);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return nativeType;
    }

    private int getDefaultAdType(int aid) {
        int defaultType = 0;
        if(rule != null && rule.cfg != null){
            try{
                // A missing array or entry leaves the default of 0, so forceShowADByRHAdId falls
                // back to type 0.
                JSONArray defaultTypeList = rule.cfg.getJSONArray("rhadDefaultType");
                if(defaultTypeList!=null){
                    defaultType = defaultTypeList.getInt(aid);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return defaultType;
    }

    public void setNativeTypes(int[][][] nativeTypes) {
        this.nativeTypes = nativeTypes;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs RH, so callbacks
     * run on that thread.
     */
    private Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg2 carries the request uuid; rhInfo is null when the request has already been
            // removed or was never registered.
            int tag = msg.arg2;
            RHInfo rhInfo = getRHInfoByTag(tag);
            switch (msg.what) {
                case RhAd.AD_HANDLER_CODE_ERROR:
                    if(rhInfo != null){
                        if(rhInfo.curRhAdId>=0){
                            // The retry reuses the uuid and the RHInfo, whose channel, type and
                            // index showAD sets again for the next attempt.
                            forceShowADByRHAdId(rhInfo.curRhAdId, msg.arg2);
                            // msg.obj must be non-null here, because toString is called on it.
                            Log.v("RHAD", "调用失败原因："+msg.obj.toString());
                        }else {
                            //如果多个请求交替回调则会出现curRhAdId=-1的情况
                            Log.v("RHAD", "由于多线程延迟回调或者多重回调等原因，造成curRhAdId=-1后仍调用forceShowADByRHAdId。警告 tag:"+msg.arg2);
                            RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_BREAK, 0, msg.arg2, "出现curRhAdId=-1后仍调用forceShowADByRHAdId，错误警告。"
                                    + rhInfo.curRhAdId + " "
                                    + rhInfo.curRhAdType + " "
                                    + rhInfo.curRhAdInd + " "
                                    + rhInfo.curRhAd + " "
                                    + rhInfo.curRuleCfgInd + " "
                                    + rhInfo.curFirstInvokeAd
                            );
                        }
                    }
                    break;
                case RhAd.AD_HANDLER_CODE_DISMISSED:
                    // Unlike CLOSE, a dismissal notifies the listener but keeps the RHInfo in
                    // listRhInfo.
                    if (listener != null) {
                        listener.close(rhInfo);
                    }
                    RhAd.resetCurRhAll();
                    break;
                case RhAd.AD_HANDLER_CODE_SUCCESS:
                    if (listener != null) {
                        listener.success(rhInfo);
                    }
                    RhAd.resetCurRhAll();
                    if(rhInfo!=null){
                        // The count uses the channel and type stored in the RHInfo by the latest
                        // showAD, so a retry counts under the channel that succeeded.
                        updateAdInvokeSuccessCount(rhInfo.curRhAd, rhInfo.curRhAdType);
                        if(rhInfo.curRhAdType != RhAd.AD_TYPE_BANNER){
                            // A successful non-banner restarts the rule's interval, which later
                            // gates non-banner requests through adIntervalOK.
                            rule.resetTimerAdInterval();
                        }
                        rhInfo.stopTimer();
                    }
                    break;
                case RhAd.AD_HANDLER_CODE_CLOSE:
                    if (listener != null) {
                        listener.close(rhInfo);
                    }
                    RhAd.resetCurRhAll();
                    if (rhInfo != null) {
                        rhInfo.reset();
                        // CLOSE and BREAK are the only places entries leave listRhInfo. After
                        // removal, later callbacks for this tag find no RHInfo.
                        listRhInfo.remove(rhInfo);
                    }
                    break;
                case RhAd.AD_HANDLER_CODE_CLICKD:
                    if (listener != null) {
                        listener.click(rhInfo);
                    }
                    break;
                case RhAd.AD_HANDLER_CODE_REWARD:
                    if (listener != null) {
                        listener.reward(rhInfo);
                    }
                    // This count reads the static RhAd fields, so it must run before resetCurRhAll
                    // clears them.
                    updateAdInvokeSuccessCount(RhAd.curRhAd, RhAd.curRhAdType);
                    RhAd.resetCurRhAll();
                    if(rhInfo!=null){
                        if(rhInfo.curRhAdType != RhAd.AD_TYPE_BANNER){
                            rule.resetTimerAdInterval();
                        }
                        rhInfo.stopTimer();
                    }
                    break;
                case RhAd.AD_HANDLER_CODE_BREAK:
                    if (listener != null) {
                        // Listener callbacks may receive a null RHInfo when the tag has no entry.
                        listener.cancel(rhInfo);
                    }
                    RhAd.resetCurRhAll();
                    if (rhInfo != null) {
                        rhInfo.reset();
                        listRhInfo.remove(rhInfo);
                    }
                    break;
            }
            if (rhInfo != null) {
                // updateStep runs after every message whose tag still has an RHInfo.
                rhInfo.updateStep();
            }else{
                Log.v("RHAD", "警告：回调RHinfo为空");
            }
        }
    };
}
