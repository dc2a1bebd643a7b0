/*
 * Shows the download table as a list split into music and video tabs, lets the user check rows and
 * delete them in edit mode, and opens a finished item: a music row goes to the shared music
 * controller, a video row to VideoActivity. When started with a file_id extra, it forwards the
 * download request to MainService rather than writing the row itself. A receiver for the
 * "com.priroro.download" broadcast cancels the download notification and reloads the list, so the
 * screen follows what the download service reports. The selected counter is kept in step with the
 * adapter's check boxes through changeListener, and it decides whether the delete button shows.
 */
package com.priroro.talterix.weiwu;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class DownloadActivity extends AppCompatActivity {

        DownloadAdapter adapter;
        Button buttonDel;
        LinearLayout buttons;
        TextView dataCountText;
        private ListView listView;
        private BroadcastReceiver mBR;
        private IntentFilter mIF;
        /**
         * Mirrors the adapter's edit mode; each edit or delete click flips it and passes the new
         * value to changeToEdit.
         */
        boolean openEdit=false;
        /**
         * Counts checked rows as reported by changeListener; it is zeroed after a delete because
         * deleteSelected clears the adapter's selection without raising check events.
         */
        int selected=0;//选中的条目数
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_download);
            buttonDel=(Button)findViewById(R.id.buttonDel);
            listView=(ListView)findViewById(R.id.listView);
            adapter = new DownloadAdapter(this);
            dataCountText=(TextView)findViewById(R.id.dataCountText);
            buttons=(LinearLayout)findViewById(R.id.changbtns);
            // The two tabs are the first two children of changbtns; selectStyle and unselectStyle
            // expect each tab to be a LinearLayout whose second child is its underline.
            final LinearLayout musicBtn=(LinearLayout)buttons.getChildAt(0);
            final LinearLayout videoBtn=(LinearLayout)buttons.getChildAt(1);
            TextView buttonEdit=(TextView) findViewById(R.id.buttonEdit);
            buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEdit=!openEdit;
                    adapter.changeToEdit(listView, openEdit,changeListener);
                    // The delete button appears only when edit mode is on and at least one row is
                    // checked; leaving edit mode hides it even if rows stay checked.
                    buttonDel.setVisibility(openEdit && selected>0 ? View.VISIBLE : View.GONE);
                }
            });
            buttonDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete also leaves edit mode: the toggle and changeToEdit run first, then
                    // deleteSelected removes the checked rows from the database and reloads the
                    // current tab.
                    openEdit=!openEdit;
                    adapter.changeToEdit(listView, openEdit,changeListener);
                    adapter.deleteSelected();
                    selected=0;
                    v.setVisibility(View.GONE);
                }
            });
            TextView backBtn=(TextView)findViewById(R.id.back);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            View.OnClickListener textclick=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tags set below tell the tabs apart: "music" loads music rows, and any
                    // other tag loads video rows.
                    if(v.getTag().toString().equals("music")){
                        selectStyle(musicBtn);
                        unselectStyle(videoBtn);
                        loadMusicData();
                    }else{
                        selectStyle(videoBtn);
                        unselectStyle(musicBtn);
                        loadVideoData();
                    }
                    // loadMusicData and loadVideoData already refill the adapter; this call makes
                    // the ListView rebind its rows from the new data.
                    adapter.notifyDataSetChanged();
                }
            };
            musicBtn.setTag("music");
            musicBtn.setOnClickListener(textclick);
            videoBtn.setTag("video");
            videoBtn.setOnClickListener(textclick);
            Bundle extras = getIntent().getExtras();
            String downfile_id=null;
            if(extras!=null){
                downfile_id=extras.getString("file_id");
            }
            // A file_id extra means the screen was opened to start a download; the other extras
            // are copied under the key names MainService reads, and inserting the row is left to
            // that service.
            if(downfile_id!=null){//插入下载
                Intent i=new Intent();
                i.putExtra("action",MainService.ACTION_DOWN);
                i.putExtra("fileid",downfile_id);
                i.putExtra("model",extras.getString("model"));
                i.putExtra("filename",extras.getString("filename"));
                i.putExtra("remote_key",extras.getString("remote_key"));
                i.putExtra("fileType",extras.getString("type"));
                i.putExtra("pic",extras.getString("pic"));
                i.setClass(this, MainService.class);
                startService(i);
            }

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DownloadAdapter.ViewHolder vh=(DownloadAdapter.ViewHolder)view.getTag();
                    // vh.model and vh.state come from the row that getView last bound to this
                    // view, so they describe the tapped item.
                    if(vh.model.equals("music")){
                        // Music rows react only in STATE_DONE; a tap on a waiting, loading or
                        // deleted music row does nothing.
                        if(vh.state==FileDownUtils.STATE_DONE){
                            // With no music controller yet, the tap only asks MainService to bind
                            // and start; playback needs a second tap once the controller exists.
                            if(Wapp.getMusic_ctrl()==null){
                                Intent i=new Intent(getApplication(), MainService.class);
                                i.putExtra("action",MainService.ACTION_BIND_START);
                                startService(i);
                            }else{
                                Toast.makeText(DownloadActivity.this,vh.textTitle,Toast.LENGTH_SHORT).show();
                                try{
                                    Wapp.getMusic_ctrl().playList(vh.file_id, vh.remote_key, vh.textTitle, vh.img_url, AudioService.LIST_LOG);
                                }catch(RemoteException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }else if(vh.model.equals("video")){
                        // Uses the same path layout the downloader writes: store dir + "video/" +
                        // file id + "." + file type, e.g. video/42.mp4.
                        String file_path=FileDownUtils.mainStoreDir()+"video/"+vh.file_id+"."+vh.file_type;
                        File vdofile=new File(file_path);
                        if(!vdofile.exists()){
                            Toast.makeText(DownloadActivity.this,"文件不存在或没有下载成功",Toast.LENGTH_LONG).show();
                        }else{
                            Intent intent = new Intent();
                            intent.setClass(DownloadActivity.this, VideoActivity.class);
                            intent.putExtra("file_path",file_path);
                            startActivity(intent);
                        }
                    }
                }
            });
            //下载管理器发来的通知
            mBR=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The download service sends this broadcast on finish and on start; either way
                    // the progress notification is cancelled and the list reloads so row states
                    // are current.
                    NotificationManager mNotifManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifManager.cancel(Wapp.NOTE_DOWN_ID);
                    adapter.freshItemViews(listView);
                }
            };
            mIF=new IntentFilter();
            mIF.addAction("com.priroro.download");
            // Registered with Wapp.BROADCAST_PERMISSION, so only senders holding that permission
            // reach it; onDestroy unregisters it.
            registerReceiver(mBR, mIF, Wapp.BROADCAST_PERMISSION, null);

            //界面上默认显示音乐，除非由通知启动的
            if(extras!=null && extras.getInt("state",0)!=0){
                // A nonzero "state" extra, which DownloadService puts into its notification intent
                // for video downloads, opens the video tab; otherwise the music tab is shown.
                selectStyle(videoBtn);
                unselectStyle(musicBtn);
                loadVideoData();
            }else{
                selectStyle(musicBtn);
                unselectStyle(videoBtn);
                loadMusicData();
            }
        }

        public void selectStyle(LinearLayout v){
            View line=v.getChildAt(1);
            line.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }
        public void unselectStyle(LinearLayout v){
            View line=v.getChildAt(1);
            line.setBackgroundColor(getResources().getColor(R.color.colorPress));
        }

        /**
         * Refills the adapter for one model and shows its row count, which the adapter's query
         * caps at 100.
         */
        public void loadVideoData(){
            adapter.dataSelect("video");
            dataCountText.setText("共"+adapter.getCount()+"个视频");
        }
        public void loadMusicData(){
            adapter.dataSelect("music");
            dataCountText.setText("共"+adapter.getCount()+"首音乐");
        }


        private DownloadAdapter.EditChanged changeListener=new DownloadAdapter.EditChanged() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // Each check adds one and each uncheck subtracts one; e.g. checking two rows then
                // unchecking one leaves selected at 1, so the button shows a count of 1.
                if(isChecked){
                    selected++;
                }else{
                    selected--;
                }
                if(selected>0){
                    buttonDel.setText("删除("+selected+")");
                    buttonDel.setVisibility(View.VISIBLE);
                }else{
                    buttonDel.setVisibility(View.GONE);
                }
            }
        };

        @Override
        protected void onDestroy() {
            // Pairs with the registration in onCreate; the receiver and filter fields are dropped
            // afterwards.
            unregisterReceiver(mBR);
            mIF=null;
            mBR=null;
            super.onDestroy();
        }

}
