package com.elvilia.l.dwv;

/**
 * DefWebView binds this into the WebView; jsInvoke ignores the data it receives.
 */
public class JsInterface {
    public void jsInvoke(String data) {
    }
}
