/*
 * Application class holding the app-wide static state the other classes use: server settings, the
 * session, device and version strings, shared preferences, the activity last started, and a log
 * buffer. The constructor creates settings and session before onCreate. onCreate then fills the
 * device and version fields and opens the preferences, and the static preference helpers only work
 * after that. bootApp data arrives through boot, which stores the token and user that Api and
 * BootActivity read. Every log call goes through _log, which writes to logcat and appends to
 * logData.
 */
package com.callenor.live;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class App extends Application
     implements Application.ActivityLifecycleCallbacks {

    private final static String TAG = "app-core";

    /**
     * Text copy of logged messages returned by getDebugData; _log caps its growth.
     */
    public static String logData = "";

    /**
     * Last BaseActivity to reach onActivityStarted; other activity types leave it unchanged.
     */
    public static BaseActivity currentActivity;

    /**
     * True only for the debug build type; it chooses the server domain in Settings and the value
     * of APP_CODE.
     */
    public static final Boolean DEBUG = BuildConfig.BUILD_TYPE.equals("debug");

    public static Settings settings;
    public static Session session;
    private static JSONObject lastVersion;

    private static String APP_PREFERENCES = "app_preferences";
    static SharedPreferences preferences;

    public static String DEVICE_ARCH = System.getProperty("os.arch");
    public static String DEVICE_ANDROID_VER = android.os.Build.VERSION.RELEASE;
    public static String DEVICE_ABI = "";
    public static String DEVICE_MANUFACTURER = android.os.Build.MANUFACTURER;
    public static String DEVICE_MODEL = android.os.Build.MODEL;
    public static int DEVICE_WIDTH = 0,
                     DEVICE_HEIGHT = 0;

    public static String VARIANT = BuildConfig.FLAVOR,

                         APP_NAME = "Streamapp.example",
                         APP_VERSION = "unknown",
                         APP_SIGNATURE = "unknown",
                         USER_AGENT = "android app device unknown";

    /**
     * True only for the flavor named streamer; VARIANT must be initialised above it, as static
     * fields initialise in textual order.
     */
    public static boolean GOOGLEPLAY = App.VARIANT.equals("streamer");

    public static String APP_CODE = !DEBUG ? "callenor" : "callenor_dev";

    /**
     * Creates settings and session when the application object is built, before onCreate, so they
     * exist for any activity; both are inner classes and need this App instance.
     */
    public App() {
        settings = new Settings();
        session = new Session();
    }

    public void onCreate() {
        super.onCreate();

        // Lets the callbacks below track currentActivity and log each activity state change.
        registerActivityLifecycleCallbacks(this);

        deviceInfo();

        // settings load
        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // preferences must be set here before any putSetting, getSetting or BaseSettings use,
        // since those helpers read it directly.
        log("All app settings: " + preferences.getAll().toString());

    }

    private void deviceInfo() {

        // Filled first, because the user agent below carries it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Joins the ABIs with a trailing space, so two ABIs a and b give "a b ".
            for (int i=0; i<Build.SUPPORTED_ABIS.length; i++) {
                App.DEVICE_ABI += Build.SUPPORTED_ABIS[i] + " ";
            }
        }
        else {
            App.DEVICE_ABI = Build.CPU_ABI;
        }

        PackageInfo pInfo;
        // If the package lookup fails, APP_VERSION, APP_SIGNATURE and USER_AGENT keep their
        // "unknown" defaults.
        try {

            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            Date myDate = new Date(pInfo.lastUpdateTime);
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            App.APP_VERSION = pInfo.versionName + "/" + pInfo.versionCode;
            // APP_SIGNATURE is sent by Api as the mobileApp cookie, and USER_AGENT as each
            // request's User-Agent header.
            App.APP_SIGNATURE = "com.callenor.player/" + VARIANT + "/" + pInfo.versionCode + "/" + pInfo.versionName;
            App.USER_AGENT = "Android app: " + DEVICE_ARCH + "/" + DEVICE_ABI + " " + DEVICE_MANUFACTURER + "/" + DEVICE_MODEL + ", android ver: " + DEVICE_ANDROID_VER + ", app ver: " + APP_VERSION;

        } catch (PackageManager.NameNotFoundException e) {
            error(e.toString());
        }


        // A failure here only leaves the width and height at 0.
        try {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            App.DEVICE_WIDTH = size.x;
            App.DEVICE_HEIGHT = size.y;

        } catch (Exception e) {
            error(e);
        }

        log("Application create");
        log("DEBUG: " + (DEBUG ? "ON" : "OFF"));
        log("ABI: " + DEVICE_ARCH + "/" + DEVICE_ABI);
        log("DEVICE: " + DEVICE_MANUFACTURER + "/" + DEVICE_MODEL);
        log("DEVICE SIZE: " + DEVICE_WIDTH + "x" + DEVICE_HEIGHT);
        log("ANDROID_VER: " + DEVICE_ANDROID_VER);
        log("APP_VERSION: " + APP_VERSION);
        log("USER_AGENT: " + USER_AGENT);

    }

    static void activityState(Activity a, String state) {
        log("Activity state change " + a.toString() + ": " + state);
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
        activityState(a, "created");
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (a instanceof BaseActivity) {
            currentActivity = (BaseActivity) a;
        }
        activityState(a, "started");

    }

    @Override
    public void onActivityResumed(Activity a) {
        activityState(a, "resumed");

    }

    @Override
    public void onActivityPaused(Activity a) {
        activityState(a, "paused");

    }

    @Override
    public void onActivityStopped(Activity a) {
        activityState(a, "stopped");

    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
        activityState(a, "saveInstance");
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        activityState(a, "destroyed");
    }

    // == Debugging

    private static void _log(Object m, String type) {

        // An exception gets its stack appended and goes to printStackTrace instead of logcat. Any
        // other value is turned into text, pretty-printed by Gson when it starts with "{", and
        // logged by type: error level, verbose level for info, or debug level otherwise.
        Exception exception = null;

        if (m instanceof Exception) {
            exception = (Exception) m;
        }

        // String.valueOf turns a null message into "null" instead of failing.
        String mes = String.valueOf(m);

        if (exception != null) {
            mes = mes + "\nStack exception: \n" + Utils.exceptionToString(exception);
        }

        if (exception == null) {

            if (mes.startsWith("{")) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonElement el = parser.parse(mes);
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    mes = gson.toJson(el);
                } catch (Exception e) {
                    // Reports a parse failure as an exception, which takes the exception path and
                    // so cannot recurse back into parsing.
                    error(e);
                }
            }

            if (type.equals("error")) {
                android.util.Log.e(TAG, mes);
            }
            else if (type.equals("info")) {
                android.util.Log.v(TAG, mes);
            }
            else {
                android.util.Log.d(TAG, mes);
            }

        } else {
            exception.printStackTrace();
        }

        // The limit is checked before appending, so the buffer may end one message past 102400
        // characters; after that nothing more is kept.
        if (logData.length() < 1024 * 100) {
            App.logData = logData + mes + "\n";
        }
    }

    /**
     * A call with a single String argument binds to this overload, not the format one, because
     * Java picks non-varargs matches first; so a message containing % is logged as is.
     */
    static void log(Object m) {
        _log(m, "");
    }

    static void info(Object m) { _log(m, "info"); }

    /**
     * A bad pattern or an argument mismatch is logged as the exception instead of the message.
     */
    static void log(String fm, Object ... fa) {
        try {
            String m = String.format(fm, fa);
            _log(m, "");
        } catch (Exception e) {
            log(e);
        }
    }

    static void error(Object m) {
        _log(m, "error");
    }

    /**
     * Same as the format log above, but at error level.
     */
    static void error(String fm, Object ... fa) {
        try {
            String m = String.format(fm, fa);
            _log(m, "error");
        } catch (Exception e) {
            log(e);
        }
    }

    // == Helpers

    public static Boolean test(String text, String pattern) {
        // Case-insensitive match of the whole text, not a substring: test("ABC", "abc") is true,
        // test("xabc", "abc") is false.
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        return m.matches();
    }

    // == Settings

    public class Session {
        /**
         * Kept in step with the cookie named name by Api.cookiesProcess.
         */
        public String id = "";
        public String name = "callenor";
        /**
         * Set by boot from bootApp; Api posts it under tokenName while it is non-empty.
         */
        public String token = "";
        public String tokenName = "_token";
        public JSONObject user = null;
        /**
         * Clears the id, user and token but keeps the cookie and token field names.
         */
        void logout() {
            id = "";
            user = null;
            token = "";
        }
    }

    public class Settings {
        public String domain = DEBUG ? "www.streamapp.example" : "streamapp.example",
                      proto = "https",
                      port;
        public String uri;
        public String auth;
        /**
         * Holds the "config" object from bootApp; boot sets it to null when that key is missing.
         */
        JSONObject boot;

        public Settings() {
            port = "";
            // With port set to the empty string just above, uri is proto + "://" + domain with no
            // port suffix; Api appends "/api/" and the endpoint to it.
            uri = proto + "://" + domain + ((port == "80" || port == "" || port == "443" ? "":  ":" + port));
            auth = "";

            boot = new JSONObject();
        }

    }

    /**
     * commit writes synchronously and returns false on failure, which is only logged.
     */
    public static void putSetting(String key, String val) {
        boolean res = App.preferences.edit().putString(key, val).commit();
        if (!res) {
            error("settings save fail");
        }
    }
    public static void putSettings(String key, JSONObject val) {
        log("settings save: key: %s, values: %s", key, val.toString());
        boolean res = App.preferences.edit().putString(key, val.toString()).commit();
        if (!res) {
            error("settings save json fail");
        }
    }
    /**
     * apply clears asynchronously and reports no failure.
     */
    static void cleanSettings() {
        App.preferences.edit().clear().apply();
    }

    /**
     * Returns null for a missing key.
     */
    public static String getSetting(String key) {
        return App.preferences.getString(key, null);
    }

    /**
     * Never returns null: a missing, empty or unparsable value gives an empty JSONObject, which
     * BaseSettings relies on when it iterates the keys.
     */
    public static JSONObject getSettings(String key) {
        JSONObject result = new JSONObject();
        String valStr = App.preferences.getString(key, null);
        if (valStr != null && !valStr.isEmpty()) {
            try {
                result = new JSONObject(valStr);
            } catch (Exception e) {
                error(e);
            }
        }
        return result;
    }

    static String getDebugData() {
        return logData;
    }

    /**
     * Copies the bootApp result into static state. Missing keys give null for config, last_version
     * and user, and an empty token, which Api then leaves out of requests.
     */
    static void boot(JSONObject data) {

        settings.boot = data.optJSONObject("config");
        lastVersion = data.optJSONObject("last_version");
        session.token = data.optString("token");
        session.user = data.optJSONObject("user");

        if (session.user != null) {
            info("User logged!");
        }

    }

    /**
     * Returns the last_version object only when its new flag is true, otherwise null.
     */
    static JSONObject updatesCheck() {

        if (lastVersion != null && lastVersion.optBoolean("new", false)) {
            return lastVersion;
        }

        return null;

    }
}
