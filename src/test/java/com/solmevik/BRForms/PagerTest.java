/*
 * Drives the form pager of a new inspection through its buttons, swipes, the home item and the
 * menu, then reads what was stored through answer(n). Leaving a page by any of these routes is
 * expected to save it, and clearing removes the stored answer. One case blocks AsyncTask's serial
 * executor with a latch so the page loading cannot run before its progress dialog is cancelled.
 */
package com.solmevik.BRForms;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filling in an inspection page by page. */
public class PagerTest extends InspectionTestBase {
    @Test
    public void nextPreviousAndSwipeSaveThePageLeft() throws Exception {
        BRItemActivity a = newInspectionAt(1, 1);
        ((EditText) find(a, R.id.editAnswer)).setText("Exits clear");
        // Next moves from item 1 to item 2, and the text typed on item 1 is already stored by
        // then.
        find(a, R.id.btnNext).performClick();
        assertEquals(2, a.pager.getCurrentItem());
        assertEquals("Exits clear", answer(3).AnswerString1);

        ((CheckBox) find(a, R.id.checkbox)).setChecked(true);
        // Setting the item directly stands in for a swipe; the checkbox ticked on the page being
        // left must be saved just as Next saves it.
        a.pager.setCurrentItem(3); // a swipe
        assertTrue(answer(4).AnswerBoolean1);

        find(a, R.id.btnPrevious).performClick();
        assertEquals(2, a.pager.getCurrentItem());
        ((CheckBox) find(a, R.id.checkbox)).setChecked(false);
        // Pressing home finishes the pager and still saves the page it leaves, so the unticked box
        // overwrites the earlier true.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        // assertEquals with a boxed Boolean fails cleanly if no answer was stored, where
        // assertFalse would throw on unboxing null.
        assertEquals(false, answer(4).AnswerBoolean1);
    }

    @Test
    public void nextMovesOnAfterComingBackFromASectionHeader() throws Exception {
        BRItemActivity a = newInspectionAt(1, 11);
        find(a, R.id.btnNext).performClick();
        assertEquals(12, a.pager.getCurrentItem()); // "Is there a commercial kitchen?"
        find(a, R.id.btnPrevious).performClick();
        // Picking row 1 on this page stores the code that is read back below; Next afterwards must
        // still land on item 12 rather than stay put or skip past it.
        list(a).performItemClick(null, 1, 0);
        find(a, R.id.btnNext).performClick();
        assertEquals(12, a.pager.getCurrentItem());
        assertEquals("20", answer(13).AnswerList);
    }

    @Test
    public void clearAndCloseAfterTheLoadingIsCancelled() throws Exception {
        int inspection = inspection(1);
        // The latch keeps the serial executor busy, so the page-loading task queued behind it
        // cannot run until the dialog has been cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        BRItemActivity a = Robolectric.buildActivity(BRItemActivity.class, new Intent(context, BRItemActivity.class)
                .putExtra(SSConstants.EXTRA_FORM_ID, 1).putExtra(SSConstants.EXTRA_FORM_VERSION, 1)
                .putExtra(SSConstants.EXTRA_INSPECTION_ID, inspection).putExtra(SSConstants.EXTRA_LIST_TYPE, "listItem")).setup().get();
        // Cancels the loading dialog while the load is still queued.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        hold.countDown();
        AtomicBoolean loaded = new AtomicBoolean();
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time in order, so once this marker task has
        // run, the load queued before it has run too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        waitFor(loaded::get);
        // Runs the main-thread work the cancelled load left behind; the pager must stay without an
        // adapter.
        idle();
        assertNull(a.pager.getAdapter());

        // Clear and home on a pager that never loaded must still work and finish the activity.
        shadowOf(a).clickMenuItem(R.id.action_clear);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void freeEntrySavesOnEachKeyAndClearRestoresTheDefault() throws Exception {
        BRItemActivity a = newInspectionAt(1, 1);
        EditText edit = find(a, R.id.editAnswer);
        // The field starts with a default text that is not stored as an answer: after clear,
        // answer(3) is null again while the default text reappears.
        assertEquals("None", edit.getText().toString());
        edit.setText("Blocked exit");
        // Releasing a key that types nothing still triggers a save, so the text is stored without
        // leaving the page.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertEquals("Blocked exit", answer(3).AnswerString1);

        shadowOf(a).clickMenuItem(R.id.action_clear);
        assertNull(answer(3));
        assertEquals("None", edit.getText().toString());
    }
}
