/*
 * Plays the "url" extra in a VideoView with playback controls, titled with "name", and sends the
 * "cookie" extra as an FTN5K cookie header.
 */
package com.Renvomex;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        setTitle(getIntent().getStringExtra("name"));
        VideoView videoView = findViewById(R.id.videoview);
        Map<String, String> headers = new HashMap<>();
        // A missing cookie extra is concatenated as the text "null".
        headers.put("Cookie", "FTN5K=" + getIntent().getStringExtra("cookie"));
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")), headers);
        videoView.start();
    }
}
