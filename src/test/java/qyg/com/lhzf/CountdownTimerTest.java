/*
 * Checks CountdownTimer using real sleeps. A new timer keeps its full 1000 ms until it is started.
 * After a 200 ms run and a pause it holds a value between 300 and 800, and that value stays fixed
 * while paused. setSurplusMillis replaces what is left, and timeout sets it to 0.
 */
package qyg.com.lhzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountdownTimerTest {

    @Test
    public void countsDownOnlyWhileStartedAndPauseHoldsWhatIsLeft() throws Exception {
        CountdownTimer timer = new CountdownTimer(1000);
        Thread.sleep(100);
        assertEquals(1000, timer.getSurplusMillis());

        timer.start();
        Thread.sleep(200);
        timer.pause();
        long left = timer.getSurplusMillis();
        // The bounds are wide so that late wakeups from sleep do not make the test fail.
        assertTrue(left <= 800 && left > 300);
        Thread.sleep(100);
        assertEquals(left, timer.getSurplusMillis());
    }

    @Test
    public void timeoutEndsItAndSetSurplusMillisSetsWhatIsLeft() {
        CountdownTimer timer = new CountdownTimer(1000);
        timer.setSurplusMillis(400);
        assertEquals(400, timer.getSurplusMillis());
        timer.timeout();
        assertEquals(0, timer.getSurplusMillis());
    }
}
