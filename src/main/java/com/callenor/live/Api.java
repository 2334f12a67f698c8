/*
 * Sends form-encoded POST requests to the server's API and hands the parsed JSON back through an
 * ApiResult callback on the UI thread. A caller builds an instance with an activity and may fill
 * fields with set or setPost. It may also set a title or disable the overlay, then calls exec with
 * an endpoint path. All instances share one persistent cookie jar, created by the first
 * constructor call, so cookies and the session id read from them carry across requests. When the
 * server reports an expired token, exec runs bootApp on a fresh instance to get a new token and
 * then repeats the original request.
 */
package com.callenor.live;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {

    /**
     * Form fields sent by exec. exec puts the session token into this same map, so the token entry
     * stays here for any later exec on this instance.
     */
    private Map<String, String> post = new HashMap<>();
    private String urlApi = "";
    private OkHttpClient client;
    private BaseActivity activity = null;
    private String overlayTitle = "";
    /**
     * Holds the "res" object of the last parsed response; it is null when the response lacks that
     * key, and that null is what success then receives.
     */
    private JSONObject result = null;
    private boolean overlay_show = true;
    /**
     * Set by exec before setCookie runs, because setCookie takes the cookie domain from its host.
     */
    URI currentUrl;

    static int maxTokenRefreshRedirect = 3,
               tokenRefreshRedirect = 0;
    /**
     * Created once, by the first Api constructor, and reused by every later client;
     * clearAllCookies empties it.
     */
    static ClearableCookieJar cookieJar;
    /**
     * In-memory cookie set behind cookieJar; cookiesProcess, printCookies and setCookie read or
     * add to it directly, and each returns early while it is null, that is before any Api has been
     * built.
     */
    static SetCookieCache cookieStoreCache;
    static SharedPrefsCookiePersistor cookieStore;
    private static CookieManager cookieManager;
    private static PersistentCookieStore myCookieStore;


    /**
     * Each instance gets its own OkHttpClient but all share the static cookie jar; a connection
     * not set up within 6 seconds fails through onFailure.
     */
    Api(BaseActivity context) {
        activity = context;

        if (cookieJar == null) {
            cookieStoreCache = new SetCookieCache();
            // Uses the application context, so the shared jar does not keep the activity that
            // happened to create it.
            cookieStore = new SharedPrefsCookiePersistor(activity.getApplicationContext());
            cookieJar = new PersistentCookieJar(cookieStoreCache, cookieStore);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(cookieJar);
        builder.connectTimeout(6, TimeUnit.SECONDS);
        client = builder.build();

    }

    /**
     * Empties both the in-memory cache and the persisted cookies; does nothing if no Api has been
     * built yet.
     */
    static void clearAllCookies() {
        if (Api.cookieJar != null) {
            Api.cookieJar.clear();
        }
    }

    /**
     * Copies the value of the cookie named session.name into App.session.id after each response,
     * logging the old and new ids only when they differ; if several such cookies exist, the last
     * one iterated wins.
     */
    private static void cookiesProcess() {
        if (Api.cookieStoreCache == null) {
            return;
        }

        for (Cookie cook : Api.cookieStoreCache) {

            if (cook.name().equals(App.session.name)) {
                if (!App.session.id.equals(cook.value())) {
                    App.info("old session: " + App.session.id);
                    App.info("new session: " + cook.value());
                    App.session.id = cook.value();
                }
            }

        }
    }

    void overlayDisable() {
        this.overlay_show = false;
    }

    void setTitle(String title) {
        this.overlayTitle = title;
    }

    /**
     * Callbacks exec delivers: success or error, each followed by finish, on the UI thread, and
     * resession after a token refresh has re-sent the request. In the expired-token path, finish
     * comes alone, without success or error. exec does not call progress.
     */
    interface ApiResultInterface {
        void success(JSONObject data);
        void error(String message);
        void progress(long sent, long total);
        void finish();
        void resession();
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    static class ApiResult implements ApiResultInterface {
        public void success(JSONObject data) {}
        public void error(String message) {}
        public void progress(long sent, long total) {}
        public void finish() {}
        public void resession() {}
    }

    void abort() {
    }

    /**
     * Logs every cookie in the shared cache; a failure on one cookie is logged and the loop goes
     * on to the next.
     */
    private void printCookies() {

        if (Api.cookieStoreCache == null) {
            return;
        }

        Iterator<Cookie> iterator = Api.cookieStoreCache.iterator();
        while (iterator.hasNext()) {

            try {
                Cookie cook = iterator.next();
                App.log("cookie: %s=%s", cook.name(), cook.value());
            } catch (Exception e) {
                App.error(e);
            }

        }
    }

    /**
     * Builds a cookie for currentUrl's host with OkHttp's default path and puts it straight into
     * the in-memory cache, not the persisted store. currentUrl must already be set.
     */
    private void setCookie(String name, String value) {

        if (Api.cookieStoreCache == null) {
            return;
        }

        Collection<Cookie> list = new ArrayList<>();

        Cookie cookie = new Cookie.Builder()
                .name(name)
                .value(value)
                .domain(currentUrl.getHost())
                .build();

        App.log("set cookie api: " + cookie.toString());

        list.add(cookie);
        Api.cookieStoreCache.addAll(list);
    }

    void exec(String url, final ApiResult handler) {

        overlay(true);

        urlApi = App.settings.uri + "/api";

        urlApi = urlApi + "/" + url;

        currentUrl = URI.create(urlApi);

        App.info("API request start:" + urlApi);

        Request.Builder reqBuilder;

        // set app device sign
        setCookie("mobileApp", App.APP_SIGNATURE);

        // add tokens
        Map<String, String> data = this.post;

        // Only a non-empty token is sent; App.boot stores an empty string when bootApp returns
        // none, so such a session posts without the token field.
        if (!App.session.token.isEmpty()) {
            App.log("add token to post");
            data.put(App.session.tokenName, App.session.token);
        }

        App.log("Request cookies:");
        printCookies();

        // setting post data
        App.log("Request post data: %s", data);
        // Fields go out in the map's iteration order, which for a HashMap is unspecified.
        FormBody.Builder fb = new FormBody.Builder();
        for (Map.Entry<String, String> set : data.entrySet()) {
            fb.add(set.getKey(), set.getValue());
        }


        reqBuilder = new Request.Builder().url(urlApi).post(fb.build());

        // basic auth
        if (!App.settings.auth.isEmpty()) {
            String[] autharr = App.settings.auth.split(":", 2);
        }

        // The User-Agent carries the device and app version string built in App.deviceInfo.
        reqBuilder.addHeader("X-Requested-With", "XMLHttpRequest");
        reqBuilder.addHeader("User-Agent", App.USER_AGENT);

        try {
            // enqueue runs the call on an OkHttp worker thread, so both callback methods below run
            // off the UI thread; results reach the handler through runOnUiThread in onSuccess and
            // onError.
            client.newCall(reqBuilder.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, final Response response) {

                    App.log("Api request finish");

                    App.log("Response headers:");
                    App.log("=========");

                    for (int i = 0; i < response.headers().size(); i++) {
                        App.log("Header: %s=%s", response.headers().name(i), response.headers().value(i));
                    }
                    App.log("=========");
                    App.log("Response cookies saved to storage:");

                    App.log("=========");
                    printCookies();
                    App.log("=========");

                    // Runs after the jar has stored this response's Set-Cookie headers, so a
                    // session cookie renewed by the server updates App.session.id before the
                    // handler sees the result.
                    Api.cookiesProcess();

                    // Any status other than exactly 200, including 201 or 204, takes the error
                    // path with the code appended to the message.
                    if (response.code() != 200) {
                        // Request not successful
                        onError(handler, "Ошибка запроса, code: " + response.code());
                        App.error("error response, code: " + response.code());
                        response.close();
                        return;
                    }


                    try {
                        ResponseBody body = response.body();

                        if (body == null) {
                            onError(handler, "Получен пустой ответ от сервера");
                            App.error("response body is null");
                            return;
                        }

                        // string() reads the whole body into memory and closes it.
                        String rawResponse = body.string();

                        App.log("Response raw: " + rawResponse);

                        // A body that is not a JSON object throws here and is reported by the
                        // catch below with the parser's message.
                        JSONObject jsonObj = new JSONObject(rawResponse);

                        // basic json response checks
                        App.info("Response json");
                        App.log(jsonObj);

                        JSONArray err = jsonObj.optJSONArray("errors");
                        result = jsonObj.optJSONObject("res");
                        JSONObject meta = jsonObj.optJSONObject("meta");
                        boolean isTokenExpire = meta != null && meta.optBoolean("token_expire");

                        // optString turns a boolean false into "false", so both forms take the
                        // error path; a missing key yields an empty string, which is not "false"
                        // and so goes on as a success.
                        String res = jsonObj.optString("success");
                        if (res == null || res.equals("false")) {

                            // Errors
                            App.error(err);
                            String msgErr = "Неизвестная ошибка";

                            // Without an "errors" array the generic message set above is kept.
                            if (err != null) {
                                msgErr = err.join("\n");
                            }

                            if (isTokenExpire) {
                                // The counter is static and shared by all instances. With a
                                // maximum of 3, counts 0 to 3 are allowed, which gives four
                                // refreshes in a row before the limit. It is reset by an
                                // ordinary error at the reset below, and by the success of any
                                // request but the refresh's own bootApp.
                                if (tokenRefreshRedirect <= maxTokenRefreshRedirect) {
                                    App.log("isTokenExpire, boot: " + tokenRefreshRedirect);

                                    // The refresh runs on a new instance with the overlay off, so
                                    // its own onFinish leaves this request's overlay alone; this
                                    // instance's overlay is hidden by the onFinish below.
                                    Api api = new Api(activity);
                                    api.overlayDisable();
                                    api.exec("bootApp", new ApiResult() {
                                        @Override
                                        public void success(final JSONObject data) {
                                            App.boot(data);
                                            // Repeats the original request on this instance with
                                            // the same handler after App.boot has stored the new
                                            // token, which exec then adds to the fields; resession
                                            // is called right after the repeat is queued, before
                                            // its result arrives.
                                            exec(url, handler);
                                            handler.resession();
                                        }

                                        @Override
                                        public void error(String message) {
                                            activity.alert(message);
                                        }
                                    });

                                    // The count rises as soon as the refresh is queued, before its
                                    // result is known.
                                    tokenRefreshRedirect = tokenRefreshRedirect + 1;

                                    // The caller's handler gets finish now; the later success or
                                    // error comes from the repeated request, which calls finish
                                    // again.
                                    onFinish(handler);
                                    return;
                                } else {
                                    App.error("token redirect limit exceeded");
                                    onError(handler, "Превышен лимит обновлений токена");
                                    return;
                                }
                            }

                            tokenRefreshRedirect = 0;
                            onError(handler, msgErr);
                            return;
                        }



                        if (!url.equals("bootApp")) {
                            tokenRefreshRedirect = 0;
                        }

                        onSuccess(handler, result);

                    } catch (Exception e) {
                        // read or JSON parse error
                        App.error(e);
                        onError(handler, "Ошибка запроса: " + e.getMessage());
                        return;
                    }
                }

                // Network-level failures, such as a refused connection or the 6-second connect
                // timeout, arrive here; onError appends the exception's message.
                @Override
                public void onFailure(Call call, IOException e) {
                    // Error
                    onError(handler, "Ошибка сети", e);
                }
            });

        } catch (Exception e) {
            onError(handler, "Ошибка запроса: " + e.getMessage());
        }
    }

    /**
     * On the UI thread: success first, then finish, which also hides the overlay.
     */
    private void onSuccess(final ApiResult handler, final JSONObject result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.success(result);
                onFinish(handler);
            }
        });
    }

    /**
     * Logs the error, then passes message + ": " + t's message to the handler when t is given. For
     * example, a timeout with message "timeout" becomes "<message>: timeout". finish follows on
     * the UI thread.
     */
    private void onError(final ApiResult handler, final String message, Throwable t) {

        App.error("Api connection error");

        final String errorMess = message + (t != null ? ": " + t.getMessage() : "");

        App.error(errorMess);

        if (t != null) {
            App.error(t);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.error(errorMess);
                onFinish(handler);
            }
        });
    }

    private void onError(final ApiResult handler, final String message) {
        onError(handler, message, null);
    }

    /**
     * Ends one request for the handler: its finish callback, then hiding the overlay.
     */
    private void onFinish(final ApiResult handler) {
        handler.finish();
        overlay(false);
    }

    /**
     * Does nothing on an instance where overlayDisable was called. Otherwise it asks the activity
     * to show or hide its overlay with the title from setTitle, so setTitle must come before exec.
     */
    private void overlay(Boolean show) {

        if (!overlay_show) {
            return;
        }

        if (activity != null) {
            activity.overlay(show, overlayTitle);
        }
        else {
            App.error("No activity");
        }
    }

    /**
     * Adds or replaces one form field; call before exec.
     */
    public void set(String key, String value) {
        this.post.put(key, value);
    }

    /**
     * Replaces the whole field map with the caller's map, so exec writes the token into that same
     * map.
     */
    public void setPost(HashMap post) {
        this.post = post;
    }
}
