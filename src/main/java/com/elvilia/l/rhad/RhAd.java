/*
 * Abstract base for ad platform adapters. Subclasses implement one request method per ad type,
 * plus removeAd and reset, and report outcomes by posting Handler messages whose what is one of
 * the AD_HANDLER_CODE values. The first adapter constructed becomes the static instance, so
 * staticSendMsg, which RHInfo's timers use, routes through that adapter's handler. Static cur*
 * fields hold one shared cursor that mirrors RHInfo's fields. The reset*ViewGroup helpers empty
 * the previous container before adopting a new one.
 */
package com.elvilia.l.rhad;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

/**
 * 广告平台的抽象类，定义子类广告平台必要实现接口方法
 */
public abstract class RhAd {
	public static Class mainActivity;

	public static final int AD_TYPE_BANNER = 0;
	public static final int AD_TYPE_INTERSTITIAL = 1;
	/**
	 * RHInfo compares curRhAdType against this value to exempt reward video from its five-second
	 * step timeout.
	 */
	public static final int AD_TYPE_REWARDVIDEO = 2;
	public static final int AD_TYPE_NATIVE = 3;
	public static final int AD_TYPE_SPLASH = 4;

	/**
	 * Banner positions start at 100, so they never overlap the type values 0 to 4.
	 */
	public static final int AD_BANNER_POS_TOP = 100;
	public static final int AD_BANNER_POS_BOTTOM = 101;

	/** 错误 */
	public static final int AD_HANDLER_CODE_ERROR = 0;
	/** 成功 */
	public static final int AD_HANDLER_CODE_SUCCESS = 1;
	public static final int AD_HANDLER_CODE_DISMISSED = 2;
	/** 时间tick */
	public static final int AD_HANDLER_CODE_TICK = 3;
	/** 点击 */
	public static final int AD_HANDLER_CODE_CLICKD = 4;
	/** 关闭 */
	public static final int AD_HANDLER_CODE_CLOSE = 5;
	public static final int AD_HANDLER_CODE_REWARD = 6;
	public static final int AD_HANDLER_CODE_LOADED = 7;
	/**
	 * Posted by RHInfo's break timer after 60 s.
	 */
	public static final int AD_HANDLER_CODE_BREAK = 8;
	public static final int AD_HANDLER_CODE_INT = 9;
	
	/**
	 * Assigned only by the first constructor call and never cleared here.
	 */
	private static RhAd instance = null;


	public static int curRhAd = -1; // 当前的rhad
	public static int curRhAdId = -1;
	public static int curRhAdType = -1; // 当前的rhad的类型，AD_TYPE_XXX
	public static int curRhAdInd = -1;
	public static int curFirstInvokeAd = -1;// 本次流程中，第一次调用的广告
	public static boolean curRenderSelf;
	public static int curFirstInvokeCfgInd = -1;
	public static int prevLoopStartInd = 0;
	public static int curRuleCfgInd = -1; // 当前的配置index
	
	protected Activity activity;

	protected ViewGroup bannerViewGroup;
	protected ViewGroup interstitialViewGroup;
	protected ViewGroup rewardVideoViewGroup;
	protected ViewGroup splashViewGroup;
	protected int ctag;
	/**
	 * 消息处理器，主要用于回调通知
	 */
	protected Handler handler;
	
	protected String id;
	protected int nativeType = -1;

	public void setCTag(int ctag) {
		this.ctag = ctag;
	}
	
	/**
	 * 重置所有当前的类型，index，id
	 */
	private static void resetCurRhAdTypeAndIndAndId(){
		curRhAdType = -1;
		curRhAdInd = -1;
		curRhAdId = -1;
		curFirstInvokeAd = -1;
	}
	
	/**
	 * Adds curRhAd and curRuleCfgInd to the partial reset, but prevLoopStartInd, curRenderSelf and
	 * curFirstInvokeCfgInd still keep their values.
	 */
	public static void resetCurRhAll(){
		curRhAd = -1;
		curRuleCfgInd = -1;
		resetCurRhAdTypeAndIndAndId();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 统一处理发消息
	 */
	protected void sendMsg(int what, int arg1, int arg2, Object obj) {
		// With no handler set, the message is dropped after a warning log and the caller gets no
		// error.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			msg.sendToTarget();
		} else {
			Log.w("RHAD", "RhAd handler is null");
		}
	}
	/**
	 * Before any adapter has been constructed, every static message, including RHInfo timeouts, is
	 * only logged.
	 */
	public static void staticSendMsg(int what,int arg1, int arg2, Object obj){
		if (instance !=null){
			instance.sendMsg(what,arg1, arg2,obj);
		}else{
			Log.w("RHAD", "staticSendMsg instance is null");
		}
	}

	/**
	 * The old container is emptied before it is replaced. Passing the same ViewGroup that is
	 * already held empties it and keeps it.
	 */
	protected void resetSplashViewGroup(ViewGroup vg) {
		if (splashViewGroup != null) {
			splashViewGroup.removeAllViews();
			splashViewGroup = null;
		}
		splashViewGroup = vg;
	}

	protected void resetInterstitialViewGroup(ViewGroup vg) {
		if (interstitialViewGroup != null) {
			interstitialViewGroup.removeAllViews();
			interstitialViewGroup = null;
		}
		interstitialViewGroup = vg;
	}

	protected void resetBannerViewGroup(ViewGroup vg) {
		if (bannerViewGroup != null) {
			bannerViewGroup.removeAllViews();
			bannerViewGroup = null;
		}
		bannerViewGroup = vg;
	}

	protected void resetRewardVideoViewGroup(ViewGroup vg) {
		if (rewardVideoViewGroup != null) {
			rewardVideoViewGroup.removeAllViews();
			rewardVideoViewGroup = null;
		}
		rewardVideoViewGroup = vg;
	}

	public void setNativeType(int type) {
		this.nativeType = type;
	}

	public int getNativeType() {
		return nativeType;
	}

	/**
	 * 构造函数，第一个创建的对象作为静态发消息的实例。
	 */
	public RhAd(Activity act, String appId, String channel) {
		activity = act;
		if (instance == null)
			instance = this;
	}

	public abstract void interstitial(String piId, ViewGroup viewGroup, int requestTag);

	
	public abstract void nativeAd(String type, String piId, ViewGroup viewGroup, int requestTag);

	public abstract void banner(String piId, ViewGroup viewGroup, int requestTag);
	
	public abstract void rewardVideo(String piId, ViewGroup viewGroup, int requestTag);

	public abstract void splash(String piId, ViewGroup viewGroup, int requestTag);
	/**
	 * 移除对应type的广告
	 * @param type
	 */
	public abstract void removeAd(int type);
	/**
	 * 重置
	 */
	public abstract void reset();
}
