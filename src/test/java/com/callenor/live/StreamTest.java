/*
 * Drives the stream screen, StreamActivity, on Robolectric's camera shadows against the site
 * server: how a streamer reaches it, how it opens the camera with stored settings, how it
 * publishes and stops, how it reacts to refused permissions and connection errors, camera and
 * flash switching, floating video, the monitor's readings and saved options. Before each test
 * device() registers two cameras with their parameter lists, a flash and both permissions.
 * streamerScreen() logs in as the streamer and waits for publish to be enabled before a test goes
 * on. StreamActivity.state is static and polled, and the private monitor is read and set by
 * reflection.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class StreamTest extends SiteTest {

    /** The host's part: a back and a front camera with their modes, a flash, the permissions granted. */
    @Before
    public void device() {
        // Id 0 becomes the back camera and id 1 the front one, so switching cameras is expected to
        // open id 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            // These lists are what the options dialog later offers: the focus spinner shows Авто
            // followed by these three modes, and white balance gets three buttons plus one more.
            params.set("whitebalance-values", "auto,daylight,cloudy-daylight");
            params.set("focus-mode-values", "auto,continuous-video,infinity");
            // Released so that the app can open the camera itself.
            camera.release();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Declares a flash so that the flasher is shown and can work on the back camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    StreamActivity streamer() throws Exception {
        return streamerScreen().get();
    }

    /** The stream screen that a streamer opens from the main screen, its publish button enabled. */
    ActivityController<StreamActivity> streamerScreen() throws Exception {
        logInStreamer();
        ((MainActivity) boot()).findViewById(R.id.startStream).performClick();
        // The click only starts an intent; the activity is built from the intent that was recorded
        // and taken through setup, and the controller is kept so that a test can destroy the
        // screen.
        ActivityController<StreamActivity> screen = Robolectric.buildActivity(StreamActivity.class, Host.nextStarted()).setup();
        // Publish stays disabled when no server comes from the site, as
        // connectionErrorsReturnToDisconnected shows, so clicks are made only after it is enabled.
        Host.await(() -> screen.get().findViewById(R.id.publish).isEnabled());
        return screen;
    }

    static Camera camera(StreamActivity activity) {
        // Null until the screen has opened a camera, e.g. while a permission is refused.
        return ((AppCameraView) activity.findViewById(R.id.videoView)).getCamera();
    }

    static Object monitor(StreamActivity activity) throws Exception {
        // monitor is private and is reached by reflection, so renaming it breaks these tests at
        // run time, not at compile time.
        java.lang.reflect.Field monitorField = StreamActivity.class.getDeclaredField("monitor");
        monitorField.setAccessible(true);
        return monitorField.get(activity);
    }

    static Object monitorTimer(StreamActivity activity) throws Exception {
        Object monitor = monitor(activity);
        // Read without setAccessible, so timer must stay accessible from this package; null is
        // what the tests take as the monitor having stopped.
        return monitor.getClass().getDeclaredField("timer").get(monitor);
    }

    @Test
    public void startStreamOpensRoomStartPageOrLogin() throws Exception {
        // Without a login, the start-stream button leads to the login screen.
        Host.start(intent(MainActivity.class)).findViewById(R.id.startStream).performClick();
        assertTrue(Host.nextStarted().getComponent().getClassName().endsWith("LoginActivity"));

        logIn("viewer@streamapp.example", "view12");
        ((MainActivity) boot()).streamStart();
        Intent start = Host.nextStarted();
        assertEquals("/start", start.getStringExtra("url"));
        assertEquals("Начать!", start.getStringExtra("title"));

        // The viewer's cookies are cleared so that the streamer's login replaces the viewer's
        // session.
        Api.clearAllCookies();
        logInStreamer();
        ((MainActivity) boot()).findViewById(R.id.startStream).performClick();
        Intent room = Host.nextStarted();
        assertTrue(room.getComponent().getClassName().endsWith("StreamActivity"));
        // The room alias streamer gives both the chat path and the roomAlias extra.
        assertEquals("/chat/streamer", room.getStringExtra("chatUrl"));
        assertEquals("streamer", room.getStringExtra("roomAlias"));
    }

    @Test
    public void streamScreenPublishesAndStops() throws Exception {
        StreamSettings stored = new StreamSettings();
        stored.cameraFocusBack = "infinity";
        stored.whiteBalanceBack = "daylight";
        stored.brightness = -2;
        // Stored before the screen opens, so the back camera has to start with this focus, this
        // white balance and exposure -2.
        stored.save();
        ActivityController<StreamActivity> screen = streamerScreen();
        StreamActivity activity = screen.get();

        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Www room = activity.findViewById(R.id.roomWww);
        // The chat page is the site's address joined with the chatUrl extra, e.g. site.uri() +
        // /chat/streamer.
        assertEquals(site.uri() + "/chat/streamer", shadowOf((android.webkit.WebView) room.getChildAt(0)).getLastLoadedUrl());
        Camera.Parameters params = camera(activity).getParameters();
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals("infinity", params.getFocusMode());
        assertEquals("daylight", params.getWhiteBalance());
        assertEquals(-2, params.getExposureCompensation());
        View video = activity.findViewById(R.id.videoView);
        // Docked, the video takes the camera wrapper's full width; floated, it takes a third, as
        // tapOnVideoFloatsAndDocksIt shows.
        assertEquals(activity.findViewById(R.id.wrapperCamera).getWidth(), video.getLayoutParams().width);

        View publish = activity.findViewById(R.id.publish);
        publish.performClick();
        // state is static, so it is polled until the connection has been made.
        Host.await(() -> StreamActivity.state == StreamActivity.STATE_CONNECTED);
        // With the server left on Авто the msk host is used, followed by the room alias and a
        // suffix; choosing Амстердам in options leads to the ams host.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connected to rtmp://msk.rtmp.streamapp.example/live/streamer-"));
        // While connected, the fps reading shows and the options button hides; after a stop it is
        // the other way round.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fps).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.optionsStream).getVisibility());

        // A second click on the same button disconnects.
        publish.performClick();
        Host.await(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(StreamActivity.STATE_DISCONNECT, StreamActivity.state);
        assertEquals(View.GONE, activity.findViewById(R.id.fps).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optionsStream).getVisibility());

        publish.performClick();
        Host.await(() -> StreamActivity.state == StreamActivity.STATE_CONNECTED);
        // The camera is taken before the destroy so that its release can be checked afterwards.
        Camera camera = camera(activity);
        screen.destroy();
        assertTrue(shadowOf(camera).isReleased());
        // Destroying while connected must also stop the monitor's timer.
        assertNull(monitorTimer(activity));
    }

    @Test
    public void refusedPermissionsAlertAndGrantedOnesStart() throws Exception {
        // Camera is refused again while audio stays granted from device().
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        StreamActivity activity = Host.start(intent(StreamActivity.class, "chatUrl", "/chat/streamer"));
        // Both permissions are requested even though only camera is missing.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // The result is delivered by hand with request code 1; a single refusal among the results
        // brings the alert and leaves the camera closed.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Host.dialogText().startsWith("Вы запретили доступ к камере и микфрофону"));
        assertEquals(null, camera(activity));
        // An empty result array, which the platform sends when the request is interrupted, must
        // not open the camera either.
        activity.onRequestPermissionsResult(1, asked, new int[0]);
        assertEquals(null, camera(activity));

        // Only when both are granted is the camera opened and previewing.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void connectionErrorsReturnToDisconnected() throws Exception {
        logIn("viewer@streamapp.example", "view12");
        Host.start(intent(StreamActivity.class, "chatUrl", "/chat/viewer"));
        // The site's error text is shown in quotes after the app's own prefix.
        assertEquals("Ошибка получения сервера: \"У вас нет комнаты\"", Host.dialogText());
        Host.dialog().dismiss();

        Api.clearAllCookies();
        // A server entry with an empty host still lets the screen open, but a publish then fails
        // with the refresh message.
        site.data.getJSONArray("servers").getJSONObject(0).put("host", "");
        streamer().findViewById(R.id.publish).performClick();
        assertEquals("Сервер для трансляции не получен, обновите страницу", Host.dialogText());
        Host.dialog().dismiss();

        // An empty server list leaves the screen with no connection: an alert, a disabled publish
        // button and the servers row hidden in options.
        site.data.put("servers", new org.json.JSONArray());
        Camera withoutWhiteBalance = Camera.open(0);
        // With whitebalance-values gone from camera 0, the white-balance group has one child,
        // against four when the three values are there.
        withoutWhiteBalance.getParameters().remove("whitebalance-values");
        withoutWhiteBalance.release();
        StreamActivity activity = Host.start(intent(StreamActivity.class, "chatUrl", "/chat/streamer"));
        assertEquals("Ошибка получения соединения", Host.dialogText());
        assertFalse(activity.findViewById(R.id.publish).isEnabled());
        activity.findViewById(R.id.optionsStream).performClick();
        // The options dialog is a fragment tagged settings_dialog that is added asynchronously,
        // hence the wait.
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("settings_dialog") != null);
        StreamOptionsFragment options = (StreamOptionsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_dialog");
        assertEquals(View.GONE, options.mServersWrap.getVisibility());
        assertEquals(1, ((ViewGroup) options.view.findViewById(R.id.whiteBalance)).getChildCount());
        activity.findViewById(R.id.optionsStream).performClick();
        // A second click replaces the dialog with a new fragment, and the manager still holds only
        // one fragment, not two.
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("settings_dialog") != options);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void flashOnBackCameraOnlyAndCameraSwitchIsStored() throws Exception {
        // The screen opens on the back camera, id 0, where the flasher is visible.
        StreamActivity activity = streamer();
        android.widget.ImageButton flasher = activity.findViewById(R.id.flasher);
        assertEquals(View.VISIBLE, flasher.getVisibility());
        flasher.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        // The icon shows what the next click does: flash_off while the torch is on, flash_on while
        // it is off.
        assertEquals(R.drawable.flash_off, shadowOf(flasher.getDrawable()).getCreatedFromResId());
        flasher.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, shadowOf(flasher.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.cameraChange).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The switch is stored, since a fresh StreamSettings reads id 1 back.
        assertEquals(1, new StreamSettings().cameraId);
        flasher.performClick();
        // On the front camera, a click on the flasher brings up this alert.
        assertEquals("Фонарик работает только на задней камере", Host.dialogText());
    }

    @Test
    public void tapOnVideoFloatsAndDocksIt() throws Exception {
        StreamActivity activity = streamer();
        View video = activity.findViewById(R.id.videoView);
        // Taken before the tap as the docked width.
        int width = activity.findViewById(R.id.wrapperCamera).getWidth();
        ViewGroup buttons = activity.findViewById(R.id.wrapperStreamButtons);
        video.performClick();
        // A tap floats the video at a third of the wrapper's width by integer division, e.g. 1080
        // gives 360, and moves the buttons to the start side.
        assertEquals(width / 3, video.getLayoutParams().width);
        assertEquals(android.view.Gravity.START, ((android.widget.FrameLayout.LayoutParams) buttons.getLayoutParams()).gravity);
        video.performClick();
        assertEquals(width, video.getLayoutParams().width);
        // A second tap docks it again at full width, with the buttons at the bottom end.
        assertEquals(android.view.Gravity.END | android.view.Gravity.BOTTOM,
                ((android.widget.FrameLayout.LayoutParams) buttons.getLayoutParams()).gravity);
    }

    @Test
    public void monitorShowsRatesAndStaleReadings() throws Exception {
        StreamActivity activity = streamer();
        activity.findViewById(R.id.publish).performClick();
        Host.await(() -> StreamActivity.state == StreamActivity.STATE_CONNECTED);
        android.widget.ImageView rotate = activity.findViewById(R.id.progressRotate);
        android.widget.TextView fps = activity.findViewById(R.id.fps);
        android.widget.TextView video = activity.findViewById(R.id.bitrateVideo);
        android.widget.TextView audio = activity.findViewById(R.id.bitrateAudio);

        // Each row pairs an fps with the colour the rotating icon must take: 16 green, 11 yellow,
        // 10 red, so the red threshold lies between 10 and 11 and the green one between 12 and 16.
        int[][] colours = {{16, android.graphics.Color.rgb(20, 252, 36)}, {11, android.graphics.Color.rgb(228, 255, 0)},
                {10, android.graphics.Color.RED}};
        for (int[] fpsColour : colours) {
            activity.onRtmpVideoFpsChanged(fpsColour[0]);
            assertEquals(fpsColour[1], ((android.graphics.PorterDuffColorFilter) rotate.getColorFilter()).getColor());
            assertEquals(String.valueOf(fpsColour[0]), fps.getText().toString());
        }
        activity.onRtmpVideoBitrateChanged(1500000);
        activity.onRtmpAudioBitrateChanged(1);
        // 1500000 shows as 1465, which is 1500000 / 1024 = 1464.8 taken up to the next whole
        // number; the audio rate 1 shows as 1.
        assertEquals("1465", video.getText().toString());
        assertEquals("1", audio.getText().toString());

        // With no audio streaming callback yet, the monitor marks the audio reading red as stale.
        Host.await(() -> audio.getCurrentTextColor() == android.graphics.Color.RED);
        activity.onRtmpVideoStreaming();
        activity.onRtmpAudioStreaming();
        // The two streaming callbacks together leave the icon rotated by 2, and the audio reading
        // is white again because it is fresh.
        assertEquals(2f, rotate.getRotation(), 0);
        assertEquals(android.graphics.Color.WHITE, audio.getCurrentTextColor());
        Host.await(() -> true);
        assertEquals(android.graphics.Color.WHITE, video.getCurrentTextColor());
        Object monitor = monitor(activity);
        // Backdating updateVideoTime by five seconds makes the video reading stale and red, while
        // audio, updated just before, stays white.
        monitor.getClass().getDeclaredField("updateVideoTime").set(monitor, new java.util.Date(System.currentTimeMillis() - 5000));
        Host.await(() -> video.getCurrentTextColor() == android.graphics.Color.RED);
        assertEquals(android.graphics.Color.WHITE, audio.getCurrentTextColor());

        activity.onRtmpIOException(new java.io.IOException("broken pipe"));
        // An IO error shows its own message as a toast, then disconnects and stops the monitor's
        // timer.
        assertEquals("broken pipe", ShadowToast.getTextOfLatestToast());
        Host.await(() -> StreamActivity.state == StreamActivity.STATE_DISCONNECT);
        assertNull(monitorTimer(activity));
    }

    @Test
    public void optionsApplyAndSave() throws Exception {
        StreamActivity activity = streamer();
        activity.findViewById(R.id.optionsStream).performClick();
        StreamOptionsFragment options = Host.await(() ->
                (StreamOptionsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_dialog"));
        Host.dialog();
        // The spinners' own first selections are no choice of the user's.
        assertEquals("300x300", activity.settings.resolution);
        assertEquals("", activity.settings.cameraFocusBack);

        assertEquals(Arrays.asList("320x240", "640x480"), items(options.mCameraSizes));
        // Focus and servers both start with an Авто entry, followed by the camera's focus list
        // from device() or the site's servers.
        assertEquals(Arrays.asList("Авто", "auto", "continuous-video", "infinity"), items(options.mCameraFocus));
        assertEquals(Arrays.asList("Авто", "Москва", "Амстердам"), items(options.mServers));
        assertEquals(View.VISIBLE, options.mServersWrap.getVisibility());
        NegativeSeekBar brightness = options.view.findViewById(R.id.brightness);
        // The bar starts at -6, so setProgress(-3) maps directly to exposure -3.
        assertEquals(-6, brightness.getMin());
        assertEquals(26, ((ButtonsGroup) options.view.findViewById(R.id.filtersWrap)).getChildCount());
        ButtonsGroup balance = options.view.findViewById(R.id.whiteBalance);
        // The three device() white-balance values plus one more button.
        assertEquals(4, balance.getChildCount());

        select(options.mCameraSizes, 1);
        select(options.mCameraFocus, 2);
        select(options.mServers, 2);
        options.mConnectionFast.setChecked(true);
        balance.getChildAt(3).performClick();
        brightness.setProgress(-3);
        Camera.Parameters params = camera(activity).getParameters();
        // White balance and brightness reach the camera at once, before the dialog is confirmed.
        assertEquals("cloudy-daylight", params.getWhiteBalance());
        assertEquals(-3, params.getExposureCompensation());

        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        StreamSettings saved = new StreamSettings();
        assertEquals("640x480", saved.resolution);
        assertEquals("continuous-video", saved.cameraFocusBack);
        assertEquals("cloudy-daylight", saved.whiteBalanceBack);
        assertEquals(-3, saved.brightness);
        assertTrue(saved.connectionFast);
        params = camera(activity).getParameters();
        // After OK, the chosen 640x480 size becomes the camera's preview size and the chosen focus
        // mode is applied.
        assertEquals(640, params.getPreviewSize().width);
        assertEquals("continuous-video", params.getFocusMode());

        activity.findViewById(R.id.publish).performClick();
        Host.await(() -> StreamActivity.state == StreamActivity.STATE_CONNECTED);
        // Choosing the third server, Амстердам, sends the next publish to the ams host.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connected to rtmp://ams.rtmp.streamapp.example/"));
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns each item into text, so a null item would read "null".
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called here directly with the same position, so the choice takes effect
        // without depending on the spinner to report it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }
}
