package com.lorberel.babyguide;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorberel.babyguide.models.myclips.MyVideoClip;

/**
 * Plays a downloaded clip: the file path and the clip come as extras from My Clips' Play.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyVideoClip clip = (MyVideoClip)getIntent().getSerializableExtra("com.lorberel.babyguide.vpa.videoclip");
		setTitle(clip.name);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("com.lorberel.babyguide.vpa.videopath"));
		videoView.start();
	}
}
