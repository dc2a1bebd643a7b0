/*
 * Calls MainActivity's JavaScript bridge and its WebView client directly. The tests cover login
 * and the token built from it, screens and the player bar opened by bridge calls, back navigation
 * to a break URL, the error page, and which URLs the client loads.
 */
package com.priroro.talterix.weiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URLEncoder;

public class BridgeTest extends AppTestBase {

    @Test
    public void loginGivesTokenThatReconnectPostsAndLogoutClears() throws Exception {
        MainActivity main = main();
        WappInterface api = bridge(main);
        api.loginSuccess("ann", "7");
        idle();
        // loginSuccess alone does not count as logged in; isLogin turns true only after
        // setUserInfo.
        assertFalse(wapp.isLogin());
        api.setUserInfo(7, 5, 20, "a@b.c", "123");
        assertTrue(wapp.isLogin());
        assertEquals("1.0.1", api.appVersions());

        String token = api.appUserOAuth();
        // The token decodes to fields split by '>': the user name first, then APP_ID.
        String[] parts = new String(Base64.decode(token, Base64.DEFAULT)).split(">");
        assertEquals("ann", parts[0]);
        assertEquals(Wapp.APP_ID, parts[1]);
        api.reConnect();
        idle();
        // reConnect posts the URL-encoded token as the appAuth form field to the WebView.
        assertEquals("appAuth=" + URLEncoder.encode(token), new String(Shadow.<PostingWebView>extract(main.webView).postData));

        // stop() writes the settings to set.ini in the store. Clearing setting and APP_ID and
        // running onCreate again then proves the user name is read back from that file.
        wapp.stop();
        assertTrue(read(store("set.ini")).contains("\"username\":\"ann\""));
        Wapp.setting = null;
        Wapp.APP_ID = "android-";
        wapp.onCreate();
        assertEquals("ann", wapp.readValue("username"));

        api.logout();
        idle();
        assertFalse(wapp.isLogin());
        assertNull(api.appUserOAuth());
    }

    @Test
    public void loginTokenIsKeptForItsWindowThenRenewed() {
        assertNull(wapp.getLoginAuth());
        wapp.saveValue("username", "ann");
        assertFalse(wapp.isLogin());
        long t = System.currentTimeMillis() / 1000;
        // Sets last_auth 100 below t minus the first constant. The token must end in '>' plus that
        // same value in hex, so a last_auth this recent is reused unchanged.
        Wapp.last_auth = (int) (t - 1449491752 - 100);
        int issued = Wapp.last_auth;
        assertTrue(new String(Base64.decode(wapp.getLoginAuth(), Base64.DEFAULT)).endsWith(">" + Integer.toHexString(issued)));
        // A last_auth 1 below t minus the larger second constant is treated as too old:
        // getLoginAuth replaces it with a value no less than t minus the first constant.
        Wapp.last_auth = (int) (t - 1449494750 - 1);
        wapp.getLoginAuth();
        assertTrue(Wapp.last_auth >= t - 1449491752);
    }

    @Test
    public void bridgeOpensScreensShowsToastAndPlayerBarAndGoesBack() throws Exception {
        MainActivity main = main();
        WappInterface api = bridge(main);
        View bar = main.findViewById(R.id.min_player);
        api.downView();
        idle();
        assertEquals(DownloadActivity.class.getName(), nextActivity());
        api.playListView();
        idle();
        assertEquals(MusicListActivity.class.getName(), nextActivity());
        api.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        api.showMusicPlayer();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(api.hideMusicPlayer());
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        // A second hide returns false because the bar is already gone.
        assertFalse(api.hideMusicPlayer());

        WebView web = main.webView;
        api.clearHistory();
        idle();
        assertTrue(Shadow.<PostingWebView>extract(web).wasClearHistoryCalled());
        web.loadUrl(Wapp.DOMAIN + "/music/1");
        api.setBreakUrl("/music/list");
        // A volume key leaves the page alone. Back returns true, loads DOMAIN plus the break URL,
        // and clears it so getBreakUrl is null afterwards.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(Wapp.DOMAIN + "/music/1", web.getUrl());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Wapp.DOMAIN + "/music/list", web.getUrl());
        assertNull(api.getBreakUrl());

        api.viewFinish();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loadErrorShowsTheAppPageThatReconnects() throws Exception {
        MainActivity main = main();
        ZwebViewClient client = (ZwebViewClient) shadowOf(main.webView).getWebViewClient();
        // Error -2 on the API URL loads the bundled app.html instead. The next check reads that
        // asset to confirm it calls WappAPI.reConnect().
        client.onReceivedError(main.webView, -2, "offline", Wapp.DOMAIN + "/wapi/");
        assertEquals("file:///android_asset/app.html", main.webView.getUrl());
        try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open("app.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("WappAPI.reConnect()"));
        }
    }

    @Test
    public void onlyLinksOnTheSiteAreLoaded() throws Exception {
        WebView web = main().webView;
        ZwebViewClient client = (ZwebViewClient) shadowOf(web).getWebViewClient();
        // Each URL is handled by the client (it returns true). Bare DOMAIN, and DOMAIN followed by
        // a path, query or fragment, are all loaded.
        for (String url : new String[]{Wapp.DOMAIN, Wapp.DOMAIN + "/m/1", Wapp.DOMAIN + "?a=1", Wapp.DOMAIN + "#top"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertEquals(url, web.getUrl());
        }
        // A host that merely starts with DOMAIN's text, another host, and null are not loaded: the
        // WebView stays on the last allowed URL, DOMAIN#top.
        for (String url : new String[]{Wapp.DOMAIN + ".evil.example/m/1", "http://other.example/", null}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertEquals(Wapp.DOMAIN + "#top", web.getUrl());
        }
    }
}
