/*
 * Drives the music player screen and its helpers through Robolectric. playerScreen starts a track
 * through the music control and opens MusicPlayer once the player reports playing. The tests then
 * click its buttons and read back the intents, toasts, dialogs and player state. Covers come from
 * picture(), and width() reads the shown bitmap's width, which tells the 300- or 80-wide
 * placeholders from a fetched 48-wide image. Other tests check Wapp's image fetch and cache, time
 * and MD5 formatting, RingView and the manifest's share entries.
 */
package com.priroro.talterix.weiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

public class ScreenTest extends AppTestBase {

    /**
     * Gives 0 for a null or non-bitmap drawable, so a width polled with until stays false until a
     * bitmap is set.
     */
    static int width(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** A 48x48 picture on the site. */
    static void picture(String path) throws Exception {
        site(path).getParentFile().mkdirs();
        // The copy is the app's play icon, which is why the cover checks poll for a width of 48.
        Files.copy(new File("src/main/res/drawable/play.png").toPath(), site(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** MusicPlayer opened while the track plays. */
    MusicPlayer playerScreen(String id, String title, String pic) throws Exception {
        // The main screen is started only while no music control exists, so a second call in one
        // test reuses it.
        if (Wapp.getMusic_ctrl() == null) main();
        // The site file is named k<id>.mp3 to match the remote key passed to playList.
        write(site("mp3/k" + id + ".mp3"), "audio");
        ctrl().playList(id, "k" + id, title, pic, AudioService.LIST_LOG);
        // The screen opens only after playback starts, so it binds to a playing track.
        until(() -> player().isPlaying());
        MusicPlayer screen = open(MusicPlayer.class);
        idle();
        return screen;
    }

    @Test
    public void playerScreenShowsTheTrackControlsItAndOpensItsScreens() throws Exception {
        MusicPlayer screen = playerScreen("1", "One", "");
        // An empty picture URL leaves the 300-wide placeholder cover.
        until(() -> width(screen.findViewById(R.id.imageView)) == 300);
        assertEquals("One", text(screen.getWindow().getDecorView(), R.id.textView));
        assertEquals("\ue072", text(screen.getWindow().getDecorView(), R.id.btn_play));
        until(() -> text(screen.getWindow().getDecorView(), R.id.timeTotal).equals("3:00"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SeekBar seek = screen.findViewById(R.id.seekBar);
        // The position moves only when the touch ends; progress 50 must land at 90000 ms, half of
        // the 3:00 total, within 100 ms.
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(90000, player().getCurrentPosition(), 100);
        click(screen, R.id.btn_play);
        assertTrue(!player().isPlaying());
        assertEquals("\ue071", text(screen.getWindow().getDecorView(), R.id.btn_play));

        click(screen, R.id.musicListBtn);
        assertEquals(MusicListActivity.class.getName(), nextActivity());
        click(screen, R.id.btn_fav);
        // The favorite and comment screens get a site path built from track id 1 in the url extra.
        assertEquals("/favorite/m/type-music__id-1", shadowOf(wapp).getNextStartedActivity().getStringExtra("url"));
        click(screen, R.id.btn_discuss);
        assertEquals("/music/comments/1", shadowOf(wapp).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void playerScreenBeforeAnyTrackOrBindIgnoresShareAndSeek() {
        // Opened with no track played and no main screen, so share and seek have nothing to act
        // on.
        MusicPlayer screen = open(MusicPlayer.class);
        click(screen, R.id.btn_share);
        assertNull(shadowOf(wapp).getNextStartedActivity());
        SeekBar seek = screen.findViewById(R.id.seekBar);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(0, seek.getProgress());
    }

    @Test
    public void roundCoverHoldsTheFetchedImageAndShareSendsItWithTheLink() throws Exception {
        picture("pic/2.png");
        // The picture URL points at the copy made just above, so the cover ends 48 wide.
        MusicPlayer screen = playerScreen("2", "Two", Wapp.DOMAIN + "/pic/2.png");
        RoundImageView cover = screen.findViewById(R.id.imageView);
        until(() -> width(cover) == 48);

        // The stub OnekeyShare turns the share into an ACTION_SEND chooser, so its inner intent
        // carries the title, link and image.
        click(screen, R.id.btn_share);
        Intent chooser = shadowOf(wapp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Two", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Wapp.DOMAIN + "/music/id-2__sid-"));
        // The cover is saved in the store as music/pic/play<id>.png, and that file is what gets
        // streamed.
        File saved = store("music/pic/play2.png");
        assertEquals(Uri.fromFile(saved).getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(saved.length() > 0);
    }

    @Test
    public void downloadButtonChecksLoginPointsGroupAndFile() throws Exception {
        MainActivity main = main();
        MusicPlayer screen = playerScreen("4", "Four", "");
        // With no username saved, the press toasts, sends the main web view to the login page and
        // finishes the player.
        click(screen, R.id.btn_download);
        assertEquals("下载请先登录。", ShadowToast.getTextOfLatestToast());
        assertEquals(Wapp.DOMAIN + "/m/login/", main.webView.getUrl());
        assertTrue(screen.isFinishing());

        // With 5 points the download is refused; with 20 a confirm dialog appears, and its
        // positive button opens DownloadActivity with the id and remote key, leaving 10 points.
        wapp.saveValue("username", "ann");
        Wapp.UserInfo.uid = 7;
        Wapp.UserInfo.integral = 5;
        screen = open(MusicPlayer.class);
        idle();
        click(screen, R.id.btn_download);
        assertEquals("你的积分贝壳不足", ShadowToast.getTextOfLatestToast());

        Wapp.UserInfo.integral = 20;
        click(screen, R.id.btn_download);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载提示", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent down = shadowOf(wapp).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), down.getComponent().getClassName());
        assertEquals("4", down.getStringExtra("file_id"));
        assertEquals("k4", down.getStringExtra("remote_key"));
        assertEquals(10, Wapp.UserInfo.integral);

        // With 0 points, group 100 still reaches DownloadActivity; back in group 3, so does a
        // track whose music/4.mp3 is already in the store.
        Wapp.UserInfo.integral = 0;
        Wapp.UserInfo.groupId = 100;
        click(screen, R.id.btn_download);
        assertEquals(DownloadActivity.class.getName(), nextActivity());
        Wapp.UserInfo.groupId = 3;
        write(store("music/4.mp3"), "done");
        click(screen, R.id.btn_download);
        assertEquals(DownloadActivity.class.getName(), nextActivity());
    }

    @Test
    public void coversShowThePlaceholderOnFailureAndCacheFetchedOnesByMd5() throws Exception {
        ImageView missing = new ImageView(wapp);
        // A URL the site answers with 404 and a string that is no URL both end on the 300-wide
        // placeholder.
        Wapp.fetchImage(missing, Wapp.DOMAIN + "/pic/none.png", R.drawable.default_300x300);
        until(() -> width(missing) == 300);
        ImageView malformed = new ImageView(wapp);
        Wapp.fetchImage(malformed, "no url", R.drawable.default_300x300);
        until(() -> width(malformed) == 300);

        picture("pic/3.png");
        String url = Wapp.DOMAIN + "/pic/3.png?thumbnail";
        ImageView row = new ImageView(wapp);
        // With a cache folder, the 80-wide placeholder is set at once and then replaced by the
        // 48-wide picture, which is stored under the MD5 of the whole URL, query included.
        Wapp.fetchImage(row, url, R.drawable.musicdf, "video/pic/");
        assertEquals(80, width(row));
        until(() -> width(row) == 48);
        assertTrue(store("video/pic/" + Wapp.getMD5(url)).isFile());
        ImageView failed = new ImageView(wapp);
        Wapp.fetchImage(failed, Wapp.DOMAIN + "/pic/none.png", R.drawable.musicdf, "video/pic/");
        // Clearing the drawable shows that the placeholder is set again when the fetch fails, not
        // only at the start.
        failed.setImageDrawable(null);
        until(() -> width(failed) == 80);
    }

    @Test
    public void ringViewMadeInCodeDrawsAndAnimates() {
        RingView ring = new RingView(wapp);
        // Laid out at 100x100 so that draw has a size; loading() then attaches a set of three
        // animations.
        ring.layout(0, 0, 100, 100);
        ring.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        ring.loading();
        assertEquals(3, ((AnimationSet) ring.getAnimation()).getAnimations().size());
    }

    @Test
    public void timesAndDigestsAreFormatted() {
        // Seconds become m:ss with the seconds zero-padded: 65 gives 1:05 and 720 gives 12:00.
        assertEquals("0:00", Wapp.mediaTime(0));
        assertEquals("0:09", Wapp.mediaTime(9));
        assertEquals("1:05", Wapp.mediaTime(65));
        assertEquals("12:00", Wapp.mediaTime(720));
        // The MD5 of abc, written in uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Wapp.getMD5("abc"));
    }

    @Test
    public void shareAppsCanComeBackThroughTheDeclaredEntries() throws Exception {
        // Both share callback activities must be exported so that other apps can start them.
        for (Class<?> entry : new Class<?>[]{com.priroro.talterix.weiwu.apshare.ShareEntryActivity.class,
                com.priroro.talterix.weiwu.yxapi.YXEntryActivity.class}) {
            assertTrue(wapp.getPackageManager().getActivityInfo(new ComponentName(wapp, entry), 0).exported);
        }
    }
}
