/*
 * Callbacks that AdInfo makes for each self-served ad. adNo is that AdInfo's hashCode, as returned
 * by AdMgr's ad* methods.
 */
package com.elvilia.l.self;

public interface AdListener {
	
	/**
	 * 加载失败，比如网络错误，各种错误
	 */
	public void failed(int adNo,String msg);
	
	/**
	 * 准备完毕
	 */
	public void ready(int adNo);
	
	/**
	 * 展示成功
	 */
	public void success(int adNo);
	
	/**
	 * 其他非关闭，HIDE操作，隐藏广告
	 */
	public void hide(int adNo);
	
	/**
	 * 关闭广告
	 */
	public void close(int adNo);
	
	/**
	 * 点击广告，下载、所谓的落地页、打开app
	 */
	public void click(int adNo,String msg);
	
	/**
	 * 释放广告
	 */
	public void release(int adNo);
}
