/*
 * Starts the SDK as a game would: onCreate points both server addresses at the URL in the
 * rhad.stub system property, builds an RH for fixed ids and channel, and registers a listener. Ads
 * are requested only from the inited callback, one per row of rhadids by index; every other event
 * goes to print.
 */
package com.elvilia.example;

import android.app.Activity;
import android.os.Bundle;

import com.elvilia.l.qabmgr.RH;
import com.elvilia.l.qabmgr.RHInfo;
import com.elvilia.l.qabmgr.RHListener;
import com.elvilia.l.self.AdMgr;

/**
 * Plays the game's part: starts the SDK against the stub ad server and, once it has inited,
 * shows an ad for each position of the config.
 */
public class ExampleGame extends Activity {
    RH rh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RH.host = AdMgr.url = System.getProperty("rhad.stub");
        rh = new RH(this, "1001", "2001", "qyg_demo");
        rh.setListener(new RHListener() {
            public void inited(RHInfo ri) {
                System.out.println("inited");
                for (int i = 0; i < rh.rhadids.length; i++) {
                    rh.showADByRHAdId(i);
                }
            }
            public void success(RHInfo ri) { print("success", ri); }
            public void close(RHInfo ri) { print("close", ri); }
            public void click(RHInfo ri) { print("click", ri); }
            public void reward(RHInfo ri) { print("reward", ri); }
            public void cancel(RHInfo ri) { print("cancel", ri); }
        });
    }

    static void print(String event, RHInfo ri) {
        // A null RHInfo prints the event name alone; otherwise the position, channel and type
        // fields follow it.
        System.out.println(event + (ri == null ? "" : " position " + ri.curRhAdId + " channel " + ri.curRhAd + " type " + ri.curRhAdType));
    }
}
