/*
 * Main screen that shows streams in an embedded Www view once the user is logged in. Which page
 * loads depends on the build flag. Regular builds open the list, and Google Play builds open a
 * page named in the boot settings, with a fallback. It also reveals the streams menu item outside
 * the Google Play build and shows the updates button when an update is reported.
 */
package com.callenor.live;

import android.os.Bundle;

public class MainActivity extends BaseActivity {
    Www www;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        menu();

        www = (Www)findViewById(R.id.streamsWww);
        if (www != null) {
            if (!App.GOOGLEPLAY) {
                www.load("/list/");
            } else {
                String url = App.settings.boot.optString("streamerStartPage");
                // An empty start page setting falls back to "/start".
                if (url.isEmpty()) url = "/start";
                www.load(url);
            }
        }

        // menu is checked for null because the streams item cannot be revealed without it.
        if (!App.GOOGLEPLAY && menu != null) {
            menu.findItem(R.id.streams).setVisible(true);
        }

        updatesShow();
        // A non-null result from updatesCheck means an update is available, so the updates button
        // is shown.
        if (App.updatesCheck() != null) {
            updatesBtnShow(true);
        }
    }

    void onSettingsLoaded() {

    }
}
