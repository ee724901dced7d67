/*
 * Carries one self-served ad through download, cache and display. The constructor builds a config
 * URL from AdMgr's base url, cpid, appid and id and starts a DownloadThread whose reply, tagged
 * with this object's hashCode, the handler parses as JSON. If autoCacheRes is set, cacheRes then
 * downloads the imgUrl image with tag CACHE_RES. When that finishes, the handler sets state CACHED
 * and shows the ad if show was requested earlier. show inflates the adv layout, attaches it to the
 * activity, wires click and close actions and reports through AdListener, keyed by hashCode. hide,
 * remove and release move the ad toward RELEASED.
 */
package com.elvilia.l.self;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilia.l.qabmgr.DeviceInfo;
import com.elvilia.l.qabmgr.DownloadThread;
import com.elvilia.l.qabmgr.NetIO;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 自己广告的包装类，用于配置资源的下载加载存储等功能
 * 
 * 缓冲只有准备就绪之后，才能开始加载
 */
public class AdInfo{
	/**
	 * Also names the subfolder that holds this ad's cached files.
	 */
	String id;
	/**
	 * 广告的类型，banner、interstitial、splash等
	 */
	String type;
	
	String cfgUrl;
	JSONObject cfg;
	AdListener listener;
	
	/**
	 * 点击事件
	 */
	//点击后直接下载
	public static final int DOWNLOAD = 1;		
	//点击后浏览器打开落地页
	public static final int BROWSER=2;			
	//打开APP
	public static final int OPEN_APP=3;		
	
	int clickEvent;
	public static final int STATE_NEW = 0;
	public static final int STATE_CACHING=1;
	public static final int STATE_SHOWED=2;
	public static final int STATE_HIDED=3;
	public static final int STATE_RELEASED=4;
	public static final int STATE_CACHED=5;
	/**
	 * 广告被点击
	 */
	public static final int STATE_CLICKED=6;
	/**
	 * 广告关闭
	 */
	public static final int STATE_CLOSE=7;
	/**
	 * 当前状态
	 */
	volatile int state;
	/**
	 * 自动缓存
	 */
	boolean autoCacheRes = true;
	/**
	 * 自动显示，因为缓存是异步操作，等缓存完之后显示
	 */
	boolean autoShow = false;
	
	/**
	 * 下次其他操作之后，移除广告
	 */
	boolean markRelease = false;
	
