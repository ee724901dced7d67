package com.elvilia.l.qabmgr;

/**
 * 
 * 广告的状态监听器接口。
 */
public interface RHListener {
	
	/**
	 * 广告初始化成功
	 */
	public void inited(RHInfo ri);
	
	/**
	 * 一般是指：
	 * banner/native类型，请求到广告数据并展示时调用，实际负责广告产生收益
	 * 激励视频，广告播放完毕，并不代表得到奖励
	 * 插屏，成功开屏的回调，实际负责广告产生收益
	 * 开屏，成功开屏的回调，实际负责广告产生收益
	 * 
	 * 一次请求多个rhad的情况，比如多次开屏调用，只有真正展示才调用
	 */
	public void success(RHInfo ri);
	
	/**
	 * 关闭广告
	 * 激励视频，播放四分之三以上，有奖励可能性
	 * 开屏，展示完毕，或者点击跳过
	 * 插屏，关闭按钮点击
	 * 一般用于空闲时间调用加载广告请求
	 */
	public void close(RHInfo ri);
	
	/**
	 * 点击广告
	 */
	public void click(RHInfo ri);
	
	/**
	 * 激励视频，观看完毕，得到奖励
	 */
	public void reward(RHInfo ri);
	
	/**
	 * 请求广告时发生错误
	 */
	public void cancel(RHInfo ri);
}
