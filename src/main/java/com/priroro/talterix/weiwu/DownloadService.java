/*
 * Runs a FileDownUtils download thread fed by a DownListen queue and turns the thread's messages
 * into one progress notification and broadcasts. onCreate builds the queue and thread and starts
 * them; onStartCommand starts a new thread with a refreshed queue only after MSG_THREAD_END has
 * dropped the old one. notifyHandler builds the notification lazily, updates its progress bar, and
 * after a finish or failure drops it so the next download gets a fresh one. Finish and start
 * messages are also broadcast as "com.priroro.download" for DownloadActivity.
 */
package com.priroro.talterix.weiwu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.RemoteViews;

public class DownloadService extends Service {
    FileDownUtils downThread;
    static String TAG="downService";
    DownListen downlooper;
    /**
     * Receives the FileDownUtils MSG_ codes from the download thread in msg.what.
     */
    Handler notifyHandler=new Handler(){
        private Notification mDownNotification=null;
        private RemoteViews mContentView;
        private PendingIntent mDownPendingIntent;
        public void handleMessage(Message msg){
            NotificationManager mNotifManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // A new notification is built at the first message after the last one was dropped; its
            // tap intent carries state=1 when the current item is a video, so DownloadActivity
            // opens the video tab.
            if(mDownNotification==null){
                mContentView =new RemoteViews(getPackageName(),R.layout.custom_notification);
                mContentView.setImageViewResource(R.id.downLoadIcon,R.drawable.notify_icon);
                Intent downIntent=new Intent();
                String model=downlooper.currentSubDir();
                if(model!=null && model.equals("video"))downIntent.putExtra("state",1);
                downIntent.setClass(DownloadService.this,DownloadActivity.class);
                mDownPendingIntent= PendingIntent.getActivity(DownloadService.this,0,downIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                mDownNotification=new Notification.Builder(DownloadService.this)
                        .setSmallIcon(R.drawable.down_round).setWhen(System.currentTimeMillis())
                        .setContent(mContentView)
                        .setContentIntent(mDownPendingIntent)
                        .setAutoCancel(true).getNotification();
            }
            mDownNotification.contentView= mContentView;
            Intent a=new Intent();
            switch(msg.what){
                case FileDownUtils.MSG_DOWNING:
                    //正在下载中
                    Bundle data=msg.getData();
                    mContentView.setTextViewText(R.id.progressPercent, downlooper.currentTitle() + "-下载中");
                    // The bar's maximum is 100, so the "progress" value is read as a percent.
                    mContentView.setProgressBar(R.id.downLoadProgress, 100, data.getInt("progress"), false);
                    mNotifManager.notify(Wapp.NOTE_DOWN_ID,mDownNotification);
                    break;
                case FileDownUtils.MSG_FINISH:
                    //下载完成
                    mContentView.setTextViewText(R.id.progressPercent,downlooper.currentTitle()+"-下载完成");

                     try{
                        // The default sound is added only when there is no music controller or it
                        // reports not playing.
                        if(Wapp.getMusic_ctrl()==null || (Wapp.getMusic_ctrl()!=null && !Wapp.getMusic_ctrl().isPlaying())){
                            mDownNotification.defaults= Notification.DEFAULT_SOUND;
                        }
                         //播放后台音乐不比提示
                    }catch(RemoteException e){
                        e.printStackTrace();
                    }
                    mNotifManager.notify(Wapp.NOTE_DOWN_ID,mDownNotification);
                    a.setAction("com.priroro.download");
                    a.putExtra("msg",FileDownUtils.MSG_FINISH);
                    sendBroadcast(a);
                    // Dropping the notification makes the next download build a new one whose tap
                    // intent matches its own model.
                    mDownNotification=null;
                    break;
                case FileDownUtils.MSG_FAILURE:
                    //下载失败
                    mContentView.setTextViewText(R.id.progressPercent,"下载失败:"+downlooper.currentTitle());
                    mNotifManager.notify(Wapp.NOTE_DOWN_ID,mDownNotification);
                    mDownNotification=null;
                    break;
                case FileDownUtils.MSG_STOP:
                    //无可下载结束
                    mNotifManager.cancel(Wapp.NOTE_DOWN_ID);
                    break;
                case FileDownUtils.MSG_THREAD_END:
                    //关闭下载管理器，所有下载停止
                    if(downThread!=null && downThread.isAlive()){
                        downThread.close();
                    }
                    downThread=null;
                    stopSelf();
                    break;
                case FileDownUtils.MSG_DOWN_START:
                    //重置下载管理服
                    a.setAction("com.priroro.download");
                    a.putExtra("msg",FileDownUtils.MSG_DOWN_START);
                    sendBroadcast(a);
                // MSG_DOWN_START falls into default, so only the broadcast is sent.
                default:
                    break;
            }
        }
    };
    public int onStartCommand(Intent intent,int flags,int startId){
        if(downThread==null){
            // fetchData puts rows left at statu=1 back to 2 and reloads all waiting rows, so items
            // from a stopped run are queued again.
            downlooper.fetchData();//重新获取下载列表
            downThread=new FileDownUtils(notifyHandler);
            downThread.setDownLoop(downlooper);
            downThread.start();
        }
        // 0 is START_STICKY_COMPATIBILITY.
        return 0;
    }
    public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("Not yet implemented");}
    public void onCreate(){
        // onCreate starts the first thread, so onStartCommand adds nothing while that thread is
        // still set.
        downThread=new FileDownUtils(notifyHandler);
        downlooper=new DownListen(this);
        downThread.setDownLoop(downlooper);
        downThread.start();
    }

    public void onDestroy(){
        try {
            // Waits one second on the calling thread before cancelling the download notification.
            Thread.sleep(1000);
            NotificationManager mNotifManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifManager.cancel(Wapp.NOTE_DOWN_ID);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
