/*
 * Exercises the table question of the test form through the item pager: rows are added with the
 * new-row button, opened in their own pager of the table's sub-questions, deleted by long press
 * and confirmation, and drawn by the row adapter with recycled views. Each list item is a
 * pipe-joined string of cells, and position 0 is always the header. In storage, answer 19's
 * AnswerBinarySize follows the row count, and each row's answers are keyed by element and row
 * number, which is how edits and deletes are checked.
 */
package com.solmevik.BRForms;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevik.BRForms.data.FormData;
import com.solmevik.BRForms.widgets.TableRowAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The table question: rows added, opened in their own pager, and deleted. */
public class TableTest extends InspectionTestBase {
    @Test
    public void rowsAreAddedOpenedAndDeleted() throws Exception {
        BRItemActivity a = newInspectionAt(1, 15);
        find(a, R.id.btnNewRow).performClick();
        find(a, R.id.btnNewRow).performClick();
        ListView table = list(a);
        // A header and two rows; the status flag child has its column too.
        assertEquals(3, table.getAdapter().getCount());
        // The header item joins the column titles of the table's sub-questions with pipes.
        assertEquals("ID|Location|Charged|Last inspected|Tag", table.getAdapter().getItem(0));
        assertEquals(2, answer(19).AnswerBinarySize);

        // Position 2 is the second row, because position 0 is the header. The started intent
        // carries that row number as the sub-element id, along with the table's four question
        // definitions.
        table.performItemClick(null, 2, 0);
        Intent row = shadowOf(a).getNextStartedActivity();
        assertEquals("listTable", row.getStringExtra(SSConstants.EXTRA_LIST_TYPE));
        assertEquals(2, row.getIntExtra(SSConstants.EXTRA_SUB_ELEMENT_ID, 0));
        assertEquals(4, row.getParcelableArrayExtra(SSConstants.EXTRA_FORMDEF_ARRAY).length);
        BRItemActivity rowPager = openPager(row).get();
        assertEquals(4, rowPager.pager.getAdapter().getCount());
        assertEquals("Extinguishers - Extinguisher log", ((TextView) find(rowPager, R.id.header)).getText().toString());
        ((EditText) find(rowPager, R.id.editAnswer)).setText("Garage");
        // Going home from the row pager saves the edited answer under element 20 and row 2, which
        // the next line reads back.
        shadowOf(rowPager).clickMenuItem(android.R.id.home);
        assertEquals("Garage", FormData.getFormData(context, id, 20, 2).AnswerString1);

        // Long-pressing position 1 asks to delete the first row. After confirming, idle() lets the
        // deletion and the list refresh finish before counting.
        table.getOnItemLongClickListener().onItemLongClick(table, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, table.getAdapter().getCount());
        // The row that held Garage was row 2 and is renumbered to 1 after the delete. The message
        // argument shows the actual string if the check fails.
        assertTrue((String) table.getAdapter().getItem(1), ((String) table.getAdapter().getItem(1)).startsWith("1|Garage|"));
        assertEquals(1, answer(19).AnswerBinarySize);
    }

    @Test
    public void recycledRowsShowTheirOwnCells() throws Exception {
        BRItemActivity a = newInspectionAt(1, 15);
        ListView table = list(a);
        // Five pipe-joined lines (a header and four rows) come with one flag string per line. The
        // header's "false|true|false" marks the Location column, which the comment below calls
        // required.
        TableRowAdapter rows = new TableRowAdapter(a, R.layout.item_table_item, new String[] {"ID|Location|Note",
                "1|Garage|Old", "2|Annex|", "3|A|B|C|D|E", "4|F|G|H|I|J"}, new String[] {"false|true|false", null, null, null, null}, id, 1, 1);
        // The colour of a cell in a freshly inflated row, used as the reference for rows built by
        // recycling.
        int plain = cell(rows.getView(1, null, table), R.id.tvTableItem1).getCurrentTextColor();
        View row = rows.getView(1, rows.getView(0, null, table), table); // the header's layout, required column red
        // Reusing the header's view for row 1 must reset the red required column to the plain
        // colour.
        assertEquals(plain, cell(row, R.id.tvTableItem1).getCurrentTextColor());
        // Row 2's Note cell is empty, so reusing row 1's view must not leave "Old" behind;
        // tvTableItemN shows the cell after N pipes, ID being cell 0.
        assertEquals("", cell(rows.getView(2, row, table), R.id.tvTableItem2).getText().toString());
        // Rows with six cells fill up to tvTableItem5, here "J", even when drawn over a view first
        // built for another six-cell row.
        assertEquals("J", cell(rows.getView(4, rows.getView(3, null, table), table), R.id.tvTableItem5).getText().toString());
    }

    private static TextView cell(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void deletesLeaveTheHeaderAndOtherTablesAlone() throws Exception {
        editData("forms/form1.xml", "</form>", // a second table after the signature
                "<element id=\"27\" type=\"25\" order=\"26\" string=\"Hose log\"/>"
                + "<element id=\"28\" type=\"3\" order=\"27\" string=\"Hose\"/><element id=\"29\" type=\"26\" order=\"28\" string=\"End\"/></form>");
        BRItemActivity a = newInspectionAt(1, 18);
        find(a, R.id.btnNewRow).performClick();
        find(a, R.id.btnNewRow).performClick();
        // Two rows go into the table on the page first opened, then two into the table on page 15,
        // which is the one the list below shows. Both tables therefore have a row 2.
        a.pager.setCurrentItem(15);
        find(a, R.id.btnNewRow).performClick();
        find(a, R.id.btnNewRow).performClick();
        ListView table = list(a);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        table.getOnItemLongClickListener().onItemLongClick(table, null, 0, 0); // the header
        // A long press on the header opens no dialog and deletes nothing.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, answer(19).AnswerBinarySize);

        table.getOnItemLongClickListener().onItemLongClick(table, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Deleting row 1 of this table must leave the other table's rows in place, even though
        // their row numbers are the same.
        assertEquals(1, answer(19).AnswerBinarySize);
        assertNotNull(FormData.getFormData(context, id, 28, 2)); // the hose log keeps its row 2
    }
}
