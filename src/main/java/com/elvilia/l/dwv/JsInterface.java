/*
 * Bridge object for page scripts; jsInvoke takes a string and ignores it.
 */
package com.elvilia.l.dwv;

import android.webkit.JavascriptInterface;

public class JsInterface {
    @JavascriptInterface
    public void jsInvoke(String data) {
    }
}
