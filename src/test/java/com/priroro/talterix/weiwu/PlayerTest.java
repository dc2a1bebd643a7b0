/*
 * Checks playback through AudioService: tracks started from the bridge, the mini bar, notification
 * 200 and MusicPlayer, and the handling of a file that fails to prepare. Other tests cover walking
 * a queue and the play log, completion, notification buttons sent through MainService, restoring
 * the last track, the history list, play counts, reuse of stream URLs for 15 minutes, and seeking
 * by percentage. A track is the file mp3/<key>.mp3 in the site folder, and ShadowMediaPlayer
 * reports every source as 180000 ms long.
 */
package com.priroro.talterix.weiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

public class PlayerTest extends AppTestBase {

    void track(String key) throws Exception {
        write(site("mp3/" + key + ".mp3"), "audio " + key);
    }

    void setTime(String fileId, String column, int time) {
        // The column name is concatenated into the SQL, so only the fixed names the tests pass
        // belong here.
        wapp.getMyDb().execSQL("update play_log set " + column + "=? where file_id=?", new Object[]{time, fileId});
    }

    @Test
    public void playMusicStreamsTrackAndDrivesBarNotificationAndPlayer() throws Exception {
        track("k11");
        MainActivity main = main();
        View bar = main.findViewById(R.id.min_player);
        // The stream URL is built from the key as DOMAIN/mp3/k11.mp3. The play is logged with
        // model music, and MusicPlayer is started.
        bridge(main).playMusic("k11", "11", "Song 11", Wapp.DOMAIN + "/pic/11.png", "", true);
        until(() -> player().isPlaying());
        assertEquals("Song 11", query("select title from play_log where file_id=? and model='music'", "11"));
        assertEquals(DataSource.toDataSource(Wapp.DOMAIN + "/mp3/k11.mp3"), shadowOf(player()).getDataSource());
        assertEquals(MusicPlayer.class.getName(), nextActivity());

        // Playing shows the glyph set by changePlayButton(true), and the progress thread has
        // already moved the bar above 0.
        until(() -> bar.getVisibility() == View.VISIBLE && text(bar, R.id.mini_title).equals("Song 11")
                && text(bar, R.id.mini_play).equals("\ue072")
                && ((ProgressBar) bar.findViewById(R.id.mini_progress)).getProgress() > 0);
        Notification note = shadowOf((NotificationManager) wapp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(200);
        assertEquals("Song 11", text(note.contentView.apply(wapp, null), R.id.rm_play_title));

        bridge(main).pauseMusic();
        // Pausing switches the button back to the glyph set by changePlayButton(false).
        until(() -> text(bar, R.id.mini_play).equals("\ue071"));
        bar.performClick();
        assertEquals(MusicPlayer.class.getName(), nextActivity());
    }

    @Test
    public void aDownloadedTrackThatFailsToPrepareIsDroppedAndNotStarted() throws Exception {
        File bad = write(store("music/12.mp3"), "not audio");
        // addException makes preparing this data source throw. The service then leaves the player
        // stopped and deletes the local file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("bad file"));
        ctrl().playList("12", "k12", "Song 12", "", AudioService.LIST_LOG);
        idle();
        assertFalse(player().isPlaying());
        assertFalse(bad.exists());
    }

    @Test
    public void queueWalksNextAndPreviousAndTellsTheEnds() throws Exception {
        WappInterface api = bridge(main());
        // Three tracks are queued under list L. Playing q2 starts in the middle, so both ends can
        // be reached.
        for (int i = 1; i <= 3; i++) {
            track("q" + i);
            api.addMusicToList("q" + i, "3" + i, "Q" + i, "", "L");
        }
        idle();
        api.playMusic("q2", "32", "Q2", "", "L");
        MusicPlayer screen = open(MusicPlayer.class);
        click(screen, R.id.btn_next);
        assertEquals("q3", key());
        // Next past q3 shows a toast and broadcasts STATU_LIST_END without moving. Two steps back
        // reach q1, and a third step back only shows a toast.
        click(screen, R.id.btn_next);
        assertEquals("已经是最后一首", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(wapp).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("statu", 0) == AudioService.STATU_LIST_END));
        click(screen, R.id.btn_pre);
        click(screen, R.id.btn_pre);
        assertEquals("q1", key());
        click(screen, R.id.btn_pre);
        assertEquals("已经是第一首", ShadowToast.getTextOfLatestToast());
        assertEquals("q1", key());
        until(() -> shadowOf(player()).getDataSource().equals(DataSource.toDataSource(Wapp.DOMAIN + "/mp3/q1.mp3")));
    }

