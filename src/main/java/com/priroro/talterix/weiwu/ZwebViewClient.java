/*
 * Keeps navigation inside the WebView only for URLs under Wapp.DOMAIN and swallows all others by
 * returning true. Failed loads are replaced with the bundled app.html page.
 */
package com.priroro.talterix.weiwu;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZwebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isAppUrl(url)) {
            view.loadUrl(url);
        }
        return true; // 返回true,代表事件已处理,事件流到此终止
    }

    private static boolean isAppUrl(String url) {
        String base = Wapp.DOMAIN;
        if (url == null || !url.startsWith(base)) return false;
        if (base.endsWith("/") || url.length() == base.length()) return true;
        char next = url.charAt(base.length());
        return next == '/' || next == '?' || next == '#';
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        view.loadUrl("file:///android_asset/app.html");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // On Lollipop and later only main-frame failures swap in the error page, so failed images
        // or scripts leave the page as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (request.isForMainFrame()) {//主页面请求错误，才需要显示错误页面
                view.loadUrl("file:///android_asset/app.html");
            }
        }else {
            view.loadUrl("file:///android_asset/app.html");
        }
    }
}
