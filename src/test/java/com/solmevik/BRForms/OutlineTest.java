/*
 * Fills one page of a new form-1 inspection, then builds the outline screen for that same
 * inspection and inspects its expandable list through the adapter: group titles, child counts and
 * each row's status icon. Tapping a child starts the pager, which the base helper opens on the
 * tapped question. A second case drops the definitions table to show that the outline still opens,
 * with no groups.
 */
package com.solmevik.BRForms;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The outline of an inspection, its icons, and a tap that opens that page. */
public class OutlineTest extends InspectionTestBase {
    @Test
    public void outlineGroupsQuestionsAndOpensTheTappedPage() throws Exception {
        // Answering and flagging a violation, then pressing Next, saves the page, so the outline
        // built next can show its answer as flagged.
        BRItemActivity pager = newInspectionAt(1, 14);
        ((EditText) find(pager, R.id.editAnswer)).setText("Heavy");
        ((Switch) find(pager, R.id.violationSwitch)).setChecked(true);
        find(pager, R.id.btnNext).performClick();

        // Uses the inspection ID that the base keeps in its id field, so the outline reads the
        // answers saved above.
        BRItemListActivity outline = Robolectric.buildActivity(BRItemListActivity.class, new Intent()
                .putExtra(SSConstants.EXTRA_FORM_ID, 1).putExtra(SSConstants.EXTRA_FORM_VERSION, 1)
                .putExtra(SSConstants.EXTRA_INSPECTION_ID, id)).setup().get();
        ExpandableListView list = outline.findViewById(R.id.listItems);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        assertEquals("General", adapter.getGroup(0));
        assertEquals("Kitchen", adapter.getGroup(1));
        assertEquals(12, adapter.getChildrenCount(0));
        // A table counts as a single child: its own rows are not listed under the group, which
        // gives this group three children.
        assertEquals(3, adapter.getChildrenCount(2)); // the table, its children left out
        // The flagged answer shows the red checked icon, while a question with no answer shows the
        // plain unchecked one.
        assertEquals(R.drawable.checkbox_red_checked, icon(adapter, list, 1, 2));
        assertEquals(R.drawable.checkbox_unchecked, icon(adapter, list, 1, 1));
        assertEquals(R.drawable.table2, icon(adapter, list, 2, 0));

        // performItemClick takes a flat list position, so the packed group/child pair (1, 2) is
        // first converted to the flat row it occupies.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2)), 0);
        Intent started = shadowOf(outline).getNextStartedActivity();
        assertEquals("listItem", started.getStringExtra(SSConstants.EXTRA_LIST_TYPE));
        BRItemActivity opened = openPager(started).get();
        assertEquals("Grease build-up", ((TextView) find(opened, R.id.tvLabel)).getText().toString());
    }

    @Test
    public void outlineOfUnreadableDefinitionsOpensEmpty() {
        // Without this table the outline's definition query throws; the screen must still build,
        // showing zero groups rather than crashing.
        db.getWritableDatabase().execSQL("DROP TABLE Form_Def"); // the definition query fails
        BRItemListActivity outline = Robolectric.buildActivity(BRItemListActivity.class, new Intent()
                .putExtra(SSConstants.EXTRA_FORM_ID, 1).putExtra(SSConstants.EXTRA_FORM_VERSION, 1)
                .putExtra(SSConstants.EXTRA_INSPECTION_ID, 1)).setup().get();
        assertEquals(0, ((ExpandableListView) outline.findViewById(R.id.listItems)).getExpandableListAdapter().getGroupCount());
    }

    /**
     * Builds the child row through the adapter and asks the drawable's shadow which resource ID it
     * was created from, so icons compare as resource IDs.
     */
    private static int icon(ExpandableListAdapter adapter, ExpandableListView list, int group, int child) {
        View row = adapter.getChildView(group, child, false, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.form_checkbox)).getDrawable()).getCreatedFromResId();
    }
}
