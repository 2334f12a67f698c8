/*
 * Startup screen: shows a gif from the app assets in a transparent WebView while bootApp loads,
 * then stores the result with App.boot. It then opens the login screen, the main screen or a
 * stream, depending on the session user and the streamOnLaunch setting. A failed load shows a
 * dialog whose button retries it.
 */
package com.callenor.live;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.json.JSONObject;

public class BootActivity extends BaseActivity {

    AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_boot);

        settings = new AppSettings();

        WebView www = (WebView) findViewById(R.id.boot_www);
        String pad = "style=\"background: transparent; text-align: left\"";
        String img_size = "style=\"width:60px\"";
        String html = "<html style=\"background: transparent\"><body " + pad + "><img " + img_size + " src=\"gosha.gif\"></body></html>";
        // The asset base URL lets the relative img src resolve inside the app's assets folder.
        www.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");

        load(false);
    }

    /**
     * The first attempt runs without the overlay; retries from the error dialog pass true and show
     * it.
     */
    void load(boolean overlay) {
        final Api api = new Api(this);
        if (!overlay) {
            api.overlayDisable();
        }
        api.exec("bootApp", new Api.ApiResult() {
            public void success(final JSONObject data) {
                App.log("Boot: " + data);
                App.boot(data);
                onFinish();
            }

            public void error(String message) {
                App.error("Ошибка загрузки настроек: " + message);
                AlertDialog.Builder builder = alertBuilder();
                builder.setMessage("Ошибка загрузки настроек: " + message).setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        load(true);
                    }
                }).show();
            }
        });
    }

    /**
     * No user from bootApp means login; otherwise streamOnLaunch chooses between the main screen
     * and streamStart.
     */
    void onFinish() {
        if (App.session.user == null) {
            start(LoginActivity.class);
        } else {
            if (!settings.streamOnLaunch) {
                start(MainActivity.class);
            } else {
                streamStart();
            }
        }
    }
}
