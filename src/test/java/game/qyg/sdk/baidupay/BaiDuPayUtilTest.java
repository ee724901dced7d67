/*
 * Runs BaiDuPayUtil against the DKPlatform stub, whose pay center answers with whatever status a
 * test has set. The listener records each result as a string, in the order it arrives. DKPlatform
 * is one shared instance, so the @After method sets the status back to 3014 for the next test.
 */
package game.qyg.sdk.baidupay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.duoku.platform.single.DKPlatform;
import com.duoku.platform.single.item.GamePropsInfo;

import game.qyg.sdk.baidupay.listener.BaiDuPayListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaiDuPayUtilTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> results = new ArrayList<>();
    final BaiDuPayListener listener = new BaiDuPayListener() {
        public void paySuccess(int payIndexId) { results.add("paid " + payIndexId); }
        public void payFailed(String msg) { results.add("failed " + msg); }
    };

    @After
    public void unpaid() {
        // 3014 is the stub's default; without this reset a 3010 set by one test would carry over
        // into later tests.
        DKPlatform.getInstance().setPayStatus(3014);
    }

    @Test
    public void createReachesTheGameInitOnceTheSdkInits() {
        BaiDuPayUtil.getInstance().onActivityCreate(activity, false);
        // The SDK init reaches the game init, which logs under the "BaiDuPay" tag with the
        // "bggameInit success" prefix.
        assertTrue(ShadowLog.getLogsForTag("BaiDuPay").get(0).msg.startsWith("bggameInit success"));
    }

    @Test
    public void payFailsUnpaidSucceedsOn3010AndCutsThePriceToTwoDecimals() throws Exception {
        BaiDuPayUtil pay = BaiDuPayUtil.getInstance();
        pay.pay(activity, 7, "gem", "Gems", 6.999, listener);
        assertEquals("failed 玩家关闭支付中心", results.get(0));
        Field props = BaiDuPayUtil.class.getDeclaredField("gamePropsInfo");
        props.setAccessible(true);
        // gamePropsInfo is private, so reflection is used to read it; a price of 6.999 becomes
        // "6.99", cut rather than rounded to "7.00".
        assertEquals("6.99", ((GamePropsInfo) props.get(pay)).price);

        DKPlatform.getInstance().setPayStatus(3010);
        pay.pay(activity, 8, "gem", "Gems", 6, listener);
        // The result is at index 1 because the failed pay already added an entry; the reported id
        // is the payIndexId passed in, here 8.
        assertEquals("paid 8", results.get(1));
    }

    @Test
    public void exitGameFinishesTheActivity() {
        BaiDuPayUtil.getInstance().exitGame(activity);
        assertTrue(activity.isFinishing());
    }
}
