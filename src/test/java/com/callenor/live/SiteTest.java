/*
 * Gives every test a SiteServer from Host in the site field, started before and stopped after the
 * test, along with helpers that build intents, boot the app and log in through the real login
 * screen. Subclasses change site.data before booting to shape the server's answers and read its
 * calls and reports afterwards to see what the app sent.
 */
package com.callenor.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SiteServer;

/**
 * Tests of the app against the site server replacement, which each test runs afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    /**
     * Set anew in startSite before each test; tests edit its data and read its recorded calls and
     * reports.
     */
    SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = Host.startSite();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Extras are given as name and value pairs: intent(X.class, "url", "/profile", "title",
     * "Профиль") puts two string extras. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    static Intent intent(Class<?> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Boots to the login screen and fills its fields, the password field focused. */
    LoginActivity fillLogin(String login, String password) throws Exception {
        LoginActivity activity = boot();
        ((TextView) activity.findViewById(R.id.email)).setText(login);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        // Robolectric's activity does not track focus itself: the host tells it, as a tap would.
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.password));
        return activity;
    }

    /** Logs in through the login screen and returns the main screen it opens. */
    MainActivity logIn(String login, String password) throws Exception {
        // A login only takes effect if the fields were filled and the password field holds focus,
        // as fillLogin leaves them.
        fillLogin(login, password).findViewById(R.id.loginBtn).performClick();
        return Host.follow();
    }

    MainActivity logInStreamer() throws Exception {
        // The site's streamer account, whose room alias streamer is what the stream tests expect
        // in the chat path.
        return logIn("streamer@streamapp.example", "stream1");
    }

    /** Boots again as a new start of the app would, and returns the screen boot opens. */
    <T extends Activity> T boot() throws Exception {
        Host.start(intent(BootActivity.class));
        // The caller picks the type, e.g. LoginActivity when logged out or MainActivity when
        // logged in; a wrong choice fails with ClassCastException at the assignment.
        return Host.follow();
    }
}
