/*
 * WebView that loads the site with the app's cookies attached, either as a GET or as a form POST.
 * load() writes a "mobileApp" cookie and the session cookie for App.settings.uri before each
 * request. It turns relative URLs into absolute ones against that base. When setPost has given a
 * form, load() encodes it with the session's "_token" and POSTs it. JavaScript and DOM storage are
 * enabled, and third-party cookies are accepted.
 */
package com.callenor.live;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WwwClient extends WebView {

    /**
     * Static, so the cache is cleared only for the first instance in the process; in DEBUG builds
     * every instance clears it.
     */
    static boolean cacheCleaned = false;
    private HashMap<String, String> post;
    private CookieManager cookieManager = null;

    public WwwClient(Context context)
    {
        super(context);
        init(null, 0);
    }

    public WwwClient(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public WwwClient(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccessFromFileURLs(false);
        this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setDomStorageEnabled(true);


        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(this, true);



        if(!cacheCleaned || App.DEBUG)
        {
            this.clearCache(true);
            cacheCleaned = true;
            App.log("cache cleaned");
        }

    }

    static void clearAllCookies(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    private void setCookie(String name, String val){

        // For example setCookie("a", "b") stores "a=b; path=/" for the whole App.settings.uri
        // site.
        String cookie = name + "=" + val + "; path=/";
        cookieManager.setCookie(App.settings.uri, cookie);
        App.log("Set cookies: " + name + "=" + val);
    }

    public void setPost(HashMap<String, String> post){
        this.post = post;

    }

    public void load(String url)
    {
        setCookie("mobileApp", App.APP_SIGNATURE);
        setCookie(App.session.name, App.session.id);

        HashMap<String, String> extraHeaders = new HashMap<>();
        // URLs not starting with "http" get App.settings.uri prefixed, so "/chat/5" becomes that
        // base plus "/chat/5".
        if( ! App.test(url, "^http.+")) url = App.settings.uri + url;
        App.log("Load www: url " + url + " , session " + App.session.id);
        if(post == null)
        {
            this.loadUrl(url, extraHeaders);
        }else
        {
            // The post map is changed in place, and it stays set after this call, so every later
            // load() POSTs it again.
            if(!App.session.token.isEmpty()) post.put("_token", App.session.token);
            else App.error("token empty");
            String postString = "";
            for (Map.Entry<String, String> entry : post.entrySet()) {
                try {
                    // Values are URL-encoded as UTF-8 and keys are used as given. Each pair ends
                    // with "&", so {a: "x y"} becomes "a=x+y&".
                    postString += entry.getKey() + "=" +
                            URLEncoder.encode(entry.getValue(), "utf-8") + "&";
                } catch (UnsupportedEncodingException e) {
                    App.error(e.getMessage());
                }
            }

            this.postUrl(url, postString.getBytes());
        }
    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The WebView is destroyed on detach, so it cannot be reattached or reused afterwards.
        this.destroy();

        App.error("onDetachedFromWindow");
    }
}
