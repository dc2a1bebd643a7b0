/*
 * Checks app start-up and the version check against the site folder. The first test seeds set.ini,
 * resets Wapp's settings and app id, and reruns onCreate before opening MainActivity. It then
 * reads back the app id, the cookie, the store folders and the post captured by the PostingWebView
 * shadow. The other tests write version.txt on the site to offer a newer version, either through
 * MainActivity's dialog or through checkVersion with a test handler.
 */
package com.priroro.talterix.weiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void startReadsSettingsPostsToSiteAndBindsThePlayer() throws Exception {
        write(store("set.ini"), "{\"username\":\"ann\"}");
        // The picture folder is deleted so that onCreate's recreation of it can be seen.
        store("music/pic").delete();
        Wapp.setting = null;
        // onCreate appends the version name to this prefix, giving android-1.0.1.
        Wapp.APP_ID = "android-";
        wapp.onCreate();
        MainActivity main = main();

        assertEquals("android-1.0.1", Wapp.APP_ID);
        assertTrue(Wapp.getCookie().contains("app_id=android-1.0.1"));
        assertTrue(store("music/pic").isDirectory());
        assertTrue(store("logo.png").length() > 0);
        PostingWebView web = Shadow.extract(main.webView);
        assertEquals(Wapp.DOMAIN + "/wapi/", web.getLastLoadedUrl());
        // Only PostingWebView records postUrl, so the posted body is read from the shadow.
        assertTrue(new String(web.postData).startsWith("appAuth="));
        assertNotNull(main.findViewById(R.id.loadView));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.webView.getLayoutParams();
        assertEquals(R.id.min_player, lp.getRules()[RelativeLayout.ABOVE]);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // The site offers 9.9.9 and its apk, so the dialog appears when the main screen starts.
        write(site("version.txt"), "9.9.9");
        write(site("update-9.9.9.apk"), "apk 9.9.9");
        MainActivity main = main();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新版本", shadowOf(dialog).getTitle());

        // Accepting the dialog fetches the apk into update.apk, finishes the main screen and
        // starts an installer for that file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(main::isFinishing);
        assertEquals("apk 9.9.9", read(store("update.apk")));
        Intent install = shadowOf(wapp).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(store("update.apk").getPath(), install.getData().getPath());
    }

    @Test
    public void versionCheckSkipsTheSameVersionAndRunsHourly() throws Exception {
        List<String> found = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> found.add(msg.getData().getString("new_version")));
        long now = System.currentTimeMillis() / 1000;

        // Neither the first call nor one made 60 seconds after the last check may send a message;
        // once check_time is an hour old, 9.9.9 arrives and check_time moves to now.
        wapp.checkVersion(handler);
        Thread.sleep(500);
        write(site("version.txt"), "9.9.9");
        wapp.saveValue("check_time", "" + (now - 60));
        wapp.checkVersion(handler);
        Thread.sleep(500);
        idle();
        assertTrue(found.isEmpty());

        wapp.saveValue("check_time", "" + (now - 3600));
        wapp.checkVersion(handler);
        until(() -> !found.isEmpty());
        assertEquals("9.9.9", found.get(0));
        assertTrue(Long.parseLong(wapp.readValue("check_time")) >= now);
        // No dialog shows, since only the test handler receives the result.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
