/*
 * Player screen that mirrors the state of the bound audio control (Wapp.getMusic_ctrl()) and
 * forwards user actions to it. State comes in through "com.priroro.music" broadcasts, which
 * musicListen turns into track info via setMusicInfo, the play button text via changePlayButton,
 * and a ProcessThread-driven seek bar via startProgress and stopProgress. Actions go out as direct
 * calls on the control when it is bound, or as startService intents to MainService with an action
 * and flag when it is not. mMusicId is set only by setMusicInfo and is read by the share,
 * favorite, comment and download handlers; share and download return early while it is empty.
 */
package com.priroro.talterix.weiwu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.talterix.lib.ProcessThread;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MusicPlayer extends AppCompatActivity {

    /**
     * Starts as "" rather than null, so the isEmpty check in musicListen's STATU_PROCESS case
     * works before any track has been announced.
     */
    private String mMusicId="";
    private TextView mMcTitle;
    private String mMcTitleText;
    private RoundImageView mMcPic;
    private String mMcPicUrl;
    private TextView btnTimeP;
    private TextView btnTimeT;
    private SeekBar mMcSeek;
    private TextView mBtnPlay;
    private TextView mBtnNext;
    private TextView mBtnPre;
    private TextView btnMList;
    private TextView btnTextFav;
    private TextView btnTextDis;
    private TextView btnTextShare;
    private TextView btnDownload;
    private BroadcastReceiver mBR;
    private IntentFilter mIF;

    /**
     * The single progress ticker; startProgress stops the current one by clearing its noStop flag
     * before it creates a replacement.
     */
    private ProcessThread processThread;
    /**
     * Builds a one-key share sheet for the current track and returns early when no track is set.
     * mMusicId must parse as an int, otherwise parseInt throws NumberFormatException.
     */
    private void showShare() {
        if(mMusicId==null||mMusicId.isEmpty())
            return;
        ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        int sid=Integer.parseInt(mMusicId)+Wapp.UserInfo.uid;
        // sid_hex is (track id + uid) in hex, then "%3A" (a URL-encoded colon), then
        // Wapp.unitTime() in hex. For example, id "250" and uid 6 give 256, which is "100", so the
        // value starts "100%3A".
        String sid_hex=Integer.toHexString(sid)+"%3A"+Integer.toHexString(Wapp.unitTime());
        // title标题
        oks.setTitle(mMcTitle.getText().toString());
        // titleUrl是标题的网络链接
        oks.setTitleUrl(Wapp.DOMAIN+"/music/id-"+mMusicId+"__sid-"+sid_hex);
        // text是分享文本
        oks.setText("舞曲分享："+Wapp.DOMAIN+"/music/id-"+mMusicId);
        // imagePath是图片的本地路径
        //若存在缓存文件
        File file=new File(FileDownUtils.mainStoreDir()+"/music/pic/play"+mMusicId+".png");
        if(file.exists()){
            oks.setImagePath(FileDownUtils.mainStoreDir()+"/music/pic/play"+mMusicId+".png");
        }else {
            try {
                Bitmap bitmap=mMcPic.getBitmap();
                if(bitmap==null)
                    throw new IOException("cover not loaded yet");
                // If the pic directory does not exist, FileOutputStream throws
                // FileNotFoundException, which is an IOException, and the logo fallback is used.
                BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.PNG,100,bos);
                bos.flush();
                bos.close();
                oks.setImagePath(FileDownUtils.mainStoreDir()+"/music/pic/play"+mMusicId+".png");
            }catch (IOException e){
                oks.setImagePath(FileDownUtils.mainStoreDir()+"/logo.png");
                e.printStackTrace();
            }
        }
        // The share sheet gets both the remote cover URL and the local image path chosen above.
        oks.setImageUrl(mMcPicUrl);
        oks.setUrl(Wapp.DOMAIN+"/music/id-"+mMusicId+"__sid-"+sid_hex);
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(Wapp.DOMAIN+"/music/id-"+mMusicId+"__sid-"+sid_hex);

        // 启动分享GUI
        oks.show(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        TextView b_btn=(TextView) findViewById(R.id.btn_back);
        b_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mBtnPlay=(TextView)findViewById(R.id.btn_play);
        mBtnNext=(TextView)findViewById(R.id.btn_next);
        mBtnPre=(TextView)findViewById(R.id.btn_pre);

        mMcPic=(RoundImageView) findViewById(R.id.imageView);
        mMcSeek=(SeekBar)findViewById(R.id.seekBar);
        mMcTitle=(TextView)findViewById(R.id.textView);
        btnDownload=(TextView)findViewById(R.id.btn_download);
        btnMList=(TextView)findViewById(R.id.musicListBtn);
        btnTimeP=(TextView)findViewById(R.id.timePosition);
        btnTimeT=(TextView)findViewById(R.id.timeTotal);
        btnTextDis=(TextView)findViewById(R.id.btn_discuss);
        btnTextFav=(TextView)findViewById(R.id.btn_fav);
        btnTextShare=(TextView)findViewById(R.id.btn_share);

        btnDownload.setBackgroundDrawable(Wapp.newSelector(this, Color.WHITE,R.drawable.colorPress,R.drawable.colorPress,Color.WHITE));
        btnTextFav.setBackgroundDrawable(Wapp.newSelector(this, Color.WHITE,R.drawable.colorPress,R.drawable.colorPress,Color.WHITE));
        btnTextShare.setBackgroundDrawable(Wapp.newSelector(this, Color.WHITE,R.drawable.colorPress,R.drawable.colorPress,Color.WHITE));
        btnTextDis.setBackgroundDrawable(Wapp.newSelector(this, Color.WHITE,R.drawable.colorPress,R.drawable.colorPress,Color.WHITE));
        btnMList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(MusicPlayer.this,MusicListActivity.class);
                MusicPlayer.this.startActivity(intent);
            }
        });
        btnTextShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShare();
            }
        });
        btnTextFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent urlIntent=new Intent();
                urlIntent.putExtra("url","/favorite/m/type-music__id-"+mMusicId);
                urlIntent.setClass(MusicPlayer.this,MainActivity.class);
                startActivity(urlIntent);
            }
        });
        btnTextDis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent urlIntent=new Intent();
                urlIntent.putExtra("url","/music/comments/"+mMusicId);
                urlIntent.setClass(MusicPlayer.this,MainActivity.class);
                startActivity(urlIntent);
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user who is not logged in gets a "com.priroro.url" broadcast carrying the
                // login path, and this screen closes instead of downloading.
                if(!((Wapp)getApplication()).isLogin()){
                    Toast.makeText(MusicPlayer.this,"下载请先登录。",Toast.LENGTH_SHORT).show();
                    Intent logini=new Intent();
                    logini.setAction("com.priroro.url");
                    logini.putExtra("url", "/m/login/");
                    sendBroadcast(logini);
                    MusicPlayer.this.finish();
                    return;
                }
                if(mMusicId==null||mMusicId.isEmpty())
                    return;
                // Groups 100, 1 and 2 go straight to downStart. For other groups, an existing
                // local mp3 also skips the prompt; otherwise at least 10 integral is needed and
                // the user must confirm. For example, group 5 with integral 9 and no local file
                // only sees a toast.
                if(Wapp.UserInfo.groupId !=100&&Wapp.UserInfo.groupId !=1&&Wapp.UserInfo.groupId !=2) {
                    if (new File(FileDownUtils.mainStoreDir() + "music/" + mMusicId + ".mp3").exists()) {
                        downStart();
                    }else {
                        if (Wapp.UserInfo.integral < 10) {
                            Toast.makeText(MusicPlayer.this, "你的积分贝壳不足", Toast.LENGTH_LONG).show();
                        } else {
                            AlertDialog.Builder normalDia = new AlertDialog.Builder(MusicPlayer.this);
                            normalDia.setIcon(R.drawable.notify_icon);
                            normalDia.setTitle("下载提示");
                            normalDia.setMessage("下载将扣除10积分贝壳，重复下载暂不扣除，分享有机会返还积分；是否确定下载？");
                            normalDia.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downStart();

                                }
                            });
                            normalDia.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            normalDia.create().show();
                        }
                    }
                }else {
                    downStart();
                }
            }
        });
        // A drag stops the ticker so it cannot move the thumb under the finger. On release, the
        // player seeks to the bar's progress and the ticker restarts from the position the control
        // reports.
        mMcSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The ticker's own setProgress calls also fire this callback, and without the
                // fromUser check the ticker would stop itself on every update.
                if(fromUser){
                    stopProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While unbound, a release does nothing, and the ticker stopped during the drag
                // stays stopped.
                if(Wapp.getMusic_ctrl()==null)
                    return;
                try {
                    Wapp.getMusic_ctrl().seekTo(seekBar.getProgress());
                    startProgress(Wapp.getMusic_ctrl().getCurrentPosition(),Wapp.getMusic_ctrl().getDuration());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While unbound, MainService is asked to bind and then carry out FLAG_PLAY.
                if(Wapp.getMusic_ctrl()==null){
                    Intent mtent=new Intent(getApplication(),MainService.class);
                    mtent.putExtra("action",MainService.ACTION_BIND_DO);
                    mtent.putExtra("flag",AudioService.FLAG_PLAY);
                    startService(mtent);
                    return;
                }
                try {
                    // The button's current text decides the action: the text set by
                    // changePlayButton(false) means paused, so a tap plays; any other text pauses.
                    // The text itself changes only when a status broadcast reaches musicListen.
                    if (mBtnPlay.getText().equals("\ue071")) {
                        Wapp.getMusic_ctrl().play();
                    } else {
                        Wapp.getMusic_ctrl().pause();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(Wapp.getMusic_ctrl()!=null){
                        // next() returning false means there is no later track; the user is told,
                        // and playback pauses if it is running.
                        if(!Wapp.getMusic_ctrl().next()){
                            Toast.makeText(MusicPlayer.this,"已经是最后一首",Toast.LENGTH_SHORT).show();
                            if(Wapp.getMusic_ctrl().isPlaying())
                                Wapp.getMusic_ctrl().pause();
                        }
                    }else{
                        Intent inext=new Intent(getApplication(),MainService.class);
                        inext.putExtra("action",MainService.ACTION_BIND_DO);
                        inext.putExtra("flag",AudioService.FLAG_NEXT);
                        startService(inext);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        mBtnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(Wapp.getMusic_ctrl()!=null){
                        // previous() returning false means this is the first track; the same
                        // toast-and-pause handling as the next button applies.
                        if(!Wapp.getMusic_ctrl().previous()){
                            Toast.makeText(MusicPlayer.this,"已经是第一首",Toast.LENGTH_SHORT).show();
                            if(Wapp.getMusic_ctrl().isPlaying())
                                Wapp.getMusic_ctrl().pause();
                        }
                    }else{
                        Intent inext=new Intent(getApplication(),MainService.class);
                        inext.putExtra("action",MainService.ACTION_BIND_DO);
                        inext.putExtra("flag",AudioService.FLAG_PRE);
                        startService(inext);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        //动态注册BroadcastReceiver
        mBR = new BroadcastReceiver() {
            // Missing extras fall back to defaults: statu 1 and 0 for the numeric values.
            @Override
            public void onReceive(Context context, Intent intent) {
                musicListen(
                        intent.getStringExtra("music_id"),
                        intent.getStringExtra("title"),
                        intent.getStringExtra("pic"),
                        intent.getIntExtra("statu",1),
                        intent.getIntExtra("position",0),
                        intent.getIntExtra("bpercent",0),
                        intent.getIntExtra("duration",0)
                );
            }
        };
        //BroadcastReceiver与IntentFilter绑定
        mIF = new IntentFilter();
        mIF.addAction("com.priroro.music");
        //注册listen自定义播放的状态转播
        registerReceiver(mBR,mIF,Wapp.BROADCAST_PERMISSION,null);
        // A bound control is asked to bindStart; otherwise MainService is started with
        // ACTION_BIND_START. Either path leads to a status broadcast that fills the screen.
        if(Wapp.getMusic_ctrl()!=null){
            try {
                Wapp.getMusic_ctrl().bindStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else{
            Intent intent=new Intent();
            intent.putExtra("action",MainService.ACTION_BIND_START);
            intent.setClass(this,MainService.class);
            startService(intent);
        }
    }
    /**
     * Hands the current track's id, title, cover and remote key to DownloadActivity, then
     * subtracts 10 from the local Wapp.UserInfo.integral. A RemoteException from getCurrentKey
     * skips both the launch and the deduction.
     */
    private void downStart(){
        try {
            Intent intent=new Intent();
            intent.putExtra("file_id",mMusicId);
            intent.putExtra("model","music");
            intent.putExtra("filename",mMcTitleText);
            intent.putExtra("type","mp3");
            intent.putExtra("remote_key",Wapp.getMusic_ctrl().getCurrentKey());
            intent.putExtra("pic",mMcPicUrl);
            intent.setClass(MusicPlayer.this,DownloadActivity.class);
            startActivity(intent);
            Wapp.UserInfo.integral -=10;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * true sets the text that means playing, and false sets the paused text that the play button's
     * click handler checks for.
     */
    public void changePlayButton(boolean p){
        if(p)
            mBtnPlay.setText("\ue072");
        else
            mBtnPlay.setText("\ue071");
    }
    /**
     * d is the duration in milliseconds; a zero value returns before any ticker starts. The
     * Handler is created on the calling thread, and musicListen and the seek bar callback both
     * call this on the UI thread, so handleMessage can touch the views.
     */
    private void startProgress(int position,int d){
        if(d==0)
            return ;
        stopProgress();
        processThread= new ProcessThread(position, d, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle dat=msg.getData();
                int d=dat.getInt("d",0);
                if(d==0)
                    return;
                int p=dat.getInt("p",0);
                // Progress is scaled to the bar's maximum. For example, max 100, p 30000 and d
                // 120000 give 25.
                mMcSeek.setProgress(mMcSeek.getMax()*p/d);
                int b;
                try {
                    b= Wapp.getMusic_ctrl().getBufferingPercent();
                    // b is the buffered percent. If it is below the played percent, the secondary
                    // bar is shown full. With p/d at 25%, b 10 fills the bar, while b 60 sets it
                    // to 60.
                    if(b<p*100/d){
                        mMcSeek.setSecondaryProgress(mMcSeek.getMax());
                    }else{
                        mMcSeek.setSecondaryProgress(mMcSeek.getMax()*b/100);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // p and d are in milliseconds and are divided by 1000 before Wapp.mediaTime
                // formats them.
                btnTimeP.setText(Wapp.mediaTime(dat.getInt("p",0)/1000));
                btnTimeT.setText(Wapp.mediaTime(dat.getInt("d",0)/1000));
            }
        });
        processThread.start();
    }
    /**
     * This only clears noStop on the current ticker and keeps the reference, so calling it twice
     * or before any ticker exists does nothing extra.
     */
    private void stopProgress(){
        if(processThread!=null){
            processThread.noStop=false;
        }
    }

    /**
     * Maps a status broadcast to UI changes. The complete, list-end, pause and service-stop
     * statuses all show the paused button and stop the ticker.
     */
    private void musicListen(String music_id ,String title,String pic,int statu,int p,int b,int d){
        switch (statu) {
            case AudioService.STATU_PREPARED://初始的音乐
                setMusicInfo(music_id,pic,title);
                changePlayButton(true);
                startProgress(p,d);
                break;
            case AudioService.STATU_COMPLETE://保持主显示组件
            case AudioService.STATU_LIST_END://保持主显示组件
            case AudioService.STATU_PAUSE://保持主显示组件
            case AudioService.STATU_SERVICE_STOP:
                changePlayButton(false);
                stopProgress();
                break;
            case AudioService.STATU_PROCESS:
                // Track info is filled from a progress broadcast only when none is set yet, so a
                // screen opened during playback picks up the track from the first tick.
                if(mMusicId.isEmpty()) {//如果原始ID空
                    setMusicInfo(music_id,pic,title);
                    changePlayButton(true);
                }
                if (d != 0) {
                    startProgress(p, d);
                }
                break;
            // Track info is replaced only when a non-empty id arrives, and the ticker starts only
            // if the control reports that it is playing.
            case AudioService.STATU_CONNECTED: //已播放
                if(music_id!=null&&!music_id.isEmpty()) {
                    setMusicInfo(music_id,pic,title);
                }
                try {
                    if(Wapp.getMusic_ctrl().isPlaying()){
                        changePlayButton(true);
                        startProgress(p,d);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    /**
     * The cover URL gets a fixed 400x400 thumbnail and crop query appended, and default_300x300 is
     * passed to Wapp.fetchImage along with it.
     */
    private void setMusicInfo(String id,String img,String title){
        mMusicId=id;
        mMcPicUrl=img;
        mMcTitleText=title;
        mMcTitle.setText(title);
        Wapp.fetchImage(mMcPic,img+"?imageMogr2/auto-orient/thumbnail/400x/crop/400x400/gravity/center",R.drawable.default_300x300);
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(mBR);
        mIF=null;
        mBR=null;
        // Stopping the ticker here keeps it from updating views after the activity is gone.
        stopProgress();
        super.onDestroy();
    }
}
