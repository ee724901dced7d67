/*
 * Stand-in for the open-source float-window helper that RH uses; no registry serves it.
 * Written from RH's calls only: it shows one FrameLayout over the activity through the
 * WindowManager and hands it out as the first float view.
 */
package com.android.permission;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatWindowManager {
    private static final FloatWindowManager instance = new FloatWindowManager();
    private final List<View> floatViews = new ArrayList<>();

    public static FloatWindowManager getInstance() {
        return instance;
    }

    public void applyOrShowFloatWindow(Activity activity) {
        FrameLayout view = new FrameLayout(activity);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        activity.getWindowManager().addView(view, lp);
        floatViews.clear();
        floatViews.add(view);
    }

    public List<View> getFloatView() {
        return floatViews;
    }
}
