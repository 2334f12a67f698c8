/*
 * A subclass supplies the video view and its aspect ratio through RoomInterface, and calls
 * initRoom once its layout is set. From then on, each tap on the video flips between the docked
 * and floating sizes. initRoom loads the chatUrl extra into the roomWww page only when both the
 * view and a non-empty URL exist.
 */
package com.callenor.live;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * The streamer's room: the video view inside mWrapperCamera, docked to the wrapper's width or
 * floating in a smaller box, and the room's chat page below it.
 */
public abstract class RoomActivity extends BaseActivity implements RoomInterface {

    /**
     * Set by a subclass before super.onCreate; in stream mode the room runs full screen.
     */
    protected boolean STREAM_MODE = false;
    protected JSONObject connection;
    protected View mWrapperCamera;
    protected boolean videoFloatingMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read after super.onCreate, so a subclass must set STREAM_MODE before calling
        // super.onCreate or the flag has no effect.
        if (STREAM_MODE) {
            fullScreen();
        }
    }

    protected void initRoom() {
        mWrapperCamera = findViewById(R.id.wrapperCamera);

        Www www = (Www) findViewById(R.id.roomWww);
        String chatUrl = getIntent().getStringExtra("chatUrl");
        if (www != null && chatUrl != null && !chatUrl.isEmpty()) {
            www.load(chatUrl);
        }

        // Each tap flips the mode and resizes at once; the first tap makes the video float.
        getVideoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoViewFloatingToggle();
            }
        });
    }

    protected void videoViewFloatingToggle() {
        videoFloatingMode = !videoFloatingMode;
        redrawVideoView();
    }

    /**
     * Docked, the video takes the wrapper's width; floating, a third of it. The height follows
     * from the video's aspect ratio.
     */
    protected void redrawVideoView() {
        View video = getVideoView();
        // Read at call time; before the wrapper is laid out this is 0, and the video gets zero
        // size.
        int width = mWrapperCamera.getWidth();
        if (videoFloatingMode) {
            width = width / 3;
        }

        ViewGroup.LayoutParams params = video.getLayoutParams();
        params.width = width;
        // Height is width divided by the ratio, truncated. Example: wrapper 1080 wide, ratio 16/9
        // gives 1080x607 docked and 360x202 floating.
        params.height = (int) (width / getVideoCoef());
        video.setLayoutParams(params);
    }
}
