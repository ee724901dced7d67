/*
 * Singleton front for self-served ads. init creates the single instance or updates it with the
 * activity, listener and ids. Each ad* method builds an AdInfo, which starts downloading at once,
 * gives it the shared listener, appends it to listInfo and returns its hashCode as the ad number.
 * cache, show, hide and release scan listInfo for ads with that number, while the no-argument
 * versions act on the last ad or on all ads. No method here removes entries from listInfo.
 */
package com.elvilia.l.self;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * 自己广告的管理器
 * 
 * 图片存储路径：activity.getDir("wui", Context.MODE_PRIVATE);
 */
public class AdMgr {
	Activity activity;
	ViewGroup adVg;
	private static AdMgr instance;
	/**
	 * 每一次开屏、插屏、自定义native广告，都会包含在其中
	 */
	LinkedList<AdInfo> listInfo = new LinkedList<>();
	
	public static final String AD_TYPE_SPLASH = "splash";
	public static final String AD_TYPE_BANNER = "banner";
	public static final String AD_TYPE_INTERSTITIAL = "interstitial";
	public static final String AD_TYPE_REWARD_VIDEO = "rewardVideo";

	AdListener listener;
	String appid, cpid;
	
	/**
	 * AdInfo appends "adinfo/cpid/appid/id.json" directly, so this prefix must end with a slash.
	 */
	public static String url="http://203.0.113.10:19800/";
	
	/**
	 * Used both as a relative download directory and as the name passed to getDir.
	 */
	public static final String cacheFolder = "wui";
	private AdMgr(Activity activity, AdListener listener){
		this.activity = activity;
		this.listener = listener;
	}
	
	private ViewGroup getAdVg(){
		if( adVg == null ){
			adVg = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.adv, null);
		}
		return adVg;
	}
	
	/**
	 * Repeated calls overwrite the fields of the same instance. This must run before any AdInfo is
	 * built, since its constructor reads cpid and appid.
	 */
	public static AdMgr init(Activity activity, AdListener listener, String cpId, String appId) {
		if(instance == null) {
			instance = new AdMgr(activity, listener);
		}
		instance.activity = activity;
		instance.listener = listener;
		instance.cpid = cpId;
		instance.appid = appId;
		return instance;
	}

	/**
	 * Null until init has run.
	 */
	public static AdMgr instance(){
		return instance;
	}
	
	/**
	 * 添加广告，返回广告编号
	 * @param id
	 * @param type 上面4种之一
	 * @return
	 */
	public int adNative(String id, String type){
		AdInfo adInfo = new AdInfo(id, type);
		// The config reply is handled on this thread's Looper, so setting the listener after
		// construction still comes before any callback when called from the looper thread.
		adInfo.setListener(AdMgr.instance().listener);
		instance.listInfo.add(adInfo);
		return adInfo.hashCode();
	}
	
	public int adBanner(String id){
		AdInfo adInfo = new AdInfo(id,AdMgr.AD_TYPE_BANNER);
		adInfo.setListener(AdMgr.instance().listener);
		instance.listInfo.add(adInfo);
		return adInfo.hashCode();
	}
	
	public int adInterstitial(String id){
		AdInfo adInfo = new AdInfo(id, AdMgr.AD_TYPE_INTERSTITIAL);
		adInfo.setListener(AdMgr.instance().listener);
		instance.listInfo.add(adInfo);
		return adInfo.hashCode();
	}
	
	public int adSplash(String id){
		AdInfo adInfo = new AdInfo(id, AdMgr.AD_TYPE_SPLASH);
		adInfo.setListener(AdMgr.instance().listener);
		instance.listInfo.add(adInfo);
		return adInfo.hashCode();
	}
	
	public int adRewardVideo(String id){
		AdInfo adInfo = new AdInfo(id, AdMgr.AD_TYPE_REWARD_VIDEO);
		adInfo.setListener(AdMgr.instance().listener);
		instance.listInfo.add(adInfo);
		return adInfo.hashCode();
	}

	public void cache(int adId){
		// Every entry with a matching number is acted on, not just the first.
		for(int i=0; i<instance.listInfo.size(); i++){
			AdInfo adInfo = instance.listInfo.get(i);
			if(adId == adInfo.hashCode()){
				adInfo.cacheRes();
			}
		}
	}

	/**
	 * 显示最后添加的广告
	 */
	public void show(){
		// getLast throws NoSuchElementException when no ad has been added.
		show(instance.listInfo.getLast().hashCode());
	}
	
	public void show(int adId){
		for(int i=0; i<instance.listInfo.size(); i++){
			AdInfo adInfo = instance.listInfo.get(i);
			if(adId == adInfo.hashCode()){
				adInfo.show(null);
			}
		}
	}
	
	/**
	 * 隐藏所有广告
	 */
	public void hide(){
		for(int i=0; i<instance.listInfo.size(); i++){
			// Uses remove(), so ads not yet shown are flagged for release rather than merely
			// hidden.
			instance.listInfo.get(i).remove();
		}
	}
	
	public void hide(int adId){
		for(int i=0; i<instance.listInfo.size(); i++){
			AdInfo adInfo = instance.listInfo.get(i);
			if(adId == adInfo.hashCode()){
				adInfo.remove();
			}
		}
	}
	public void release(){
		for(int i=0; i<instance.listInfo.size(); i++){
			// Entries stay in listInfo after release, and a later show on them only sets autoShow.
			instance.listInfo.get(i).release();
		}
	}
	
	public void release(int adId){
		for(int i=0; i<instance.listInfo.size(); i++){
			AdInfo adInfo = instance.listInfo.get(i);
			if(adId == adInfo.hashCode()){
				adInfo.release();
			}
		}
	}
}
