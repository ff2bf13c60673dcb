/*
 * Builds the path from the app's private files directory and the "fname" extra, appending ".mp4",
 * and starts playback as soon as the activity is created.
 */
package arena.kids.video;

import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/** Plays the downloaded video <filesDir>/<fname>.mp4 named by the extra "fname". */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(getFilesDir() + "/" + getIntent().getStringExtra("fname") + ".mp4");
        videoView.start();
    }
}
