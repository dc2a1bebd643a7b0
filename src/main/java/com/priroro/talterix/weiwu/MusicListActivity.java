/*
 * Shows the "music" play log from PlayLogAdapter as a list, highlights the tapped row and sends
 * that row's track to the bound music control for playback. When Wapp.getMusic_ctrl() is null, a
 * tap only starts MainService with ACTION_BIND_START, and the row's data is not passed along.
 * preParentV carries the highlighted row between taps so the previous highlight can be reset. A
 * receiver for the "com.priroro.music" action is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.priroro.talterix.weiwu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.lib.PlayLogAdapter;

public class MusicListActivity extends AppCompatActivity {
    /**
     * dataSelect("music") is called on it in onCreate before listView.setAdapter attaches it.
     */
    PlayLogAdapter adapter;
    private ListView listView;
    /**
     * Parent of the last tapped row's image view; it stays null until the first tap, so the first
     * tap has no earlier highlight to reset.
     */
    private View preParentV = null;
    private BroadcastReceiver mBR;
    private IntentFilter mIF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        listView=(ListView) findViewById(R.id.listView);
        adapter=new PlayLogAdapter(MusicListActivity.this);
        adapter.dataSelect("music");
        //放回按钮点击事件
        TextView backBtn=(TextView) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The ViewHolder comes from the row view's tag, so the adapter must have set it;
                // its model, file_id, remote_key, textTitle and img_url drive everything below.
                PlayLogAdapter.ViewHolder viewHolder= (PlayLogAdapter.ViewHolder) view.getTag();
                if(preParentV!=null) {
                    preParentV.setBackgroundColor(getResources().getColor(R.color.defaultbg));
                }
                // The highlight is applied to the image view's parent, and that same view is kept
                // so the next tap can reset it to defaultbg.
                preParentV=(View) viewHolder.imageView.getParent();
                preParentV.setBackgroundColor(getResources().getColor(R.color.selectbg));
                if(viewHolder.model.equals("music")){
                    Toast.makeText(MusicListActivity.this,viewHolder.textTitle,Toast.LENGTH_SHORT).show();
                    if(Wapp.getMusic_ctrl()==null){
                        Intent mintent=new Intent(getApplication(),MainService.class);
                        mintent.putExtra("action",MainService.ACTION_BIND_START);
                        startService(mintent);
                    }else{
                        try {
                            // A RemoteException from the bound control is only logged, so the row
                            // stays highlighted and nothing plays.
                            Wapp.getMusic_ctrl().playList(viewHolder.file_id,viewHolder.remote_key,viewHolder.textTitle,viewHolder.img_url,AudioService.LIST_LOG);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }else if(viewHolder.model.equals("video")){

                }
            }
        });
        //动态注册BroadcastReceiver
        mBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getStringExtra("music_id");
            }
        };
        //BroadcastReceiver与IntentFilter绑定
        mIF = new IntentFilter();
        // This is the same action that MusicPlayer listens on for playback status.
        mIF.addAction("com.priroro.music");
        //注册listen自定义播放的状态转播
        registerReceiver(mBR,mIF);
    }
    @Override
    protected void onDestroy() {
        // This must pair with the registerReceiver call in onCreate; unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(mBR);
        mIF=null;
        mBR=null;
        super.onDestroy();
    }
}
