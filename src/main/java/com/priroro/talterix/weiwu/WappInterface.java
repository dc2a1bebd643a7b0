/*
 * Bridges page scripts in a WebView to the native app: methods marked @JavascriptInterface are
 * called from JavaScript, and those that touch views or start screens either send a what-code to
 * uiHandler or post a Runnable to a new Handler instead of acting inline. Music commands go
 * through the binder returned by Wapp.getMusic_ctrl(); they are skipped when it is null, and a
 * RemoteException is only printed. The host must call setWebViewOption and setPlayerView before
 * the matching messages do anything, because until then uiHandler drops clear-history, reconnect
 * and player show/hide requests. Login data is written into Wapp through saveValue and
 * setLoginSuccess, and into the static Wapp.UserInfo fields.
 */
package com.priroro.talterix.weiwu;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WappInterface {
    protected Activity activity;
    protected Wapp wapp;

    /**
     * Message codes understood by uiHandler; each bridge method that needs the UI sends exactly
     * one of them.
     */
    final static int MSG_PLAY_VIEW_V = 1;//显示播放器控制条
    final static int MSG_PLAY_VIEW_G = 2;//隐藏播放器控制条
    final static int MSG_ACTIVITY_F = 3;//关闭当前窗口
    final static int MSG_CLEAR_H = 4;//清除历史记录
    final static int MSG_ACTIVITY_DOWN = 5;//到下载管理
    final static int MSG_ACTIVITY_LIST = 6;//到音乐列表
    final static int MSG_RECONNECT = 7;//重新加载

    /**
     * Volatile so that a value written by setBreakUrl on one thread is visible to getBreakUrl
     * callers on another.
     */
    private volatile String webBreakUrl = null;
    /**
     * Bound to the Looper of the thread that constructs this object. The webVO and music_player
     * cases null-check because their setters may not have run yet. The activity cases need no
     * check because the constructor sets activity.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_VIEW_V:
                    if (music_player != null)
                        music_player.setVisibility(View.VISIBLE, true);
                    break;
                case MSG_PLAY_VIEW_G:
                    if (music_player != null)
                        music_player.setVisibility(View.GONE, true);
                    break;
                case MSG_ACTIVITY_F:
                    activity.finish();
                    break;
                case MSG_CLEAR_H:
                    if (webVO != null)
                        webVO.clearHistory();
                    break;
                case MSG_ACTIVITY_DOWN:
                    Intent dAi = new Intent();
                    dAi.setClass(activity, DownloadActivity.class);
                    activity.startActivity(dAi);
                    break;
                case MSG_ACTIVITY_LIST:
                    Intent dAil = new Intent();
                    dAil.setClass(activity, MusicListActivity.class);
                    activity.startActivity(dAil);
                    break;
                case MSG_RECONNECT:
                    if (webVO != null)
                        webVO.reConnect();
                    break;
                default:
                    break;
            }
        }
    };
    private WebViewOption webVO = null;
    private SmallMusicPlayer music_player = null;

    /**
     * The cast needs the application object to be a Wapp, or construction throws
     * ClassCastException.
     */
    public WappInterface(Activity activity) {
        this.activity = activity;
        this.wapp = (Wapp) activity.getApplication();
    }

    @JavascriptInterface
    public void setBreakUrl(final String url) {
        this.webBreakUrl = url;
    }

    public String getBreakUrl() {
        return this.webBreakUrl;
    }

    @JavascriptInterface
    public void showToast(final String toast) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void loginSuccess(final String name, final String uid) {
        // Saving happens only when both name and uid are non-empty, so a call such as ("", "42")
        // leaves login state untouched.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!name.isEmpty() && !uid.isEmpty()) {
                    wapp.saveValue("username", name);
                    wapp.saveValue("uid", uid);
                    wapp.setLoginSuccess();
                }
            }
        });
    }

    @JavascriptInterface
    public void setUserInfo(int uid, int groupId, int integral, String email, String mobile) {
        // Accepts only the first call with a non-zero uid while the static uid is still 0. Later
        // calls are ignored until something resets uid to 0, and a call with uid 0 never writes
        // anything.
        if (Wapp.UserInfo.uid == 0 && uid != 0) {
            Wapp.UserInfo.uid = uid;
            Wapp.UserInfo.groupId = groupId;
            Wapp.UserInfo.integral = integral;
            Wapp.UserInfo.email = email;
            Wapp.UserInfo.mobile = mobile;
        }
    }

    @JavascriptInterface
    public String appUserOAuth() {
        return wapp.getLoginAuth();
    }

    @JavascriptInterface
    public String appVersions() {
        return Wapp.versionStr;
    }

    @JavascriptInterface
    public void downView() {
        Message msg = Message.obtain();
        msg.what = MSG_ACTIVITY_DOWN;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void playListView() {
        Message msg = Message.obtain();
        msg.what = MSG_ACTIVITY_LIST;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void pauseMusic() {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Wapp.getMusic_ctrl() != null) {
                    try {
                        Wapp.getMusic_ctrl().pause();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void clearHistory() {
        Message msg = Message.obtain();
        msg.what = MSG_CLEAR_H;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void reConnect() {
        Message msg = Message.obtain();
        msg.what = MSG_RECONNECT;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void viewFinish() {//关闭窗体
        Message uiMessage = Message.obtain();
        uiMessage.what = MSG_ACTIVITY_F;
        uiHandler.sendMessage(uiMessage);
    }

    //加入播放列表
    @JavascriptInterface
    public void addMusicToList(final String remote_key, final String fileId,
                               final String musicTitle, final String pic, final String listName) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Wapp.getMusic_ctrl() != null) {
                    try {
                        Wapp.getMusic_ctrl().appendItem(remote_key, fileId, musicTitle, pic, listName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    //播放音乐（可弹出播放器视图）
    @JavascriptInterface
    public void playMusic(final String remote_key, final String fileId, final String musicTitle,
                          final String pic, final String listName, boolean newView) {
        // Runs the five-argument playMusic first, then opens the full MusicPlayer screen only when
        // newView is true.
        playMusic(remote_key, fileId, musicTitle, pic, listName);
        if (newView) {
            Handler mHandler = new Handler();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(activity, MusicPlayer.class);
                    activity.startActivity(intent);
                }
            });
        }
    }

    @JavascriptInterface
    public void logout() {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                wapp.clearCookie();
            }
        });
    }

    //播放音乐
    @JavascriptInterface
    public void playMusic(final String remote_key, final String fileId, final String musicTitle,
                          final String pic, final String listName) {
        // Queues the small player to be shown, logs the track, then picks the list. With an empty
        // listName the track plays from LIST_LOG. Otherwise it is first appended to the named list
        // and then played from LIST_TMP.
        showMusicPlayer();
        IMusicAidlInterface ctrl = Wapp.getMusic_ctrl();
        if (ctrl != null) {
            try {
                ctrl.log(remote_key, fileId, musicTitle, pic);
                if (listName.isEmpty()) {
                    ctrl.playList(fileId, remote_key, musicTitle, pic, AudioService.LIST_LOG);
                } else {
                    ctrl.appendItem(remote_key, fileId, musicTitle, pic, listName);
                    ctrl.playList(fileId, remote_key, musicTitle, pic, AudioService.LIST_TMP);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    //打开下载页面
    @JavascriptInterface
    public void downloadV(final String fileid, final String model, final String filename,
                          final String remote_key, final String fileType, final String pic) {
        // Opens DownloadActivity only for a logged-in user; a "video" model also adds state 1. The
        // "type" extra is always "mp3".
        if (wapp.isLogin()) {
            Handler mHandler = new Handler();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent dAi = new Intent();
                    if (model.equals("video")) dAi.putExtra("state", 1);
                    dAi.putExtra("file_id", fileid);
                    dAi.putExtra("model", model);
                    dAi.putExtra("filename", filename);
                    dAi.putExtra("type", "mp3");
                    dAi.putExtra("remote_key", remote_key);
                    dAi.putExtra("pic", pic);
                    dAi.setClass(activity, DownloadActivity.class);
                    activity.startActivity(dAi);
                }
            });

        } else {
            Toast.makeText(activity, "下载请先登录。", Toast.LENGTH_SHORT).show();
        }
    }

    //交给后台服务下载，未登录时转到登录页
    @JavascriptInterface
    public void download(final String fileid, final String model, final String filename,
                         final String remote_key, final String fileType, final String pic) {
        Log.i("app", "download: " + filename);
        // Not logged in: shows a toast and opens MainActivity at the login path with a
        // return-to-finish referer. Logged in: hands the file to MainService as an ACTION_DOWN
        // request, with every argument copied into extras.
        if (!wapp.isLogin()) {
            Toast.makeText(activity, "下载请先登录。", Toast.LENGTH_SHORT).show();
            Intent logini = new Intent();
            logini.putExtra("url", "/m/login/referer-finish");
            logini.setClass(activity, MainActivity.class);
            activity.startActivity(logini);
        } else {
            Intent downIntent = new Intent();
            downIntent.putExtra("action", MainService.ACTION_DOWN);
            downIntent.putExtra("fileid", fileid);
            downIntent.putExtra("model", model);
            downIntent.putExtra("filename", filename);
            downIntent.putExtra("remote_key", remote_key);
            downIntent.putExtra("fileType", fileType);
            downIntent.putExtra("pic", pic);
            downIntent.setClass(activity, MainService.class);
            activity.startService(downIntent);
        }
    }

    public void setWebViewOption(WebViewOption v) {
        this.webVO = v;
    }

    public void setPlayerView(SmallMusicPlayer player) {
        this.music_player = player;
    }

    @JavascriptInterface
    public boolean hideMusicPlayer() {
        // Returns false only when the player exists and is already hidden. Otherwise it queues a
        // hide and returns true, including when music_player is null and uiHandler will drop the
        // message.
        if (music_player != null && music_player.isVHide()) {
            return false;
        } else {
            Message uiMessage = Message.obtain();
            uiMessage.what = MSG_PLAY_VIEW_G;
            uiHandler.sendMessage(uiMessage);
            return true;
        }
    }

    @JavascriptInterface
    public void showMusicPlayer() {
        Message uiMessage = Message.obtain();
        uiMessage.what = MSG_PLAY_VIEW_V;
        uiHandler.sendMessage(uiMessage);
    }

    /**
     * Implemented by the host so that bridge calls can clear the WebView history or reload it.
     */
    public interface WebViewOption {
        void clearHistory();

        void reConnect();
    }
}
