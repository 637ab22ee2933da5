/*
 * Checks the launcher's list of current and archived inspections and the details screen reached
 * from a long press. Each test creates one inspection through InspectionTestBase and then pauses
 * and resumes the launcher so that its list reloads. Row actions go through the long-press dialog:
 * item 0 opens the details and item 1 archives a current row or brings back an archived one. The
 * stored record is read again after each action so that both the database and the list are
 * checked.
 */
package com.solmevik.BRForms;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solmevik.BRForms.db.InspectionMainRecords;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Current and archived inspections on the launcher, and their details. */
public class InspectionListTest extends InspectionTestBase {
    @Test
    public void inspectionIsArchivedAndBroughtBack() throws Exception {
        id = inspection(1);
        // Pausing and resuming reloads the list, so the new inspection shows up.
        BRFormListActivity shown = launcher.pause().resume().get();
        ListView current = shown.findViewById(android.R.id.list);
        // text1 joins the building name and the identifier in brackets.
        assertEquals("Main hall [FS-1]", line(current, 0, "text1"));

        pick(current, 0, 1); // archive
        // Archiving sets the deleted flag to 1 and stamps the time, and the row leaves the current
        // list.
        assertEquals(1, record().deleted);
        assertNotNull(record().deletedDate);
        assertEquals(0, current.getAdapter().getCount());

        shadowOf(shown).clickMenuItem(R.id.action_toggle_archived);
        idle();
        ListView archived = shown.findViewById(android.R.id.list);
        // Archived rows show the form title and version in text2.
        assertTrue(line(archived, 0, "text2").startsWith("Fire Safety Inspection Ver:1 "));
        pick(archived, 0, 1); // bring back
        assertEquals(0, record().deleted);
        // Bringing a row back clears the flag and removes it from the archived list.
        assertEquals(0, archived.getAdapter().getCount());
    }

    @Test
    public void detailsAreEditedFromTheLongPress() throws Exception {
        id = inspection(1);
        BRFormListActivity shown = launcher.pause().resume().get();
        ListView current = shown.findViewById(android.R.id.list);
        pick(current, 0, 0); // details
        Intent details = shadowOf(shown).getNextStartedActivity();
        // The details screen is opened for the inspection id of the row pressed.
        assertEquals(id, details.getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0));
        BRFormDetailActivity detail = Robolectric.buildActivity(BRFormDetailActivity.class, details).setup().get();
        EditText title = detail.findViewById(R.id.editTextBuildingName);
        assertEquals("Main hall", title.getText().toString());
        title.setText("Annex");
        // Going back saves the edited building name to the record.
        detail.onBackPressed();
        assertEquals("Annex", record().Title);
        launcher.pause().resume();
        // The same list view shows the new name after the launcher resumes.
        assertEquals("Annex [FS-1]", line(current, 0, "text1"));
    }

    @Test
    public void longPressOnAnArchivedRowDoesNotOpenIt() throws Exception {
        id = inspection(1);
        BRFormListActivity shown = launcher.pause().resume().get();
        pick(shown.findViewById(android.R.id.list), 0, 1); // archive
        shadowOf(shown).clickMenuItem(R.id.action_toggle_archived);
        idle();
        ListView archived = shown.findViewById(android.R.id.list);
        View row = archived.getChildAt(0);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Earlier started activities are cleared, so any start seen here comes from this press.
        shadowOf(shown).clearNextStartedActivities();
        archived.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        // Holding the touch for two seconds lets the list's own gesture handling fire a long press
        // instead of a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        archived.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
        idle();
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog()); // the long-press actions
        // The long press shows the actions dialog but starts no screen.
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    private static void pick(ListView list, int position, int action) {
        // Calls the long-click listener directly with no row view, then clicks a dialog item by
        // its index.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private static String line(ListView list, int position, String key) {
        // Adapter items are maps whose text1 and text2 keys hold the row's two lines.
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key).toString();
    }

    private InspectionMainRecords record() {
        // Read again on each call, so it reflects the latest write; the first row matching the
        // inspection id is used.
        return db.getDatabaseListMultiFilteredAnd(InspectionMainRecords.class,
                Collections.<String, Object>singletonMap("InspectionNumberID", id)).get(0);
    }
}
