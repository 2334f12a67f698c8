/*
 * Login screen that signs the user in with email and password or through a social provider. A
 * successful login opens MainActivity. Credentials are validated locally first and then sent with
 * remember=1 through Api. The last login is stored as a setting and prefilled on the next launch.
 * Social sign-in starts UloginAuthActivity for a result, and onActivityResult posts the returned
 * user data to the loginSocial call. The loginProcess flag is shared between the keyboard action,
 * attemptLogin and the request callbacks.
 */
package com.callenor.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    TextView mEmailView;
    TextView mPasswordView;
    /**
     * Set by the keyboard action before attemptLogin. attemptLogin clears it again when validation
     * fails, and the request's finish callback also clears it. The login button path neither
     * checks nor sets it.
     */
    boolean loginProcess = false;
    /**
     * Request code that onActivityResult matches to recognise the result coming back from the
     * social login screen.
     */
    static int ULOGIN_RESULT = 5;

    String []words = {"что тута", "кто тута", "волнуются родители а я наказываю"
    , "мне 49", "ну и ну", "я ж тебя володенька зубами загрызу", "ну и рожа",
            "выпьем, закусим о делах о наших скорбных покалякаем...",
            "что ты лыбишься как параша?", "ну паскудство сплошное", "выражайся при даме поприличнее, а то я тебя огорчу до невозможности",
            "а может пока невесты нет трахнем по маленькой?", "ооо итить-тыть профессор", "бить будете, папаша?",
    "отлезь, гнида", "хочешь большой и светлой любви?... приходи вечером на сеновал",
            "в общем все умерли", "опять наш жеребец заржал", "не ешь меня, я невкусный!", "жить захочешь не так раскорячишься",
    "Здесь рыбы нет!", "Огласите весь список, пжалста!", "а компот?", "уберите психическую", "и коза у тебя дура",
            "неприличными словами попрошу не выражаться!", "Я на лошади. Ты на белом коне, и я на белом коне",
    "В общем, когда я насрал ему в тапку...", "Как поспал, братишка? Проголодался наверное, братишка?",
    "Хочешь, я на одной ноге постою, а ты мне погону отдашь? Как цапля, хочешь?"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        android.widget.Button loginButton = (android.widget.Button) findViewById(R.id.loginBtn);
        android.widget.Button registerButton = (android.widget.Button) findViewById(R.id.regBtn);

        mEmailView = (TextView) findViewById(R.id.email);
        mPasswordView = (TextView) findViewById(R.id.password);

        // Filled in by attemptLogin from the last submitted email, so the field is prefilled on
        // the next visit.
        String l = App.getSetting("login");
        if (l != null && !l.isEmpty()) {
            mEmailView.setText(l);
        }

        ((TextView)findViewById(R.id.word_rand)).setText(getRandWord());

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action id reported for the Enter key. Returning true consumes
                // the event, so the keyboard's default action does not also run.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    if (!loginProcess) {
                        loginProcess = true;
                        attemptLogin();
                    } else {
                        App.error("login already process");
                    }
                    return true;
                }
                return false;
            }
        });

        // In the Google Play build the register button is hidden, but its click listener is still
        // attached.
        if (App.GOOGLEPLAY) {
            registerButton.setVisibility(View.GONE);
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWww("/register");
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.socials_btns);
        int count = layout.getChildCount();
        // Each child's tag names its provider. uloginOpen treats the tag "custom" as "let the user
        // choose", so no provider list is passed for it.
        for (int i = 0; i < count; i++) {
            layout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uloginOpen(view.getTag().toString());
                }
            });
        }

        final View v = findViewById(R.id.sendDebug);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is sent only after the user confirms. The button is then hidden so it
                // cannot be pressed twice on this screen.
                confirm("Отправить отчет разработчику?", new Event() {
                    @Override
                    void run() {
                        sendDebugAll();
                        v.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    String getRandWord() {
        // nextInt(30) returns 0 to 29, one index per phrase, so every phrase can be picked and the
        // index never goes out of range.
        int rand = new Random().nextInt(words.length);
        return words[rand];
    }

    void uloginOpen(String provider) {
        Intent intent = new Intent(getApplicationContext(), UloginAuthActivity.class);
        intent.putExtra("com.ulogin.sdk.clean_cookies", false);
        // Without a providers extra the login activity is left to offer its own provider choice.
        if (!provider.equals("custom")) {
            ArrayList<String> providers = new ArrayList<String>();
            providers.add(provider);
            App.log("provider selected: " + provider);
            intent.putExtra("com.ulogin.sdk.providers", providers);
        }
        startActivityForResult(intent, ULOGIN_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results with other request codes are passed to the base activity untouched.
        if (ULOGIN_RESULT == requestCode) {
            if (resultCode == RESULT_OK) {
                // The user data map is posted as-is as the request body, and remember=1 is added
                // to it.
                HashMap map = (HashMap) data.getSerializableExtra("com.ulogin.sdk.userdata");
                if (map != null) {
                    Api api = new Api(this);
                    api.setTitle("Вхожу!");
                    api.setPost(map);
                    api.set("remember", "1");
                    api.exec("loginSocial", new Api.ApiResult() {
                        @Override
                        public void success(JSONObject json) {
                            start(MainActivity.class);
                        }

                        @Override
                        public void error(String msg) {
                            alert("Ошибка входа через соц. сеть: " + msg);
                        }

                        // Left empty: the social path never sets loginProcess, so there is nothing
                        // to reset.
                        @Override
                        public void finish() {

                        }
                    });
                } else {
                    alert("Что-то пошло не так");
                    App.error("social error");
                }
            } else {
                App.log("social cancel");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both fields are checked before deciding. The email check runs second, so its field takes
     * focus when both fail. For example, password "abc" (3 characters) and email "user" (no @) put
     * an error on each field and focus the email.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (!isPasswordValid(password)) {
            mPasswordView.setError("Некорректный пароль");
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError("Обязательное поле");
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError("Некорректный e-mail");
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // No request is made, so allow the next attempt.
            loginProcess = false;
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            closeKeyboard();
            Api api = new Api(this);
            api.setTitle("Вхожу!");
            api.set("login", email);
            api.set("password", password);
            api.set("remember", "1");
            // Saved before the request is answered, so a login that the server rejects is still
            // prefilled next time.
            App.putSetting("login", email);
            api.exec("login", new Api.ApiResult() {
                @Override
                public void success(JSONObject json) {
                    start(MainActivity.class);
                }

                @Override
                public void error(String msg) {
                    alert("Ошибка авторизации: " + msg);
                }

                @Override
                public void finish() {
                    loginProcess = false;
                }
            });
        }
    }

    private boolean isEmailValid(String email) {
        // Only checks for an "@": "a@" passes and "user.mail" fails.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // More than three characters: "abcd" passes and "abc" fails.
        return password.length() > 3;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
