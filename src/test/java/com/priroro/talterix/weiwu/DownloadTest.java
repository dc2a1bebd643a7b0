/*
 * Covers downloads end to end. Bridge calls queue a file and fetch it from the served site into
 * the store, and they are refused when no user is set. Other tests cover notification 300 for
 * files already known, the DownListen loop's status changes, FileDownUtils rejecting paths that
 * leave the store, and DownloadActivity's tabs, states, deletion and taps. The statu column drives
 * most checks: a finished or already-present file is 0, the file being fetched is 1, a waiting or
 * failed file is 2, and 3 is listed last in the manager.
 */
package com.priroro.talterix.weiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class DownloadTest extends AppTestBase {

    /**
     * The filename is "F" plus the id, and add_time is the id as a number. The manager lists newer
     * add_time first, so row 44 comes before 41.
     */
    void row(String fileId, String model, int statu, String type) {
        wapp.getMyDb().execSQL("insert into download(filename,model,fileid,filetype,statu,add_time) values(?,?,?,?,?,?)",
                new Object[]{"F" + fileId, model, fileId, type, statu, Integer.parseInt(fileId)});
    }

    String statu(String fileId) {
        return query("select statu from download where fileid=?", fileId);
    }

    /**
     * The notification the download code posts under id 300, or null if none is showing.
     */
    Notification notification300() {
        return shadowOf((NotificationManager) wapp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(300);
    }

    static ListView list(DownloadActivity screen) {
        ListView lv = screen.findViewById(R.id.listView);
        // Robolectric does not lay out a ListView, so populateItems builds the child rows that
        // getChildAt reads.
        shadowOf(lv).populateItems();
        return lv;
    }

    static String stateOf(ListView lv, String title) {
        for (int i = 0; i < lv.getChildCount(); i++)
            if (text(lv.getChildAt(i), R.id.textTitle).equals(title)) return text(lv.getChildAt(i), R.id.textState);
        return null;
    }

    @Test
    public void downloadFetchesTheFileIntoTheStoreAndMarksItsRowDone() throws Exception {
        write(site("music/21"), "song 21");
        write(site("music/24"), "song 24");
        MainActivity main = main();
        wapp.saveValue("username", "ann");
        Wapp.UserInfo.uid = 7;
        // download needs a saved user name and a uid. The file is fetched from the site's music/21
        // into the store as music/21.mp3, and the row keeps the given title and ends at statu 0.
        bridge(main).download("21", "music", "Song 21", "k21", "mp3", "");
        // Waits until notification 300's custom view shows the title followed by the completion
        // text.
        until(() -> notification300() != null
                && text(notification300().contentView.apply(wapp, null), R.id.progressPercent).equals("Song 21-下载完成"));
        assertEquals("0", statu("21"));
        assertEquals("song 21", read(store("music/21.mp3")));
        assertEquals("Song 21", query("select filename from download where fileid=?", "21"));

        bridge(main).downloadV("24", "music", "Song 24", "k24", "mp3", "");
        idle();
        // Opens whatever activity downloadV started, with that same intent, as a DownloadActivity.
        // Its list is re-read until the new row shows the finished label.
        DownloadActivity screen = open(DownloadActivity.class, shadowOf(wapp).getNextStartedActivity());
        until(() -> "已下载".equals(stateOf(list(screen), "Song 24")));
        assertEquals("song 24", read(store("music/24.mp3")));

        write(site("video/25"), "video 25");
        bridge(main).download("25", "video", "Video 25", "k25", "mp4", "");
        until(() -> "0".equals(statu("25")));
        idle();
        // FLAG_NO_CREATE returns only an existing PendingIntent, here the one left by the finished
        // video download. Its saved intent carries state 1.
        PendingIntent open = PendingIntent.getActivity(wapp, 0, new Intent(wapp, DownloadActivity.class), PendingIntent.FLAG_NO_CREATE);
        assertEquals(1, shadowOf(open).getSavedIntent().getIntExtra("state", 0));
    }

    @Test
    public void downloadWithoutLoginAsksToLogIn() throws Exception {
        WappInterface api = bridge(main());
        // Without a user name, downloadV only shows a toast and starts nothing.
        api.downloadV("22", "music", "Song 22", "k22", "mp3", "");
        idle();
        assertEquals("下载请先登录。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wapp).getNextStartedActivity());
        // download instead starts MainActivity on the login URL, and neither call adds a row.
        api.download("22", "music", "Song 22", "k22", "mp3", "");
        Intent login = shadowOf(wapp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("/m/login/referer-finish", login.getStringExtra("url"));
        assertNull(statu("22"));
    }

    @Test
    public void downloadOfAKnownFileNotifiesItsState() throws Exception {
        main();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // A file the database does not know yet gets a new row at statu 2.
        service.download("23", "music", "Song 23", "k23", "mp3", "");
        assertEquals("2", statu("23"));
        String[] notes = {"文件已经下载,点击查看", "文件正在下载", "文件等待下载中"};
        // For statu 0, 1 and 2 on a known file, the notification title is notes[statu] in that
        // order. The row is never duplicated.
        for (int state = 0; state < 3; state++) {
            wapp.getMyDb().execSQL("update download set statu=? where fileid=?", new Object[]{state, "23"});
            service.download("23", "music", "Song 23", "k23", "mp3", "");
            assertEquals(notes[state], notification300().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        ((NotificationManager) wapp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the notifications are cleared, statu 3 posts nothing and still leaves exactly one
        // row.
        wapp.getMyDb().execSQL("update download set statu=3 where fileid=?", new Object[]{"23"});
        service.download("23", "music", "Song 23", "k23", "mp3", "");
        assertNull(notification300());
        assertEquals("1", query("select count(*) from download where fileid=?", "23"));

        row("26", "video", 2, "mp4");
        // With the audio service unbound, a waiting video still gets the waiting notification, and
        // its content intent carries state 1.
        wapp.unBindAudioService();
        service.download("26", "video", "Video 26", "k26", "mp4", "");
        assertEquals("文件等待下载中", notification300().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, shadowOf(notification300().contentIntent).getSavedIntent().getIntExtra("state", 0));
    }

    @Test
    public void downloadLoopSkipsFilesAlreadyThereAndPutsFailuresBackToWaiting() throws Exception {
        write(store("music/31.mp3"), "done");
        row("31", "music", 2, "mp3");
        row("32", "music", 2, "mp3");
        DownListen loop = new DownListen(wapp);
        // Row 31 becomes 0 because its file is already in the store. Row 32 is chosen as current
        // and set to 1, and downIni returns true.
        assertTrue(loop.downIni());
        assertEquals("32", loop.currentUrl());
        assertEquals("0", statu("31"));
        assertEquals("1", statu("32"));
        // A failure puts the current row back to 2, and the next downIni returns false.
        loop.loopEnd(FileDownUtils.MSG_FAILURE);
        assertEquals("2", statu("32"));
        assertFalse(loop.downIni());
    }

    @Test
    public void downloadsOutsideTheStoreAreRefused() throws Exception {
        write(site("music/33"), "x");
        FileDownUtils down = new FileDownUtils(new Handler(Looper.getMainLooper()));
        // A ".." in either the file name or the model makes runBody fail, and no file appears
        // above the store.
        down.setDownloadVal("33", "../../33", "music");
        assertEquals(FileDownUtils.MSG_FAILURE, down.runBody());
        down.setDownloadVal("33", "33", "../music");
        assertEquals(FileDownUtils.MSG_FAILURE, down.runBody());
        assertFalse(new File(store(""), "../33").exists());
        assertFalse(new File(store(""), "../music/33").exists());
    }

    @Test
    public void downloadManagerShowsTabsStatesAndDeletesCheckedRows() throws Exception {
        row("41", "music", 3, "mp3");
        row("42", "music", 2, "mp3");
        row("43", "music", 1, "mp3");
        row("44", "music", 0, "mp3");
        row("45", "video", 0, "mp4");
        DownloadActivity screen = open(DownloadActivity.class);
        // Four of the five rows are music, so the count shows 4. The video tab shows 1 for row 45.
        assertEquals("共4首音乐", text(screen.getWindow().getDecorView(), R.id.dataCountText));
        ListView lv = list(screen);
        String[] states = {"已下载", "下载中", "待下载", "文件已删除"};
        // Children 0 to 3 are rows 44, 43, 42 and 41, with statu 0, 1, 2 and 3, so they show the
        // labels in this order.
        for (int i = 0; i < 4; i++) assertEquals(states[i], text(lv.getChildAt(i), R.id.textState));

        LinearLayout tabs = screen.findViewById(R.id.changbtns);
        tabs.getChildAt(1).performClick();
        assertEquals("共1个视频", text(screen.getWindow().getDecorView(), R.id.dataCountText));
        tabs.getChildAt(0).performClick();

        lv = list(screen);
        // Edit mode makes each row's check box visible.
        click(screen, R.id.buttonEdit);
        CheckBox box = lv.getChildAt(1).findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        ((CheckBox) lv.getChildAt(3).findViewById(R.id.checkBox)).setChecked(true);
        assertEquals("删除(2)", text(screen.getWindow().getDecorView(), R.id.buttonDel));
        // Rebinds the checked row's view to position 0 and then back to 1, as list recycling
        // would. The delete count must still read 2 afterwards.
        lv.getAdapter().getView(0, lv.getChildAt(1), lv);
        assertEquals("删除(2)", text(screen.getWindow().getDecorView(), R.id.buttonDel));
        lv.getAdapter().getView(1, lv.getChildAt(1), lv);
        // Deletes children 1 and 3, which are rows 43 and 41. The list keeps 2 rows and the delete
        // button is hidden again.
        click(screen, R.id.buttonDel);
        assertNull(statu("43"));
        assertNull(statu("41"));
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonDel).getVisibility());
    }

    @Test
    public void tapsPlayFinishedMusicAndOpenDownloadedVideos() throws Exception {
        main();
        write(store("music/51.mp3"), "local song");
        row("51", "music", 0, "mp3");
        write(store("video/52.mp4"), "local video");
        row("52", "video", 0, "mp4");
        row("53", "video", 0, "mp4");
        DownloadActivity screen = open(DownloadActivity.class);
        // Row 51 is the only music row, and its local file in the store becomes the player's data
        // source.
        shadowOf(list(screen)).performItemClick(0);
        until(() -> player().isPlaying());
        assertEquals(DataSource.toDataSource(store("music/51.mp3").getPath()), shadowOf(player()).getDataSource());

        ((LinearLayout) screen.findViewById(R.id.changbtns)).getChildAt(1).performClick();
        // Video 53 is listed first because its add_time is larger, and it has no file, so only a
        // toast appears. Video 52 starts VideoActivity with its store path.
        shadowOf(list(screen)).performItemClick(0);
        assertEquals("文件不存在或没有下载成功", ShadowToast.getTextOfLatestToast());
        shadowOf(list(screen)).performItemClick(1);
        Intent video = shadowOf(wapp).getNextStartedActivity();
        assertEquals(store("video/52.mp4").getPath(), video.getStringExtra("file_path"));

        // VideoActivity takes the path from the intent and is left in the started state.
        ShadowVideoView view = shadowOf((VideoView) open(VideoActivity.class, video).findViewById(R.id.videoView));
        assertEquals(store("video/52.mp4").getPath(), view.getVideoPath());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }
}
