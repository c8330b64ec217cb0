/*
 * Remote control for a video or song cast to the TV. It shows the current item's name and the
 * elapsed time read from the TV, and drives the TV through one PlayMediaFiles instance: pause,
 * play, forward, rewind, stop, and previous/next item of the list it was opened with. Without a
 * connected TV the screen still opens and the controls do nothing.
 */
package com.obvorix.dlnaupnp.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.model.AudioModel;
import com.obvorix.dlnaupnp.model.VideoModel;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.obvorix.dlnaupnp.utilities.PlayMediaFiles;
import com.obvorix.dlnaupnp.utilities.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class VideoDisplayActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * VideoModel.VideoDetails or AudioModel.AudioDetails, as the folder fragment passed them.
     */
    private ArrayList<?> items;
    private int position;
    private String mimeType;
    /**
     * Last position reported by the TV, in milliseconds.
     */
    private long currentPosition;
    private PlayMediaFiles mPlayMediaFiles;
    private TextView nameText, timeText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Asks the TV for the playback position once a second while the screen is resumed.
     */
    private final Runnable pollPosition = new Runnable() {
        @Override
        public void run() {
            MediaControl mediaControl = gallery().getMediaControl();
            if (mediaControl != null) {
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(Long positionMs) {
                        currentPosition = positionMs;
                        showTime();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_display);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.vd_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameText = findViewById(R.id.tv_name);
        timeText = findViewById(R.id.tv_time);
        int[] buttons = {R.id.btn_previous, R.id.btn_rewind, R.id.btn_play, R.id.btn_pause,
                R.id.btn_forward, R.id.btn_next, R.id.btn_stop};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        Bundle extras = getIntent().getExtras();
        items = (ArrayList<?>) extras.getSerializable("array_list");
        position = extras.getInt("position");
        mimeType = extras.getString("mimetype");
        mPlayMediaFiles = new PlayMediaFiles();
        nameText.setText(name());
        showTime();
        cast(extras.getString("video_path"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(pollPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(pollPosition);
    }

    @Override
    public void onClick(View v) {
        MediaControl mediaControl = gallery().getMediaControl();
        switch (v.getId()) {
            case R.id.btn_pause:
                mPlayMediaFiles.pauseVideo(mediaControl);
                break;
            case R.id.btn_play:
                mPlayMediaFiles.resumeVideo(currentPosition);
                break;
            case R.id.btn_forward:
                mPlayMediaFiles.forwardVideo(mediaControl, currentPosition);
                break;
            case R.id.btn_rewind:
                mPlayMediaFiles.rewindVideo(currentPosition);
                break;
            case R.id.btn_stop:
                mPlayMediaFiles.stopStreaming(mediaControl);
                break;
            case R.id.btn_previous:
                moveTo(position - 1);
                break;
            case R.id.btn_next:
                moveTo(position + 1);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Casts the item at index, if the list has one there, and shows its name.
     */
    private void moveTo(int index) {
        if (index < 0 || index >= items.size()) return;
        position = index;
        currentPosition = 0;
        nameText.setText(name());
        showTime();
        Object item = items.get(position);
        cast(item instanceof VideoModel.VideoDetails ? ((VideoModel.VideoDetails) item).path
                : ((AudioModel.AudioDetails) item).thisdata);
    }

    private String name() {
        Object item = items.get(position);
        return item instanceof VideoModel.VideoDetails ? ((VideoModel.VideoDetails) item).displayname
                : ((AudioModel.AudioDetails) item).thisTitle;
    }

    private void cast(String path) {
        mPlayMediaFiles.start(gallery().getDevice(), Utils.getIpAddress(this) + ":" + Constants.PORT + path,
                mimeType, name(), Constants.DEFAULT_DESCRIPTION, getApplicationContext());
    }

    /**
     * Elapsed time as m:ss; for example 75000 ms gives "1:15".
     */
    private void showTime() {
        long seconds = currentPosition / 1000;
        timeText.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    private GalleryCast gallery() {
        return (GalleryCast) getApplicationContext();
    }
}
