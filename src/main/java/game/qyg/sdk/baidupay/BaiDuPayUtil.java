/*
 * Wraps the DKPlatform payment SDK behind a lazily created singleton. The expected order is
 * onApplication from the Application, then onActivityCreate to start the SDK in pay mode, then pay
 * for each purchase and exitGame on quit; onResume and onPause forward lifecycle calls to
 * statistics. Initialisation finishes asynchronously in initcompletelistener, which calls
 * bdgameInit only when function_code is 5001. pay stores the index and listener in fields that
 * RechargeCallback reads later, so the result goes to the most recent pay call's index and
 * listener.
 */
package game.qyg.sdk.baidupay;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.duoku.platform.single.DKPlatform;
import com.duoku.platform.single.DKPlatformSettings;
import com.duoku.platform.single.callback.IDKSDKCallBack;
import com.duoku.platform.single.item.GamePropsInfo;

import game.qyg.sdk.baidupay.listener.BaiDuPayListener;

import java.math.RoundingMode;
import java.text.NumberFormat;

import org.json.JSONObject;

public class BaiDuPayUtil {

    private static BaiDuPayUtil baiDuPayUtil;
    private BaiDuPayUtil(){}
    /**
     * Creates the single instance on the first call.
     */
    public static BaiDuPayUtil getInstance(){
        if(baiDuPayUtil==null)
            baiDuPayUtil = new BaiDuPayUtil();
        return baiDuPayUtil;
    }

    private Activity mActivity;
    private GamePropsInfo gamePropsInfo;
    private int payIndexId;
    private BaiDuPayListener baiDuPayListener;
    private Application application;

    public void onApplication(Application application){
        // Keeps the first Application it is given, but forwards each call's argument to the SDK.
        if(this.application==null){
            this.application = application;
        }
        DKPlatform.getInstance().invokeBDInitApplication(application);
    }

    public void onResume(Activity activity){
        DKPlatform.getInstance().resumeBaiduMobileStatistic(activity);
    }

    public void onPause(Activity activity){
        DKPlatform.getInstance().pauseBaiduMobileStatistic(activity);
    }

    public void onActivityCreate(Activity activity,boolean debugModel){
        this.mActivity = activity;
        // The SDK reports the init result through initcompletelistener instead of returning it.
        DKPlatform.getInstance().init(activity, debugModel, DKPlatformSettings.SdkMode.SDK_PAY,initcompletelistener);

    }

    //调用百度接口
    private void initAds( ) {
        DKPlatform.getInstance().bdgameInit(mActivity, new IDKSDKCallBack() {
            @Override
            public void onResponse(String paramString) {
                Log.e("BaiDuPay", "bggameInit success"+"paramString:"+paramString);

            }
        });

    }

    public void pay(Activity activity, int payIndexId, String propsId, String propsDesc, double propsPrice, BaiDuPayListener baiDuPayListener){
        this.payIndexId = payIndexId;
        this.baiDuPayListener = baiDuPayListener;
        // The price text is truncated, not rounded, to at most two decimals: 6.999 becomes 6.99
        // and 6.0 becomes 6. Grouping and decimal separators follow the default locale.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setRoundingMode(RoundingMode.DOWN);
        String priceS = nf.format(propsPrice);
        //动态设置第三方支付
        gamePropsInfo = new GamePropsInfo(propsId, priceS, propsDesc, "");
        gamePropsInfo.setThirdPay("qpfangshua");
        // The pay center opens on the UI thread, and the runnable reads the gamePropsInfo field
        // when it runs, not when it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DKPlatform.getInstance().invokePayCenterActivity(activity,
                        gamePropsInfo, RechargeCallback, "");
            }
        });
    }

    IDKSDKCallBack initcompletelistener = new IDKSDKCallBack() {
        @Override
        public void onResponse(String paramString) {
            JSONObject response = null;
            try {
                response = new JSONObject(paramString);
                // Bad JSON or a missing function_code throws and is only printed, so initAds is
                // skipped and the else branch writes no log line.
                int resultCode = response.getInt("function_code");
                //根据返回码来检查初始化结果。如果返回码为5001则初始化成功
                if (resultCode == 5001) {
                    initAds();
                }else {
                    Log.e("BaiDuPay", "bggameInit failed"+"paramString:"+paramString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    //定义支付回调
    IDKSDKCallBack RechargeCallback = new IDKSDKCallBack() {
        @Override
        public void onResponse(String paramString) {
            try {
                JSONObject result = new JSONObject(paramString);
                // Code 3010 reports success with the stored payIndexId. Codes 3011 to 3015 map to
                // specific failure texts: failed purchase, cancelled, exception, pay center
                // closed, and invalid pass-through data. Any other code gets a generic failure.
                int code = result.getInt("function_status_code");
                if (code == 3010) {
                    if (baiDuPayListener != null) {
                        baiDuPayListener.paySuccess(payIndexId);
                    }
                }else if (code == 3015) {
                    if (baiDuPayListener != null) {
                        baiDuPayListener.payFailed("用户透传数据不合法");
                    }
                }else if (code == 3014) {
                    if (baiDuPayListener != null) {
                        baiDuPayListener.payFailed("玩家关闭支付中心");
                    }
                }else if (code == 3011) {
                    result.has("bd_order_id");

                    if (baiDuPayListener != null) {
                        baiDuPayListener.payFailed("购买失败");
                    }
                }else if (code == 3013) {

                    if (baiDuPayListener != null) {
                        baiDuPayListener.payFailed("购买出现异常");
                    }
                }else if (code == 3012) {
                    if (baiDuPayListener != null) {
                        baiDuPayListener.payFailed("取消支付");
                    }
                } else {
                    if (baiDuPayListener != null) {
                        baiDuPayListener.payFailed("支付失败");
                    }
                }
            } catch (Exception e) {
                // A parse error reports the exception message as the failure reason.
                if (baiDuPayListener != null) {
                    baiDuPayListener.payFailed(e.getMessage());
                }
                e.printStackTrace();
            }
        }
    };

    public void exitGame(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exit confirmation goes through the SDK; when its callback fires, it finishes the
                // activity and then kills the process.
                DKPlatform.getInstance().bdgameExit(activity, new IDKSDKCallBack() {
                            @Override
                            public void onResponse(String paramString) {
                                //退出页面回调
                                activity.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
            }
        });
    }


}
