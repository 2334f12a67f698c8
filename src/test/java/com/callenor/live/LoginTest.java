/*
 * Each test runs against the server replacement and checks both the screens the app opens and the
 * requests the server recorded in site.calls. This shows whether a login reached the server or
 * not. Covered: email and password login, local field validation, a refused login, a double
 * submit, and the social sign-in flow through the sign-in activity's result.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends SiteTest {

    @Test
    public void logInOpensMainAndPrefillsLogin() throws Exception {
        logInStreamer();
        // Exactly two requests are recorded: boot, then a single login. The address used is then
        // prefilled on a new login screen.
        assertEquals(Arrays.asList("bootApp", "login"), site.calls);
        LoginActivity again = Host.start(intent(LoginActivity.class));
        assertEquals("streamer@streamapp.example", ((TextView) again.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void invalidFieldsAreRefusedWithoutRequest() throws Exception {
        // An empty e-mail and a three-character password are both refused locally, before any
        // request is made.
        LoginActivity activity = fillLogin("", "abc");
        TextView email = activity.findViewById(R.id.email);
        TextView password = activity.findViewById(R.id.password);
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals("Обязательное поле", email.getError().toString());
        assertEquals("Некорректный пароль", password.getError().toString());

        // Second pass: a bare name is still refused as an e-mail, while the four-character
        // password now clears its error.
        email.setText("streamer");
        password.setText("abcd");
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals("Некорректный e-mail", email.getError().toString());
        assertNull(password.getError());
        // One looper pass, so any request the clicks might have queued would have reached the
        // server before calls is checked.
        Host.await(() -> true);
        assertEquals(Collections.singletonList("bootApp"), site.calls);
    }

    @Test
    public void refusedLogInShowsServerErrors() throws Exception {
        // The server replacement refuses this password, and its message appears quoted after the
        // app's prefix.
        fillLogin("streamer@streamapp.example", "wrong").findViewById(R.id.loginBtn).performClick();
        assertEquals("Ошибка авторизации: \"Неверный e-mail или пароль\"", Host.dialogText());
    }

    @Test
    public void secondDoneWhileLoggingInIsRefused() throws Exception {
        TextView password = fillLogin("streamer@streamapp.example", "stream1").findViewById(R.id.password);
        // Two Done actions arrive before the looper runs. Only one login request may reach the
        // server, and one MainActivity start follows.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Host.nextStarted().getComponent().getClassName().endsWith("MainActivity"));
        assertEquals(Arrays.asList("bootApp", "login"), site.calls);
    }

    @Test
    public void socialLogInThroughSignIn() throws Exception {
        LoginActivity activity = boot();
        ((ViewGroup) activity.findViewById(R.id.socials_btns)).getChildAt(0).performClick();
        Intent signIn = Host.nextStarted();
        Activity ulogin = Host.start(signIn);
        // receiveResult calls onActivityResult on the login activity with the sign-in activity's
        // own result code and data.
        shadowOf(activity).receiveResult(signIn, shadowOf(ulogin).getResultCode(), shadowOf(ulogin).getResultIntent());
        assertTrue(Host.follow() instanceof MainActivity);
        // Booting again must go straight to main, which proves the social login was kept in the
        // session.
        assertTrue(boot() instanceof MainActivity);
        assertEquals("vkontakte", App.session.user.optString("alias").substring(0, 9));
    }

    @Test
    public void socialResultsThatDoNotLogIn() throws Exception {
        LoginActivity activity = boot();
        ((ViewGroup) activity.findViewById(R.id.socials_btns)).getChildAt(2).performClick();
        Intent signIn = Host.nextStarted();
        assertNull(signIn.getExtras().get("com.ulogin.sdk.providers"));

        // Three outcomes follow. A cancelled result shows nothing. OK with no data shows the
        // generic error. OK with user data the server finds lacking shows the server's refusal.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        Host.await(() -> true);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals("Что-то пошло не так", Host.dialogText());
        // Dismissed so the next dialogText waits for the new dialog instead of returning this one
        // at once.
        Host.dialog().dismiss();

        HashMap<String, String> noNetwork = new HashMap<>();
        noNetwork.put("email", "someone@social.example");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("com.ulogin.sdk.userdata", noNetwork));
        assertEquals("Ошибка входа через соц. сеть: \"Нет данных соц. сети\"", Host.dialogText());
    }
}
