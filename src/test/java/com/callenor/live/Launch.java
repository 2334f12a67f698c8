/*
 * Starts the app from its launcher intent against the server replacement, and starts every
 * activity the app asks for until three seconds pass with no new one. It then reports the last
 * screen reached: its class, the server address, its visible texts, any showing dialog's texts,
 * and a PNG drawn from the window's decor view. Native graphics mode is used so drawing produces
 * real pixels.
 */
package com.callenor.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.SiteServer;

/**
 * The start: runs the site server replacement, launches the app from its launcher as Android
 * would, follows the screens it opens, then prints the screen it reached with its visible texts and
 * writes it to target/screen.png. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        SiteServer site = Host.startSite();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Host.start(intent);
        // The quiet window restarts whenever a new activity starts, so the loop ends only after
        // three seconds with no further screen.
        long quiet = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Only the newest activity is kept as the reported screen; earlier ones remain
                // created but are not reported.
                screen = Host.start(next);
                quiet = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(20);
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (site server " + site.uri() + ")");
        System.out.println("Texts: " + Host.texts(root));
        // The last dialog created is reported only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + Host.texts(dialog.getWindow().getDecorView()));
        }

        // The bitmap matches the decor view's laid-out size. It is filled white first so
        // transparent areas come out white in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the test run's working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        site.stop();
    }
}
