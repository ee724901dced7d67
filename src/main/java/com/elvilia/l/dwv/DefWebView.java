/*
 * Builds a WebView with JavaScript, zoom, cache-first loading and file access enabled, exposes a
 * JsInterface to page scripts, and installs a client that intercepts js links. makeWebView stores
 * the view in webView, which loadUrl and loadHtmlString both use, so it must run first. For js
 * links whose authority is webview, the query parameters are collected into a map. Links with any
 * other scheme load as normal.
 */
package com.elvilia.l.dwv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Set;

public class DefWebView {

    /**
     * Null until makeWebView runs; each call replaces it.
     */
    WebView webView;

    @SuppressLint({"NewApi", "JavascriptInterface"})
    public WebView makeWebView(Context ctx) {
        webView = new WebView(ctx);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 支持 JS
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持 JS 开启新窗口
        webSettings.setUseWideViewPort(true); // 适应手机屏幕
        webSettings.setLoadWithOverviewMode(true);// 适应手机屏幕
        webSettings.setSupportZoom(true);// 支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);  // 隐藏缩放按钮
        // Cached copies are used even when expired; the network is tried only when there is no
        // cache entry.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
        webSettings.setAllowFileAccess(true); // 允许 WebView 加载本地文件
        webSettings.setLoadsImagesAutomatically(true); // 自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");// 默认文本编码
        // Scripts call it as window.smaliJavaFun; only its @JavascriptInterface methods are
        // visible to them.
        webView.addJavascriptInterface(new JsInterface(), "smaliJavaFun"); // 供 JS 调用的接口

        /**
         * WebViewClient 只是做了链接拦截
         */
        webView.setWebViewClient(new WebViewClient() {  // 借用 WebViewClient 拦截H5 的链接
            /**
             * 拦截形如
             *      js://webview?key=value&key2=value2&key3=value3
             * 的链接
             *      js: 表示拦截的 scheme
             *      webview: 表示拦截的 authority
             * 拦截到 scheme 为 js 的链接时返回 true
             */
            String interceptScheme = "js";
            String interceptAuthority = "webview";

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equals(interceptScheme)) { // scheme 是 js 时拦截
                    if (uri.getAuthority().equals(interceptAuthority)) { // authority 是 webview 时收集参数
                        HashMap<String, String> map = new HashMap<>();
                        Set<String> set = uri.getQueryParameterNames(); // 所有参数的 key
                        if (set != null) {
                            for (String name : set) {
                                if (name != null) {
                                    // For a repeated key such as k=1&k=2, only the first value, 1,
                                    // is kept.
                                    String value = uri.getQueryParameter(name);
                                    if (value != null) {
                                        map.put(name, value);
                                    }
                                }
                            }
                        }
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
            }
        });

        return webView;
    }


    /**
     * 正常加载网页
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * 加载 html 文本
     */
    public void loadHtmlString(String html) {
        // A null base URL gives the page about:blank as its base, so relative links in the html
        // have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
