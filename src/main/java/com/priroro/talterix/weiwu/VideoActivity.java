/*
 * Fills the screen with a VideoView that has a MediaController. In onCreate it sets the path from
 * the intent's file_path extra and starts playback at once. A missing extra passes null as the
 * path.
 */
package com.priroro.talterix.weiwu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a downloaded video, given as the extra "file_path" by DownloadActivity.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("file_path"));
        videoView.start();
    }
}
