/*
 * Starts each screen of the app from its own intent and checks that every view id the screen's
 * code relies on resolves to a view in the built layout. The screens needing extras get them the
 * way the app passes them: WWWActivity a url and a title, PlayerActivity a room alias.
 */
package com.callenor.live;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;

public class ScreensTest extends SiteTest {

    /**
     * The assert message is the id's resource entry name, so a failed lookup names the missing
     * view, e.g. loginBtn, instead of a bare number.
     */
    static void assertViews(Activity activity, int... ids) {
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
    }

    @Test
    public void bootBuildsFromManifest() throws Exception {
        assertViews(Host.start(intent(BootActivity.class)), R.id.boot_www);
    }

    @Test
    public void everyScreenFindsItsViews() throws Exception {
        assertViews(Host.start(intent(LoginActivity.class)), R.id.email, R.id.password, R.id.loginBtn,
                R.id.regBtn, R.id.word_rand, R.id.socials_btns, R.id.sendDebug);
        MainActivity main = Host.start(intent(MainActivity.class));
        assertViews(main, R.id.drawer_layout, R.id.toolbar, R.id.streamsWww, R.id.startStream, R.id.closeApp,
                R.id.updateButton, R.id.nav_view, R.id.buttonLogin, R.id.userLogged, R.id.userNotLogged,
                R.id.userNickName, R.id.userAvatar);
        // The drawer's items are MenuItems rather than views, so findViewById cannot reach them
        // and the test goes through the activity's menu field.
        assertNotNull(main.menu.findItem(R.id.streams));
        assertViews(Host.start(intent(SettingsActivity.class)), R.id.toolbar, R.id.streamOnLaunch);
        assertViews(Host.start(intent(WWWActivity.class, "url", "/profile", "title", "Профиль")), R.id.toolbar, R.id.www);
        assertViews(Host.start(intent(PlayerActivity.class, "roomAlias", "streamer")), R.id.toolbar, R.id.www);
    }
}