    @Test
    public void appendingFromAnotherListStartsANewQueue() throws Exception {
        // Appending id 1 a second time is ignored, so the order stays 1, 2 and entry 1 keeps
        // position "0". An item from list L2 starts a new queue holding only that item.
        ctrl().appendItem("a", "1", "A", "", "L1");
        ctrl().appendItem("b", "2", "B", "", "L1");
        ctrl().appendItem("a", "1", "A", "", "L1");
        assertEquals(Arrays.asList("1", "2"), AppHost.audio.listIds);
        assertEquals("0", AppHost.audio.playList.get("1").get("id"));
        ctrl().appendItem("c", "3", "C", "", "L2");
        assertEquals(Arrays.asList("3"), AppHost.audio.listIds);
    }

    @Test
    public void historyNextAndPreviousWalkPlayLogToBothEnds() throws Exception {
        for (int i = 1; i <= 3; i++) {
            track("h" + i);
            AppHost.audio.storePlayLog("h" + i, "4" + i, "H" + i, "");
        }
        // In the play log, next moves to the older entry (h1) and previous to the newer one (h3).
        // Each end returns false, and the next end also broadcasts STATU_LIST_END.
        ctrl().playList("42", "h2", "H2", "", AudioService.LIST_LOG);
        assertTrue(ctrl().next());
        assertEquals("h1", key());
        assertFalse(ctrl().next());
        assertEquals(AudioService.STATU_LIST_END, lastMusicBroadcast().getIntExtra("statu", 0));
        assertTrue(ctrl().previous());
        assertTrue(ctrl().previous());
        assertEquals("h3", key());
        assertFalse(ctrl().previous());
        assertEquals("h3", key());
    }

    @Test
    public void completionPlaysTheNextTrackOfTheQueue() throws Exception {
        track("c1");
        track("c2");
        ctrl().appendItem("c1", "71", "C1", "", "L");
        ctrl().appendItem("c2", "72", "C2", "", "L");
        ctrl().playList("71", "c1", "C1", "", AudioService.LIST_TMP);
        until(() -> player().isPlaying());
        // 181 s of looper time runs past the 180 s track, so completion loads the next queue item,
        // c2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals("c2", key());
        until(() -> player().isPlaying());
    }

    /** What a button of notification 200 sends (Robolectric keeps the PendingIntents' shared Intent, not copies). */
    void send(int flag) {
        // Checks that notification 200 registered a PendingIntent with this flag as its request
        // code. The service is then started directly with action 2 and the flag, because the
        // shared Intent cannot tell the buttons apart.
        assertNotNull(PendingIntent.getService(wapp, flag, new Intent(wapp, MainService.class), PendingIntent.FLAG_NO_CREATE));
        wapp.startService(new Intent(wapp, MainService.class).putExtra("action", 2).putExtra("flag", flag));
    }

    @Test
    public void notificationButtonsPlayPauseNextPreviousAndUnbind() throws Exception {
        for (int i = 1; i <= 2; i++) {
            track("n" + i);
            AppHost.audio.storePlayLog("n" + i, "5" + i, "N" + i, "");
        }
        main();
        ctrl().playList("52", "n2", "N2", "", AudioService.LIST_LOG);
        until(() -> player().isPlaying());
        // FLAG_PLAY toggles between pause and play. FLAG_NEXT moves to the older log entry n1,
        // FLAG_PRE returns to n2, and FLAG_CLOSE unbinds the control.
        send(AudioService.FLAG_PLAY);
        until(() -> !player().isPlaying());
        send(AudioService.FLAG_PLAY);
        until(() -> player().isPlaying());
        send(AudioService.FLAG_NEXT);
        until(() -> "n1".equals(key()));
        send(AudioService.FLAG_PRE);
        until(() -> "n2".equals(key()));
        send(AudioService.FLAG_CLOSE);
        until(() -> Wapp.getMusic_ctrl() == null);
    }

