// Stand-in for the publisher of the camera/encoder/RTMP library, which can't be had here: it keeps
// the preview and output sizes, camera id, video mode and filter, opens and switches the camera
// through its SrsCameraView, and reports a publish's connection steps to the RtmpHandler. It sends
// no video anywhere.
package net.ossrs.yasea;

import android.hardware.Camera;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

public class SrsPublisher {

    private final SrsCameraView cameraView;
    private RtmpHandler rtmpHandler;
    private SrsEncodeHandler encodeHandler;
    private SrsRecordHandler recordHandler;
    private int outputWidth;
    private int outputHeight;
    private int screenOrientation;
    private boolean hdMode;
    private MagicFilterType filter = MagicFilterType.NONE;
    private String publishUrl;

    public SrsPublisher(SrsCameraView view) {
        cameraView = view;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
        recordHandler = handler;
    }

    public void setScreenOrientation(int orientation) {
        screenOrientation = orientation;
    }

    public void setPreviewResolution(int width, int height) {
        cameraView.setPreviewResolution(width, height);
    }

    public int getPreviewWidth() {
        return cameraView.getPreviewWidth();
    }

    public int getPreviewHeight() {
        return cameraView.getPreviewHeight();
    }

    public void setOutputResolution(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public Camera getCamera() {
        return cameraView.getCamera();
    }

    public int getCameraId() {
        return cameraView.getCameraId();
    }

    public void startCamera() {
        cameraView.startCamera();
    }

    public void switchCameraFace(int id) {
        cameraView.setCameraId(id);
        cameraView.startCamera();
    }

    /**
     * Only stores the type, while the library's publisher applies the filter to the camera view.
     */
    public void switchCameraFilter(MagicFilterType type) {
        filter = type;
    }

    public void setVideoHDMode() {
        hdMode = true;
    }

    public void setVideoSmoothMode() {
        hdMode = false;
    }

    /**
     * Reports connecting and then connected at once, opening no connection, while the library's
     * publisher starts the encoders and connects to the URL.
     */
    public void startPublish(String url) {
        publishUrl = url;
        rtmpHandler.notifyRtmpConnecting("Connecting to " + url);
        rtmpHandler.notifyRtmpConnected("Connected to " + url);
    }

    public void stopPublish() {
        if (publishUrl != null) {
            publishUrl = null;
            rtmpHandler.notifyRtmpStopped();
            rtmpHandler.notifyRtmpDisconnected();
        }
    }

    /**
     * Does nothing, unlike the library, which stops the MP4 recording.
     */
    public void stopRecord() {
    }
}
