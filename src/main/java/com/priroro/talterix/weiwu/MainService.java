/*
 * A started service that acts on an integer action extra: it queues a download, sets a bind flag
 * on Wapp, or binds the audio service. download looks up the fileid and model pair in the download
 * table. An existing row whose statu is not STATE_NOT_EXIST only gets a notification describing
 * its state, and a missing row is inserted as STATE_WAIT. DownloadService is started after either
 * outcome. onBind returns null, so clients start this service and cannot bind to it.
 */
package com.priroro.talterix.weiwu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class MainService extends Service {

	/**
	 * Values of the action extra that intentAction switches on; 0 or any unlisted value does
	 * nothing.
	 */
	static final int ACTION_DOWN=1;
	static final int ACTION_BIND_DO=2;
	static final int ACTION_BIND_START=3;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public boolean onUnbind(Intent intent){
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

    private void intentAction(Intent intent){
		// A null intent, such as the system passes when it restarts the service, is ignored.
		if(intent==null)return;
		switch(intent.getIntExtra("action",0)){
			case ACTION_DOWN:
				download(intent.getStringExtra("fileid"),intent.getStringExtra("model"),intent.getStringExtra("filename"),intent.getStringExtra("remote_key"),intent.getStringExtra("fileType"),intent.getStringExtra("pic"));
			break;
			case ACTION_BIND_DO:
				((Wapp)this.getApplication()).setBindAction(intent.getIntExtra("flag",0));
				break;
			case ACTION_BIND_START:
				((Wapp)this.getApplication()).bindAudioService();
				break;
		}
	}

    public void download(String fileid,String model,String filename,String remote_key,String fileType,String pic){
		int state;
		SQLiteDatabase db=((Wapp)this.getApplication()).getMyDb();
		// Rows are matched on fileid and model together, so the same fileid under another model
		// counts as a separate download.
		String[] wherev={fileid,model};
		Cursor c=db.rawQuery("select * from download where fileid=? and model=?",wherev);
		// cv is written only in the insert branch; the notification branch leaves the row
		// unchanged.
		ContentValues cv=new ContentValues();
		cv.put("fileid",fileid);
		cv.put("filepic",pic);
		cv.put("remote_key",remote_key);
			if (c.moveToFirst()) {
				// A row in STATE_NOT_EXIST gets neither a notification nor an update.
				if((state=c.getInt(c.getColumnIndex("statu")))!=FileDownUtils.STATE_NOT_EXIST){
					Intent p_intent=new Intent();
					p_intent.setClass(this, DownloadActivity.class);
					p_intent.putExtra("fileid", fileid);

					final String note_str;
					if(state==FileDownUtils.STATE_LOADING) {
						note_str = "文件正在下载";
					}else if(state==FileDownUtils.STATE_DONE){
						note_str="文件已经下载,点击查看";
					}else if(state==FileDownUtils.STATE_WAIT){
						note_str="文件等待下载中";
					}else{
						note_str=null;
					}
					if(model.equals("video")){
						// Video downloads open DownloadActivity with state 1.
						p_intent.putExtra("state",1);
					}
					// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so
					// the latest notification's fileid replaces any earlier one.
					final PendingIntent pIntent = PendingIntent.getActivity(this, 0, p_intent,PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notif = new Notification.Builder(this).setSmallIcon(R.drawable.down_round).setContentTitle(note_str).setContentText(filename).setWhen(System.currentTimeMillis()).setContentIntent(pIntent).setAutoCancel(true).getNotification();
					try {
						// The default sound plays only when no music control exists or it is not
						// playing.
						if(Wapp.getMusic_ctrl()==null || !Wapp.getMusic_ctrl().isPlaying()) {
							notif.defaults = Notification.DEFAULT_SOUND;
						}
						((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Wapp.NOTE_DOWN_ID, notif);
					}catch (RemoteException e){
						e.printStackTrace();
					}
				}
			}else {
				cv.put("filename",filename);
				cv.put("model",model);
				cv.put("statu", FileDownUtils.STATE_WAIT);
				cv.put("filetype", fileType);
				// add_time is in Unix seconds, cast to int.
				cv.put("add_time",(int)(System.currentTimeMillis()/1000));
				db.insert("download", null, cv);
			}

			c.close();
			db.close();
			// The service is started after every lookup, whether or not a row was inserted.
			Intent intent=new Intent();
			intent.setClass(this,DownloadService.class);
			startService(intent);

    }

	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		intentAction(intent);
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onDestroy(){
		Log.i("main_service", "onDestroy: ");
		((Wapp)this.getApplication()).unBindAudioService();
		((Wapp)this.getApplication()).stop();
	}
}