    @Test
    public void restartShowsTheLastTrackAndPlayFetchesItAgain() throws Exception {
        for (int i = 1; i <= 2; i++) {
            track("r" + i);
            AppHost.audio.storePlayLog("r" + i, "6" + i, "R" + i, "");
        }
        // Raises row 62's last_time to 2000000000; the assertion below expects R2 to be the track
        // the bar then restores.
        setTime("62", "last_time", 2000000000);
        MainActivity main = main();
        View bar = main.findViewById(R.id.min_player);
        until(() -> bar.getVisibility() == View.VISIBLE && text(bar, R.id.mini_title).equals("R2"));
        // The bar's play button starts the restored track, streaming it again from
        // DOMAIN/mp3/r2.mp3.
        click(main, R.id.mini_play);
        until(() -> player().isPlaying());
        assertEquals(DataSource.toDataSource(Wapp.DOMAIN + "/mp3/r2.mp3"), shadowOf(player()).getDataSource());

        // With last_music_id saved as 61, bindStart on a new service broadcasts R1's title.
        wapp.saveValue("last_music_id", "61");
        AudioService again = Robolectric.buildService(AudioService.class).create().get();
        IMusicAidlInterface.Stub.asInterface(again.onBind(null)).bindStart();
        assertEquals("R1", lastMusicBroadcast().getStringExtra("title"));
    }

    @Test
    public void historyListsNewestFirstAndATapPlaysFromIt() throws Exception {
        for (int i = 1; i <= 2; i++) {
            track("p" + i);
            AppHost.audio.storePlayLog("p" + i, "8" + i, "P" + i, "");
            // Sets first_time to 1000 and 2000. The history lists the larger first_time first, so
            // P2 is row 0, and tapping row 1 plays p1.
            setTime("8" + i, "first_time", 1000 * i);
        }
        main();
        MusicListActivity list = open(MusicListActivity.class);
        ListView lv = list.findViewById(R.id.listView);
        shadowOf(lv).populateItems();
        assertEquals("P2", text(lv.getChildAt(0), R.id.textTitle));
        assertEquals("P1", text(lv.getChildAt(1), R.id.textTitle));
        shadowOf(lv).performItemClick(1);
        until(() -> "p1".equals(key()) && player().isPlaying());
    }

    @Test
    public void playLogCountsRepeatPlaysAndReplacesRowsWithoutFirstTime() throws Exception {
        // A repeat play keeps one row and raises play_count to 2. Once first_time is 0, the next
        // play adds a second row for the same file.
        AppHost.audio.storePlayLog("k", "91", "T", "");
        AppHost.audio.storePlayLog("k", "91", "T", "");
        assertEquals("1", query("select count(*) from play_log where file_id=?", "91"));
        assertEquals("2", query("select play_count from play_log where file_id=?", "91"));
        setTime("91", "first_time", 0);
        AppHost.audio.storePlayLog("k", "91", "T", "");
        assertEquals("2", query("select count(*) from play_log where file_id=?", "91"));
    }

    @Test
    public void playReusesTheStreamUrlFor15MinutesThenFetchesAgain() throws Exception {
        track("u1");
        ctrl().playList("93", "u1", "U1", "", AudioService.LIST_LOG);
        until(() -> player().isPlaying());
        // Inside the window, pause then play resumes with the same URL. Right after play, the last
        // broadcast is still STATU_PAUSE.
        ctrl().pause();
        ctrl().play();
        assertEquals(AudioService.STATU_PAUSE, lastMusicBroadcast().getIntExtra("statu", 0));
        until(() -> player().isPlaying());

        // 900001 ms is 1 ms past the 900000 ms window (15 minutes). Now play broadcasts
        // STATU_FILE_NOT_EXIST before playing again.
        AppHost.audio.urlTime = System.currentTimeMillis() - 900001;
        ctrl().pause();
        ctrl().play();
        assertEquals(AudioService.STATU_FILE_NOT_EXIST, lastMusicBroadcast().getIntExtra("statu", 0));
        until(() -> player().isPlaying());
    }

    @Test
    public void seekToTakesAPercentageOfTheDuration() throws Exception {
        track("s1");
        ctrl().playList("94", "s1", "S1", "", AudioService.LIST_LOG);
        until(() -> player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The argument is a percentage of the duration, whatever the current position: 50 of
        // 180000 ms gives 90000, even after 10 s of play.
        ctrl().seekTo(50);
        idle();
        assertEquals(90000, ctrl().getCurrentPosition());
    }
}
