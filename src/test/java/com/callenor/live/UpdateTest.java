/*
 * Checks the update flow on the main screen. A release on the site with version_code raised to 19
 * is offered in a dialog and shows an update button, while the release as the site first has it is
 * offered neither way. Install results come back as PACKAGE_INSTALLED_ACTION intents through
 * onNewIntent: each status gets its own message, and pending user action starts the confirm intent
 * that came with it.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends SiteTest {

    @Test
    public void newerReleaseIsOfferedDownloadedAndCommitted() throws Exception {
        // Raising version_code to 19 makes the release newer than the installed app; version_name
        // appears at the end of the offer.
        site.data.getJSONObject("release").put("version_code", 19).put("version_name", "servers-2");
        MainActivity main = logInStreamer();
        assertTrue(Host.dialogText().startsWith("Вышла новая версия приложения!"));
        assertTrue(Host.dialogText().endsWith("Новая версия: servers-2"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateButton).getVisibility());

        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Robolectric's installer, the host, answers each commit through the status receiver, but
        // without a status: the status comes in as the platform's installer would send it.
        assertEquals(BaseActivity.PACKAGE_INSTALLED_ACTION, Host.nextStarted().getAction());
        // The status the installer would send is delivered by hand; success is confirmed in a
        // dialog and hides the update button.
        main.onNewIntent(status(PackageInstaller.STATUS_SUCCESS));
        assertEquals("Обновление установлено!", Host.dialogText());
        assertEquals(View.GONE, main.findViewById(R.id.updateButton).getVisibility());
    }

    static Intent status(int status) {
        // Every status intent carries the same message text, which only the generic failure case
        // shows.
        return new Intent(BaseActivity.PACKAGE_INSTALLED_ACTION).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "отказ");
    }

    @Test
    public void installStatusesAndClose() throws Exception {
        site.data.getJSONObject("release").put("version_code", 19);
        MainActivity main = logInStreamer();
        // Declining the offer hides the update button, and install statuses are still handled
        // afterwards.
        Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, main.findViewById(R.id.updateButton).getVisibility());

        main.onNewIntent(status(PackageInstaller.STATUS_FAILURE_STORAGE));
        // A failure without a text of its own shows the numeric status and the message, e.g.
        // STATUS_FAILURE_STORAGE as 6.
        assertEquals("Ошибка обновления: 6, отказ", Host.dialogText());
        main.onNewIntent(status(PackageInstaller.STATUS_FAILURE_INVALID));
        assertEquals("Ошибка обновления: устанавливаемая версия старее текущей", Host.dialogText());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirm intent carried in EXTRA_INTENT.
        main.onNewIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), Host.nextStarted().getAction());
    }

    @Test
    public void sameReleaseIsNotOffered() throws Exception {
        MainActivity main = logInStreamer();
        Host.await(() -> true);
        // Turning the instanceof check into a string makes a failure read as "dialog" and not as a
        // bare boolean.
        assertNull(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog ? "dialog" : null);
        assertEquals(View.GONE, main.findViewById(R.id.updateButton).getVisibility());
    }
}
