/*
 * Base for the Robolectric tests. Before each test it resets the app through AppHost and writes
 * version 1.0.1 into the served site folder. After each test it closes every activity opened
 * through open() and resets AudioService's player. The helpers wrap the host loop (until, idle),
 * files in the store and site folders, single-value SQL queries, the WappAPI bridge, started
 * activities, broadcasts, and reflective reads of AudioService's player and current key.
 */
package com.priroro.talterix.weiwu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app in its host for each test, with an empty store; the site, shared, names the app's version. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Wapp wapp;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // A null folder makes AppHost create a temporary site folder only when no server exists
        // yet. Later tests reuse the same server and folder, so files written in one test remain
        // for the next.
        wapp = AppHost.setUp(null);
        write(site("version.txt"), "1.0.1");
    }

    /** Ends what a test left running: its screens, its track, and late results of its fetches. */
    @After
    public void closeApp() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // Puts a new main-looper Handler into AudioService's handler field, then resets the shared
        // MediaPlayer so a track from one test does not carry into the next.
        ReflectionHelpers.setField(AppHost.audio, "handler", new Handler(Looper.getMainLooper()));
        player().reset();
    }

    <T extends Activity> T open(Class<T> activity) {
        return open(activity, null);
    }

    <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup() runs create, start and resume. The controller is kept so closeApp can pause,
        // stop and destroy the activity.
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        opened.add(c);
        return c.get();
    }

    static void until(BooleanSupplier done) throws Exception {
        // Turns runUntil's false after its 5 s limit into a failed assertion.
        assertTrue("timed out", AppHost.runUntil(done));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File store(String path) {
        // The two parts are joined as strings rather than as a child path, so store("") names the
        // store directory itself.
        return new File(FileDownUtils.mainStoreDir() + path);
    }

    static File site(String path) {
        return new File(AppHost.siteDir, path);
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The first column of the query's first row, or null. */
    String query(String sql, String... args) {
        try (Cursor c = wapp.getMyDb().rawQuery(sql, args)) {
            // Gives null both when there are no rows and when the first column is NULL.
            // try-with-resources closes the cursor.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** MainActivity from the launcher, with AudioService bound. */
    MainActivity main() throws Exception {
        MainActivity main = open(MainActivity.class);
        // Opening the activity alone is not enough: the bind reaches Wapp only once the looper
        // runs, so this waits for it.
        until(() -> Wapp.getMusic_ctrl() != null);
        return main;
    }

    static WappInterface bridge(MainActivity main) {
        // The object MainActivity registered on its WebView under the name WappAPI. Tests call its
        // methods directly, as page script would.
        return (WappInterface) shadowOf((WebView) main.webView).getJavascriptInterface("WappAPI");
    }

    /** The component class name of the next activity the app started. */
    String nextActivity() {
        // Each call takes the next started intent off the queue, so repeated calls walk forward
        // and return null once none are left.
        Intent i = shadowOf(wapp).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static IMusicAidlInterface ctrl() {
        return IMusicAidlInterface.Stub.asInterface(AppHost.audio.onBind(null));
    }

    static MediaPlayer player() {
        return ReflectionHelpers.getField(AppHost.audio, "player");
    }

    /** The key of the player's current track. */
    static String key() {
        return ReflectionHelpers.getField(AppHost.audio, "currentKey");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last com.priroro.music broadcast. */
    Intent lastMusicBroadcast() {
        Intent last = null;
        // Scans every broadcast sent so far and keeps overwriting, so the result is the latest one
        // with this action.
        for (Intent i : shadowOf(wapp).getBroadcastIntents())
            if ("com.priroro.music".equals(i.getAction())) last = i;
        return last;
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }
}
