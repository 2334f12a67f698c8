/*
 * Wraps a WebView (WwwClient) in a FrameLayout with a centred progress spinner and connects the
 * loaded site to the hosting BaseActivity. Pages call the injected
 * LvMobileAppInterface.receiver(name, json), and JSHandler looks the name up in jsMessages, which
 * onJs fills. The registered handlers update App.session or call activity methods, and "wsMessage"
 * is passed on to the WsHandler list built by onWs. Link navigations go through client.urlHandle,
 * which keeps allowed paths in the WebView, opens chat rooms natively and offers other links to an
 * outside viewer. File inputs get a camera-or-gallery chooser whose result callback is parked on
 * the activity.
 */
package com.callenor.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class Www extends FrameLayout {
    private String url;
    private WwwClient wwwClient;
    private HashMap<String, String> post;
    /**
     * One handler per message name; registering the same name again through onJs replaces the
     * earlier handler.
     */
    private HashMap<String, Www.JSMess> jsMessages = new HashMap<String, Www.JSMess>();
    /**
     * Unlike jsMessages this is a list, so several handlers may share one event name, and all of
     * them run in the order they were added.
     */
    private List<Www.WsHandler> wsHandlers = new ArrayList<Www.WsHandler>();
    private ProgressBar progressBar = null;
    private BaseActivity context;
    /**
     * Set only while the session id is empty (see onSession), and run on every later "setSession"
     * message from the page.
     */
    private Event onSessionListener;


    public Www(Context context)
    {
        super(context);
        init(null, 0);
    }

    public Www(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public Www(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        // The view must be hosted by a BaseActivity: the cast fails for any other Context, and the
        // handlers below rely on its methods and fields.
        this.context = (BaseActivity)this.getContext();
        if(attrs != null)
        {
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.Www, defStyle, 0);

            // The start URL can come only from the XML attribute; views built in code get it later
            // through load().
            this.url = typedArray.getString(R.styleable.Www_url);
            typedArray.recycle();
        }

        wwwClient = new WwwClient(context);


        // Inflated without a parent, so the layout params are set by hand: 400x400 pixels, centred
        // over the page.
        progressBar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.progress_bar_circle, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(400, 400);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(GONE);



        // The order of addView matters: the progress bar is added last, so it draws on top of the
        // WebView.
        this.addView(wwwClient);
        this.addView(progressBar);

        // The interface is attached before any load, so the first page can already call
        // LvMobileAppInterface.receiver.
        wwwClient.addJavascriptInterface(new JSHandler(), "LvMobileAppInterface");
        wwwClient.setWebViewClient(new client());
        wwwClient.setWebChromeClient(new clientChrome());



        // Handlers are registered before the URL load at the end of init, so messages from the
        // first page find them.
        onJs("setSession", new JSMess() {
            void mess(JSONObject response){
                App.log("new session: " + response);
                if(onSessionListener != null) onSessionListener.run();
            }
        });



        onJs("user", new JSMess() {
            void mess(JSONObject response){
                // @JavascriptInterface methods run on a WebView background thread, so only the
                // session field is set here, and the activity callback is posted to the UI thread.
                App.session.user = response;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.onLogin();
                    }
                });

            }
        });

        onJs("logout", new JSMess() {
            void mess(JSONObject response){
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.onLogout();
                    }
                });
            }
        });


        onJs("streamStart", new JSMess() {
            @Override
            void mess(JSONObject response) {
                // Unlike "user" and "logout", this runs on the same thread that delivered the
                // JavaScript message.
                context.streamStart();
            }
        });

        onJs("wsMessage", new JSMess() {
            @Override
            void mess(JSONObject response) {
                // optString gives "" when "mess" is missing, and data is null when "response" is
                // absent or not an object. Each matching handler still gets that null.
                String event = response.optString("mess");
                JSONObject data = response.optJSONObject("response");

                for(Www.WsHandler handler : wsHandlers){
                    if(handler.mess.equals(event)){
                        handler.handler.mess(data);
                    }
                }
            }
        });


        App.log("URL load: " + url);
        // A null or empty attribute URL leaves the WebView blank until load() is called.
        if(url != null && !url.isEmpty()) wwwClient.load(url);


    }


    /**
     * true dims the page to 20% opacity and shows the spinner. false restores it. onPageStarted
     * turns this on, and onPageFinished and errorHandler turn it off.
     */
    private void overlay(boolean val){
        if(val)
        {
            wwwClient.setAlpha(0.2f);
            progressBar.setVisibility(VISIBLE);
        }
        else
        {
            wwwClient.setAlpha(1f);
            progressBar.setVisibility(GONE);
        }

    }

    private File createImageFile() throws IOException {
        // File.createTempFile appends random characters after the prefix APP_CODE_yyyyMMdd_HHmmss.
        // Two photos taken in the same second therefore still get distinct .jpg files in the app's
        // internal files directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = File.createTempFile(
                App.APP_CODE + "_" + timeStamp,
                ".jpg",
                context.getFilesDir()
        );

        return file;

    }


    protected class JSHandler{
        @Override
        public String toString(){return "injectedObject";}
        @JavascriptInterface
        public void receiver(String mess, String params) {
            try {
                App.log("javascript mess received: %s, with params: %s", mess, params);
                JSONObject json = null;
                try{
                    // Params that are not valid JSON are logged, and the handler still runs with a
                    // null object.
                    json = new JSONObject(params);
                }catch (Exception e){
                    App.error(e);
                }

                // Names with no registered handler are silently ignored.
                Www.JSMess jsMess = jsMessages.get(mess);
                if(jsMess != null) jsMess.mess(json);

            }
            catch (Exception e){
                App.error(e);
            }
        }
    }

    private class clientChrome extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            App.log("openFileChooser");

        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

            App.log("openFileChooser");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {

            App.log("openFileChooser");

        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams)
        {
            App.log("openFileChooser!!!");
            // Double check that we don't have any existing callbacks
            if (context.mFilePathCallback != null) {
                context.mFilePathCallback.onReceiveValue(null);
            }
            context.mFilePathCallback = filePathCallback;

            Intent intent = null;



            {
                // A camera intent is offered only if some activity can handle it and an output
                // file could be created; otherwise intent ends up null.
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    App.log("Create the File where the photo should go");

                    try{
                        photoFile = createImageFile();
                    }catch (Exception ex){
                        App.error(ex);
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        context.mCameraPhotoPath = photoFile.getAbsolutePath();
                        // The FileProvider authority is the package name plus ".provider", and it
                        // must match the provider the app declares. The camera writes to this URI,
                        // and mCameraPhotoPath/Uri keep it for reading the result back.
                        context.mCameraPhotoUri = FileProvider.getUriForFile(context,
                                context.getApplicationContext().getPackageName() + ".provider",
                                photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, context.mCameraPhotoUri);
                        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        App.log("file created: " + context.mCameraPhotoPath);
                    }
                    else{
                        // Without an output file the camera option is dropped, and the chooser
                        // offers only the gallery picker.
                        intent = null;
                    }

                }

            }



            // The gallery picker is the chooser's main intent. The camera, when available, is
            // added as an extra initial choice.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            ArrayList<Intent> list = new ArrayList<>();
            if(intent != null) list.add(intent);

            // Create array of extra intents
            Intent[] extraIntents = list.toArray(new Intent[] {});

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

            try{
                // The picked or captured image is delivered through the activity's result for
                // FILECHOOSER_RESULTCODE, which must answer and clear mFilePathCallback.
                context.startActivityForResult(
                        chooserIntent,
                        BaseActivity.FILECHOOSER_RESULTCODE);
            }
            catch (Exception e){
                App.error(e);
                // If the chooser cannot start, the page's callback is answered with null at once
                // and cleared, so the file input is not left waiting.
                context.mFilePathCallback.onReceiveValue(null);
                context.mFilePathCallback = null;
                context.alert("Ошибка выбора файла: " + e.getMessage());
            }

            // Returning true tells WebView this code now owns filePathCallback, including on the
            // error path above.
            return true;
        }


        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // WebView reports progress as 0 to 100.
            progressBar.setProgress(progress);
        }

    }

    private class client extends WebViewClient {


        /**
         * Returns true when the app handles the URL itself, so the WebView does not load it, and
         * false to let the WebView navigate. A null URL is swallowed.
         */
        private boolean urlHandle(String url)
        {
            App.log("urlHandle: " + url);
            if(url == null) return true;
            Uri uri = Uri.parse(url);
            JSONArray urlsAcceptByClick = null;
            if(App.settings.boot != null) urlsAcceptByClick = App.settings.boot.optJSONArray("urlsAcceptByClick");

            // A path such as "/chat/abc" opens room "abc" natively. The chat check comes before
            // the allow-list, so chat links never load in the WebView.
            Matcher m = Utils.match(uri.getPath(), "^/chat/(.+)");
            if(m != null)
            {
                context.openRoom(m.group(1));
                return true;
            }


            else if(urlsAcceptByClick != null)
            {
                // Each entry of the boot setting "urlsAcceptByClick" is tried first as an exact
                // path and then as an App.test pattern. The first hit keeps navigation inside the
                // WebView, and a pattern that throws is logged and skipped.
                for(int i=0; i<urlsAcceptByClick.length(); i++)
                {
                    String s = urlsAcceptByClick.optString(i);
                    App.log("urlAccept: " + s);
                    if( s.equals(uri.getPath()))
                    {
                        App.log("accept by  equals");
                        return false;
                    }

                    try{
                        if(App.test(uri.getPath(), s)){
                            App.log("accept by  regexp");
                            return false;
                        }
                    }catch (Exception e)
                    {
                        App.error(e);
                    }
                }


            }

            // Any other URL stays out of the WebView. Outside the "streamer" variant the user
            // confirms, then the link opens in an external ACTION_VIEW app; in "streamer" only an
            // alert is shown.
            if(!App.VARIANT.equals("streamer")) context.confirm(context.getString(R.string.external_link_confirm) + "\n" + url, new Event() {
                @Override
                void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });
            else context.alert("Данная функция доступна только через сайт");
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean isRedirect = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isRedirect = request.isRedirect();

            WebView.HitTestResult hr = view.getHitTestResult();
            int hitTestResultType = hr.getType();
            App.log("url override type: " + hitTestResultType);
            App.log("url override type extra: " + view.getHitTestResult().getExtra());


            // Hit types UNKNOWN_TYPE and EDIT_TEXT_TYPE mean the last touch was not on a link.
            // Such navigations load in the WebView without the urlHandle checks; only link taps
            // are filtered.
            if(hitTestResultType == WebView.HitTestResult.UNKNOWN_TYPE || hitTestResultType == WebView.HitTestResult.EDIT_TEXT_TYPE ) return false;

            return urlHandle(request.getUrl().toString());


        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Older platforms call this String overload, which always applies the urlHandle rules
            // because no hit-test filter is used here.
            return urlHandle(url);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            overlay(true);
            App.log("www page started: " + url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Logs the cookies WebView now holds for the page, to follow the session cookie set by
            // WwwClient.load.
            App.log("session " + App.session.name + ": " + CookieManager.getInstance().getCookie(url));
            overlay(false);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(view, req, rerr);
            // Both error callbacks build a text for errorHandler. The details are appended only on
            // API 23 and up.
            String error = "Error: " + req.getUrl();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                error += ", desc: " + rerr.getDescription() + ", code: " + rerr.getErrorCode();
            }

            errorHandler(error);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            String error = "Error http: " + request.getUrl();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                error += ", data: " + errorResponse.getData() + ", status code: " + errorResponse.getStatusCode();
            }

            errorHandler(error);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling runs first, and the error is then only logged and
            // the overlay cleared.
            super.onReceivedSslError(view, handler, error);
            String errorText = "Error ssl: " + error.toString();
            errorHandler(errorText);

        }
    }


    /**
     * mess has an empty default body, so subclasses override only the method they need.
     */
    abstract static class JSMess{
        void mess(JSONObject response){};
    }

    abstract static class WSMess{
        void mess(JSONObject response){};
    }



    /**
     * Clears the overlay so a failed resource does not leave the page dimmed behind the spinner.
     */
    void errorHandler(String error){
        App.error("Error www: " + error);
        overlay(false);
    }

    /**
     * The form is kept by WwwClient and used by its later load() calls.
     */
    public void setPost(HashMap<String, String> post){
        wwwClient.setPost(post);
    }

    public void load(String url)
    {
        wwwClient.load(url);
    }

    protected void onWs(String mess, WSMess handler){
        WsHandler wsHandler = new WsHandler();
        wsHandler.mess = mess;
        wsHandler.handler = handler;
        wsHandlers.add(wsHandler);
    }

    protected void onJs(String mess, JSMess jsMess){
        jsMessages.put(mess, jsMess);
    }

    /**
     * With no session id yet, the listener is stored (replacing any earlier one) and runs when the
     * page sends "setSession". Otherwise it runs immediately on the caller's thread.
     */
    void onSession(Event onSessionListener){
        if(App.session.id.isEmpty()) this.onSessionListener = onSessionListener;
        else onSessionListener.run();
    }

    static void clearAllCookies(){
        WwwClient.clearAllCookies();
    }



    static class WsHandler{
        public String mess;
        public WSMess handler;
    }

}
