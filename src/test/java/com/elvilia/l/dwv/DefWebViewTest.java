package com.elvilia.l.dwv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefWebViewTest {

    @Test
    public void makesAJsWebViewThatKeepsJsLinksAndLoadsUrlsAndHtml() {
        DefWebView def = new DefWebView();
        WebView webView = def.makeWebView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("smaliJavaFun") instanceof JsInterface);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "js://webview?a=1&b=2"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));

        def.loadUrl("http://127.0.0.1/page.html");
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        def.loadHtmlString("<p>hi</p>");
        // The HTML goes through loadDataWithBaseURL, so the shadow's record of that call holds the
        // string.
        assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }
}
