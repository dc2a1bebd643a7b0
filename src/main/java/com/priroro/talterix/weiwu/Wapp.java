/*
 * Keeps app-wide state for the whole process and offers shared helpers. At start it builds the app
 * id from the package version, loads the JSON settings file from storage into the static `setting`
 * object, copies the logo asset to storage, and sets an `app_id` cookie for `DOMAIN`. `saveValue`
 * and `readValue` work on that in-memory object and mark it changed; `stop` writes it back to the
 * file. Image loaders download on worker threads and hand results to a `Handler` on the calling
 * thread. The audio service is bound over AIDL, and a requested playback action is queued in
 * `bindAction` until the connection arrives.
 */
package com.priroro.talterix.weiwu;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Wapp extends Application {
    /**
     * Used both as the cookie domain and as the base of the version-check URL.
     */
    static String DOMAIN = "http://www.app-host.example";
    static String setting_file = "set.ini";
    /**
     * Holds only a prefix until `onCreate` appends "versionName.versionCode"; for version name
     * "1.2" and code 3 it becomes "android-1.2.3".
     */
    static String APP_ID = "android-";
    static String versionStr;
    static final int NOTE_DEF_ID = 100;
    static final String BROADCAST_PERMISSION = "com.priroro.talterix.weiwu.permission.BROADCAST";
    /**
     * Static, so it is shared by every caller of `saveValue`, `readValue` and `stop`, and the file
     * is read only while it is still null.
     */
    protected static JSONObject setting = null;
    /**
     * Seconds value whose hex form is the last field of the token built by `getLoginAuth`; it is
     * kept between calls so the token stays the same until it is refreshed.
     */
    static int last_auth = 0;
    protected JSONObject user_info;
    /**
     * Set by `saveValue` and cleared by `stop` once the settings have been written, so `stop`
     * skips the file write when nothing changed.
     */
    protected boolean haschange = false;
    private boolean userIsLogin = false;

    @Override
    public void onCreate() {
        super.onCreate();
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // For example, name "1.2" with code 3 gives "1.2.3"; `checkVersion` compares the
            // server's reply against this exact string.
            versionStr = info.versionName + "." + info.versionCode;
            APP_ID += versionStr;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        haschange = false;
        // Makes sure the default picture cache directory exists before any image is stored in it.
        File filedir = new File(FileDownUtils.mainStoreDir() + "/music/pic/");
        if (!filedir.exists()) filedir.mkdirs();
        if(setting==null){
            try{
                File fileset = new File(FileDownUtils.mainStoreDir()+"/"+setting_file);
                FileInputStream fin = new FileInputStream(fileset);
                // The buffer is sized by `available()` and filled by one read, then decoded with
                // the platform default charset.
                int length = fin.available();
                byte[] buffer  = new byte[length];
                ByteArrayOutputStream arrayOutputStream= new ByteArrayOutputStream();
                fin.read(buffer);
                arrayOutputStream.write(buffer, 0, buffer.length);
                String content = new String(arrayOutputStream.toByteArray());
                setting=new JSONObject(content);
                arrayOutputStream.close();
                fin.close();
            }catch (Exception e) {
                Log.i("app","readfile error");
                e.printStackTrace();
            } finally {
                if(setting==null) setting=new JSONObject();
            }

        }
        // The bundled logo is copied to storage only once; an existing file is left untouched.
        File logof = new File(FileDownUtils.mainStoreDir()+"/logo.png");
        if(!logof.exists()){
            try{
                OutputStream myOutput = new FileOutputStream(logof);
                InputStream myInput = getAssets().open("static/logo.png");
                byte[] buffer = new byte[1024];
                int length = myInput.read(buffer);
                // `read` returns -1 at end of stream, so the loop stops as soon as no more bytes
                // arrive.
                while(length > 0)
                {
                    myOutput.write(buffer, 0, length);
                    length = myInput.read(buffer);
                }
                myOutput.flush();
                myInput.close();
                myOutput.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        // Cookies for `DOMAIN` then carry `app_id`, and `getCookie` later returns them for direct
        // HTTP requests.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie_string = "app_id=" + APP_ID;
        cookieManager.setCookie(DOMAIN, cookie_string);
        if (!cookieManager.acceptCookie()) {
            Log.i("app", "onCreateCookie: " + cookieManager.getCookie(DOMAIN));
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 uppercase hex characters,
     * or null if hashing throws; `fetchImage` uses it to name cache files.
     */
    public static String getMD5(String val) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        String s = null;
        try {
            byte[] btInput = val.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int len = md.length;
            char str[] = new char[len * 2];
            int pos = 0;
            for (int i = 0; i < len; i++) {
                byte b = md[i];
                // The byte is sign-extended to an int, so the mask is needed: 0xA3 becomes
                // 0xFFFFFFA3, `>>> 4` gives 0x0FFFFFFA, and `& 0xf` gives A; the next line gives
                // 3, so the pair is "A3".
                str[pos++] = hexDigits[b >>> 4 & 0xf];
                str[pos++] = hexDigits[b & 0xf];
            }
            s = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Formats whole seconds as minutes and two-digit seconds: 125 gives s=5, r="05", m=2, so
     * "2:05"; 45 gives "0:45". Minutes are neither padded nor rolled into hours, so 3725 gives
     * "62:05".
     */
    public static String mediaTime(int t) {
        int s = t % 60;
        String r;
        if (s > 9) {
            r = "" + s;
        } else {
            r = "0" + s;
        }
        int m = (t - s) / 60;
        return ((m > 0) ? "" + m : "0") + ":" + r;
    }


    /**
     * Passing -1 for an id leaves that state without a drawable. A `StateListDrawable` uses the
     * first state set that matches, so the order of the `addState` calls sets the priority.
     */
    public static StateListDrawable newSelector(Context context, int idNormal,
                                         int idPressed, int idFocused, int idUnable) {
        StateListDrawable bg = new StateListDrawable();
        Drawable normal = idNormal == -1 ? null : context.getResources()
                .getDrawable(idNormal);
        Drawable pressed = idPressed == -1 ? null : context.getResources()
                .getDrawable(idPressed);
        Drawable focused = idFocused == -1 ? null : context.getResources()
                .getDrawable(idFocused);
        Drawable unable = idUnable == -1 ? null : context.getResources()
                .getDrawable(idUnable);
        bg.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        bg.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
        bg.addState(new int[]{android.R.attr.state_enabled}, normal);
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        bg.addState(new int[]{android.R.attr.state_window_focused}, unable);
        // The empty state set matches any state, so it must come last as the fallback to the
        // normal drawable.
        bg.addState(new int[]{}, normal);
        return bg;
    }

    /**
     * Builds a path under the `weiwu` folder of external storage; `subd` is added as is.
     */
    public String sdDirectory(String subd) {
        return Environment.getExternalStorageDirectory().toString() + "/weiwu/" + subd;
    }

    /**
     * Overwrites the file in app-private storage. Errors are caught and printed here, so the
     * declared `IOException` is not thrown to callers.
     */
    public void writeInnerFile(String fileName, String writestr) throws IOException {
        try {
            FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE);
            byte[] bytes = writestr.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the named file under the main store directory; `stop` uses it to save the
     * settings.
     */
    public void writeSdFile(String fileName, String writestr) {
        try {
            File f = new File(FileDownUtils.mainStoreDir() + "/" + fileName);

            FileOutputStream fout = new FileOutputStream(f);
            byte[] bytes = writestr.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads `url` into a disk cache and shows it in `v`, with resource `id` as placeholder and
     * fallback. `storeDir` is joined straight to the store root and then to the hash, so
     * "/music/pic/" gives "<root>/music/pic/<md5 of url>".
     */
    public static void fetchImage(final ImageView v, final String url, final int id, final String storeDir) {
        File file_dir = new File(FileDownUtils.mainStoreDir() + storeDir);
        if(file_dir.exists()){
            try {
                File picfile = new File(FileDownUtils.mainStoreDir() + storeDir + getMD5(url));
                // On a cache hit the image is decoded right away on the calling thread and no
                // request is made.
                if (picfile.exists()) {
                    FileInputStream in = new FileInputStream(picfile);
                    v.setImageBitmap(BitmapFactory.decodeStream(in));
                    in.close();
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else file_dir.mkdirs();

        // A `Handler` built without a `Looper` attaches to the calling thread, so this method must
        // run on a thread that has one, and `v` is then updated on that thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // Message 1 means the file was saved and is decoded from disk; any other value
                // shows the placeholder.
                if (msg.what == 1) {
                    try {
                        File picfile = new File(FileDownUtils.mainStoreDir() + storeDir + getMD5(url));
                        if (picfile.exists()) {
                            FileInputStream in = new FileInputStream(picfile);
                            v.setImageBitmap(BitmapFactory.decodeStream(in));
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else
                    v.setImageBitmap(BitmapFactory.decodeResource(v.getResources(), id));
            }
        };
        // The placeholder is shown at once while the download runs in the background.
        v.setImageBitmap(BitmapFactory.decodeResource(v.getResources(), id));

        new Thread(new Runnable() {
            @Override
            public void run() {
                URL myFileUrl;
                try {
                    myFileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    try {
                        File outf = new File(FileDownUtils.mainStoreDir() + storeDir + getMD5(url));
                        FileOutputStream fos = new FileOutputStream(outf);

                        int i = 0;
                        byte[] buffer = new byte[1024];
                        while ((i = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, i);
                        }
                        // An empty response is deleted so that a later call does not find an empty
                        // file and treat it as a cache hit.
                        if (outf.length() > 0) {
                            handler.sendEmptyMessage(1);
                        } else {
                            outf.delete();
                            handler.sendEmptyMessage(0);
                        }
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A partial file is removed after a write failure so that a truncated
                        // image is not served from the cache later.
                        new File(FileDownUtils.mainStoreDir() + storeDir + getMD5(url)).delete();
                        handler.sendEmptyMessage(0);
                    }
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("wapp", "run: " + url);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Loads the image without caching. The map only carries the decoded bitmap from the worker
     * thread to the handler; the `put` happens before the message is sent. If decoding fails,
     * `decodeStream` returns null and the view is cleared.
     */
    public static void fetchImage(final ImageView v, final String url, final int id) {
        final Map<String, Bitmap> data = new HashMap<String, Bitmap>();
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    v.setImageBitmap(data.get("img"));
                } else
                    v.setImageBitmap(BitmapFactory.decodeResource(v.getResources(), id));
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL myFileUrl;
                try {
                    myFileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    handler.sendEmptyMessage(0);
                    e.printStackTrace();
                    return;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    data.put("img", BitmapFactory.decodeStream(is));
                    handler.sendEmptyMessage(1);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Changes only the in-memory settings; the value reaches the file only when `stop` runs
     * afterwards.
     */
    synchronized void saveValue(String k, String v){
        try {
            if (setting == null)
                setting = new JSONObject();
            setting.put(k, v);
            haschange = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns "" when `setting` is null or the key is missing, so callers can call `isEmpty()`
     * without a null check; `getString` also turns non-string values into text.
     */
    synchronized String readValue(String k){
        String r = "";

        try {
            if (setting != null) {
                r = setting.getString(k);
            }
        } catch (JSONException e) {
            Log.i("msg", "readValue: no val<" + k);
            e.printStackTrace();
        }
        return r;
    }

    public static String getCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(DOMAIN);
    }

    /**
     * Both a non-empty saved username and a positive `UserInfo.uid` are needed; either alone is
     * not enough.
     */
    public boolean isLogin() {
        return !readValue("username").isEmpty()&&UserInfo.uid>0;
    }

    public void setLoginSuccess() {
        userIsLogin=true;
    }

    /**
     * Clears the saved login fields in memory (written to the file only by `stop`) and resets uid.
     * It then removes every cookie and adds back `app_id`, so later requests still identify the
     * app.
     */
    public void clearCookie() {
        saveValue("username","");
        saveValue("uid", "");
        UserInfo.uid=0;
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieManager.setCookie(DOMAIN, "app_id=" + APP_ID);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * @return seconds elapsed since a fixed reference time
     */
    public static int unitTime() {
        // The milliseconds are divided by 1000 and cast to int before the constant is subtracted.
        return (int) (new Date().getTime()/1000)-1449494750;
    }

    /**
     * Returns Base64 of "username>APP_ID>hex(last_auth)", or null when no username is saved.
     * `Base64.DEFAULT` wraps lines and ends the output with a newline.
     */
    public String getLoginAuth() {
        String r = this.readValue("username");
        String s;
        if (r!=null&&!r.isEmpty()) {
            long t = (new Date().getTime())/1000;
            // `last_auth` is recomputed only once it plus the first constant falls below the
            // current seconds; until then the same value is reused and the token stays the same.
            if(last_auth+1449494750<t)last_auth=(int)(t-1449491752);
            s = Base64.encodeToString((r + ">" + APP_ID + ">" + Integer.toHexString(last_auth)).getBytes(), Base64.DEFAULT);
        } else {
            s = null;
        }
        return s;
    }

    /**
     * Static holder for the signed-in user's details; `isLogin` treats uid 0 as not logged in, and
     * `clearCookie` resets only uid.
     */
    public static  final class UserInfo{
        static int groupId =0;
        static int integral=0;
        static int uid=0;
        static String email=null;
        static String mobile=null;
    }

    /**
     * Settings changes survive a restart only if this runs after them; when nothing changed it
     * writes nothing.
     */
    public synchronized void stop() {
        if (haschange) {
            writeSdFile(setting_file,setting.toString());
            haschange=false;
        }

    }

    private SQLiteDatabase mydb;
    /**
     * Opens the writable database lazily and keeps it for later calls, opening a new one if it was
     * closed.
     */
    public SQLiteDatabase getMyDb(){
        if(mydb==null||!mydb.isOpen()){
            MyDb database= new MyDb(this);
            mydb= database.getWritableDatabase();
        }
        return mydb;
    }

    /**
     * Checks the server for a new version at most once an hour. For example, with check_time 1000
     * and now 4599, 1000+3600 is more than 4599, so nothing is sent.
     */
    public void checkVersion(final Handler upHandler) {
        final Integer upt =(int)( System.currentTimeMillis()/1000);
        String oldus =readValue("check_time");
        Integer oldu=0;
        // An empty `check_time` counts as 0, so the first call always checks.
        if(oldus!=null&&!oldus.isEmpty()) oldu =Integer.valueOf(oldus);
        if(oldu+3600<=upt) new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(DOMAIN + "/wapi/up/");
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Sends the current `DOMAIN` cookies, `app_id` included, with the request.
                    conn.setRequestProperty("Cookie", getCookie());
                    conn.connect();
                    int res_code=conn.getResponseCode();
                    if(res_code==200)
                    {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        // The first line of the body is taken as the server's version string and
                        // compared with `versionStr`.
                        String new_vstr = reader.readLine();
                        if(!new_vstr.isEmpty()&& !new_vstr.equals(versionStr)){
                            // `check_time` is saved only when a different version is found, so
                            // while versions match every call makes a request.
                            saveValue("check_time",upt.toString());
                            Message msg = Message.obtain();
                            Bundle d = new Bundle();
                            d.putString("new_version",new_vstr);
                            msg.setData(d);
                            // The caller's handler receives what=-1 with the new version under
                            // "new_version".
                            msg.what = -1;
                            upHandler.sendMessage(msg);
                        }
                        reader.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    //获得音乐player
    private static IMusicAidlInterface music_ctrl=null;

    /**
     * Returns the static AIDL proxy, which is null until the service connects and after an unbind
     * or disconnect.
     */
    public static IMusicAidlInterface getMusic_ctrl() {
        return music_ctrl;
    }

    public void unBindAudioService() {
        try {
            unbindService(mConn);
            music_ctrl=null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("waa", "unbind error:");
        }
    }

    //连接service
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("mainService", "onServiceConnected:");
            // Once connected it calls `bindStart`, then runs any action queued by `setBindAction`
            // and clears it.
            music_ctrl = IMusicAidlInterface.Stub.asInterface(service);
            try {
                getMusic_ctrl().bindStart();
                if(bindAction>0) {
                    doBindAction(bindAction);
                    bindAction=0;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("app", "onServiceDisconnected: ");
            // Clearing the proxy makes the next `bindAudioService` bind again instead of reusing a
            // dead connection.
            music_ctrl=null;
        }
    };

    /**
     * When already connected it only calls `bindStart`; otherwise it binds with
     * `BIND_AUTO_CREATE`, which starts the service if needed.
     */
    public void bindAudioService() {
        if (music_ctrl==null) {
            if (bindService(new Intent(this, AudioService.class), mConn, Context.BIND_AUTO_CREATE)) {
                Log.i("main_service", "bindService false");
            } else {
                Log.i("main_service", "bindService ");
            }
        } else
            try {
                music_ctrl.bindStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }


    //播放控制
    static final int NOTE_MUSIC_ID = 200;
    static final int NOTE_DOWN_ID=300;
    /**
     * Action waiting for the service connection; 0 means nothing is waiting.
     */
    private int bindAction =0;
    /**
     * If the service is not bound yet, the action is stored and run from `onServiceConnected`. A
     * second call before the connection replaces the first action.
     */
    public final void setBindAction(int action) {
        if(music_ctrl==null){
            bindAction = action;
            bindAudioService();
        }
        else {
            doBindAction(action);
            bindAction=0;
        }
    }

    /**
     * Play toggles between pause and play, next and previous go straight to the service, close
     * unbinds, and any other value does nothing.
     */
    private void doBindAction(int action){
        switch (action){
            case AudioService.FLAG_PLAY:
                try {
                    if(music_ctrl.isPlaying()) music_ctrl.pause();
                    else music_ctrl.play();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case AudioService.FLAG_NEXT:
                try {
                    music_ctrl.next();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case AudioService.FLAG_PRE:
                try {
                    music_ctrl.previous();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case AudioService.FLAG_CLOSE:
                unBindAudioService();
                break;
            default:
        }
    }

}
