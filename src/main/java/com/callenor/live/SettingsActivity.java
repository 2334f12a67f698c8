/*
 * Shows the streamOnLaunch checkbox from a freshly loaded AppSettings. Each change is written back
 * immediately, so leaving the screen needs no separate save.
 */
package com.callenor.live;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingsActivity extends BaseActivity {

    AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        toolbar();

        settings = new AppSettings();

        CheckBox streamOnLaunch = (CheckBox) findViewById(R.id.streamOnLaunch);
        // The stored value is applied before the listener is attached, so showing it does not
        // trigger a save.
        streamOnLaunch.setChecked(settings.streamOnLaunch);
        streamOnLaunch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.streamOnLaunch = isChecked;
                settings.save();
            }
        });
    }
}
