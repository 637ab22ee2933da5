/*
 * Covers creating an inspection from the launcher's menu by chaining the launcher, the template
 * list and the detail screen. Each screen's result intent is fed back by hand through
 * receiveResult, and the next started intent is taken from the launcher's shadow. Every test
 * shares the setup: log in, download the forms, and wait until exactly two FormListEntry rows
 * exist, the two templates that the list count and form IDs 1 and 2 below rely on. What is saved
 * is checked by reading InspectionMainRecords rows straight from the database.
 */
package com.solmevik.BRForms;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solmevik.BRForms.api.Building;
import com.solmevik.BRForms.data.LinkBuildingContent;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.InspectionMainRecords;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new inspection from the launcher's menu, and a building linked to it. */
public class NewInspectionTest extends AppTest {
    /**
     * Opened after login in the setup, and used by the tests to read or seed rows directly.
     */
    private BRFormsDBHelper db;
    private BRFormListActivity launcher;

    /**
     * The order matters: the download menu item needs the session that logIn saves, and the tests
     * need both templates in place before they start.
     */
    @Before
    public void logInAndDownloadForms() throws Exception {
        LoginActivity login = logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        db = BRFormsDBHelper.createInstance(context);
        launcher = Robolectric.buildActivity(BRFormListActivity.class).setup().get();
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.action_download_forms));
        waitFor(() -> db.getFormList(FormListEntry.class).size() == 2);
    }

    /**
     * Checks that the intent targets the expected activity before building it, so a redirect to
     * another screen fails here with a clear message rather than later at a cast or a missing
     * view.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Same name as the helper above, but this one presses the form's start menu item, which
     * validates the details and saves the inspection.
     */
    private static void start(Activity form) {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_form));
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newInspectionIsSavedAndOpened() throws Exception {
        // The launcher starts the template picker for a result; the intent is kept so the picker's
        // answer can be delivered back against it.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_inspection));
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        NewFormListActivity forms = start(NewFormListActivity.class, pick.intent);
        ListView list = forms.getListView();
        assertEquals(2, list.getAdapter().getCount());
        ((SearchView) forms.findViewById(R.id.searchTemplates)).setQuery("sprinkler", false);
        // The list filters in the background, so the test polls until the two templates narrow
        // down to the one matching the query.
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // The picker returns its choice as one pipe-joined string; its first part matches the
        // FormID 2 that the saved row shows below.
        assertEquals("2|1", shadowOf(forms).getResultIntent().getStringExtra(NewFormListActivity.EXTRA_LISTHELPERRESULT));

        // Delivering the picker's result makes the launcher start the details screen for the
        // chosen template, also for a result.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(forms).getResultIntent());
        ShadowActivity.IntentForResult details = shadowOf(launcher).getNextStartedActivityForResult();
        BRFormDetailActivity detail = start(BRFormDetailActivity.class, details.intent);
        // The identifier field starts out holding only a prefix, so the user types the rest.
        assertEquals("SA-", ((TextView) detail.findViewById(R.id.editTextIdentifier)).getText().toString());

        // Pressed with no title typed, the start is refused with a toast that names the two
        // fields, and nothing is saved.
        start(detail); // no title: refused
        assertEquals(context.getString(R.string.form_detail_information_not_complete, "Area", "System"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertTrue(db.getFormList(InspectionMainRecords.class).isEmpty());

        type(detail, R.id.editTextBuildingName, "Pump room");
        type(detail, R.id.editTextIdentifier, "SA-7");
        // With the title and identifier filled in, the same start action saves exactly one
        // inspection row carrying those values and the template's form ID.
        start(detail);
        List<InspectionMainRecords> saved = db.getFormList(InspectionMainRecords.class);
        assertEquals(1, saved.size());
        assertEquals("Pump room", saved.get(0).Title);
        assertEquals("SA-7", saved.get(0).InspectionIdentifier);
        assertEquals(2, saved.get(0).FormID);

        // Passing the details result back makes the launcher open the outline screen for the newly
        // saved inspection's ID.
        shadowOf(launcher).receiveResult(details.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        Intent outline = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BRItemListActivity.class.getName(), outline.getComponent().getClassName());
        assertEquals(saved.get(0).InspectionNumberID, outline.getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0));
    }

    @Test
    public void detailsOfAMissingInspectionOrFormCloseWithAToast() throws Exception {
        // No inspection has been created in this test, so inspection ID 7 has no row and the
        // screen must close at once with the first toast.
        Intent intent = new Intent(launcher, BRFormDetailActivity.class).putExtra(SSConstants.EXTRA_FORM_ID, 1)
                .putExtra(SSConstants.EXTRA_FORM_VERSION, 1).putExtra(SSConstants.EXTRA_INSPECTION_ID, 7);
        assertTrue(start(BRFormDetailActivity.class, intent).isFinishing());
        assertEquals("Inspection not found!", ShadowToast.getTextOfLatestToast());

        // This inspection does exist but refers to FormID 3, so the second attempt gets past the
        // inspection lookup and fails on the form lookup instead.
        InspectionMainRecords inspection = new InspectionMainRecords();
        inspection.FormID = 3;
        inspection.Version = 1;
        inspection.Title = "Main St";
        inspection.InspectionIdentifier = "A-1";
        db.getObjectDao(InspectionMainRecords.class).create(inspection);
        intent.putExtra(SSConstants.EXTRA_FORM_ID, 3).putExtra(SSConstants.EXTRA_INSPECTION_ID, inspection.InspectionNumberID);
        assertTrue(start(BRFormDetailActivity.class, intent).isFinishing());
        assertEquals("Form not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkedBuildingComesBackIntoTheDetails() throws Exception {
        // Without an inspection ID extra, the details screen opens for a new inspection of form 1.
        Intent intent = new Intent(launcher, BRFormDetailActivity.class)
                .putExtra(SSConstants.EXTRA_FORM_ID, 1).putExtra(SSConstants.EXTRA_FORM_VERSION, 1);
        BRFormDetailActivity detail = start(BRFormDetailActivity.class, intent);
        detail.findViewById(R.id.btnLinkBuilding).performClick();
        ShadowActivity.IntentForResult link = shadowOf(detail).getNextStartedActivityForResult();
        BRLinkBuildingActivity buildings = start(BRLinkBuildingActivity.class, link.intent);
        ListView list = buildings.findViewById(android.R.id.list);
        // The building list loads in the background, so the test waits for both rows before
        // clicking the second one.
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);

        shadowOf(detail).receiveResult(link.intent, Activity.RESULT_OK, shadowOf(buildings).getResultIntent());
        // The chosen building shows as name plus ID in parentheses, and the building-name field is
        // filled from that record as well.
        assertEquals("North Warehouse (102)", ((TextView) detail.findViewById(R.id.textViewSelectedBuilding)).getText().toString());
        assertEquals("Building-102", ((TextView) detail.findViewById(R.id.editTextBuildingName)).getText().toString());
        // Saving afterwards stores the linked building's ID and name on the inspection row.
        start(detail);
        InspectionMainRecords saved = db.getFormList(InspectionMainRecords.class).get(0);
        assertEquals(102, saved.LinkBuildingID);
        assertEquals("North Warehouse", saved.LinkBuildingName);
    }

    @Test
    public void indentedBuildingListKeepsEachField() throws Exception {
        // The test server sends an indented response here, which must parse to the same fields as
        // the compact one.
        server.pretty = true;
        BRLinkBuildingActivity buildings = Robolectric.buildActivity(BRLinkBuildingActivity.class).setup().get();
        ListView list = buildings.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The activity fills this shared static list; entry 0 is the first row shown, so its ID,
        // 101, is what the click below returns.
        Building main = LinkBuildingContent.ITEMS.get(0);
        assertEquals("Rear gate off Elm St", main.directions);
        assertEquals("Acme Alarm", main.monitoringcompany);
        shadowOf(list).performItemClick(0);
        assertEquals(101, shadowOf(buildings).getResultIntent().getIntExtra(BRLinkBuildingActivity.EXTRA_BUILDING_ID, 0));
    }
}
