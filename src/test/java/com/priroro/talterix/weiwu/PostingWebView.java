package com.priroro.talterix.weiwu;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The device's postUrl, which Robolectric leaves out: it keeps the posted data and loads the URL. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    byte[] postData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        this.postData = postData;
        loadUrl(url);
    }
}
