/*
 * App options saved in preferences under the key main.
 */
package com.callenor.live;

class AppSettings extends BaseSettings {

    public boolean streamOnLaunch = false;

    AppSettings() {
        super("main");
        loadSettings();
    }
}
