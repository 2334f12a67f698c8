/*
 * Each successful camera start posts an empty message to a handler bound to the main looper, and
 * that handler calls its listener there. setCameraHandler must be called before startCamera for a
 * start to be reported; with no handler set, starts go unreported.
 */
package com.callenor.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import net.ossrs.yasea.SrsCameraView;

/**
 * Camera view that tells its CameraHandler each time its camera has started.
 */
public class AppCameraView extends SrsCameraView {

    interface CameraListener {
        void onStartCamera();
    }

    /**
     * Delivers the camera start to its listener on the UI thread.
     */
    static class CameraHandler extends Handler {
        private final CameraListener listener;

        CameraHandler(CameraListener listener) {
            // Bound to the main looper, so the listener runs on the UI thread whichever thread
            // called startCamera.
            super(Looper.getMainLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // The message's contents are ignored: any message means the camera has started.
            listener.onStartCamera();
        }
    }

    private CameraHandler cameraHandler;

    public AppCameraView(Context context) {
        super(context);
    }

    public AppCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setCameraHandler(CameraHandler cameraHandler) {
        this.cameraHandler = cameraHandler;
    }

    @Override
    public boolean startCamera() {
        boolean started = super.startCamera();
        // A failed start or a missing handler sends nothing, and the superclass result is returned
        // unchanged either way.
        if (started && cameraHandler != null) {
            cameraHandler.sendEmptyMessage(0);
        }
        return started;
    }
}
