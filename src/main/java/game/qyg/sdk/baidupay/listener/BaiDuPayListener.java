/*
 * Game-implemented payment callbacks: an index on success, a message on failure.
 */
package game.qyg.sdk.baidupay.listener;

/**
 * 支付结果回调，由游戏实现
 */
public interface BaiDuPayListener {

    void paySuccess(int payIndexId);

    void payFailed(String msg);
}
