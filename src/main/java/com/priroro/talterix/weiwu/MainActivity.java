/*
 * Hosts the app's web pages in a WebView and exposes WappInterface to page script as WappAPI.
 * Without a url extra, it posts the login auth to /wapi/ and hands updateH to wapp.checkVersion.
 * It then adds a SmallMusicPlayer bar below the WebView, registers a receiver for music and url
 * broadcasts, and starts MainService to bind the audio service. With a url extra, it only loads
 * that page. onDestroy undoes the player and receiver setup under the same intentUrl test.
 */
package com.priroro.talterix.weiwu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity implements WappInterface.WebViewOption {
	protected WebView webView;
	private SmallMusicPlayer musicPlayer=null;
	/**
	 * A message with what -1 and new_version shows the update dialog; confirming it downloads
	 * update.apk through this same handler. MSG_FINISH then opens the package installer on that
	 * file and finishes the activity. Every other code, including download progress, is only
	 * logged.
	 */
	private final Handler updateH=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==FileDownUtils.MSG_FINISH) {
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The empty subdir used below makes FileDownUtils save into the app folder root,
				// which is this path.
				intent.setDataAndType(Uri.fromFile(new File(FileDownUtils.mainStoreDir()+"update.apk")), "application/vnd.android.package-archive");
				startActivity(intent);
				finish();
			}else if (msg.what != -1) {
				Log.i("main", "update error");
			}else{
				AlertDialog.Builder normalDia=new AlertDialog.Builder(MainActivity.this);
				normalDia.setIcon(R.drawable.notify_icon);
				normalDia.setTitle("更新版本");
				normalDia.setMessage("微舞已经有更新，点击确定可下载更新版本");
				final String new_version=msg.getData().getString("new_version");
				normalDia.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileDownUtils fileThread = new FileDownUtils(updateH);
						fileThread.setDownloadVal(Wapp.DOMAIN + "/wapi/download/v-" + new_version, "update.apk", "");
						fileThread.start();
					}
				});
				normalDia.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				normalDia.create().show();
			}
		}
	};
	private String intentUrl = null;
	private BroadcastReceiver mBR;
	private IntentFilter mIF;
	private WappInterface webInterface;
	public static Wapp wapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored statically so other classes can reach the Application as MainActivity.wapp.
		wapp = (Wapp)this.getApplication();

		setContentView(R.layout.activity_main);


		webView = (WebView) findViewById(R.id.webView);

		webInterface=new WappInterface(MainActivity.this);
		webView.getSettings().setJavaScriptEnabled(true);
		final ProgressBar loadView=(ProgressBar)findViewById(R.id.loadView);
		webView.setWebViewClient(new ZwebViewClient());
		webView.addJavascriptInterface(webInterface,"WappAPI");

		Bundle extras =getIntent().getExtras();
		if(extras!=null){
			intentUrl=extras.getString("url");
		}
		// A url extra is a path appended to Wapp.DOMAIN, not a full URL.
		if(intentUrl!=null && !intentUrl.isEmpty()){
			webView.loadUrl(Wapp.DOMAIN+intentUrl);
		}else{
			String auth = wapp.getLoginAuth();
			// The body is appappAuth=<URL-encoded auth>; when there is no auth, postUrl gets a
			// null body.
			webView.postUrl(Wapp.DOMAIN+"/wapi/",auth==null?null:("appAuth="+ URLEncoder.encode(auth)).getBytes());
			wapp.checkVersion(updateH);
		}

		// Returning true consumes every long press, so the WebView's own long-press handling never
		// runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// Code 0 shows the spinner. Code 1 hides it and, when a track is set, shows the mini
		// player only on pages with /music/ in the URL or on the /wapi/ home.
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
						case 0:
							loadView.setVisibility(View.VISIBLE);
							break;

						case 1:
							loadView.setVisibility(View.GONE);

							if (musicPlayer!=null && ! musicPlayer.isEmptyMusicId()) {
								if (webView.getUrl().indexOf("/music/") > 0 || webView.getUrl().endsWith("/wapi/"))
									musicPlayer.setVisibility(View.VISIBLE, true);
								else
									musicPlayer.setVisibility(View.GONE, true);
							}
							break;
						default:
							break;
					}
				}
				super.handleMessage(msg);
			}
		};

		// 设置setWebChromeClient对象
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Below 30 shows the spinner and 100 hides it; values in between send nothing, so
				// the spinner keeps its last state.
				if(newProgress==100){
					handler.sendEmptyMessage(1);
				}else if(newProgress<30){
					handler.sendEmptyMessage(0);
				}
				super.onProgressChanged(view, newProgress);
			}

		});

		// Only an activity started without a url extra gets the player, the receiver and the
		// service start.
		if(intentUrl==null){
			musicPlayer =new SmallMusicPlayer(MainActivity.this);
			RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);

			RelativeLayout mainView=(RelativeLayout)findViewById(R.id.main_view);
			RelativeLayout.LayoutParams lp2=(RelativeLayout.LayoutParams)webView.getLayoutParams();

			View v= musicPlayer.getView();
			mainView.addView(v,lp1);
			// ABOVE refers to the view with id min_player, so the WebView ends where that view
			// begins.
			lp2.addRule(RelativeLayout.ABOVE, R.id.min_player);
			webView.setLayoutParams(lp2);

			webInterface.setPlayerView(musicPlayer);
			webInterface.setWebViewOption(MainActivity.this);

			// A url extra loads that page and hides the player. Otherwise the extras describe a
			// playback state for musicListen, and statu defaults to 1 when it is absent.
			mBR=new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					String music_id=intent.getStringExtra("music_id");
					String url=intent.getStringExtra("url");

					if(url!=null){
						webView.loadUrl(Wapp.DOMAIN+url);
						musicPlayer.setVisibility(View.GONE,false);
						return;
					}
					musicListen(music_id,intent.getStringExtra("title"),intent.getStringExtra("pic"),intent.getIntExtra("statu",1),intent.getIntExtra("position",0),intent.getIntExtra("bpercent",0),intent.getIntExtra("duration",0));

				}
			};
			mIF=new IntentFilter();
			mIF.addAction("com.priroro.music");
			mIF.addAction("com.priroro.url");

			// Only senders that hold Wapp.BROADCAST_PERMISSION can reach this receiver.
			registerReceiver(mBR, mIF, Wapp.BROADCAST_PERMISSION, null);


			// The action extra tells MainService to call bindAudioService on Wapp.
			Intent intent = new Intent();
			intent.putExtra("action",MainService.ACTION_BIND_START);
			intent.setClass(this,MainService.class);
			startService(intent);
		}
	}
	@Override
	public void reConnect(){
		String auth = wapp.getLoginAuth();
		webView.postUrl(Wapp.DOMAIN+"/wapi/",auth==null?null:("appAuth="+ URLEncoder.encode(auth)).getBytes());
	}
	@Override
	public void clearHistory(){
		webView.clearHistory();
		Log.i("msg", "clearHistory: ");
	}

	/**
	 * Applies an audio state broadcast to the mini player; p and d are passed to startProgress as
	 * position and duration.
	 */
	private void musicListen(String music_id,String title,String pic,int statu,int p,int b,int d){

        switch(statu){
			case AudioService.STATU_PREPARED:
				musicPlayer.getView().setVisibility(View.VISIBLE);
				musicPlayer.setMusicInfo(music_id,pic,title);
				musicPlayer.changePlayButton(true);
				break;
			case AudioService.STATU_COMPLETE:
			case AudioService.STATU_LIST_END:
			case AudioService.STATU_PAUSE:
			case AudioService.STATU_SERVICE_STOP:
				Log.i("main","play stop :"+statu);
				musicPlayer.changePlayButton(false);
				musicPlayer.stopProgress();
				break;
			case AudioService.STATU_PROCESS:
				// A progress update that arrives while the player has no track fills in the track
				// info before starting progress.
				if(musicPlayer.isEmptyMusicId()){
					musicPlayer.setVisibility(View.VISIBLE,false);
					musicPlayer.setMusicInfo(music_id,pic,title);
				}
				musicPlayer.startProgress(p,d);
				break;
			// The bar shows only if a track id came with the broadcast; the play button and
			// progress then follow the service's isPlaying result.
			case AudioService.STATU_CONNECTED:
                Log.i("statu", "STATU_CONNECTED");
				if(music_id==null || music_id.isEmpty()){
					musicPlayer.setVisibility(View.GONE,false);
				}else{
					musicPlayer.setVisibility(View.VISIBLE,false);
					musicPlayer.setMusicInfo(music_id,pic,title);
				}
				try{
					if(Wapp.getMusic_ctrl().isPlaying()){
						musicPlayer.changePlayButton(true);
						musicPlayer.startProgress(p,d);
					}
				}catch(RemoteException e){
					e.printStackTrace();
				}
				break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		// On the /wapi/ home or app.html, every key gets the default handling, so Back leaves the
		// activity.
		if(webView.getUrl().endsWith("/wapi/") || webView.getUrl().endsWith("/app.html")){
			return super.onKeyDown(keyCode,event);
		}else if(webInterface.getBreakUrl()==null || keyCode!=KeyEvent.KEYCODE_BACK){
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                return super.onKeyDown(keyCode,event);
            }
        }
		// Back with a break URL loads that URL once; clearing it makes the next Back use history
		// again.
		webView.loadUrl(Wapp.DOMAIN+ webInterface.getBreakUrl());
		webInterface.setBreakUrl(null);
		return true;
    }

	// A file link in a page goes to the system, which opens it with a browser or a viewer.
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	protected void onDestroy() {
		 // Runs only for an activity that registered mBR in onCreate; otherwise unregisterReceiver
		 // would be given a null receiver.
		 if(intentUrl==null){
			 try {
				 if(Wapp.getMusic_ctrl()!=null)
					Wapp.getMusic_ctrl().showNotif();
			 }catch (RemoteException e){
				 e.printStackTrace();
			 }
			 wapp.stop();
			 unregisterReceiver(mBR);
			 mIF = null;
			 mBR = null;
		 }
		super.onDestroy();
	}

}
