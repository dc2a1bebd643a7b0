/*
 * Starts MainActivity through AppHost the way the launcher would, against the site folder given by
 * -Dsite.dir. It runs the looper and started services until the audio control is bound and an
 * alert dialog exists. It then prints the URL posted to the WebView, the bind state, the mini
 * player's title or its hidden state, and the latest dialog's title and message.
 */
package com.priroro.talterix.weiwu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The start: the launcher's MainActivity in its host, against the site stand-in serving
 * -Dsite.dir (stubs/sample by default), printing what the app shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.setUp(new File(System.getProperty("site.dir", "stubs/sample")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // runUntil returns false after 5 s instead of failing, so the prints still run even if
        // neither condition came true. That is why the dialog can be null below.
        AppHost.runUntil(() -> Wapp.getMusic_ctrl() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("WebView posted to " + Shadow.<PostingWebView>extract(main.webView).getLastLoadedUrl());
        System.out.println("AudioService bound: " + (Wapp.getMusic_ctrl() != null));
        View bar = main.findViewById(R.id.min_player);
        System.out.println("mini player: " + (bar.getVisibility() == View.VISIBLE
                ? "visible, " + ((TextView) bar.findViewById(R.id.mini_title)).getText() : "hidden"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog == null ? "no update dialog"
                : "update dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    }
}
