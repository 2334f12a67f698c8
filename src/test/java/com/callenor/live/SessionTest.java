/*
 * Runs the app's session against the site server: a debug report, logging out, a login kept across
 * a rebuilt session, a stale token refreshed and replayed, and an HTTP error on an unknown call.
 * Each test boots through BootActivity, then checks the dialogs the app shows and what the server
 * recorded in its calls and reports.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends SiteTest {

    @Test
    public void debugReportCarriesTheLog() throws Exception {
        // With nobody logged in, boot leads to the login screen, which carries the debug button.
        LoginActivity activity = boot();
        activity.findViewById(R.id.sendDebug).performClick();
        assertEquals("Отправить отчет разработчику?", Host.dialogText());
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Спасибо :-)", Host.dialogText());
        // The report must carry the app's log from its very start, shown by the line written when
        // the application was created.
        assertTrue(site.reports.get(0).contains("Application create"));
        // After a report is sent, the debug button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.sendDebug).getVisibility());
    }

    @Test
    public void logOutEndsSessionAndReturnsToLogin() throws Exception {
        logInStreamer();
        MainActivity main = boot();
        main.onNavigationItemSelected(main.menu.findItem(R.id.logout));
        // Logging out goes back through BootActivity, which then leads on to the login screen
        // because the session no longer has a user.
        assertTrue(Host.follow() instanceof BootActivity);
        assertTrue(Host.follow() instanceof LoginActivity);
        assertNull(App.session.user);
    }

    @Test
    public void logInSurvivesRestart() throws Exception {
        logInStreamer();
        // Dropping the cookie jar and building a new Session leaves only what the app stored, so
        // landing on MainActivity shows the login was kept in storage.
        Api.cookieJar = null;
        App.session = ((App) RuntimeEnvironment.getApplication()).new Session();
        assertTrue(boot() instanceof MainActivity);
    }

    @Test
    public void expiredTokenIsRefreshedAndReplayed() throws Exception {
        LoginActivity activity = boot();
        // Sends more reports than maxTokenRefreshRedirect allows refreshes, and every one
        // succeeds, so the refresh count is not carried over from one successful send to the next.
        for (int expiry = 0; expiry < Api.maxTokenRefreshRedirect + 2; expiry++) {
            App.session.token = "stale";
            activity.sendDebug("report");
            assertEquals("Спасибо :-)", Host.dialogText());
            Host.dialog().dismiss();
        }
        // Each stale send is answered by a bootApp call before debug is replayed, so the first
        // four calls are two such pairs.
        assertEquals(Arrays.asList("bootApp", "debug", "bootApp", "debug"), site.calls.subList(0, 4));

        // Setting the counter past its maximum makes the next refresh go over the limit, so the
        // send fails with the limit message and is not replayed.
        Api.tokenRefreshRedirect = Api.maxTokenRefreshRedirect + 1;
        App.session.token = "stale";
        activity.sendDebug("report");
        assertEquals("Ошибка отправки отчета: Превышен лимит обновлений токена", Host.dialogText());
    }

    @Test
    public void unknownCallShowsHttpCode() throws Exception {
        LoginActivity activity = boot();
        // A one-element array lets the anonymous callback hand its message out, because locals
        // captured by an inner class must be effectively final.
        final String[] error = new String[1];
        new Api(activity).exec("unknown", new Api.ApiResult() {
            @Override
            public void error(String message) {
                error[0] = message;
            }
        });
        // The site has no method by that name and answers 404, which the error callback receives
        // with the code appended.
        assertEquals("Ошибка запроса, code: 404", Host.await(() -> error[0]));
    }
}
