/*
 * Downloads forms through the launcher's download action against the test server and checks what
 * reaches the database. The first test checks that a second download updates existing form rows
 * instead of adding new ones. The other tests cover indented replies, a malformed field and a
 * stopped server, an empty form list, and a stored session the server rejects. Every test except
 * the expired-session one logs in first, so that the download carries a valid session.
 */
package com.solmevik.BRForms;

import com.solmevik.BRForms.data.FormData;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.util.CommonDBUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download the forms from the launcher's menu; an empty list; an expired session; failures. */
public class FormDownloadTest extends AppTest {

    private BRFormListActivity download() {
        BRFormListActivity launcher = Robolectric.buildActivity(BRFormListActivity.class).setup().get();
        // The menu handler is called directly with a menu item that carries only the download id.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.action_download_forms));
        return launcher;
    }

    @Test
    public void downloadStoresFormsAndTheirDefinitions() throws Exception {
        LoginActivity login = logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        BRFormsDBHelper db = BRFormsDBHelper.createInstance(context);

        BRFormListActivity launcher = download();
        // Form rows and their element definitions are written in the background; two forms hold 37
        // definitions between them.
        waitFor(() -> db.getFormList(FormListEntry.class).size() == 2);
        assertEquals(37, db.getFormList(Form_Def.class).size());

        // Again: each form row is updated in place (the stale titles come back), none is added.
        List<FormListEntry> forms = db.getFormList(FormListEntry.class);
        for (FormListEntry form : forms) {
            form.title = "stale";
            // Each title is overwritten locally so that the next download must replace it.
            db.updateSingleDatabaseRow(FormListEntry.class, form);
        }
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.action_download_forms));
        // All titles restored with the counts unchanged shows that rows were updated, not
        // duplicated.
        waitFor(() -> db.getFormList(FormListEntry.class).stream().noneMatch(f -> f.title.equals("stale")));
        assertEquals(2, db.getFormList(FormListEntry.class).size());
        assertEquals(37, db.getFormList(Form_Def.class).size());
    }

    @Test
    public void indentedRepliesStoreEachFormAsSent() throws Exception {
        // Element 9 has a default date, element 10 after it none.
        editData("forms/form1.xml", "string=\"Last service date\"", "string=\"Last service date\" defaultdate1=\"2024-01-01 00:00:00\"");
        LoginActivity login = logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        // The server now sends indented replies, which must parse to the same stored values.
        server.pretty = true;
        BRFormsDBHelper db = BRFormsDBHelper.createInstance(context);
        download();
        waitFor(() -> db.getFormList(FormListEntry.class).size() == 2 && db.getFormList(Form_Def.class).size() == 37);
        // getFormDef is keyed by form, version and element number.
        assertEquals("General", FormData.getFormDef(context, 1, 1, 1).elementString);
        assertEquals(200, FormData.getFormDef(context, 1, 1, 3).maxCharacters);
        assertEquals("2024-01-01 00:00:00", FormData.getFormDef(context, 1, 1, 9).defaultDate1);
        assertNull(FormData.getFormDef(context, 1, 1, 10).defaultDate1);
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        LoginActivity login = logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        String failed = context.getString(R.string.inspection_download_failed);
        // A form with an empty number: its download fails and leaves the database usable.
        editData("forms/form1.xml", "order=\"1\"", "order=\"1\" maxcharacters=\"\"");
        download();
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertDatabaseFree();

        // Clears the earlier toast so that the next wait cannot pass on the old message.
        ShadowToast.reset();
        server.stop();
        // With the server stopped, the download fails with the same message.
        download();
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyFormListIsReported() throws Exception {
        // With every form file deleted from the server data, the form list comes back empty.
        for (File form : new File(dataDir, "forms").listFiles()) {
            assertTrue(form.delete());
        }
        LoginActivity login = logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        download();
        waitFor(() -> "No new forms available.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredSessionSendsUserToLogIn() throws Exception {
        // A stored session the server rejects must make the launcher ask for login.
        CommonDBUtils.saveSessionToDB(context, "EXPIRED");
        ShadowActivity launcher = shadowOf(download());
        // A one-element array lets the lambda keep the intent it finds.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (next[0] = launcher.getNextStartedActivityForResult()) != null);

        assertEquals(LoginActivity.class.getName(), next[0].intent.getComponent().getClassName());
        // The login screen is started for a result with the login request code.
        assertEquals(SSConstants.REQUEST_CODE_LOGIN, next[0].requestCode);
    }
}
