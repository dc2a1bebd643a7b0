/*
 * Inflates the small_music_player layout and controls its picture, title, play button and progress
 * bar. Tapping the play button does one of two things. When Wapp has no music control bound, it
 * asks MainService to bind and play. Otherwise it toggles play or pause through that control,
 * choosing by the glyph changePlayButton last set. Tapping anywhere else on the bar opens
 * MusicPlayer. Callers keep the bar in step with playback through setMusicInfo, changePlayButton,
 * startProgress, stopProgress and setVisibility. Each startProgress stops the previous progress
 * thread before it starts a new one.
 */
package com.priroro.talterix.weiwu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talterix.lib.ProcessThread;

/**
 * The mini player bar that MainActivity keeps under its WebView; the com.priroro.music broadcasts
 * reach it through MainActivity.musicListen.
 */
public class SmallMusicPlayer {
    private final View view;
    private final ImageView mMcPic;
    private final TextView mMcTitle;
    private final TextView mBtnPlay;
    private final ProgressBar mProgress;
    /**
     * Null until setMusicInfo runs; isEmptyMusicId treats null and "" alike as no track.
     */
    private String mMusicId = null;
    /**
     * The progress thread most recently started by startProgress; it is left in place after
     * stopProgress.
     */
    private ProcessThread processThread;

    public SmallMusicPlayer(final Activity activity) {
        view = LayoutInflater.from(activity).inflate(R.layout.small_music_player, null);
        mMcPic = (ImageView) view.findViewById(R.id.mini_pic);
        mMcTitle = (TextView) view.findViewById(R.id.mini_title);
        mBtnPlay = (TextView) view.findViewById(R.id.mini_play);
        mProgress = (ProgressBar) view.findViewById(R.id.mini_progress);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bound control there is no binder to call, so the click starts
                // MainService with the bind action and the play flag and stops there.
                if (Wapp.getMusic_ctrl() == null) {
                    Intent mtent = new Intent(activity.getApplication(), MainService.class);
                    mtent.putExtra("action", MainService.ACTION_BIND_DO);
                    mtent.putExtra("flag", AudioService.FLAG_PLAY);
                    activity.startService(mtent);
                    return;
                }
                try {
                    // This text is what changePlayButton(false) sets, so a tap in that state calls
                    // play(); any other text calls pause().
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
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, MusicPlayer.class);
                activity.startActivity(intent);
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setMusicInfo(String musicId, String pic, String title) {
        mMusicId = musicId;
        mMcTitle.setText(title);
        Wapp.fetchImage(mMcPic, pic + "?imageMogr2/auto-orient/thumbnail/100x/crop/100x100/gravity/center", R.drawable.musicdf);
    }

    public boolean isEmptyMusicId() {
        return mMusicId == null || mMusicId.isEmpty();
    }

    public void changePlayButton(boolean p) {
        if (p)
            mBtnPlay.setText("\ue072");
        else
            mBtnPlay.setText("\ue071");
    }

    public void startProgress(int position, int d) {
        // A zero duration would make the handler divide by zero, so no thread is started and the
        // old one keeps running.
        if (d == 0)
            return;
        // Clears the old thread's noStop flag before the field is overwritten and the reference to
        // it is lost.
        stopProgress();
        processThread = new ProcessThread(position, d, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle dat = msg.getData();
                int d = dat.getInt("d", 0);
                if (d == 0)
                    return;
                // Scales position p over duration d onto the bar's range, multiplying before
                // dividing so integer division does not truncate to 0. With max 100, p 45000 and d
                // 180000, the bar shows 25.
                mProgress.setProgress(mProgress.getMax() * dat.getInt("p", 0) / d);
            }
        });
        processThread.start();
    }

    public void stopProgress() {
        if (processThread != null) {
            processThread.noStop = false;
        }
    }

    public void setVisibility(int visibility, boolean animate) {
        // Animates only on a real change: a 300 ms fade in when becoming VISIBLE, a fade out
        // otherwise. The visibility is set in every case.
        if (animate && view.getVisibility() != visibility) {
            AlphaAnimation an = visibility == View.VISIBLE ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            an.setDuration(300);
            view.startAnimation(an);
        }
        view.setVisibility(visibility);
    }

    public boolean isVHide() {
        return view.getVisibility() != View.VISIBLE;
    }
}
