/*
 * Tests how site pages and the app talk to each other. Covered: messages the page sends through
 * the LvMobileAppInterface JavaScript object, the WebViewClient's link rules, a site page's
 * cookies and progress overlay, the register button, and the page's file chooser. Each test boots
 * first so a session and server address exist, then starts the screen directly. view reaches the
 * WebView as the first child of a Www view.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

public class PagesTest extends SiteTest {

    static WebView view(Activity activity, int id) {
        return (WebView) ((Www) activity.findViewById(id)).getChildAt(0);
    }

    @Test
    public void pageMessagesReachTheApp() throws Exception {
        boot();
        MainActivity main = Host.start(intent(MainActivity.class));
        Www www = main.findViewById(R.id.streamsWww);
        // The interface object is taken from the WebView's shadow under the name the page uses, so
        // each receiver call stands for a message from page script.
        Www.JSHandler page = (Www.JSHandler) shadowOf(view(main, R.id.streamsWww)).getJavascriptInterface("LvMobileAppInterface");

        // A user message switches main to its logged-in block and shows the nickname; logout
        // switches back. Both updates go through the looper, hence the awaits.
        page.receiver("user", "{\"nickname\":\"Гость\",\"room\":{\"url\":\"/chat/guest\",\"alias\":\"guest\"}}");
        Host.await(() -> main.findViewById(R.id.userLogged).getVisibility() == View.VISIBLE);
        assertEquals("Гость", ((TextView) main.findViewById(R.id.userNickName)).getText().toString());
        page.receiver("logout", "{}");
        Host.await(() -> main.findViewById(R.id.userNotLogged).getVisibility() == View.VISIBLE);

        final JSONObject[] received = new JSONObject[1];
        // onWs registers a handler for one websocket message name. A wsMessage naming "chat"
        // passes its response object to it before receiver returns, as the immediate assert shows.
        www.onWs("chat", new Www.WSMess() {
            @Override
            void mess(JSONObject response) {
                received[0] = response;
            }
        });
        page.receiver("wsMessage", "{\"mess\":\"chat\",\"response\":{\"text\":\"привет\"}}");
        assertEquals("привет", received[0].optString("text"));

        final boolean[] session = new boolean[1];
        App.session.id = "";
        // setSession must invoke the Event registered with onSession, and the run() form is the
        // one called.
        www.onSession(new Event() {
            @Override
            void run() {
                session[0] = true;
            }
        });
        page.receiver("setSession", "{}");
        assertTrue(session[0]);

        page.receiver("streamStart", "{}");
        // The started intent carries the alias from the room in the earlier user message, even
        // after the logout message.
        assertEquals("guest", Host.nextStarted().getStringExtra("roomAlias"));
    }

    @Test
    public void linksStayOpenRoomOrAskToLeave() throws Exception {
        boot();
        MainActivity main = Host.start(intent(MainActivity.class));
        WebView view = view(main, R.id.streamsWww);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning false leaves same-site pages other than chat pages to load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, site.uri() + "/list/"));
        assertFalse(client.shouldOverrideUrlLoading(view, site.uri() + "/profile/edit"));

        // A chat link is taken over and opens PlayerActivity, whose title and page both come from
        // the alias in the path.
        assertTrue(client.shouldOverrideUrlLoading(view, site.uri() + "/chat/streamer"));
        PlayerActivity player = Host.follow();
        assertEquals("streamer", player.getSupportActionBar().getTitle().toString());
        assertEquals(site.uri() + "/chat/streamer", shadowOf(view(player, R.id.www)).getLastLoadedUrl());

        main = Host.start(intent(MainActivity.class));
        view = view(main, R.id.streamsWww);
        client = shadowOf(view).getWebViewClient();
        String outside = "https://elsewhere.example/page";
        // An off-site link is held, and a dialog asks for confirmation with the URL on its own
        // line. Confirming starts an ACTION_VIEW intent for that URL.
        assertTrue(client.shouldOverrideUrlLoading(view, outside));
        assertEquals(main.getString(R.string.external_link_confirm) + "\n" + outside, Host.dialogText());
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent browser = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(outside, browser.getDataString());

        // With VARIANT set to "streamer", off-site links are refused with a message instead;
        // finally restores the build flavour.
        App.VARIANT = "streamer";
        try {
            client.shouldOverrideUrlLoading(view, outside);
            assertEquals("Данная функция доступна только через сайт", Host.dialogText());
        } finally {
            App.VARIANT = BuildConfig.FLAVOR;
        }
    }

    @Test
    public void sitePageShowsTitleAndLoadsWithSessionAndOverlay() throws Exception {
        boot();
        WWWActivity activity = Host.start(intent(WWWActivity.class, "url", "/profile", "title", "Профиль"));
        assertEquals("Профиль", activity.getSupportActionBar().getTitle().toString());
        WebView view = view(activity, R.id.www);
        assertEquals(site.uri() + "/profile", shadowOf(view).getLastLoadedUrl());
        // Loading the page sets two cookies for the site's address: the session id under callenor
        // and the app signature under mobileApp.
        String cookies = CookieManager.getInstance().getCookie(site.uri());
        assertTrue(cookies.contains("callenor=" + App.session.id));
        assertTrue(cookies.contains("mobileApp=" + App.APP_SIGNATURE));

        Www www = activity.findViewById(R.id.www);
        // The Www view's second child is the progress overlay: page start shows it and page finish
        // hides it.
        View progress = www.getChildAt(1);
        shadowOf(view).getWebViewClient().onPageStarted(view, site.uri() + "/profile", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, site.uri() + "/profile");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void registerOpensSitePageUnlessStoreFlavour() throws Exception {
        LoginActivity login = boot();
        // Register opens the /register site page; with the store flag the button is gone.
        login.findViewById(R.id.regBtn).performClick();
        assertEquals("/register", Host.nextStarted().getStringExtra("url"));

        App.GOOGLEPLAY = true;
        try {
            login = Host.start(intent(LoginActivity.class));
            assertEquals(View.GONE, login.findViewById(R.id.regBtn).getVisibility());
        } finally {
            App.GOOGLEPLAY = false;
        }
    }

    @Test
    public void fileChooserReturnsPhotoGalleryPickOrNothing() throws Exception {
        boot();
        MainActivity main = Host.start(intent(MainActivity.class));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A resolvable camera app makes the chooser offer a capture intent as its first initial
        // intent, with its output set to mCameraPhotoUri.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WebView view = view(main, R.id.streamsWww);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        final Uri[][] picked = new Uri[1][];

        chrome.onShowFileChooser(view, uris -> picked[0] = uris, null);
        Intent chooser = Host.nextStarted();
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(main.mCameraPhotoUri, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera app took a 2000x1000 photo (Robolectric's image store is told its size).
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(new File(main.mCameraPhotoPath)), 2000, 1000);
        // A successful result with no intent means the camera photo was taken. The callback gets
        // the photo URI, and the file now decodes 1000 wide, so the 2000x1000 photo was rewritten
        // smaller.
        main.onActivityResult(BaseActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, null);
        assertEquals(main.mCameraPhotoUri, picked[0][0]);
        assertEquals(1000, BitmapFactory.decodeFile(main.mCameraPhotoPath).getWidth());

        chrome.onShowFileChooser(view, uris -> picked[0] = uris, null);
        Uri gallery = Uri.parse("content://media/external/images/media/7");
        // A gallery pick arrives as the result's data URI and is passed through unchanged.
        main.onActivityResult(BaseActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(gallery));
        assertEquals(gallery, picked[0][0]);

        chrome.onShowFileChooser(view, uris -> picked[0] = uris, null);
        // A cancelled chooser hands null to the callback.
        main.onActivityResult(BaseActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        // With activity checks on, starting an activity that nothing handles throws. picked is
        // preset to an empty array, so the null afterwards proves the callback ran, and an error
        // dialog shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        picked[0] = new Uri[0];
        chrome.onShowFileChooser(view, uris -> picked[0] = uris, null);
        assertNull(picked[0]);
        assertTrue(Host.dialogText().startsWith("Ошибка выбора файла: "));
    }
}
