/*
 * Plays music for the app as a bound service: clients drive it through the AIDL binder, and state
 * changes go out as "com.priroro.music" broadcasts carrying a "statu" code. A track plays from a
 * local mp3 when one exists under the store directory. Otherwise a worker thread asks the server
 * for a stream URL and posts it to the handler, which hands it to playUrl. Each play is recorded
 * in the play_log table, which is also one of the two lists that next and previous walk; the other
 * is the in-memory list built by appendItem. The shared MediaPlayer reports back through
 * onPrepared, onCompletion and onBufferingUpdate, and an ongoing notification with play, next,
 * previous and close buttons mirrors the current track.
 */
package com.priroro.talterix.weiwu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * The service registers itself in onCreate as the player's buffering, prepared and completion
 * listener, so those callbacks drive the buffer figure, the start of streamed tracks and the
 * advance to the next track.
 */
public class AudioService extends Service implements  MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Selects which list playNext walks: LIST_TMP uses listIds and playList, filled by appendItem,
     * and LIST_LOG walks rows of the play_log table by _id.
     */
    final static int LIST_TMP = 0;
    final static int LIST_LOG = 1;

    /**
     * These values are sent as the "statu" extra of "com.priroro.music" broadcasts.
     */
    final static int STATU_PREPARED = 1;
    final static int STATU_COMPLETE = 2;
    final static int STATU_PROCESS = 3;
    final static int STATU_CONNECTED = 4;
    final static int STATU_LIST_END = 5;
    final static int STATU_FILE_NOT_EXIST = 6;
    final static int STATU_PAUSE = 7;
    final static int STATU_SERVICE_STOP = 8;

    /**
     * One player serves every track. playUrl resets it before each new data source and onDestroy
     * releases it.
     */
    private final MediaPlayer player = new MediaPlayer();
    /**
     * Latest buffered percentage, 0 to 100, from onBufferingUpdate. It goes into progress
     * broadcasts and is used by seekTo.
     */
    private int buffering=0;
    private int list_id=0;
    /**
     * file_id of the current track. displayNoteView draws nothing while it is null, and playNext
     * uses it to find its place in either list.
     */
    private String music_id=null;

    private String currentTitle;
    private String currentKey;
    private String currentPic;

    /**
     * Cached notification layout, built once by displayNoteView. bindStart sets it to null so the
     * next notification builds a new layout.
     */
    private RemoteViews notif_view =null;

    /**
     * Last data source handed to playUrl, either a local path or a stream URL. play() may replay
     * it instead of resolving the track again.
     */
    private String music_url=null;

    /**
     * Request codes and "flag" extras for the notification buttons' PendingIntents.
     */
    final static int FLAG_PLAY = 100;
    final static int FLAG_NEXT = 101;
    final static int FLAG_PRE = 102;
    final static int FLAG_CLOSE = 110;

    private Timer mTimer =null;
    /**
     * The what value of the message that carries a fetched stream URL. Because it is not below
     * FLAG_PLAY, it takes the handler's second branch rather than the progress branch.
     */
    final static int MSG_URL = 101;

    /**
     * Milliseconds at which the current stream URL was fetched. -1 marks a local file, which
     * play() may replay at any time, and 1 (set by bindStart) makes any URL count as stale.
     * Example: fetched at T, a play() at T+600000 reuses music_url, but at T+1000000 it calls
     * playMusics.
     */
    long urlTime=0;

    /**
     * Worker thread of the latest URL fetch. The handler compares a posted message's obj with it,
     * so only this thread's answer is played.
     */
    private Thread urlThread =null;

    /**
     * Position in milliseconds saved by pause(). A positive value makes play() resume with start()
     * instead of loading the track again, and play() then clears it to 0.
     */
    private int playPosition = 0;

    /**
     * Ordered file_ids of the temporary list. An item's index here is stored as its "id" in
     * playList.
     */
    List<String> listIds = new ArrayList<String>();
    /**
     * Name of the list the temporary items came from. Appending an item under another name empties
     * both collections first.
     */
    String mListName;
    /**
     * Metadata of each temporary item keyed by file_id, with the keys file_pic, title, file_id,
     * remote_key and id.
     */
    Map<String,Map<String,String>> playList = new HashMap<String, Map<String, String>>();

    /**
     * Last notification built by displayNoteView. The picture thread re-posts it once the bitmap
     * is set.
     */
    private Notification notification ;

    /**
     * Handles messages on the thread that created the service, so the URL worker reaches playUrl
     * through a message rather than by calling it directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null message, or any what below FLAG_PLAY, asks for one progress broadcast:
            // onPrepared sends what 1 and play() passes an empty message with what 0. Nothing is
            // sent while the player is paused or stopped.
            if(msg==null || msg.what<FLAG_PLAY){
                Intent intent = new Intent();
                intent.setAction("com.priroro.music");

                if (AudioService.this.player.isPlaying()) {
                    int duration = AudioService.this.player.getDuration();
                    int position =AudioService.this.player.getCurrentPosition();
                    intent.putExtra("position", position);
                    intent.putExtra("duration", duration);
                    intent.putExtra("title", currentTitle);
                    intent.putExtra("pic", currentPic);
                    intent.putExtra("bpercent", AudioService.this.buffering);
                    if(AudioService.this.music_id==null)Log.i("service", "no music null");
                    else
                        intent.putExtra("music_id", AudioService.this.music_id);
                    intent.putExtra("statu", STATU_PROCESS);
                    sendBroadcast(intent);
                }
            }else{
                switch (msg.what){
                    case MSG_URL:
                        String url = msg.getData().getString("url");
                        // The obj check drops an answer posted by a fetch thread that a newer
                        // playMusics call has replaced, even if that thread got past its own
                        // interrupt checks.
                        if(url!=null && msg.obj==urlThread){
                            AudioService.this.playUrl(url);
                        }
                        break;
                }
            }
        }
    };

    /**
     * A transient focus loss pauses through the binder, so playPosition is kept and play() can
     * resume. A full loss stops the player and shows the notification with the play icon.
     * Regaining focus only logs, so playback does not restart by itself.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener =  new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (focusChange ==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause playback
                try {
                    binder.pause();
                }catch (RemoteException e2){
                }
            } else if (focusChange ==AudioManager.AUDIOFOCUS_GAIN) {
                Log.i("focus", "onAudioFocusChange: ");
            } else if (focusChange ==AudioManager.AUDIOFOCUS_LOSS) {
                displayNoteView(false);
                Log.i("focus", "onAudioFocusChange: stop");
                AudioService.this.player.stop();
            }
        }
    };

    /**
     * Interface that clients use to drive playback. previous and next map to playNext directions 1
     * and 0.
     */
    private final IMusicAidlInterface.Stub binder = new IMusicAidlInterface.Stub() {

        @Override
        public void bindStart() throws RemoteException {
            // After a fresh start nothing is current, so the last track is restored from play_log.
            // It uses the file_id that onUnbind saved if there is one, otherwise the row with the
            // newest last_time. Only metadata is restored, and nothing plays until play() is
            // called.
            if(music_id==null){
                SQLiteDatabase db = ((Wapp) getApplicationContext()).getMyDb();

                String mcid = ((Wapp) getApplication()).readValue("last_music_id");
                Cursor c;
                if(mcid==null || mcid.isEmpty()){
                    c = db.rawQuery("select * from play_log order by last_time desc limit 1",null);
                }else
                     c = db.rawQuery("select * from play_log where file_id=? limit 1",new String[]{mcid});
                if(c.moveToFirst()) {
                    currentTitle = c.getString(c.getColumnIndex("title"));
                    currentKey = c.getString(c.getColumnIndex("remote_key"));
                    currentPic = c.getString(c.getColumnIndex("file_pic"));
                    music_id = c.getString(c.getColumnIndex("file_id"));
                    list_id = LIST_LOG;
                    // Makes play() treat any cached URL as stale, so the restored track goes
                    // through playMusics. LIST_LOG above makes next and previous walk the log.
                    urlTime=1;
                }
                c.close();
                db.close();
            }
            Intent intent = new Intent();
            intent.setAction("com.priroro.music");
            intent.putExtra("title", currentTitle);
            intent.putExtra("pic", currentPic);
            intent.putExtra("music_id", music_id);
            intent.putExtra("statu", STATU_CONNECTED);

            // Forces displayNoteView to build a new layout for this binding.
            notif_view = null;
            try {
                // Position and duration are added only while playing, so a client that binds
                // mid-track can draw its progress at once.
                if (AudioService.this.player.isPlaying()) {
                    displayNoteView(true);
                    intent.putExtra("position", AudioService.this.player.getCurrentPosition());
                    intent.putExtra("duration", AudioService.this.player.getDuration());
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            sendBroadcast(intent);
        }

        @Override
        public void play() throws RemoteException {
            // Example: pause() at 42000 ms leaves playPosition at 42000, so this resumes there,
            // broadcasts one progress update and shows the pause icon. A pause at exactly 0 takes
            // the else branch and loads the track anew.
            if(playPosition>0){
                AudioService.this.player.start();
                playPosition=0;
                handler.handleMessage(Message.obtain());
                displayNoteView(true);
            }else {
                // 900000 ms is 15 minutes. A stream URL fetched within that window, or a local
                // path (urlTime -1), is replayed; otherwise the track is resolved again from its
                // file_id and remote key.
                if (music_url != null && (urlTime <= 0 || System.currentTimeMillis() - urlTime <= 900000)) {
                    playUrl(music_url);
                } else {
                    playMusics(music_id, currentKey, currentTitle, currentPic, list_id);
                }
            }
        }

        @Override
        public void showNotif() throws RemoteException {
            displayNoteView(AudioService.this.player.isPlaying());
        }

        @Override
        public void log(String remote_key, String fileId,String musicTitle, String pic){
            storePlayLog(remote_key,fileId,musicTitle,pic);
        }

        @Override
        public void appendItem(String remote_key, String fileId, String musicTitle, String pic,String listName) throws RemoteException {

            Map<String,String> item = new HashMap<String,String>();
            item.put("file_pic",pic);
            item.put("title",musicTitle);
            item.put("file_id",fileId);
            item.put("remote_key",remote_key);
            // Items from a different list name replace the whole temporary list rather than being
            // added to it.
            if(mListName!=null && !listName.equals(mListName)){
                playList.clear();
                listIds.clear();
            }
            mListName=listName;
            // A fileId already present keeps its place in listIds, while the put below replaces
            // its metadata.
            if(!listIds.contains(fileId)) listIds.add(fileId);
            // "id" is the item's index in listIds, which playNext uses. For example, the third
            // distinct item gets "2".
            item.put("id",String.valueOf(listIds.indexOf(fileId)));
            playList.put(fileId, item);
        }

        @Override
        public void pause() throws RemoteException {
            // Only a playing track is paused and has its position saved for play(). Otherwise only
            // the notification is redrawn, with the pause icon, and the player is not started.
            if (AudioService.this.player.isPlaying()) {
                AudioService.this.player.pause();
                displayNoteView(false);
                // Read after pausing, so the saved value matches where playback stopped.
                playPosition = AudioService.this.player.getCurrentPosition();
                Intent intent = new Intent();
                intent.setAction("com.priroro.music");
                intent.putExtra("music_id", music_id);
                intent.putExtra("title", currentTitle);
                intent.putExtra("pic", currentPic);
                intent.putExtra("statu", STATU_PAUSE);
                sendBroadcast(intent);
            }else{
                displayNoteView(true);
            }
        }

        @Override
        public String getCurrentKey() throws RemoteException {
            return currentKey;
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return AudioService.this.player.isPlaying();
        }

        @Override
        public int getDuration() throws RemoteException {
            return AudioService.this.player.getDuration();
        }

        @Override
        public int getCurrentPosition() throws RemoteException {
            return AudioService.this.player.getCurrentPosition();
        }

        @Override
        public int getBufferingPercent() throws RemoteException {
            return AudioService.this.buffering;
        }

        @Override
        public void seekTo(int progress) throws RemoteException {
            // progress is a percentage. The seek happens when it is below the buffered percentage,
            // or when the buffered percentage is less than the current position in milliseconds.
            // Example: a duration of 200000 ms and progress 30 give a seek to 60000 ms.
            if(progress<AudioService.this.buffering || AudioService.this.buffering<AudioService.this.player.getCurrentPosition()){
                AudioService.this.player.seekTo(this.getDuration()*progress/100);
            }
        }

        @Override
        public void playList(String fileId, String remote_key, String title, String pic, int listId) throws RemoteException {
            playMusics(fileId, remote_key, title, pic, listId);
        }

        @Override
        public boolean previous() throws RemoteException {
            return playNext(1);
        }

        @Override
        public boolean next() throws RemoteException {
            return playNext(0);
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("audio", "onBind: ");
        return binder;
    }


    /**
     * Loads and starts a track from a path or URL once audio focus is granted; without focus it
     * only records music_url. The player is reset first, so whatever was playing stops.
     */
    public void playUrl(String url) {
        music_url= url;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(afChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result && music_url !=null && !music_url.isEmpty()) {
            try {
                player.reset();
                player.setDataSource(music_url);
                // A stream is prepared off the main thread, and onPrepared starts it.
                if(music_url.startsWith("http")){
                    player.prepareAsync();
                    return;
                }
                // Local files are prepared synchronously and started below.
                player.prepare();
            }catch (Exception e){
                e.printStackTrace();
                Log.i("play", "playUrl: "+music_url);
                if(!music_url.startsWith("http://")){
                    File musicf =new File(music_url);
                    if(musicf.exists()) musicf.delete();
                }
                return;
            }

            if (!AudioService.this.player.isPlaying()) {
                displayNoteView(true);
                AudioService.this.player.start();
            }
        }
    }

    /**
     * Makes the given track current, logs the play, then plays the local mp3 if it is on disk or
     * else resolves a stream URL in the background. Example: file_id 42 is looked for at
     * mainStoreDir()+"music/42.mp3".
     */
    public void playMusics(String fileId, final String remote_key, String title, String pic,int listId) {
        list_id=listId;
        music_id=fileId;
        currentKey=remote_key;
        currentPic=pic;
        currentTitle=title;

        // Logging comes before the file check, so a track counts as played even if it then fails
        // to load.
        storePlayLog(remote_key,fileId,title,pic);

        String filestr = FileDownUtils.mainStoreDir()+"music/"+music_id+".mp3";
        File file = new File(filestr);
        if(file.exists()){
            // A local path never goes stale for play().
            urlTime=-1;
            playUrl(filestr);
        }else {
            SQLiteDatabase db = ((Wapp) getApplicationContext()).getMyDb();
            String[] whereV = {music_id, "music"};

            // The missing file's download row gets statu 3, and clients get STATU_FILE_NOT_EXIST
            // before streaming begins.
            db.execSQL("update download set statu=3 where fileid=? and model=?", whereV);
            Intent intent = new Intent();
            intent.setAction("com.priroro.music");
            intent.putExtra("title",currentTitle);
            intent.putExtra("pic",currentPic);
            intent.putExtra("music_id", music_id);
            intent.putExtra("statu", STATU_FILE_NOT_EXIST);
            sendBroadcast(intent);
            db.close();

            // A fetch that is still running is interrupted, which tells it not to post its result;
            // the handler passes over one that is posted all the same.
            if(urlThread !=null && urlThread.isAlive()) {
                urlThread.interrupt();
            }
            // The request is built from the remote key, not the file_id, and carries the cookie
            // from Wapp.getCookie().
            final String url_str = Wapp.DOMAIN + "/music/url/id-mp3-" + remote_key;
            urlThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        URL url = new URL(url_str);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Cookie", Wapp.getCookie());
                        conn.connect();
                        // Set on the worker thread as soon as the connection is made, before the
                        // response code is checked. This starts the 15-minute window that play()
                        // checks.
                        urlTime = System.currentTimeMillis();
                        if (!Thread.currentThread().isInterrupted() && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            if (!Thread.currentThread().isInterrupted()) {
                                Message msg = Message.obtain();
                                Bundle data = new Bundle();
                                // Only the first line of the body is used as the stream URL. An
                                // empty body gives null, which the handler ignores.
                                data.putString("url", bf.readLine());
                                msg.setData(data);
                                msg.what = MSG_URL;
                                msg.obj = Thread.currentThread();
                                handler.sendMessage(msg);
                            }
                            bf.close();
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            urlThread.start();
        }
    }

    /**
     * Saves the current file_id under last_music_id so the next bindStart can restore it, then
     * broadcasts STATU_SERVICE_STOP with the track's metadata.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("service", "onUnbind");
        Wapp wapp = (Wapp) getApplication();
        wapp.saveValue("last_music_id",music_id);
        wapp.stop();
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.priroro.music");
        stopIntent.putExtra("music_id", music_id);
        stopIntent.putExtra("title", currentTitle);
        stopIntent.putExtra("pic", currentPic);
        stopIntent.putExtra("statu", STATU_SERVICE_STOP);
        sendBroadcast(stopIntent);
        return super.onUnbind(intent);
    }

    /**
     * @param direction 往前 往后 flag 1 0
     * @return bool
     */
    public boolean playNext(int direction) {
        // Moves one step through the current list and plays that item. It returns false and
        // broadcasts STATU_LIST_END when there is no neighbour in that direction.
        boolean r=false;
        switch (list_id) {
            case LIST_TMP:
                if(listIds.size()>0) {

                    // Example: with listIds [a, b, c] and b current (id 1), direction 0 plays c
                    // and direction 1 plays a. From c, direction 0 finds nothing and returns
                    // false.
                    Map<String, String> item = playList.get(music_id);
                    int index = Integer.parseInt(item.get("id"));
                    if (direction == 0) {
                        if (index < listIds.size() - 1) {
                            String next_mid = listIds.get(index + 1);
                            Map<String, String> item_next = playList.get(next_mid);
                            playMusics(item_next.get("file_id"), item_next.get("remote_key"), item_next.get("title"), item_next.get("file_pic"), LIST_TMP);
                            r = true;
                        }
                    } else {
                        if (index > 0) {
                            String next_mid = listIds.get(index - 1);
                            Map<String, String> item_next = playList.get(next_mid);
                            playMusics(item_next.get("file_id"), item_next.get("remote_key"), item_next.get("title"), item_next.get("file_pic"), LIST_TMP);
                            r = true;
                        }
                    }
                }
            break;
            case LIST_LOG:
                SQLiteDatabase db = ((Wapp) getApplicationContext()).getMyDb();
                // The log is walked by _id, which stays with a track as long as storePlayLog
                // updates its row. Next (direction 0) goes to the nearest smaller _id and previous
                // to the nearest larger one. Example: with rows 3, 5 and 8 and 5 current, next
                // gives 3 and previous gives 8.
                Cursor c = db.rawQuery("select * from play_log where file_id=? and model=? limit 1",new String[]{music_id,"music"});
                String file_id=null,remote_key=null,title=null,file_pic=null;
                if(c.moveToFirst()) {
                    int id_now = c.getInt(c.getColumnIndex("_id"));
                    Cursor c2;
                    if (direction == 0) {
                        c2 = db.rawQuery("select * from play_log where _id<" + id_now + " and model=? order by _id desc limit 1", new String[]{"music"});
                    } else {
                        c2 = db.rawQuery("select * from play_log where _id>" + id_now + " and model=? order by _id limit 1", new String[]{"music"});
                    }
                    if (c2.moveToFirst() && c2.getCount()>0) {
                        file_id = c2.getString(c2.getColumnIndex("file_id"));
                        remote_key = c2.getString(c2.getColumnIndex("remote_key"));
                        title = c2.getString(c2.getColumnIndex("title"));
                        file_pic = c2.getString(c2.getColumnIndex("file_pic"));
                        r = true;
                    }
                    c2.close();
                }
                c.close();
                db.close();
                if(file_id!=null){
                    playMusics(file_id,remote_key,title,file_pic,LIST_LOG);
                }
                break;
        }
        // Auto-advance from onCompletion also ends here, so clients learn when playback runs off
        // either end of a list.
        if(!r) {
            Intent intent = new Intent();
            intent.setAction("com.priroro.music");
            intent.putExtra("music_id", music_id);
            intent.putExtra("statu", STATU_LIST_END);
            sendBroadcast(intent);
        }
        return r;
    }

    /**
     * 保存播放日志
     * @param remote_key
     * @param fileId
     * @param musicTitle
     * @param pic
     */
    public void storePlayLog(String remote_key, String fileId,String musicTitle, String pic) {
        // Updates or inserts the play_log row for the track. Times are in seconds since the epoch,
        // not the milliseconds used by urlTime.
        SQLiteDatabase db = ((Wapp) getApplicationContext()).getMyDb();
        String[] whereV = new String[]{fileId, "music"};
        Cursor c = db.rawQuery("select * from play_log where file_id=? and model=?",whereV);
        ContentValues cv = new ContentValues();
        cv.put("last_time",0);
        cv.put("file_pic", pic);
        cv.put("title",musicTitle);
        cv.put("remote_key", remote_key);
        int time = (int) (new Date().getTime() / 1000);
        // Example: a row with play_count 4 becomes 5 and gets a new last_time. A row whose
        // first_time is not positive counts as absent, so a new row is inserted with first_time
        // and last_time both set to now.
        if(c.moveToFirst() && c.getInt(c.getColumnIndex("first_time"))>0) {
            cv.put("play_count",c.getInt(c.getColumnIndex("play_count"))+1);
            cv.put("last_time",time);
            db.update("play_log", cv, "file_id=? and model=?", whereV);
        }else {
            cv.put("file_id",fileId);
            cv.put("model", "music");
            cv.put("first_time", time);
            cv.put("last_time", time);
            cv.put("file_type", "mp3");
            db.insert("play_log", null, cv);
        }
        c.close();
        db.close();
    }

    /**
     * Tells clients the track ended, with position and duration 0. It then advances in direction
     * 0, to the next temporary item or to the next smaller play_log _id.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Intent intent = new Intent();
        intent.setAction("com.priroro.music");
        intent.putExtra("position",0);
        intent.putExtra("duration", 0);
        intent.putExtra("bpercent", buffering);
        intent.putExtra("music_id", music_id);
        intent.putExtra("statu", STATU_COMPLETE);
        sendBroadcast(intent);
        playNext(0);
    }

    /**
     * Connects the player to this service's listener methods; onPrepared is what starts streams
     * prepared asynchronously.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            if (player != null) {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gives up audio focus, frees the player and removes the ongoing notification.
     */
    @Override
    public void onDestroy() {
        Log.i("service", "onDestroy: ");
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(afChangeListener);
        player.release();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Wapp.NOTE_MUSIC_ID);
    }

    /**
     * Shows or refreshes the notification for the current track. The play button shows the pause
     * icon when isPlay is true, and nothing is shown while music_id is null.
     */
    public void displayNoteView(boolean isPlay){
        if(music_id!=null) {
            if (notif_view == null) {
                notif_view = new RemoteViews(getPackageName(), R.layout.remote_player);
                // The four buttons share one Intent whose "flag" extra changes before each
                // PendingIntent. The distinct request codes keep them as separate PendingIntents,
                // since differing extras alone do not, and with one code FLAG_UPDATE_CURRENT would
                // overwrite each with the next.
                Intent intent = new Intent(getApplication(), MainService.class);
                intent.putExtra("action", MainService.ACTION_BIND_DO);
                intent.putExtra("flag", FLAG_PLAY);
                PendingIntent pIntent = PendingIntent.getService(getApplication(), FLAG_PLAY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif_view.setOnClickPendingIntent(R.id.rm_play_play, pIntent);

                intent.putExtra("flag", FLAG_NEXT);
                PendingIntent pnIntent = PendingIntent.getService(getApplication(), FLAG_NEXT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif_view.setOnClickPendingIntent(R.id.rm_play_next, pnIntent);

                intent.putExtra("flag", FLAG_PRE);
                PendingIntent ppIntent = PendingIntent.getService(getApplication(), FLAG_PRE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif_view.setOnClickPendingIntent(R.id.rm_play_previous, ppIntent);

                intent.putExtra("flag", FLAG_CLOSE);
                PendingIntent pcIntent = PendingIntent.getService(getApplication(), FLAG_CLOSE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif_view.setOnClickPendingIntent(R.id.rm_play_close, pcIntent);

            }
            notif_view.setTextViewText(R.id.rm_play_title, this.currentTitle);
            if(isPlay)
                notif_view.setImageViewResource(R.id.rm_play_play, R.drawable.pause);
            else
                notif_view.setImageViewResource(R.id.rm_play_play, R.drawable.play);

            // The cover is downloaded on a separate thread, so the notification below is first
            // posted without it.
            if(currentPic!=null && !currentPic.isEmpty()){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The appended query asks the image server for a centred, cropped
                            // 100x100 thumbnail.
                            URL picUrl = new URL(AudioService.this.currentPic+"?imageMogr2/auto-orient/gravity/center/thumbnail/100x/crop/100x100");
                            InputStream picIn = picUrl.openStream();
                            Bitmap pngBM = BitmapFactory.decodeStream(picIn);
                            picIn.close();
                            notif_view.setBitmap(R.id.rm_play_image, "setImageBitmap", pngBM);
                            // A picture that comes before the first notification is built goes
                            // out with it.
                            if (notification != null)
                                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Wapp.NOTE_MUSIC_ID, notification);

                        } catch (MalformedURLException e) {
                            // On a bad URL or a download error the default image is set, but the
                            // notification is not re-posted from here.
                            notif_view.setImageViewResource(R.id.rm_play_image, R.drawable.musicdf);
                        } catch (IOException e) {
                            notif_view.setImageViewResource(R.id.rm_play_image, R.drawable.musicdf);
                        }
                    }
                }).start();

            }else{
                notif_view.setImageViewResource(R.id.rm_play_image, R.drawable.musicdf);
            }

            // Tapping the notification body opens MainActivity.
            PendingIntent mainp = PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class), 0);
            notification =new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notify_icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(mainp)
                    .setOngoing(true)
                    .setAutoCancel(false) //设置为false才会一直显示着
                    .setContent(notif_view)
                    .getNotification();
            // These flags keep the notification from being cleared by the user. It is removed only
            // by the cancel in onDestroy.
            notification.flags = Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Wapp.NOTE_MUSIC_ID, notification);
        }
    }

    /**
     * Called when an asynchronous prepare finishes. It starts the stream, reports STATU_PREPARED
     * and shows the notification as playing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        Intent intent = new Intent();
        intent.setAction("com.priroro.music");
        intent.putExtra("music_id", music_id);
        intent.putExtra("title", currentTitle);
        intent.putExtra("pic", currentPic);
        intent.putExtra("statu", STATU_PREPARED);
        sendBroadcast(intent);

        displayNoteView(true);
        // One second later, a message with what 1 asks the handler for a single progress
        // broadcast.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    handler.sendEmptyMessage(1);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The stored value is read by progress broadcasts, getBufferingPercent and seekTo.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        AudioService.this.buffering = percent;
    }


}
