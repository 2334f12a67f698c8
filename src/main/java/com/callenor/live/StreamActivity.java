/*
 * Shows a camera preview and publishes it as an RTMP live stream through a yasea SrsPublisher,
 * with a small state machine in updateState that drives the publish button and status views.
 * onCreate checks camera and microphone permissions; init runs then or after the grant, builds the
 * publisher and its RTMP, encoder and record handlers, wires the buttons, and asks the backend Api
 * for a connection so the publish button becomes usable. Publishing requests a fresh connection,
 * picks HD or smooth mode from settings, starts the stream at the returned uri and starts a
 * Monitor that shows bitrate and FPS and turns stalled audio or video red. The publisher's
 * callbacks feed the state and the Monitor, and every reported exception stops the stream through
 * handleException.
 */
package com.callenor.live;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamActivity extends RoomActivity implements RoomInterface, RtmpHandler.RtmpListener,
    SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener,
    AppCameraView.CameraListener
{

    /**
     * Request code for the single permission request that asks for both CAMERA and RECORD_AUDIO;
     * onRequestPermissionsResult matches on it.
     */
    protected int REQUEST_CAMERA = 1;
    ImageView
        mBtnPublish,
        mOptionsStream,
        mCameraChange,
        imageProgressRotate;

    RelativeLayout mRotateWrapper;
    LinearLayout
        mWrapperStreamButtons,
        mBitrate;
    TextView
        mFps = null,
        mBitrateVideo,
        mBitrateAudio;

    private AppCameraView mVideoView;
    private SrsPublisher mPublisher;
    /**
     * Cached camera, refreshed from the publisher in init and again on every flash tap.
     */
    private Camera mCamera;

    static int STATE_INIT = -1;
    static int STATE_READY = 0;
    static int STATE_CONNECTING = 1;
    static int STATE_CONNECTED = 2;
    static int STATE_DISCONNECT = 3;
    /**
     * Static, so the current stream state is shared by every instance of this activity in the
     * process; it starts as STATE_DISCONNECT and init moves it to STATE_INIT.
     */
    static int state = STATE_DISCONNECT;

    /**
     * Created in init; supplies camera id, preview size, focus, white balance, brightness and
     * connectionFast, and is saved after a camera switch.
     */
    StreamSettings settings;

    /**
     * Replaced on every successful streamerConnection reply and handed to the options dialog.
     */
    JSONArray servers = null;

    /**
     * Server chosen in the options dialog; when set, streamRequest sends its id as server_id and
     * names it in the progress title.
     */
    JSONObject server = null;
    android.widget.Button mResolution;
    ImageButton mFlasher;
    /**
     * Created in init, so it stays null if permissions were never granted.
     */
    private Monitor monitor;
    private Timer mBtnPublishTimer;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Set before super.onCreate so the flag is already in place while RoomActivity's onCreate
        // runs.
        STREAM_MODE = true;

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_stream );

        mBtnPublish = findViewById( R.id.publish );
        mVideoView = findViewById( R.id.videoView );

        imageProgressRotate = findViewById( R.id.progressRotate );
        mRotateWrapper = findViewById( R.id.rorateWrapper );

        mFps = findViewById( R.id.fps );
        mCameraChange = findViewById( R.id.cameraChange );
        mOptionsStream = findViewById( R.id.optionsStream );
        mWrapperStreamButtons = findViewById( R.id.wrapperStreamButtons );

        mBitrate = findViewById( R.id.bitrate );
        mBitrateVideo = findViewById( R.id.bitrateVideo );
        mBitrateAudio = findViewById( R.id.bitrateAudio );

        mFlasher = findViewById( R.id.flasher );

        // When permissions are missing, init is deferred to onRequestPermissionsResult; until then
        // mPublisher stays null, which initCamera and onCameraChange check for.
        if( checkCameraPermissions() ) {
            init();
        }

    }


    private void init() {

        App.log( "init" );
        initRoom();

        settings = new StreamSettings();
        monitor = new Monitor();

        // One try covers publisher and camera setup; an exception whose message contains "camera"
        // gets the permission or busy-camera alert, anything else is shown as is. The listeners
        // attached after this block are installed either way.
        try {
            // Disables the publish button until the first connection request has answered.
            updateState( STATE_INIT );

            App.log( "set camera handler" );
            mVideoView.setCameraHandler(
                new AppCameraView.CameraHandler( this )
            );
            App.log( "set camera: " + settings.getCameraId() );
            // The saved camera id is applied so the last chosen camera face is reopened.
            mVideoView.setCameraId( settings.getCameraId() );

            App.log( "create publisher" );
            mPublisher = new SrsPublisher( mVideoView );
            App.log( "set encoder handler" );
            mPublisher.setEncodeHandler( new SrsEncodeHandler( this ) );
            App.log( "set rtmp handler" );
            mPublisher.setRtmpHandler( new RtmpHandler( this ) );
            App.log( "set record handler" );
            mPublisher.setRecordHandler( new SrsRecordHandler( this ) );

            App.log( "set screen orientation: " + orientation );
            mPublisher.setScreenOrientation( orientation );

            // Runs with the camera's parameters: a null or empty saved focus or white balance
            // leaves that parameter as the camera has it, while the saved brightness is always
            // applied as the exposure compensation index.
            mVideoView.setCameraCallbacksHandler(
                new SrsCameraView.CameraCallbacksHandler() {
                    @Override
                    public void onCameraParameters( Camera.Parameters params ) {
                        String focus = settings.getCameraFocus( mVideoView.getCameraId() );
                        String balance = settings.getCameraWhiteBalance( mVideoView.getCameraId() );
                        int brightness = settings.getCameraBrightness( mVideoView.getCameraId() );
                        if( focus != null && !focus.isEmpty() ) {
                            App.log( "set camera setting focus: " + focus );
                            params.setFocusMode( focus );
                        }

                        if( balance != null && !balance.isEmpty() ) {
                            App.log( "set camera setting white balance: " + balance );
                            params.setWhiteBalance( balance );
                        }


                        App.log( "set camera setting brightness: " + brightness );
                        params.setExposureCompensation( brightness );
                    }
                }
            );

            // initCamera opens the camera only when the publisher has none yet, so the later call
            // from onStart does not reopen it.
            initCamera();

            mCamera = mPublisher.getCamera();

            // Size lists are only logged for diagnosis; any failure while reading them is logged
            // and setup continues.
            if( mCamera != null ) {
                try {
                    List<Camera.Size> previewSizes = mCamera.getParameters().getSupportedPreviewSizes();

                    List<Camera.Size> pictureSizes = mCamera.getParameters().getSupportedPictureSizes();

                    for( int i = 0; i < previewSizes.size(); i++ ) {
                        App.log( "Supported preview size: " + previewSizes.get( i ).width + "x" + previewSizes.get( i ).height );
                    }

                    for( int i = 0; i < pictureSizes.size(); i++ ) {
                        App.log( "Supported picture size: " + pictureSizes.get( i ).width + "x" + pictureSizes.get( i ).height );
                    }
                }
                catch( Exception e ) {
                    App.error( e );
                }
            }


            // The flash button is shown only when the device reports a camera flash.
            if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH ) ) {
                mFlasher.setVisibility( View.VISIBLE );
                mFlasher.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View view ) {
                            // Re-read on every tap so it refers to the publisher's current camera,
                            // not the one captured during init.
                            mCamera = mPublisher.getCamera();
                            if( mCamera != null ) {
                                // The torch is toggled only when the publisher's camera id is 0;
                                // any other id gets an alert instead.
                                if( mPublisher.getCameraId() == 0 ) {
                                    try {
                                        Camera.Parameters params = mCamera.getParameters();
                                        // Any mode other than torch switches to torch and shows
                                        // the flash_off icon for the next tap; torch switches back
                                        // to off. A failure from getParameters or setParameters is
                                        // logged and shown in an alert.
                                        if( !params.getFlashMode().equals( Camera.Parameters.FLASH_MODE_TORCH ) ) {
                                            mFlasher.setImageResource( R.drawable.flash_off );
                                            params.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );

                                        }
                                        else {
                                            mFlasher.setImageResource( R.drawable.flash_on );
                                            params.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
                                        }
                                        mCamera.setParameters( params );
                                    }
                                    catch( Exception e ) {
                                        App.error( e );
                                        alert( "Ошибка фонарика: " + e.getMessage() );
                                    }
                                }
                                else {
                                    alert( "Фонарик работает только на задней камере" );
                                }
                            }
                        }
                    }
                );
            }
            else {
                mFlasher.setVisibility( View.GONE );
            }

        }
        catch( Exception e ) {
            App.error( e );
            if( e.getMessage() != null && e.getMessage().contains( "camera" ) ){
                alert( "Камера недоступна. Проверьте разрешения и/или закройте другие приложения, работающие с камерой" );
            }
            else {
                alert( e );
            }
        }

        // Removes itself on the first layout pass, so onCameraChange runs once, when the camera
        // wrapper has its size; the pre-JELLY_BEAN branch uses the older method name.
        mWrapperCamera.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = mWrapperCamera.getViewTreeObserver();
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                        obs.removeOnGlobalLayoutListener( this );
                    }
                    else {
                        obs.removeGlobalOnLayoutListener( this );
                    }
                    onCameraChange();
                }
            }
        );

        mCameraChange.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Cycles through cameras by id: with two cameras, 0 goes to 1 and 1 wraps back
                    // to 0. The id the publisher ends up using is then saved.
                    mPublisher.switchCameraFace( ( mPublisher.getCameraId() + 1 ) % Camera.getNumberOfCameras() );

                    settings.cameraId = mPublisher.getCameraId();
                    settings.save();
                }
            }
        );

        mBtnPublish.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    publish();
                }
            }
        );
        mOptionsStream.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick( View view ) {
                    openSettings();
                }

            }
        );

        // The first connection request only prepares the UI: READY enables the button, then
        // DISCONNECT restores its normal tint and shows the options button, so the idle state
        // after init is DISCONNECT with an enabled button.
        streamRequest(
            new Event() {
                @Override
                void run( Object conn ) {
                    updateState( STATE_READY );
                    updateState( STATE_DISCONNECT );
                }
            }
        );
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start; does nothing before init has created the publisher or while its
        // camera is already open.
        initCamera();

    }


    void initCamera() {
        if( mPublisher != null ) {
            App.log( "start camera" );
            App.log( "Current camera: " + mPublisher.getCamera() );
            if( mPublisher.getCamera() == null ) {
                App.log( "Start camera" );
                setDimension( settings.getWidthPreview(), settings.getHeightPreview() );
                // Records the size the publisher actually chose, which can differ from the size
                // asked for.
                settings.resolution = mPublisher.getPreviewWidth() + "x" + mPublisher.getPreviewHeight();

                mPublisher.startCamera();
            }
        }
    }


    @Override
    protected void videoViewFloatingToggle() {
        super.videoViewFloatingToggle();

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mWrapperStreamButtons.getLayoutParams();

        if( videoFloatingMode ) {
            if( isPortrait ) {
                mWrapperStreamButtons.setGravity( Gravity.START | Gravity.CENTER_VERTICAL );
                p.gravity = Gravity.START;
            }
            else {
                mWrapperStreamButtons.setOrientation( LinearLayout.VERTICAL );
                mWrapperStreamButtons.setGravity( Gravity.CENTER );
            }

        }
        else {
            if( isPortrait ) {
                p.gravity = Gravity.END | Gravity.BOTTOM;
            }

            mWrapperStreamButtons.setGravity( Gravity.END | Gravity.CENTER_VERTICAL );
            mWrapperStreamButtons.setOrientation( LinearLayout.HORIZONTAL );
        }

        mWrapperStreamButtons.setLayoutParams( p );

        mPublisher.startCamera();
    }


    /**
     * Posts type "rtmp" and the optional server_id to streamerConnection. On success the inherited
     * connection and servers fields are replaced, and the callback runs with the connection only
     * when one came back; a missing connection or an API error sets STATE_DISCONNECT and shows an
     * alert.
     */
    private void streamRequest( Event callback ) {

        Api r = new Api( this );
        String msg = "Запуск трансляции";
        r.set( "type", "rtmp" );
        if( server != null ) {
            r.set( "server_id", server.optString( "id" ) );
            msg = "Запуск трансляции " + server.optString( "name" );
        }
        r.setTitle( msg + "..." );
        r.exec(
            "streamerConnection", new Api.ApiResult() {
                @Override
                public void success( JSONObject obj ) {
                    connection = obj.optJSONObject( "connection" );
                    servers = obj.optJSONArray( "servers" );
                    App.log( "servers", servers );
                    if( connection != null ) {
                        callback.run( connection );
                    }
                    else {
                        updateState( STATE_DISCONNECT );
                        alert( "Ошибка получения соединения" );
                    }
                }

                @Override
                public void error( String msg ) {
                    updateState( STATE_DISCONNECT );
                    alert( "Ошибка получения сервера: " + msg );
                }
            }
        );
    }

    /**
     * Returns true only when both permissions are already granted; otherwise it fires the request,
     * whose answer arrives in onRequestPermissionsResult, and returns false. Both branches send
     * the same request.
     */
    private boolean checkCameraPermissions() {

        int permissionCamera = ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA );
        int recordAudio = ContextCompat.checkSelfPermission( this, Manifest.permission.RECORD_AUDIO );

        if( permissionCamera != PackageManager.PERMISSION_GRANTED || recordAudio != PackageManager.PERMISSION_GRANTED ) {

            App.log( "camera permissions NOT granted" );

            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CAMERA ) ) {
                String[] PERMISSIONS_CAMERA = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                };

                ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_CAMERA,
                    REQUEST_CAMERA
                );

            }
            else {

                App.log( "camera request permissions" );

                String[] PERMISSIONS_CAMERA = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                };

                ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_CAMERA,
                    REQUEST_CAMERA
                );
            }

            return false;
        }

        App.log( "camera permissions granted!" );

        return true;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        App.log( "request permissions result" );
        if( requestCode == REQUEST_CAMERA ) {

            // init runs only when Utils.verifyPermissions accepts the grant results; a denial
            // leaves the activity without a publisher and shows an alert.
            if( Utils.verifyPermissions( grantResults ) ) {
                App.log( "Permission CAMERA granted" );

                init();
            }
            else {
                App.error( "Permission CAMERA deny" );
                alert( "Вы запретили доступ к камере и микфрофону. Зайдите в настройки => Приложения => " );
            }
        }
        else {
            // Any other request code goes to the superclass handler.
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }


    /**
     * Called through AppCameraView.CameraListener once the camera has started, so the video view
     * is redrawn for the new preview.
     */
    @Override
    public void onStartCamera() {
        App.log( "onStartCamera" );
        onCameraChange();
    }

    /**
     * Removes any open "settings_dialog" fragment in the same transaction before showing a new
     * one, and hands it the shared view, publisher, settings and server list; the callbacks are
     * attached right after show.
     */
    private void openSettings() {
        App.log( "open settings" );

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag( "settings_dialog" );
        if( prev != null ) {
            App.log( "remove exists fragment" );
            ft.remove( prev );
        }

        StreamOptionsFragment fragment = new StreamOptionsFragment();

        fragment.setVideoView( mVideoView );
        fragment.setPublisher( mPublisher );
        fragment.setSettings( settings );
        fragment.setServers( servers );

        App.log( "show fragment" );
        fragment.show( ft, "settings_dialog" );

        // Saving and changing dimensions both reapply the preview size from settings and restart
        // the camera.
        fragment.setOnSave(
            new Event() {
                @Override
                public void run( Object obj ) {
                    setDimension( settings.getWidthPreview(), settings.getHeightPreview() );
                    mPublisher.startCamera();
                }
            }
        );

        fragment.setOnDimensions(
            new Event() {
                @Override
                public void run( Object resolution ) {
                    setDimension( settings.getWidthPreview(), settings.getHeightPreview() );
                    mPublisher.startCamera();
                }
            }
        );

        fragment.setOnCameraFocus(
            new Event() {
                @Override
                public void run( Object focus ) {

                }
            }
        );

        // A chosen server takes effect only on the next streamRequest, that is on the next
        // publish.
        fragment.setOnServer(
            new Event() {
                @Override
                public void run( Object server ) {

                    StreamActivity.this.server = (JSONObject) server;
                    App.log( "set server: %s", StreamActivity.this.server );
                }
            }
        );


        // ISO is written as the raw "iso" parameter string; an exception from getParameters or
        // setParameters is only logged.
        fragment.setOnIso(
            new Event() {
                @Override
                public void run( final Object o ) {
                    Camera camera = mPublisher.getCamera();
                    if( camera != null ) {
                        try {
                            String iso = String.valueOf( o );
                            Camera.Parameters params = camera.getParameters();
                            App.log( "getMaxExposureCompensation: " + params.getMaxExposureCompensation() );
                            params.set( "iso", iso );
                            camera.setParameters( params );

                        }
                        catch( Exception e ) {
                            App.error( e );
                        }
                    }

                }
            }
        );

    }


    /**
     * Walks the supported preview sizes in list order, keeping the last one seen, and stops at the
     * first wider than 640: for 320x240, 640x480, 1280x720 it returns 1280x720. If none is wider
     * it returns the last size, and on failure it returns whatever was filled so far, starting
     * from 0x0.
     */
    private int[] getResolutionAuto() {


        int maxSize[] = new int[2];


        try {

            Camera.Parameters params = mVideoView.getCamera().getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();


            for( Camera.Size s : sizes ) {
                maxSize[0] = s.width;
                maxSize[1] = s.height;

                if( s.width > 640 ) {
                    break;
                }
            }


        }
        catch( Exception e ) {
            App.error( e );
        }

        return maxSize;
    }


    /**
     * Asks the publisher for w by h, then reads back the size it actually accepted and derives the
     * output size from that. In portrait width and height are swapped, so a 1280x720 preview gives
     * a 720x1280 output; in landscape it stays 1280x720.
     */
    void setDimension( int w, int h ) {

        App.log( "set preview resolution: " + w + "x" + h );

        mPublisher.setPreviewResolution( w, h );

        // try to fix preview resolution
        w = mPublisher.getPreviewWidth();
        h = mPublisher.getPreviewHeight();

        App.log( "new preview resolution: " + w + "x" + h );

        if( isPortrait ) {
            App.log( "set output resolution: " + w + "x" + h );
            mPublisher.setOutputResolution( h, w );
        }
        else {
            App.log( "set output resolution: " + h + "x" + w );
            mPublisher.setOutputResolution( w, h );
        }

    }


    /**
     * Acts as a toggle: it always stops recording, publishing and the Monitor first. From
     * STATE_DISCONNECT it moves to CONNECTING and publishes on the fresh connection; from any
     * other state it only sets DISCONNECT. The camera restart at the end runs before the
     * asynchronous reply arrives.
     */
    private void publish() {

        mPublisher.stopRecord();
        mPublisher.stopPublish();

        monitor.stop();

        if( state == STATE_DISCONNECT ) {

            updateState( STATE_CONNECTING );

            streamRequest(
                new Event() {
                    @Override
                    void run( Object obj ) {
                        // optString yields an empty string when "uri" is absent, so the emptiness
                        // check below catches both a missing and a blank uri.
                        String url = StreamActivity.this.connection.optString( "uri" );

                        // The encoder mode is chosen from connectionFast before publishing starts.
                        if( settings.connectionFast ) {
                            mPublisher.setVideoHDMode();
                        }
                        else {
                            mPublisher.setVideoSmoothMode();
                        }

                        if( !url.isEmpty() ) {
                            App.log( "publish url: " + url );

                            mPublisher.startPublish( url );
                            // The Monitor starts as soon as publishing is requested;
                            // STATE_CONNECTED only follows later from onRtmpConnected.
                            monitor.start();

                        }
                        else {
                            App.error( "url empty" );
                            updateState( STATE_DISCONNECT );
                            alert( "Сервер для трансляции не получен, обновите страницу" );
                        }
                    }
                }
            );


        }
        else {
            updateState( STATE_DISCONNECT );
        }

        mPublisher.startCamera();

    }


    /**
     * Aspect ratio relative to orientation: a 1280x720 preview gives about 1.78 in landscape and
     * 0.5625 in portrait.
     */
    @Override
    public float getVideoCoef() {
        float w = mPublisher.getPreviewWidth();
        float h = mPublisher.getPreviewHeight();

        return isPortrait ? h / w : w / h;
    }

    @Override
    public View getVideoView() {
        return mVideoView;
    }

    /**
     * Does nothing before init has created the publisher.
     */
    private void onCameraChange() {
        if( mPublisher == null ) {
            return;
        }
        redrawVideoView();
    }


    /**
     * Stores the new static state and updates the UI. The options button is hidden while
     * connecting or connected and shown again on disconnect. INIT disables the publish button and
     * READY and CONNECTED enable it, while CONNECTING and DISCONNECT leave its enabled flag as it
     * was.
     */
    private void updateState( int newState ) {
        state = newState;
        App.log( "stream state changed: " + state );

        if( state == STATE_CONNECTING || state == STATE_CONNECTED ) {
            mOptionsStream.setVisibility( View.GONE );
        }


        if( state == STATE_INIT ) {
            mBtnPublish.setEnabled( false );
        }
        if( state == STATE_READY ) {
            mBtnPublish.setEnabled( true );
        }

        if( state == STATE_CONNECTING ) {
            animPublishBtn( true );
            btnPublishOff( true );
            mBtnPublish.setBackgroundTintList( ContextCompat.getColorStateList( this, R.color.stream_btn_bg_off ) );
        }
        else
            if( state == STATE_CONNECTED ) {
                mBtnPublish.setEnabled( true );
                animPublishBtn( false );
                mFps.setVisibility( View.VISIBLE );
                mBitrate.setVisibility( View.VISIBLE );
                imageProgressRotate.setVisibility( View.VISIBLE );
                mRotateWrapper.setVisibility( View.VISIBLE );
            }
            else
                if( state == STATE_DISCONNECT ) {
                    btnPublishOff( false );
                    animPublishBtn( false );
                    mFps.setVisibility( View.GONE );
                    mBitrate.setVisibility( View.GONE );
                    mOptionsStream.setVisibility( View.VISIBLE );
                    imageProgressRotate.setVisibility( View.GONE );
                    mRotateWrapper.setVisibility( View.GONE );
                }
    }


    /**
     * true gives the button the "off" tint used while connecting; false restores the normal tint.
     */
    private void btnPublishOff( boolean turnOn ) {
        int color = turnOn ? R.color.stream_btn_bg_off : R.color.stream_btn_bg;
        mBtnPublish.setBackgroundTintList( ContextCompat.getColorStateList( this, color ) );
    }


    /**
     * Any RTMP, record or encoder failure stops publishing, recording and the monitor. A failure
     * while stopping is only logged, so the handler itself never throws.
     */
    private void handleException( Exception e ) {
        // If stopPublish throws, the remaining stops, the log of e and the toast are skipped, and
        // only the second exception is logged.
        try {
            mPublisher.stopPublish();
            mPublisher.stopRecord();
            monitor.stop();
            App.error( e );
            Toast.makeText( this, e.getMessage(), Toast.LENGTH_SHORT ).show();
        }
        catch( Exception e1 ) {
            App.error( e1 );
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPublisher is non-null only after init, which also created the Monitor, so everything is
        // stopped together, including the camera.
        if( mPublisher != null ) {
            try {
                mPublisher.stopPublish();
                mPublisher.stopRecord();
                monitor.stop();
                mVideoView.stopCamera();
            }
            catch( Exception e ) {
                App.error( e );
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }


    @Override
    public void onRtmpConnecting( String msg ) {
        // The RTMP callbacks below are what move the state machine once a publish is under way.
        updateState( STATE_CONNECTING );
    }

    @Override
    public void onRtmpConnected( String msg ) {
        updateState( STATE_CONNECTED );
        Toast.makeText( getApplicationContext(), msg, Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onRtmpStopped() {
        App.log( "onRtmpStopped" );
        Toast.makeText( getApplicationContext(), "Stopped", Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onRtmpDisconnected() {
        App.log( "onRtmpDisconnected" );
        // Returns the UI to the idle state: the status views are hidden and the options button is
        // shown again.
        updateState( STATE_DISCONNECT );
        Toast.makeText( getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT ).show();

    }

    @Override
    public void onRtmpVideoStreaming() {
        // Each video or audio packet event refreshes the Monitor's timestamp and spins the
        // progress image.
        monitor.updateVideo();
    }


    @Override
    public void onRtmpAudioStreaming() {
        monitor.updateAudio();
    }

    @Override
    public void onRtmpVideoFpsChanged( double fps ) {
        // The FPS is truncated, so 14.9 becomes 14, which the Monitor shows in yellow.
        monitor.updateFPS( (int) fps );
    }


    @Override
    public void onRtmpVideoBitrateChanged( double bitrate ) {
        monitor.updateBitrateVideo( bitrate );
    }


    @Override
    public void onRtmpAudioBitrateChanged( double bitrate ) {
        monitor.updateBitrateAudio( bitrate );
    }


    @Override
    public void onRtmpSocketException( SocketException e ) {
        handleException( e );
    }

    @Override
    public void onRtmpIOException( IOException e ) {
        handleException( e );
    }

    @Override
    public void onRtmpIllegalArgumentException( IllegalArgumentException e ) {
        handleException( e );
    }

    @Override
    public void onRtmpIllegalStateException( IllegalStateException e ) {
        handleException( e );
    }


    @Override
    public void onRecordPause() {
        Toast.makeText( getApplicationContext(), "Record paused", Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onRecordResume() {
        Toast.makeText( getApplicationContext(), "Record resumed", Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onRecordStarted( String msg ) {
        Toast.makeText( getApplicationContext(), "Recording file: " + msg, Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onRecordFinished( String msg ) {
        Toast.makeText( getApplicationContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onRecordIOException( IOException e ) {
        handleException( e );
    }

    @Override
    public void onRecordIllegalArgumentException( IllegalArgumentException e ) {
        handleException( e );
    }

    @Override
    public void onNetworkWeak() {
    }

    @Override
    public void onNetworkResume() {
        Toast.makeText( getApplicationContext(), "Network resume", Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onEncodeIllegalArgumentException( IllegalArgumentException e ) {
        handleException( e );
    }


    /**
     * Status watchdog for a running stream: packet events store timestamps and bitrates, and a
     * once-a-second timer turns the audio or video label red when its packets stop. The timer's
     * check is posted to the UI thread with runOnUiThread.
     */
    private class Monitor {

        Timer timer;
        int interval = 500;
        int rotate = 0;
        double bitrateVideo = 0;
        double bitrateAudio = 0;
        Date updateVideoTime = null;
        Date updateAudioTime = null;
        /**
         * Milliseconds without a packet after which a label is flagged as stalled.
         */
        int diff_bitrate = 5000;


        /**
         * Resets the labels to 0, greys the progress image and clears both timestamps so an
         * earlier session does not count, then schedules the check with no delay and a 1000 ms
         * period.
         */
        public void start() {
            mBitrateVideo.setText( "0" );
            mBitrateAudio.setText( "0" );
            mFps.setText( "0" );
            imageProgressRotate.setColorFilter( Color.rgb( 185, 182, 182 ) );
            updateVideoTime = null;
            updateAudioTime = null;
            timer = new Timer();

            timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Date now = new Date();

                                    // A value of -1 means no packet has arrived since start and is
                                    // treated as stalled, so both labels turn red on the first
                                    // tick until packets come in.
                                    long diff_audio = -1;
                                    long diff_video = -1;

                                    if( updateAudioTime != null ) {
                                        diff_audio = now.getTime() - updateAudioTime.getTime();

                                    }

                                    if( updateVideoTime != null ) {
                                        diff_video = now.getTime() - updateVideoTime.getTime();
                                    }

                                    App.log( "diff_video: " + diff_video );
                                    App.log( "diff_audio: " + diff_audio );

                                    // For example, a last audio packet 5200 ms ago is at least
                                    // 5000, so the audio label turns red until the next
                                    // updateAudio clears it.
                                    if( diff_audio >= diff_bitrate || diff_audio == -1 ) {
                                        setWarningVideoAudio( mBitrateAudio, true );
                                    }

                                    if( diff_video >= diff_bitrate || diff_video == -1 ) {
                                        setWarningVideoAudio( mBitrateVideo, true );
                                    }

                                }
                            }
                        );

                    }
                }, 0, 1000
            );

        }


        /**
         * Clears the reference after cancelling, so a repeated call does nothing.
         */
        public void stop() {
            if( timer != null ) {
                timer.cancel();
                timer = null;
            }
        }


        private void setWarningVideoAudio( TextView view, boolean showWarning ) {
            if( showWarning ) {
                view.setTextColor( Color.RED );
            }
            else {
                view.setTextColor( Color.WHITE );
            }
        }


        /**
         * Records the arrival time, clears the audio warning and turns the progress image by one
         * more degree.
         */
        public void updateAudio() {

            updateAudioTime = new Date();

            setWarningVideoAudio( mBitrateAudio, false );

            rotate();
        }


        public void updateVideo() {
            setWarningVideoAudio( mBitrateVideo, false );

            updateVideoTime = new Date();

            rotate();
        }


        public void updateBitrateAudio( double val ) {
            bitrateAudio = val;
            updateBitrate();
        }


        public void updateBitrateVideo( double val ) {
            bitrateVideo = val;
            updateBitrate();
        }


        /**
         * Both labels are rewritten in units of 1024, rounded up: a video bitrate of 130000
         * becomes 126.95, shown as 127.
         */
        public void updateBitrate() {

            int audio = (int) Math.ceil( bitrateAudio / 1024 );
            int video = (int) Math.ceil( bitrateVideo / 1024 );

            mBitrateVideo.setText( String.valueOf( video ) );
            mBitrateAudio.setText( String.valueOf( audio ) );

        }


        /**
         * The angle grows by one degree per audio or video event and is never wrapped.
         */
        public void rotate() {
            rotate++;
            imageProgressRotate.setRotation( rotate );
        }



        /**
         * Above 15 FPS the image is green, 11 to 15 yellow, and 10 or below red; for example 15
         * gives yellow.
         */
        public void updateFPS( int val ) {

            if( val > 15 ) {
                imageProgressRotate.setColorFilter( Color.rgb( 20, 252, 36 ) );
            }
            else
                if( val > 10 ) {
                    imageProgressRotate.setColorFilter( Color.rgb( 228, 255, 0 ) );
                }
                else {
                    imageProgressRotate.setColorFilter( Color.rgb( 255, 0, 0 ) );
                }

            mFps.setText( String.valueOf( val ) );
        }
    }

    private void animPublishBtn( boolean show ) {
    }


}
