/*
 * Boot tests against the site server replacement. A fresh boot stores the site settings and a new
 * session and then opens login. A stored login opens the main screen instead. A failed boot shows
 * an error dialog whose positive button retries.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

public class BootTest extends SiteTest {

    @Test
    public void bootStoresSiteDataAndOpensLogin() throws Exception {
        assertTrue(boot() instanceof LoginActivity);
        assertEquals("/start", App.settings.boot.optString("streamerStartPage"));
        assertFalse(App.session.token.isEmpty());
        assertFalse(App.session.id.isEmpty());
        assertNull(App.session.user);
        assertNull(App.updatesCheck());
    }

    @Test
    public void bootWithLoggedInSessionOpensMain() throws Exception {
        logInStreamer();
        assertTrue(boot() instanceof MainActivity);
        assertEquals("Стример", App.session.user.optString("nickname"));
    }

    @Test
    public void failedBootOffersRetry() throws Exception {
        // The server is stopped first so the settings request fails with a network error. A new
        // server is started before the retry click so the second attempt succeeds.
        site.stop();
        Host.start(intent(BootActivity.class));
        assertTrue(Host.dialogText().startsWith("Ошибка загрузки настроек: Ошибка сети: "));
        site = Host.startSite();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.follow() instanceof LoginActivity);
    }
}