	/**
	 * Used as the message what for image downloads, while config downloads use hashCode(). The
	 * handler tells the two replies apart only by this.
	 */
	public static final int CACHE_RES = 100;
	/**
	 * 就是广告的图片布局
	 */
	ViewGroup adVg;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so AdInfo must be built
	 * on a looper thread such as the UI thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A config reply with null obj is ignored. arg1 == 1 means obj is a map from URL to
			// bytes, and any other arg1 counts as failure.
			if (msg.what == AdInfo.this.hashCode()){
				if (msg.obj != null){
					if(msg.arg1 == 1){
						byte[] buf = (byte[]) ((HashMap)msg.obj).get(cfgUrl);
						// Decoded with the platform default charset.
						String str = new String(buf);
						try {
							cfg = new JSONObject(str);
							if(autoCacheRes){
								cacheRes();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (listener != null){
								listener.failed(AdInfo.this.hashCode(),"配置解析失败");
							}
							release();
						}
					} else{
						if (listener != null){
							listener.failed(AdInfo.this.hashCode(),"资源缓存失败");
						}
						release();
					}
				}
			}else if(msg.what == CACHE_RES){
				// Null obj means the image download completed. A non-null obj with arg1 == 0 is a
				// failure, and a non-null obj with any other arg1 is ignored.
				if(msg.obj == null){
					// An ad released while caching stays RELEASED, so a late completion does not
					// revive it.
					if(state != STATE_RELEASED){
						state = STATE_CACHED;
						if (listener != null){
							listener.ready(AdInfo.this.hashCode());
						}
						if(autoShow){
							show(null);
						}
					} else{
						Log.w("RHAD", "已经清除缓存，无法加载。");
					}
				}else{
					if(msg.arg1 == 0){
						if (listener != null){
							listener.failed(AdInfo.this.hashCode(),"资源缓存失败");
						}
						release();
					}
				}
			}
			// remove() on an unshown ad sets markRelease, so the next handler message of either
			// kind releases it after its branch runs.
			if(markRelease){
				release();
			}
		};
	};
	
	public AdInfo(String id, String type, AdListener listener){
		this.id = id;
		this.type = type;
		this.listener = listener;
		// AdMgr.init must have run, or instance() is null here. The millisecond query value makes
		// each request URL distinct.
		cfgUrl = AdMgr.url + "adinfo/"+AdMgr.instance().cpid+"/"+AdMgr.instance().appid+"/"
				+ id +".json?t=" + System.currentTimeMillis();
		state=STATE_NEW;
		getCfgData();
	}
	
	public AdInfo(String id,String type){
		this(id,type,null);
	}
	
	public AdInfo(String id){
		this(id,null,null);
	}
	
	public void setListener(AdListener listener){
		this.listener = listener;
	}
	
	private void getCfgData(){
		// Tagged with hashCode() so the handler matches this reply to this object. The directory
		// is the relative cacheFolder/id path, not the getDir path used for images.
		DownloadThread dt = new DownloadThread(hashCode(), 0, 0, DownloadThread.TYPE_GET_DATA, cfgUrl, handler);
		dt.setDir(AdMgr.cacheFolder + File.separator + id);
		dt.start();
	}
	
	public void cacheRes(){
		LinkedList<String> urlList = new LinkedList<>();
		String[] urls = null;
		try {
			// getString throws when imgUrl is absent, and the catch returns before any download.
			// State stays NEW and no listener call is made.
			String imgUrl= cfg.getString("imgUrl");
			if(imgUrl!=null)
				urlList.add(imgUrl);
			// The list holds at most one URL, the image.
			urls = new String[urlList.size()];
			for(int i=0; i<urls.length; i++){
				urls[i] = urlList.get(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		DownloadThread downloadThread = new DownloadThread(CACHE_RES, 0, 0, DownloadThread.TYPE_DOWNLOAD, urls, handler);
		// The same app-private cacheFolder/id/ path that show reads from and clearCache deletes.
		String dir =  AdMgr.instance().activity.getDir(AdMgr.cacheFolder, Context.MODE_PRIVATE).getPath()+File.separator+id+File.separator;
		downloadThread.setDir(dir);
		downloadThread.start();
		state=STATE_CACHING;
	}
	
	/**
	 * 加载完成，显示广告
	 */
	public void show(ViewGroup loadVg){
		// Only CACHED builds the view, and HIDED just makes it visible again. In any other state
		// autoShow is set, so the CACHE_RES handler shows the ad once caching completes.
		if(state==STATE_CACHED){
			this.adVg=loadVg;
			if(adVg==null){
				adVg = getAdVg();
			}
			// addContentView needs a parentless view, so any previous parent is detached first.
			ViewGroup vgAdLoad= (ViewGroup) adVg.getParent();
			if(vgAdLoad!=null)
				vgAdLoad.removeView(adVg);
			adVg.setVisibility(View.VISIBLE);
			adVg.setBackgroundColor(Color.TRANSPARENT);
			
			// Reward video skips the image and is never added to the activity, but click and close
			// handlers are still wired.
			if(type.equals(AdMgr.AD_TYPE_BANNER) || type.equals(AdMgr.AD_TYPE_INTERSTITIAL)
					|| type.equals(AdMgr.AD_TYPE_SPLASH)){
				ImageView iv = adVg.findViewById(R.id.adv_imageView);
				String path="";
				try {
					path = cfg.getString("imgUrl");
					// Keeps the last path segment, e.g. "x/y/b.png" becomes "b.png".
					path = path.substring(path.lastIndexOf("/")+1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String dir=AdMgr.instance().activity.getDir(AdMgr.cacheFolder, Context.MODE_PRIVATE).getPath()+File.separator+id+File.separator;
				byte[] buf = NetIO.readDataFromFile(dir, path);
				iv.setImageBitmap(BitmapFactory.decodeByteArray(buf, 0, buf.length));
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				// Banner is full width at the bottom, splash is full screen on black and released
				// after 5 s, and interstitial is centred at wrap size.
				if(type.equals(AdMgr.AD_TYPE_BANNER)){
					flp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
					flp.width = LayoutParams.MATCH_PARENT;
					flp.height = LayoutParams.WRAP_CONTENT;
				}else{
					if(type.equals(AdMgr.AD_TYPE_SPLASH)){
						adVg.setBackgroundColor(Color.BLACK);
						flp.gravity = Gravity.CENTER;
						flp.height = LayoutParams.MATCH_PARENT;
						flp.width = LayoutParams.MATCH_PARENT;
						TimerTask tt = new TimerTask() {
							@Override
							public void run() {
								// The Timer runs on its own thread, and release removes views, so
								// it is sent to the UI thread.
								AdMgr.instance().activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										release();
									}
								});
							}
						};
						Timer timer = new Timer();
						timer.schedule(tt, 5000);
					}else 
						flp.gravity = Gravity.CENTER;
				}
				AdMgr.instance().activity.addContentView(adVg, flp);
			}
			adVg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks after close or release are ignored.
					if(state != STATE_CLOSE && state!=STATE_RELEASED){
						// Setting CLICKED before release stops release from calling
						// listener.release and clearing the listener, so the click callback below
						// still reaches it.
						state = STATE_CLICKED;
						try {
							int clickE = cfg.getInt("clickEvent");
							String url = cfg.getString("clickUrl");
							
							if(clickE==DOWNLOAD){
								NetIO.makeDownloadReciver(AdMgr.instance().activity);
								NetIO.downloadFromUrl(AdMgr.instance().activity, url);
							}else if(clickE == BROWSER){
								NetIO.openUrlUseBrowser(AdMgr.instance().activity, url);
							}else if(clickE == OPEN_APP){
								DeviceInfo.tryOpenApp(AdMgr.instance().activity, url);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						release();
						if( listener!=null ){
							listener.click(AdInfo.this.hashCode(), "下载、所谓的落地页、打开app");
						}
					}
				}
			});
			ImageButton imgBtnClose = adVg.findViewById(R.id.adv_close);
			if(imgBtnClose!=null){
				imgBtnClose.setVisibility(View.VISIBLE);
				imgBtnClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						state = STATE_CLOSE;
						if( listener!=null )
							listener.close(AdInfo.this.hashCode());
						release();
					}
				});
			}
			// The close label text depends on type: a countdown hint for splash, empty for banner,
			// and X otherwise.
			TextView tv = adVg.findViewById(R.id.adv_textClose);
			if(type.equals(AdMgr.AD_TYPE_SPLASH))
				tv.setText("5秒跳过");
			else if(type.equals(AdMgr.AD_TYPE_BANNER))
				tv.setText("");
			else
				tv.setText("X");
			
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					state = STATE_CLOSE;
					if( listener!=null )
						listener.close(AdInfo.this.hashCode());
					release();
				}
			});
			if(type.equals(AdMgr.AD_TYPE_SPLASH)){
				tv.setVisibility(View.VISIBLE);
				imgBtnClose.setVisibility(View.GONE);
			}else if(type.equals(AdMgr.AD_TYPE_INTERSTITIAL)){
				tv.setVisibility(View.GONE);
				imgBtnClose.setVisibility(View.VISIBLE);
			}else if(type.equals(AdMgr.AD_TYPE_BANNER)){
				tv.setVisibility(View.GONE);
				imgBtnClose.setVisibility(View.GONE);
			}
			else{
				tv.setVisibility(View.GONE);
				imgBtnClose.setVisibility(View.GONE);
			}
			
			TextView tvContent = adVg.findViewById(R.id.adv_textView);
			if(tvContent!=null)
				try {
					String text = cfg.getString("text");
					if(text!=null){
						tvContent.setText(text);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			// SHOWED is set only after all views are wired, then success is reported.
			state = STATE_SHOWED;
			if( listener!=null )
				listener.success(hashCode());
		}else if(state==STATE_HIDED){
			if(adVg!=null){
				state = STATE_SHOWED;
				adVg.setVisibility(View.VISIBLE);
				if( listener!=null )
					listener.success(hashCode());
			}
		}
		else{
			// Covers NEW, CACHING, SHOWED and RELEASED.
			autoShow=true;
		}
	}
	
	/**
	 * 其他非关闭，HIDE操作，隐藏广告
	 */
	public void hide(){
		// Also cancels a pending autoShow, and only an ad in SHOWED state is hidden.
		autoShow=false;
		if(state==STATE_SHOWED&&adVg!=null){
			state = STATE_HIDED;
			adVg.setVisibility(View.GONE);
			if( listener!=null )
				listener.hide(hashCode());
		}
	}
	
	/**
	 * 已显示时隐藏广告，否则标记下次操作之后释放
	 */
	public void remove(){
		// Unlike hide, an ad that is not shown is flagged for release on the next handler message.
		autoShow=false;
		if(state==STATE_SHOWED&&adVg!=null){
			state = STATE_HIDED;
			adVg.setVisibility(View.GONE);
			if( listener!=null )
				listener.hide(hashCode());
		}else{
			//非缓冲完成，或者之前已经remove，直接标记下次remove
			markRelease = true;
		}
	}
	
	/**
	 * 释放广告展示vg，清除缓存图片和cfg
	 */
	public void release(){
		//点击状态不通知release
		if(state!=STATE_CLICKED && listener!=null){
			listener.release(hashCode());
			listener=null;
		}
		
		if(adVg!=null){
			ViewGroup vgAdLoad= (ViewGroup) adVg.getParent();
			if(vgAdLoad!=null)
				vgAdLoad.removeView(adVg);
			adVg=null;
		}
		
		cfg=null;
		clearCache();
		// RELEASED is set last, so the CACHE_RES handler refuses to mark the ad CACHED afterwards.
		state=STATE_RELEASED;
	}
	
	/**
	 * 清除自己的图片缓存
	 */
	private void clearCache(){
		String dir=AdMgr.instance().activity.getDir(AdMgr.cacheFolder, Context.MODE_PRIVATE).getPath()+File.separator+id+File.separator;
		NetIO.deleteFile(new File(dir));
	}
	
	private ViewGroup getAdVg(){
		if( adVg == null ){
			adVg = (ViewGroup)LayoutInflater.from(AdMgr.instance().activity).inflate(R.layout.adv, null);
		}
		// Returning true consumes every key event that reaches the ad view.
		adVg.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return true;
			}
		});
		return adVg;
	}
	
}
