/*
 * Covers the logged-in and logged-out layouts, flavour flags that change the start page and menu,
 * drawer navigation, the options menu, leaving, and the stream-on-launch setting. App.GOOGLEPLAY
 * is static, so each test that sets it restores it in a finally block to keep other tests
 * unaffected. select opens the drawer without animation, picks an item, lets the drawer settle,
 * and returns the started intent.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MainScreenTest extends SiteTest {

    static String lastUrl(Www www) {
        // A Www view's first child is its WebView; the shadow reports the last URL passed to it
        // for loading.
        return shadowOf((WebView) www.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void loggedInMainShowsUserAndStreams() throws Exception {
        logInStreamer();
        MainActivity main = boot();
        assertEquals(View.VISIBLE, main.findViewById(R.id.userLogged).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.userNotLogged).getVisibility());
        assertEquals("Стример", ((TextView) main.findViewById(R.id.userNickName)).getText().toString());
        ImageView avatar = main.findViewById(R.id.userAvatar);
        // The avatar appears later, so the test waits for a drawable rather than asserting at
        // once.
        Host.await(() -> avatar.getDrawable() != null);
        assertTrue(main.menu.findItem(R.id.profile).isVisible());
        assertTrue(main.menu.findItem(R.id.streams).isVisible());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startStream).getVisibility());
        assertEquals(site.uri() + "/list/", lastUrl(main.findViewById(R.id.streamsWww)));
    }

    @Test
    public void loggedOutMainOffersLogInAndStreamerFlavourStartsAtStartPage() throws Exception {
        boot();
        // The boot leaves no logged-in user, so main is started directly in its logged-out state.
        MainActivity main = Host.start(intent(MainActivity.class));
        assertFalse(main.menu.findItem(R.id.profile).isVisible());
        assertEquals(View.GONE, main.findViewById(R.id.startStream).getVisibility());
        main.findViewById(R.id.buttonLogin).performClick();
        assertTrue(Host.nextStarted().getComponent().getClassName().endsWith("LoginActivity"));

        // With the store flag, the streams page opens at /start, the path BootTest sees stored as
        // streamerStartPage, and the streams item is hidden.
        App.GOOGLEPLAY = true;
        try {
            main = Host.start(intent(MainActivity.class));
            assertEquals(site.uri() + "/start", lastUrl(main.findViewById(R.id.streamsWww)));
            assertFalse(main.menu.findItem(R.id.streams).isVisible());
        } finally {
            App.GOOGLEPLAY = false;
        }
    }

    /** Robolectric draws no frames: the host lets the drawer's animation time pass and its frame run. */
    static void settle(DrawerLayout drawer) {
        // Advances the paused looper's clock by one second so time-based work comes due.
        // computeScroll then moves the drawer as a frame would, and the last idle runs whatever
        // that step posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    Intent select(MainActivity main, int item) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so it is open at once; the later closed check then proves the
        // selection closed it.
        drawer.openDrawer(GravityCompat.START, false);
        main.onNavigationItemSelected(main.menu.findItem(item));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // If the item started nothing, nextStarted fails with an AssertionError after ten seconds.
        return Host.nextStarted();
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        logInStreamer();
        MainActivity main = boot();
        // Selecting streams starts MainActivity again.
        assertTrue(select(main, R.id.streams).getComponent().getClassName().endsWith("MainActivity"));
        assertTrue(select(main, R.id.settings).getComponent().getClassName().endsWith("SettingsActivity"));
        // Profile and messages open site pages through the url and title extras.
        Intent profile = select(main, R.id.profile);
        assertEquals("/profile", profile.getStringExtra("url"));
        assertEquals("Профиль", profile.getStringExtra("title"));
        Intent messages = select(main, R.id.messages);
        assertEquals("/messages", messages.getStringExtra("url"));
        assertEquals("Сообщения", messages.getStringExtra("title"));
    }

    @Test
    public void optionsMenuItems() throws Exception {
        MainActivity main = logInStreamer();
        android.support.v7.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar menu is filled after setup, so the test waits for the appVer item to exist
        // before reading its title.
        assertEquals(App.APP_VERSION, Host.await(() -> toolbar.getMenu().findItem(R.id.appVer)).getTitle().toString());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.appVer));
        assertEquals(App.APP_NAME, Host.dialogText());
        Host.dialog().dismiss();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        assertEquals("Спасибо :-)", Host.dialogText());
        Host.dialog().dismiss();

        // Preferences must be non-empty beforehand, so the empty check after confirming proves the
        // reset cleared them.
        assertFalse(App.preferences.getAll().isEmpty());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.cleanSettings));
        assertEquals("Восстановить настройки по умолчанию?", Host.dialogText());
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.preferences.getAll().isEmpty());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertTrue(main.isFinishing());
    }

    @Test
    public void closeAndBackLeave() throws Exception {
        MainActivity main = logInStreamer();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back closes the drawer instead of leaving; the close button then
        // finishes the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        main.findViewById(R.id.closeApp).performClick();
        assertTrue(main.isFinishing());

        SettingsActivity settings = Host.start(intent(SettingsActivity.class));
        // Back from settings starts MainActivity rather than only finishing.
        settings.onBackPressed();
        assertTrue(Host.nextStarted().getComponent().getClassName().endsWith("MainActivity"));
    }

    @Test
    public void streamOnLaunchSettingMakesBootStartStreaming() throws Exception {
        logInStreamer();
        SettingsActivity settings = Host.start(intent(SettingsActivity.class));
        // The click checks the box, and the listener saves at once; a fresh AppSettings reading
        // true proves the value was stored.
        settings.findViewById(R.id.streamOnLaunch).performClick();
        assertTrue(new AppSettings().streamOnLaunch);
        Host.start(intent(BootActivity.class));
        assertTrue(Host.nextStarted().getComponent().getClassName().endsWith("StreamActivity"));
    }
}
