/*
 * Shared base for the app's screens. It wires the common toolbar, navigation drawer and buttons,
 * shows alert, confirm and progress dialogs, and navigates by finishing the current activity
 * before starting the next one with string extras. Login state is read from App.session.user, and
 * both setContentView and menu() call onLogin, so the stream button and drawer header reflect the
 * user whichever of them runs last. It also answers WebView file-chooser requests in
 * onActivityResult. Updates are handled by streaming a downloaded APK into a PackageInstaller
 * session on a background task, then acting on the installer status that arrives through
 * onNewIntent.
 */
package com.callenor.live;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity
    implements  NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Static counter raised on every onCreate of any subclass and never reset here, so it counts
     * creations over the whole process.
     */
    static int createdCount = 0;
    /**
     * Set by toolbar(); stays null until that runs or when the layout has no R.id.toolbar view.
     */
    protected Toolbar toolbar = null;
    /**
     * One progress dialog per activity, created in onCreate, reused by every overlay call and
     * dismissed in onDestroy.
     */
    private ProgressDialog progressBar = null;

    private static final int REQUEST_WRITE_PERMISSION = 786;

    /**
     * menu and header are only assigned by menu(), so they stay null on screens without a drawer;
     * onLogin, onLogout and setUser all check for that.
     */
    protected Menu menu;
    protected View header;
    /**
     * Optional stream button found in setContentView; it is null when the layout lacks
     * R.id.startStream.
     */
    private ImageButton mStartStream;

    /**
     * Worked out once in onCreate from the current configuration and not refreshed afterwards.
     */
    protected boolean isPortrait;

    protected int orientation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdCount++;

        // The dialog is built here so that overlay() never sees a null progressBar once onCreate
        // has run.
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Ожидайте...");

        orientation = getResources().getConfiguration().orientation;

        isPortrait = Configuration.ORIENTATION_PORTRAIT == orientation;

        App.log("orientation: " + orientation);

        // The manager is static, so only the first activity created fetches it and every later
        // instance reuses that one.
        if(inputManager == null) {
            inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    /**
     * Every subclass gets the optional stream and close buttons wired just by setting its layout.
     * It calls onLogin when a user is present; at this point menu and header are usually still
     * null, so only the stream button is shown until menu() runs.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        mStartStream = (ImageButton)findViewById(R.id.startStream);

        if(mStartStream != null) {
            mStartStream.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    streamStart();
                }
            });
        }

        ImageButton closeApp = (ImageButton)findViewById(R.id.closeApp);

        if(closeApp != null) {
            closeApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exit();
                }
            });
        }


        if(App.session.user != null) {
            onLogin();
        }

    }

    /**
     * Shows or hides the optional update button. The click listener is attached only when showing,
     * and a click opens the update dialog in updatesShow.
     */
    void updatesBtnShow(boolean show) {
        ImageButton updButton = (ImageButton)findViewById(R.id.updateButton);

        if(updButton != null) {
            if(show) {
                updButton.setVisibility(View.VISIBLE);

                updButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updatesShow();
                    }
                });
            } else {
                updButton.setVisibility(View.GONE);
            }

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed when the activity is destroyed so they do not outlive its
        // window. Only the last dialog from alert is tracked here.
        if (currentDialog != null) {
            App.log("currentDialog dismiss");
            currentDialog.dismiss();
            currentDialog = null;
        }

        if(progressBar != null) {
            progressBar.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Every dialog helper checks this first and logs "activity not ready" instead of showing,
     * because a dialog cannot be attached to a finishing, restarting or destroyed activity.
     */
    public boolean isReady() {
        return (!this.isFinishing() && ! this.isChangingConfigurations() && ! this.isDestroyed());
    }

    AlertDialog.Builder alertBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        return builder;
    }


    /**
     * Only alert(String) stores its dialog here; dialogs from confirm and updatesShow are not
     * tracked.
     */
    protected AlertDialog currentDialog;

    /**
     * Shows a simple message with a single close button. The empty listener is enough because
     * AlertDialog buttons dismiss the dialog by default.
     */
    public void alert(final String mess) {
        if(isReady()) {
            AlertDialog.Builder builder = alertBuilder();

            builder.setMessage(mess);

            builder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            currentDialog = builder.show();
        } else {
            App.error("activity not ready");
        }

    }

    /**
     * Turns any object into text before alerting. An Exception whose message is "timeout" becomes
     * the error prefix followed by "timeout". Any other value goes through String.valueOf, so null
     * shows as "null". A String argument binds to the String overload instead of this one.
     */
    public void alert(final Object mess) {
        String m = String.valueOf(mess);

        if(mess instanceof Exception) {
            Exception e = (Exception) mess;
            m = "В приложении произошла ошибка: " + e.getMessage();
        }

        alert(m);
    }

    /**
     * Runs cb only when the user picks Yes; No just closes the dialog. Any exception thrown while
     * showing is logged rather than propagated.
     */
    public void confirm(String mess, final Event cb) {
        if(isReady()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setMessage(mess);

            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if(cb != null)
                        cb.run();
                }
            });

            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            try {
                builder.show();
            } catch (Exception e) {
                App.error(e);
            }
        } else {
            App.error("activity not ready");
        }

    }


    /**
     * A null or empty title falls back to the default loading text. show() is called only when the
     * dialog is not already visible, so repeated calls just update the title. setCancelable(false)
     * runs on every call, so the user cannot dismiss the overlay with the back key.
     */
    public void overlay(Boolean show, String title) {
        App.log("overlay: "+show);

        if(isReady()) {
            try {
                if (show) {
                    if (title != null && !title.isEmpty()) {
                        progressBar.setTitle(title);
                    } else {
                        progressBar.setTitle("Загружаю");
                    }

                    if (!progressBar.isShowing()) {
                        progressBar.show();
                    }
                } else {
                    progressBar.dismiss();
                }
                progressBar.setCancelable(false);

            } catch (Exception e) {
                App.error(e);
            }
        } else {
            App.error("activity not ready");
        }
    }

    /**
     * Shortcut that always shows the overlay with the given title.
     */
    public void overlay(String title) {
        overlay(true, title);
    }

    /**
     * An empty title here means the default title is used when showing.
     */
    public void overlay(Boolean show) {
        overlay(show, "");
    }

    /**
     * Logs the error, then shows it to the user; exceptions are shown with the error prefix by
     * alert(Object).
     */
    public void userError(Object err) {
        App.error(err);
        alert(err);
    }

    /**
     * Every value is put as a String extra, so target activities must read them with
     * getStringExtra. finish() runs first, so the current screen leaves the back stack, and the
     * transition animation is turned off.
     */
    void start(Class cls, Map<String,String> data) {
        Intent intent = new Intent(this, cls);

        if(data != null && !data.isEmpty()) for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The pair is added only when both name and value are non-null and non-empty. For example,
     * start(X, "a", "") starts X with no extras.
     */
    void start(Class cls, String name, String value) {
        Map<String, String> params = new HashMap<>();

        if(name != null && value != null && !name.isEmpty() && !value.isEmpty()) {
            params.put(name, value);
        }

        start(cls, params);
    }

    void start(Class cls) {
        start(cls,null);
    }

    /**
     * Binds the layout toolbar as the action bar and shows the up arrow. Tapping the arrow always
     * replaces the current screen with MainActivity rather than going back.
     */
    protected Toolbar toolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start(MainActivity.class);
                }
            });

            return toolbar;
        }
        return null;
    }

    /**
     * Builds the drawer on top of toolbar(). It needs R.id.drawer_layout and R.id.nav_view in any
     * layout that has a toolbar. It must run after setContentView, because it looks these views
     * up.
     */
    protected void menu() {
        Toolbar toolbar = toolbar();

        if(toolbar != null) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            menu = navigationView.getMenu();
            header = navigationView.getHeaderView(0);

            if(header != null) {
                Button loginButton = (Button) header.findViewById(R.id.buttonLogin);

                if(loginButton != null) {
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            start(LoginActivity.class);
                        }
                    });
                }
            }

            // setContentView ran before the drawer existed: show the logged-in user there too.
            onLogin();
        }
    }

    /**
     * Keeps the screen on and hides the title and status bar. requestWindowFeature only works
     * before content is set, so this must be called before setContentView.
     */
    protected void fullScreen() {
        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void sendDebugAll() {
        sendDebug(App.getDebugData());
    }

    /**
     * Sends the text as the "mess" field of the "debug" API call and reports the outcome with an
     * alert.
     */
    void sendDebug(String mess) {
        App.log("Send debug: "+mess.length() + " bytes");

        Api api = new Api(this);
        api.setTitle("Отправляю отчет...");

        api.set("mess", mess);

        api.exec("debug", new Api.ApiResult() {
            @Override
            public void success(JSONObject data) {
                alert("Спасибо :-)");
            }

            @Override
            public void error(String err) {
                alert("Ошибка отправки отчета: " + err);
            }
        });
    }

    /**
     * Inflates the shared options menu and shows App.APP_VERSION as the title of the version item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem vers = menu.findItem(R.id.appVer);

        vers.setTitle(App.APP_VERSION);

        return true;
    }

    /**
     * Each handled item returns true to consume the event; anything else goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_report) {
            sendDebugAll();
            return true;
        }

        if(item.getItemId() == R.id.appVer) {
            alert(App.APP_NAME);
            return true;
        }

        if(item.getItemId() == R.id.action_exit) {
            exit();
            return true;
        }

        if(item.getItemId() == R.id.cleanSettings) {
            // Settings are reset only after the user confirms with Yes.
            confirm("Восстановить настройки по умолчанию?",new Event(){
                @Override
                void run() {
                    App.cleanSettings();
                }
            });
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * finishAndRemoveTask ends this activity and removes its task from the recent apps list.
     */
    void exit() {
        App.log("exit app");

        finishAndRemoveTask();
    }

    private static InputMethodManager inputManager;

    protected void closeKeyboard() {
        App.log("closeKeyboard");

        inputManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Back first closes an open drawer. Otherwise default back runs only while the keyboard is
     * accepting text; in every other case the screen is replaced by MainActivity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if(drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return;
            }
        }

        if(inputManager != null && inputManager.isAcceptingText()){
            super.onBackPressed();
        } else {
            start(MainActivity.class);
        }
    }

    /**
     * Every selection, handled or not, closes the drawer and returns true so the item is shown as
     * selected. The drawer lookup assumes the layout has R.id.drawer_layout.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.startStream) {
            streamStart();
        } else if (id == R.id.streams) {
            start(MainActivity.class);
        } else if (id == R.id.settings) {
            start(SettingsActivity.class);
        } else if (id == R.id.profile) {
            startWww("/profile","Профиль");
        } else if (id == R.id.messages) {
            startWww("/messages", "Сообщения");
        }  else if(id == R.id.logout) {
            logout();
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Request codes that subclasses pass when starting the file chooser or the installer;
     * onActivityResult branches on them.
     */
    static final int FILECHOOSER_RESULTCODE = 1;
    static final int INSTALL_RESULTCODE = 2;
    /**
     * Set by subclasses when a WebView asks for files. It is completed and cleared in
     * onActivityResult, so each request is answered once.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    protected String mCameraPhotoPath;

    protected Uri mCameraPhotoUri;

    /**
     * An install result only alerts the user. A file-chooser result with no intent is taken to be
     * a camera capture at mCameraPhotoPath, and mCameraPhotoUri is returned. Otherwise the
     * intent's data URI is returned. A cancel or any failure delivers null to the callback, which
     * the WebView treats as no file chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        App.log("onActivityResult: requestCode: %s, resultCode: %s", requestCode, resultCode);

        Uri[] results = null;

        if(requestCode == INSTALL_RESULTCODE) {
            App.log("app install result");

            if (resultCode == Activity.RESULT_OK) {
                App.log("success");
                alert("Приложение обновлено!");
            } else {
                App.error("install error");
                alert("Ошибка обновления. Вы не разрешили установку?");
            }
        }

        if(requestCode == FILECHOOSER_RESULTCODE) {
            App.log("File choosed");

            if (null == mFilePathCallback) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            } else {
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        if (intent == null) {
                            if (mCameraPhotoPath != null) {
                                File fileCamera = new File(mCameraPhotoPath);
                                Bitmap picture = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(fileCamera));

                                App.log("file from camera %sx%s", mCameraPhotoPath, picture.getWidth(), picture.getHeight());

                                // shrink large camera photos in place before handing them over
                                if(picture.getWidth() > 1000) {
                                    App.log("file too big, resize...");
                                    Bitmap resized = getResizedBitmap(picture, 1000);

                                    App.log("resized");

                                    FileOutputStream out = new FileOutputStream(fileCamera);

                                    resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.close();

                                    App.log("saved");
                                }

                                results = new Uri[]{mCameraPhotoUri};
                            }
                        } else {
                            results = new Uri[]{Uri.parse(intent.getDataString())};
                        }
                    } catch (Exception e) {
                        App.error(e);
                        results = null;
                    }
                }
            }
            if(results!=null)App.log("result: "+results[0]);

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Sets the longer side to maxSize and keeps the aspect ratio. For example, 4000x3000 gives a
     * ratio of 1.33 and becomes 1000x750, while 3000x4000 gives a ratio of 0.75 and becomes
     * 750x1000. A square image takes the else branch and becomes maxSize x maxSize. Smaller images
     * are scaled up too.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = width/(float) height;

        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Opens the player for a room, passing its alias as the "roomAlias" extra.
     */
    void openRoom(String alias) {
        Map<String,String> params = new HashMap<>();

        params.put("roomAlias", alias);

        start(PlayerActivity.class, params);

    }



    /**
     * A logged-in user with a "room" object goes to StreamActivity with the room's url and alias;
     * optString gives an empty string for missing keys. A user without a room gets the web start
     * page, and no user is sent to login.
     */
    void streamStart() {
        JSONObject user = App.session.user;

        if(user != null) {
            JSONObject r = user.optJSONObject("room");

            App.error(r);

            if(r != null) {
                Map<String,String> params = new HashMap<>();

                params.put("chatUrl", r.optString("url"));
                params.put("roomAlias", r.optString("alias"));

                start(StreamActivity.class,params);
            } else {
                startWww("/start","Начать!");
            }
        } else {
            start(LoginActivity.class);
        }
    }

    /**
     * Does nothing without a session user. Otherwise it shows the user menu group, swaps the
     * header to its logged-in view and reveals the stream button, each only if that view exists,
     * then fills in the nickname and avatar.
     */
    void onLogin() {
        JSONObject user = App.session.user;

        if (user == null) {
            return;
        }

        App.log("set user: " + user);

        if (menu != null) {
            menu.setGroupVisible(R.id.userGroup, true);
        }

        if(header != null) {
            header.findViewById(R.id.userLogged).setVisibility(View.VISIBLE);
            header.findViewById(R.id.userNotLogged).setVisibility(View.GONE);
        }

        if(mStartStream != null) {
            mStartStream.setVisibility(View.VISIBLE);
        }

        setUser(user);
    }

    /**
     * Reverses the menu group and header changes made by onLogin.
     */
    void onLogout() {
        if (menu != null) {
            menu.setGroupVisible(R.id.userGroup, false);
        }

        if(header != null) {
            header.findViewById(R.id.userLogged).setVisibility(View.GONE);
            header.findViewById(R.id.userNotLogged).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is filled in unless the header has a nickname view. The avatar loads in the
     * background and is set on the header's avatar view when done.
     */
    public void setUser(JSONObject data) {
        String nickname = "";
        String avatar = "";
        TextView text = null;
        ImageView image = null;

        if(header != null) {
            text = ((TextView) header.findViewById(R.id.userNickName));
            image = (ImageView) header.findViewById(R.id.userAvatar);
        }

        if(text != null) {
            if (data != null) {
                nickname = data.optString("nickname");
                avatar = data.optString("avatar");

                text.setText(nickname);

                if (avatar != null) {
                    // загружаем аватарку профиля
                    AsyncAvatar asyncAvatar = new AsyncAvatar(image);
                    asyncAvatar.execute(avatar);
                }
            }
        }
    }

    /**
     * Static nested task, so it holds only the ImageView and no implicit reference to the
     * activity. doInBackground runs off the main thread and onPostExecute runs on it, which is why
     * the image is set only there.
     */
    static class AsyncAvatar extends AsyncTask<String, Integer, Bitmap>
    {
        private ImageView userAvatar;

        AsyncAvatar(ImageView userAvatar) {
            this.userAvatar = userAvatar;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            try
            {
                String url = params[0];
                App.log("set avatar: "+url);

                // relative avatar paths are resolved against the site address
                if(!App.test(url, "^https?\\:\\/\\/.+")) {
                    url = App.settings.uri + url;
                }
                App.log("set avatar2: "+url);


                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                InputStream is = conn.getInputStream ();
                Bitmap bitmap = BitmapFactory.decodeStream (is);
                is.close();
                return bitmap;
            }
            catch(IOException e)
            {
                App.error(e);
            }

            // Null means the download failed or BitmapFactory could not decode the stream;
            // onPostExecute then leaves the current avatar in place.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                userAvatar.setImageBitmap(result);
            }
        }
    }

    /**
     * Opens WWWActivity with a site path such as "/profile" in the "url" extra and the screen
     * title in "title".
     */
    void startWww(String url) {
        startWww(url, "");
    }

    void startWww(String url, String title) {
        Map<String,String> data = new HashMap<>();

        data.put("url", url);
        data.put("title", title);

        start(WWWActivity.class,data);
    }

    /**
     * Cookies and the local session are cleared before the server call, so the app is logged out
     * locally even if the request fails. On success the UI update and the move to BootActivity are
     * posted with runOnUiThread, so they run on the main thread whichever thread the Api calls
     * back on.
     */
    void logout() {
        Api.clearAllCookies();

        App.session.logout();

        Api api = new Api(this);

        api.setTitle("Выхожу!");

        api.exec("logout", new Api.ApiResult() {
            @Override
            public void success(JSONObject data) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLogout();
                        start(BootActivity.class);
                    }
                });

            }

            @Override
            public void error(String err) {
                alert("Ошибка выхода: " + err);
            }
        });
    }

    /**
     * Action put on the installer status intent; onNewIntent compares against it to spot install
     * results.
     */
    static final String PACKAGE_INSTALLED_ACTION = "PACKAGE_INSTALLED_ACTION";

    /**
     * Holds a strong reference to the activity for its whole run. The HTTP body is streamed
     * straight into an install session without being saved to a file; saveTo is only logged. True
     * means the session was committed, not that installation finished; the final status arrives
     * later through onNewIntent.
     */
    static class InstallUpdate extends AsyncTask<String, Integer, Boolean> {
        BaseActivity context = null;

        InstallUpdate(BaseActivity ctx) { context = ctx; }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String url = params[0];

                App.log("url: " + url);

                URL u = new URL(url);

                String saveTo = "update.apk";

                App.log("save to file: " + saveTo);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();

                BufferedInputStream in =  new BufferedInputStream(c.getInputStream());

                boolean installed = installPackage(context, in, context.getApplicationInfo().packageName);
                in.close();
                c.disconnect();
                return installed;
            } catch (Exception e) {
                App.error(e);
            }

            return false;
        }

        /**
         * onPreExecute runs on the main thread before the download, so showing the overlay here is
         * allowed.
         */
        @Override
        protected void onPreExecute() {
            context.overlay(true, "Скачиваю обновление...");
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            context.overlay(false);
            if (!ret) {
                context.alert("Ошибка загрузки обновления");
            }
        }
    }

    private static IntentSender createIntentSender(Context context, int sessionId) {
        Intent intent = new Intent("com.callenor.live.INSTALL_COMPLETE");
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    0);
        return pendingIntent.getIntentSender();
    }


    /**
     * Creates a full-install session for packageName and copies the stream into it in 64 KiB
     * chunks; a length of -1 marks the size as unknown. The caller keeps ownership of the stream
     * and closes it. The status is sent to MainActivity with PACKAGE_INSTALLED_ACTION. Any
     * exception abandons the open session and returns false; otherwise it returns true after the
     * commit.
     */
    public static boolean installPackage(Context context, InputStream in, String packageName)
            throws IOException {
        App.log("Install: " + packageName);

        PackageInstaller.Session session = null;
        try {

            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            OutputStream out = session.openWrite("COSU", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            out.close();

            // Create an install status receiver.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(PACKAGE_INSTALLED_ACTION);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

            // Mutable, so that the installer can add its status to the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_MUTABLE);
            IntentSender statusReceiver = pendingIntent.getIntentSender();

            // Commit the session (this actually installs it.)
            session.commit(statusReceiver);
            session.close();


        } catch (Exception e) {
            App.error(e);
            if (session != null) {
                session.abandon();
            }

            return false;
        }

        return true;
    }

    /**
     * Handles only installer status intents; other intents are ignored. Pending user action
     * launches the system confirmation intent, and every final status hides the update button
     * except an unknown status.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);

            switch (status) {

                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    Intent i = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(i);
                    break;

                case PackageInstaller.STATUS_SUCCESS:
                    alert("Обновление установлено!");
                    updatesBtnShow(false);
                    break;

                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    alert("Ошибка обновления: " + status + ", " + message);
                    updatesBtnShow(false);

                    break;

                case PackageInstaller.STATUS_FAILURE_INVALID:
                    alert("Ошибка обновления: устанавливаемая версия старее текущей");
                    updatesBtnShow(false);
                    break;

                default:
                    alert("Неизвестная ошибка обновления: " + status);
                    break;

            }
        }
    }

    /**
     * Reads the release info from App.updatesCheck and downloads from its "url" field; when no
     * release is reported, it only logs.
     */
    void installUpdate() {
        App.log("install update");

        JSONObject updates = App.updatesCheck();

        if(updates != null) {
            new InstallUpdate(this).execute(updates.optString("url"));
        } else {
            App.error("no release");
        }
    }

    /**
     * Shows the current and new version names. Install dismisses the dialog and starts the
     * download; Close hides the update button.
     */
    void updatesShow() {
        JSONObject updates = App.updatesCheck();

        if(updates != null) {
            String version_name = updates.optString("version_name");

            App.log("new version avaiable %s %s", updates.optString("url"), version_name);

            if(isReady()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);

                builder.setMessage("Вышла новая версия приложения!\n\nТекущая версия: " + App.APP_VERSION + "\nНовая версия: " + version_name);
                builder.setTitle("Обновление");

                builder.setIcon(R.drawable.logo_dark);

                builder.setPositiveButton("Установить!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        installUpdate();
                    }

                });

                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updatesBtnShow(false);
                    }
                });

                builder.show();
            } else {
                App.error("activity not ready");
            }
        }
    }

}
