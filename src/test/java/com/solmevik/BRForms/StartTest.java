/*
 * Builds the launcher activity, checks that it has its list view, and prints the visible text of
 * its whole window to standard output. The text is gathered by a depth-first walk of the view
 * tree, one line per non-empty label.
 */
package com.solmevik.BRForms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;

/** The start: the launcher opens and shows the current inspections; its screen is printed. */
public class StartTest extends AppTest {
    @Test
    public void launcherShowsCurrentInspections() {
        BRFormListActivity activity = Robolectric.buildActivity(BRFormListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertNotNull(list);
        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void print(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, so text inside an
        // invisible container is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty labels are left out, so the printout holds only text that is actually shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
