/*
 * Checks the rules the pager applies when leaving a page: a section may be skipped only if it
 * holds no required question, and a status list stores a code only once a row is clicked. Pages
 * are opened through the base helpers, and one case marks a definition required by updating
 * Form_Def directly before opening the pager.
 */
package com.solmevik.BRForms;

import android.widget.Button;
import android.widget.TextView;

import com.solmevik.BRForms.db.Form_Def;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the pages rest on: section skip and status flags. */
public class RulesTest extends InspectionTestBase {
    @Test
    public void requiredQuestionBlocksTheSectionSkip() throws Exception {
        BRItemActivity a = newInspectionAt(1, 12);
        // Choosing to skip a section that holds a required item is refused on Next with a toast,
        // and the pager stays on item 12.
        find(a, R.id.noButton).performClick(); // "No, Skip Section"
        find(a, R.id.btnNext).performClick();
        assertEquals("There is/are required item(s) in this section.  It may not be skipped.", ShadowToast.getTextOfLatestToast());
        assertEquals(12, a.pager.getCurrentItem());
    }

    @Test
    public void sectionSkipJumpsToTheNextSection() throws Exception {
        BRItemActivity a = newInspectionAt(2, 0);
        Button yes = find(a, R.id.yesButton);
        assertEquals("Yes, Skip Section", yes.getText().toString());
        // Skipping here makes Next jump past the rest of the section to item 3, the first page of
        // the next one.
        yes.performClick();
        find(a, R.id.btnNext).performClick();
        assertEquals(3, a.pager.getCurrentItem());
        assertEquals("Panel condition", ((TextView) find(a, R.id.tvLabel)).getText().toString());
    }

    @Test
    public void requiredQuestionOpeningTheNextSectionLetsTheSkipThrough() throws Exception {
        id = inspection(2);
        // Marking element 6 required is expected not to block the skip, since by this test's name
        // that question opens the next section rather than belonging to the skipped one.
        db.getObjectDao(Form_Def.class).updateRaw("UPDATE Form_Def SET requiredField = 1 WHERE FormID = 2 AND ElementID = 6");
        BRItemActivity a = openPage(2, id, 0).get();
        find(a, R.id.yesButton).performClick();
        find(a, R.id.btnNext).performClick();
        assertEquals(3, a.pager.getCurrentItem());
    }

    @Test
    public void statusFlagStoresItsCode() throws Exception {
        BRItemActivity a = newInspectionAt(1, 11);
        // Row 0 is shown checked by default, but nothing is stored until a row is actually
        // clicked; clicking row 1 then stores its code.
        assertEquals(0, list(a).getCheckedItemPosition()); // preselected, not stored
        assertNull(answer(13));
        list(a).performItemClick(null, 1, 0);
        assertEquals("20", answer(13).AnswerList);
    }
}
