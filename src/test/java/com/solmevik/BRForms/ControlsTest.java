/*
 * Each test answers one kind of form question the way a user would and then reads the stored
 * answer back from the database. Every test starts a new inspection through the helpers in
 * InspectionTestBase and opens its pager at a position. A page position differs from the element
 * number its answer is stored under; for example, position 3 stores under element 5. Results from
 * screens the page starts are handed back through receiveResult, standing in for the real result
 * delivery. Several tests finish by stepping the activity through its lifecycle to cover resume or
 * unregistration.
 */
package com.solmevik.BRForms;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.NoteActivity;
import com.solmevik.BRForms.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each kind of question, answered as a user answers it and stored. */
public class ControlsTest extends InspectionTestBase {
    @Test
    public void yesNoTapIsStored() throws Exception {
        BRItemActivity a = newInspectionAt(1, 3);
        // Yes starts selected on this question, so tapping No is a real change of answer.
        assertTrue(find(a, R.id.yesButton).isSelected());
        find(a, R.id.noButton).performClick();
        assertFalse(answer(5).AnswerBoolean1);
    }

    @Test
    public void selectionsStoreTheCheckedItems() throws Exception {
        BRItemActivity a = newInspectionAt(1, 4);
        list(a).performItemClick(null, 0, 0);
        list(a).performItemClick(null, 2, 0);
        // Checked items are stored joined by commas in list order, here positions 0 and 2.
        assertEquals("ABC,Water", answer(6).AnswerList);
        find(a, R.id.btnNext).performClick();
        // On the next page a single item is picked, and only that item is stored.
        list(a).performItemClick(null, 1, 0);
        assertEquals("Business", answer(7).AnswerList);
    }

    @Test
    public void multipleSelectionReopensWithOnlyTheStoredItems() throws Exception {
        // Form 1's XML is rewritten so that the attribute ending in "Wet chemical" lists two
        // items, before the inspection is created.
        editData("forms/form1.xml", "Wet chemical\"", "Wet chemical,Water mist\"");
        BRItemActivity a = newInspectionAt(1, 4);
        list(a).performItemClick(null, 4, 0);
        assertEquals("Water mist", answer(6).AnswerList);
        ListView reopened = list(openPage(1, id, 4).get());
        // Reopening must check only the whole stored items: "Water" at position 2 is part of
        // "Water mist" but must stay unchecked.
        assertTrue(reopened.isItemChecked(4));
        assertFalse(reopened.isItemChecked(2)); // "Water"
    }

    @Test
    public void listsWithoutItemsOpenEmpty() throws Exception {
        // Adds two elements to form 2 that have no items, at types 7 and 24.
        editData("forms/form2.xml", "</form>", "<element id=\"12\" type=\"7\" order=\"12\" string=\"Panel location\"/>"
                + "<element id=\"13\" type=\"24\" order=\"13\" string=\"Panel tag\"/></form>");
        id = inspection(2);
        ActivityController<BRItemActivity> c = openPage(2, id, 11);
        // Position 11 is one of the new item-less list pages, and it must open with zero rows
        // instead of failing.
        assertEquals(0, list(c.get()).getCount());
        c.pause().stop().start().resume(); // back from another app
        // Moving back to the previous page must also open it with no rows.
        find(c.get(), R.id.btnPrevious).performClick();
        assertEquals(0, list(c.get()).getCount());
    }

    @Test
    public void comboTakesThePickFromTheListHelper() throws Exception {
        BRItemActivity a = newInspectionAt(1, 6);
        find(a, R.id.btnAction).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<ListHelperActivity> host = Robolectric.buildActivity(ListHelperActivity.class, started.intent).setup();
        ListHelperActivity helper = host.get();
        ListView items = helper.findViewById(android.R.id.list);
        // Picking row 1 in the helper sets RESULT_OK and the pick in its result intent.
        items.performItemClick(null, 1, 0);
        assertEquals(RESULT_OK, shadowOf(helper).getResultCode());
        // The pick reaches the page only through the activity result, which fills the combo field
        // and stores it at once.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, shadowOf(helper).getResultIntent());
        assertEquals("Dry pipe", ((EditText) find(a, R.id.editAnswerCombo)).getText().toString());
        assertEquals("Dry pipe", answer(8).AnswerString1);
        host.pause().stop().destroy(); // its list fragment is a single static instance
    }

    @Test
    public void dateAndTimePickersStoreThePickedMoment() throws Exception {
        BRItemActivity a = newInspectionAt(1, 8);
        // The time dialog opens only after the date is confirmed, which is why it is read as the
        // latest dialog.
        pickMarch5th(a);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(BUTTON_POSITIVE).performClick();
        idle();
        Calendar picked = Calendar.getInstance();
        picked.set(2024, Calendar.MARCH, 5, 14, 30);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The picked moment is built in local time but stored in UTC, so the expected text is
        // formatted in UTC; for example, 14:30 at UTC+1 becomes 13:30.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Form_Insp stored = answer(10);
        // Only the first 16 characters, up to the minutes, are compared, since the stored text may
        // carry seconds.
        assertEquals(utc.format(picked.getTime()), stored.AnswerDate1.substring(0, 16));
        assertFalse(stored.AnswerBoolean1);
    }

