/*
 * Tracks the state of one ad flow and guards it with two watchdog timers: a one-minute break timer
 * armed in the constructor, and a five-second step timer that each updateStep call replaces. When
 * a timer fires it posts a message through RhAd.staticSendMsg, tagged with this object's uuid as
 * arg2. The step timer posts an error unless the current ad type is reward video. The break timer
 * cancels both timers and posts a break. stopTimer ends the flow so later updateStep calls only
 * cancel timers, and reset does the same and restores the cursor fields.
 */
package com.elvilia.l.qabmgr;

import com.elvilia.l.rhad.RhAd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 一套广告（包含N个RhAd）的状态信息。
 */
public class RHInfo {
	/**
	 * Shared counter that is pre-incremented for each instance, so the first RHInfo gets uuid
	 * 1001.
	 */
	public static volatile int muuid = 1000;
	public boolean curRenderSelf;
	
	public int curRuleCfgInd=-1;	//当前规则配置index
	public int prevLoopStartInd = 0;	//上一次循环开始位置
	public int curFirstInvokeCfgInd=-1;	//当前规则配置第一次调用INDEX

	public int curFirstInvokeAd = -1;
	public int curRhAd=-1;	//当前的rhad
	public int curRhAdType=-1;	//当前的rhad的类型，AD_TYPE_XXX
	public int curRhAdInd=-1;	
	public int curRhAdId=-1;
	public int nativeType=-1;	//native类型
	
	Timer timerBreak = new Timer();
	TimerTask ttBreak = new TimerTask() {
		
		@Override
		public void run() {
			timerBreak.cancel();
			timerNext.cancel();
			//防止广告异常导致无反应
			RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_BREAK, 0, uuid, "RHInfo自定义BREAK超时");
		}
	};
	/**
	 * 1*60*1000 = 60000 ms; it is not re-armed by updateStep.
	 */
	long ttBreakTimeout = 1*60*1000;
	
	Timer timerNext;
	TimerTask ttNext;
	long ttNextTimeout = 5*1000;
	/**
	 * 流程结束
	 */
	private boolean running = true;
	public int uuid = 0;
	
	public RHInfo(){
		uuid = ++muuid;
		
		timerBreak.schedule(ttBreak, ttBreakTimeout);
		// Running updateStep here means timerNext exists before the break task can fire, since
		// that task cancels timerNext without a null check.
		updateStep();
	}
	
	/**
	 * 开始一个新的流程
	 */
	public void updateStep(){
		if (running){
			if (timerNext != null){
				timerNext.cancel();
			}
			// A cancelled Timer cannot schedule again, so every step gets a fresh Timer and
			// TimerTask.
			timerNext = new Timer();
			if(ttNext != null){
				ttNext.cancel();
			}
			ttNext = new TimerTask() {
				
				@Override
				public void run() {
					if (curRhAdType != RhAd.AD_TYPE_REWARDVIDEO){
						RhAd.staticSendMsg(RhAd.AD_HANDLER_CODE_ERROR, 0, uuid, "RHInfo自定义ERROR超时");
					}		
				}
			};
			timerNext.schedule(ttNext, ttNextTimeout);
		} else{
			stopTimer();
		}
	}
	
	public void stopTimer(){
		running = false;
		if (timerBreak !=null)
			timerBreak.cancel();
		if (timerNext != null)
			timerNext.cancel();
	}
	
	/**
	 * 把所有状态值复位
	 */
	public void reset(){
		stopTimer();
		curFirstInvokeAd = -1;
		curRhAd=-1;	
		curRhAdType=-1;	
		curRhAdInd=-1;	
		curRhAdId=-1;	
		curRuleCfgInd=-1;
		prevLoopStartInd = 0;
		curRenderSelf = false;
		curFirstInvokeCfgInd = -1;
		nativeType = -1;
	}
	
}
