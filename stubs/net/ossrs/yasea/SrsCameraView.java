// Stand-in for the camera view of the camera/encoder/RTMP library, which can't be had here: it
// opens android.hardware.Camera (the device) with its camera id and preview size, lets the
// CameraCallbacksHandler adjust the parameters and starts the preview. No rendering, no filters.
package net.ossrs.yasea;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A plain SurfaceView that shows the raw preview, while the library's view is a GLSurfaceView that
 * renders frames through the chosen filter and passes them on for encoding.
 */
public class SrsCameraView extends SurfaceView {

    public interface CameraCallbacksHandler {
        void onCameraParameters(Camera.Parameters params);
    }

    private Camera camera;
    private int cameraId = 0;
    private int previewWidth;
    private int previewHeight;
    private CameraCallbacksHandler callbacksHandler;

    public SrsCameraView(Context context) {
        super(context);
    }

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraId(int id) {
        cameraId = id;
    }

    public int getCameraId() {
        return cameraId;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCameraCallbacksHandler(CameraCallbacksHandler handler) {
        callbacksHandler = handler;
    }

    void setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    int getPreviewWidth() {
        return previewWidth;
    }

    int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * (Re)opens the camera and starts its preview; true once the preview runs.
     */
    public boolean startCamera() {
        stopCamera();
        camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(previewWidth, previewHeight);
        if (callbacksHandler != null) {
            callbacksHandler.onCameraParameters(params);
        }
        camera.setParameters(params);
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            return false;
        }
        camera.startPreview();
        return true;
    }

    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