    /** Opens the date picker of the page shown and picks 5 March 2024. */
    private void pickMarch5th(BRItemActivity a) {
        find(a, R.id.tvDate).performClick();
        // The dialog is shown on the main looper, so it is only there after idling.
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MARCH, 5);
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void clearedDateIsNotWrittenBack() throws Exception {
        BRItemActivity a = newInspectionAt(1, 7);
        pickMarch5th(a);
        assertNotNull(answer(9).AnswerDate1);
        // The clear action empties the date, and moving to the next page must then store no date
        // at all.
        shadowOf(a).clickMenuItem(R.id.action_clear);
        find(a, R.id.btnNext).performClick();
        assertNull(answer(9).AnswerDate1);
    }

    @Test
    public void drawnSignatureIsStored() throws Exception {
        BRItemActivity a = newInspectionAt(1, 17);
        find(a, R.id.llSignature).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        CaptureSignatureActivity capture = Robolectric.buildActivity(CaptureSignatureActivity.class, started.intent).setup().get();
        View pad = ((ViewGroup) capture.findViewById(R.id.llSignature)).getChildAt(0);
        // A down, a move and an up event draw one stroke on the pad, the pad's first child view.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        capture.findViewById(R.id.getsign).performClick();
        assertEquals(RESULT_OK, shadowOf(capture).getResultCode());
        Form_Insp stored = answer(25);
        // The signature is saved by the capture screen itself, before any result reaches the page,
        // with a size that matches its byte array.
        assertTrue(stored.AnswerBinarySize > 0);
        assertEquals(stored.AnswerBinarySize, stored.AnswerBinary.length);

        shadowOf(a).receiveResult(started.intent, RESULT_OK, shadowOf(capture).getResultIntent());
        String signed = ((TextView) find(a, R.id.tvSignatureDate)).getText().toString();
        // Once the result is delivered, the page's date label starts with the localized "signed"
        // text.
        assertTrue(signed, signed.startsWith(context.getString(R.string.signed)));
    }

    @Test
    public void signatureScreenWithoutAQuestionCloses() throws Exception {
        // Opened with no extras, the capture screen finishes right away.
        assertTrue(Robolectric.buildActivity(CaptureSignatureActivity.class).setup().get().isFinishing());
    }

    @Test
    public void cameraScanFillsTheBarcode() throws Exception {
        ComponentName zxing = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // Registers an activity that answers the scan action in the default category, so the scan
        // intent resolves to an installed app.
        packages.addActivityIfNotPresent(zxing);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(zxing, scan);
        BRItemActivity a = newInspectionAt(1, 10);
        find(a, R.id.btnBarcode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The test pins the request code under which the scan is started.
        assertEquals(49374, started.requestCode);
        // The scanned text comes back in the SCAN_RESULT extra and fills the answer field.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PNL-42"));
        assertEquals("PNL-42", ((EditText) find(a, R.id.editAnswer)).getText().toString());
        find(a, R.id.btnNext).performClick();
        assertEquals("PNL-42", answer(12).AnswerString1);
    }

    @Test
    public void dataWedgeScansFillTheBarcodeOnAnMC40() throws Exception {
        // The device model in Build decides which scan path the page uses.
        ShadowBuild.setModel("MC40");
        id = inspection(1);
        ActivityController<BRItemActivity> c = openPage(1, id, 10);
        String data = "com.motorolasolutions.emdk.datawedge.data_string";
        // A scan delivered as a new intent to the activity fills the field directly.
        c.newIntent(new Intent(Scanner.ourIntentAction).putExtra(data, "PNL-7"));
        assertEquals("PNL-7", ((EditText) find(c.get(), R.id.editAnswer)).getText().toString());
        // A later scan arrives as a broadcast to the page's receiver, and the last scan wins when
        // the page is stored.
        context.sendBroadcast(new Intent(Scanner.ourIntentAction).addCategory(Intent.CATEGORY_DEFAULT).putExtra(data, "PNL-8"));
        idle();
        find(c.get(), R.id.btnNext).performClick();
        assertEquals("PNL-8", answer(12).AnswerString1);
        c.pause().stop().destroy(); // the scan receiver is unregistered
    }

    @Test
    public void violationSwitchIsStored() throws Exception {
        BRItemActivity a = newInspectionAt(1, 14);
        // This question shows the violation row, and checking its switch is stored in
        // AnswerBoolean2.
        assertEquals(View.VISIBLE, find(a, R.id.llViolation).getVisibility());
        ((Switch) find(a, R.id.violationSwitch)).setChecked(true);
        find(a, R.id.btnNext).performClick();
        assertTrue(answer(17).AnswerBoolean2);
    }

    @Test
    public void helpShowsTheCodeReferenceReadOnly() throws Exception {
        BRItemActivity a = newInspectionAt(1, 2);
        // The help menu starts the note screen, which shows this question's code reference as its
        // title and text.
        shadowOf(a).clickMenuItem(R.id.action_help);
        ActivityController<NoteActivity> c = Robolectric.buildActivity(NoteActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        NoteActivity note = c.get();
        assertEquals("NFPA 101 7.10", note.getTitle().toString());
        TextView text = note.findViewById(R.id.tvReadOnlyNote);
        assertEquals("Exit signs shall be illuminated whenever the building is occupied.", text.getText().toString());
        // The edit field is hidden, which makes the note read-only.
        assertEquals(View.INVISIBLE, note.findViewById(R.id.editNote).getVisibility());
        // The recreated screen must rebuild the same text.
        text = c.recreate().get().findViewById(R.id.tvReadOnlyNote); // after a rotation
        assertEquals("Exit signs shall be illuminated whenever the building is occupied.", text.getText().toString());
    }
}
