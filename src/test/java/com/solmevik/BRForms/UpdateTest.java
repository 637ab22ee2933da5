/*
 * Checks the update check started from the launcher's menu against the test server. A newer
 * package in the server's updates folder is offered, downloaded and handed to the package
 * installer byte for byte. A package of the same or an older version gives the already-installed
 * message, and a token the server refuses opens the login screen. Dialogs are found by polling for
 * the latest alert with a given message, since the check finishes asynchronously.
 */
package com.solmevik.BRForms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.solmevik.BRForms.util.CommonDBUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The update check from the launcher's menu. */
public class UpdateTest extends AppTest {
    @Test
    public void newerUpdateOfferedDownloadedAndHandedToInstaller() throws Exception {
        BRFormListActivity launcher = BackupTest.logInFromLauncher(this);
        // A device's external storage holds its Download folder.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        shadowOf(launcher).clickMenuItem(R.id.action_check_update);
        dialogSaying("Update from 1.0.0 to 1.2.10?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls with peek so the view intent stays queued for getNextStartedActivity below.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(launcher).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(launcher).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer must match the server's package byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(dataDir, "updates/BRForms_1210.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void sizeReplyEndingInALineBreak() throws Exception {
        // Makes the server end each text reply, such as the update size, with a line break; the
        // whole update flow must still succeed.
        server.pretty = true;
        newerUpdateOfferedDownloadedAndHandedToInstaller();
    }

    @Test
    public void sameOrOlderVersionNotOffered() throws Exception {
        BRFormListActivity launcher = BackupTest.logInFromLauncher(this);
        File updates = new File(dataDir, "updates");
        // The server's only file is the installed version 1.0.0, then 0.9.9 (older, with a
        // higher minor and patch).
        for (String name : new String[]{"BRForms_100.apk", "BRForms_099.apk"}) {
            // Renames the folder's one file each round, so the server sees only 1.0.0 in the first
            // round and only 0.9.9 in the second.
            updates.listFiles()[0].renameTo(new File(updates, name));
            shadowOf(launcher).clickMenuItem(R.id.action_check_update);
            dialogSaying(context.getString(R.string.latest_version_already_installed)).dismiss();
        }
    }

    @Test
    public void refusedTokenSendsUserToLogIn() throws Exception {
        // A token from an earlier session, which the server no longer knows.
        CommonDBUtils.saveCloudTokenToDB(context, "user", "expired");
        BRFormListActivity launcher = Robolectric.buildActivity(BRFormListActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.action_check_update);
        // The login screen is started for a result, so the test polls the for-result queue, not
        // the plain one.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static AlertDialog dialogSaying(String message) throws Exception {
        // String.valueOf turns a dialog without a message into the text "null", which matches no
        // expected message instead of throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
