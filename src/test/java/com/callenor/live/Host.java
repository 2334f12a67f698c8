/*
 * startSite creates the server replacement and resets the app's address and Api state. await
 * drives the main looper until a condition yields a value. nextStarted, start and follow chain
 * activities the way the app launches them. The dialog helpers find the newest showing
 * AlertDialog, and texts collects what a screen displays. Tests call startSite first, then move
 * through screens with follow and await.
 */
package com.callenor.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.SiteServer;

/**
 * The host's part for tests and the start: the site server replacement, the app pointed at it, and
 * the main looper run until the app has answered.
 */
class Host {

    /** Starts the server replacement and points the app at it, with no cookies kept from before. */
    static SiteServer startSite() throws Exception {
        SiteServer site = new SiteServer();
        // Every later request goes to this server. The two Api fields are reset so nothing from a
        // previous test's server carries over.
        App.settings.uri = site.uri();
        Api.cookieJar = null;
        Api.tokenRefreshRedirect = 0;
        return site;
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    static <T> T await(Callable<T> condition) throws Exception {
        // Ten seconds of wall-clock time, not looper time. The paused looper only advances when
        // idle is called, so each pass runs pending main-thread work before checking.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Boolean.FALSE counts as no answer, so boolean conditions can be awaited. A lambda
            // returning true returns after a single idle, which tests use to flush pending work.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not answer in time");
            }
            // The short sleep lets background threads, such as the server's, make progress between
            // idles.
            Thread.sleep(20);
        }
    }

    /** The intent of the next activity the app starts, once it starts one. */
    static Intent nextStarted() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started activity is handed
        // out only once.
        return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Builds the activity that the intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        // Only explicit intents work here; an intent without a component fails on getComponent.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned activity has
        // already run onCreate and shown its views.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Follows the app from one started activity to the next, as it opens them. */
    static <T extends Activity> T follow() throws Exception {
        return start(nextStarted());
    }

    /** The alert dialog showing last, once one shows. */
    static AlertDialog dialog() throws Exception {
        return await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks newest first and skips dismissed or non-alert dialogs, so a dialog closed
            // earlier in a test is never returned.
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                    return (AlertDialog) shown.get(i);
                }
            }
            return null;
        });
    }

    /** The message of the alert dialog showing last. */
    static String dialogText() throws Exception {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog showing last. */
    static void clickDialog(int which) throws Exception {
        dialog().getButton(which).performClick();
        // Idled after the click so work posted by the button's handler runs before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so recursion stops there; empty text views add
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, so a parent's text comes before its children's, and children follow
                // index order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
