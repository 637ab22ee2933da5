package com.solmevik.BRForms;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevik.BRForms.data.FormData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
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
        assertEquals("ID|Location|Charged|Last inspected|Tag", table.getAdapter().getItem(0));
        assertEquals(2, answer(19).AnswerBinarySize);

        table.performItemClick(null, 2, 0);
        Intent row = shadowOf(a).getNextStartedActivity();
        assertEquals("listTable", row.getStringExtra(SSConstants.EXTRA_LIST_TYPE));
        assertEquals(2, row.getIntExtra(SSConstants.EXTRA_SUB_ELEMENT_ID, 0));
        assertEquals(4, row.getParcelableArrayExtra(SSConstants.EXTRA_FORMDEF_ARRAY).length);
        BRItemActivity rowPager = openPager(row).get();
        assertEquals(4, rowPager.pager.getAdapter().getCount());
        assertEquals("Extinguishers - Extinguisher log", ((TextView) find(rowPager, R.id.header)).getText().toString());
        ((EditText) find(rowPager, R.id.editAnswer)).setText("Garage");
        shadowOf(rowPager).clickMenuItem(android.R.id.home);
        assertEquals("Garage", FormData.getFormData(context, id, 20, 2).AnswerString1);

        table.getOnItemLongClickListener().onItemLongClick(table, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, table.getAdapter().getCount());
        assertTrue((String) table.getAdapter().getItem(1), ((String) table.getAdapter().getItem(1)).startsWith("1|Garage|"));
        assertEquals(1, answer(19).AnswerBinarySize);
    }
}
