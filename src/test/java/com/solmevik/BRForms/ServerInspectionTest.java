/*
 * Drives the download of a completed inspection from the test server end to end. A shared helper
 * logs in, opens the search screen from the launcher's menu, searches for "lobby" and taps the
 * single hit. Each test then waits for the toast that reports the outcome and checks what the
 * database holds. Three variants stop the server before the tap or change the served data files
 * first (removing a form file, blanking an element number), and expect no inspection to be stored.
 * The launcher's controller is kept in a field so that the first test can bring that same launcher
 * back afterwards.
 */
package com.solmevik.BRForms;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.db.InspectionMainRecords;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search the server's completed inspections and download one into the current list. */
public class ServerInspectionTest extends AppTest {
    /**
     * Outlives the helper call so that downloadedInspectionAppearsInCurrentList can restart this
     * launcher and read its list.
     */
    private ActivityController<BRFormListActivity> launcher;

    /**
     * Logs in, opens the server inspections from the launcher's menu, searches and taps the hit
     * (with the server gone by then when serverDown).
     */
    private void downloadLobbyInspection(boolean serverDown) throws Exception {
        LoginActivity login = logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        launcher = Robolectric.buildActivity(BRFormListActivity.class).setup();
        launcher.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_server_inspections));
        // The launcher is paused and stopped before the search screen is built from the intent it
        // started, as it would be once that screen comes to the front.
        launcher.pause().stop();
        BRConnectActivity connect = Robolectric.buildActivity(BRConnectActivity.class,
                shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
        ((EditText) connect.findViewById(R.id.editSearch)).setText("lobby");
        connect.findViewById(R.id.btnSearch).performClick();
        ListView list = connect.findViewById(android.R.id.list);
        // The search answer arrives asynchronously, so the test polls until an adapter is set.
        // Exactly one inspection must match "lobby" for item 0 to be the one tapped.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Stopping the server only after the list is shown makes just the download started by the
        // tap fail, not the search.
        if (serverDown) server.stop();
        shadowOf(list).performItemClick(0);
    }

    @Test
    public void downloadedInspectionAppearsInCurrentList() throws Exception {
        downloadLobbyInspection(false);
        String done = context.getString(R.string.downloads_successful);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        BRFormsDBHelper db = BRFormsDBHelper.createInstance(context);
        assertEquals(1, db.getFormList(FormListEntry.class).size()); // its form, fetched first
        List<InspectionMainRecords> records = db.getFormList(InspectionMainRecords.class);
        assertEquals(1, records.size());
        assertEquals("5001", records.get(0).InspectionLinkID);
        assertEquals(101, records.get(0).LinkBuildingID);
        // Answer rows are found by the local InspectionNumberID of the stored record, not by the
        // server's link id 5001 checked above.
        assertEquals(19, db.getDatabaseListFiltered(Form_Insp.class, "InspectionNumberID",
                String.valueOf(records.get(0).InspectionNumberID)).size());

        launcher.restart().resume(); // back on the launcher
        ListView current = launcher.get().findViewById(android.R.id.list);
        assertEquals(1, current.getAdapter().getCount());
        TextView title = current.getAdapter().getView(0, null, current).findViewById(R.id.text1);
        assertEquals("Lobby [FS-001]", title.getText().toString());
    }

    @Test
    public void unknownFormOnTheServerIsReported() throws Exception {
        // Removing this form file from the served data leaves the inspection naming a form the
        // server no longer has, so fetching that form gets an error reply.
        assertTrue(new File(dataDir, "forms/form1.xml").delete());
        downloadLobbyInspection(false);
        String invalid = context.getString(R.string.inspection_download_invalid);
        waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(BRFormsDBHelper.createInstance(context).getFormList(InspectionMainRecords.class).isEmpty());
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        // Its form cannot be fetched: no inspection is added.
        downloadLobbyInspection(true);
        String failed = context.getString(R.string.inspection_download_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(BRFormsDBHelper.createInstance(context).getFormList(InspectionMainRecords.class).isEmpty());
    }

    @Test
    public void emptyNumberInARecordLeavesTheDatabaseFree() throws Exception {
        // Blanking one record's element number in the served inspection makes storing its answers
        // fail partway through. The test then expects the database to be released again and no
        // answer rows to be left behind.
        editData("inspections/inspection5001.xml", "elementid=\"4\"", "elementid=\"\"");
        downloadLobbyInspection(false);
        String failed = context.getString(R.string.inspection_download_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertDatabaseFree();
        assertTrue(BRFormsDBHelper.createInstance(context).getFormList(Form_Insp.class).isEmpty());
    }
}
