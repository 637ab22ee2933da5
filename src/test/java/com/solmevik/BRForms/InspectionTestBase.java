package com.solmevik.BRForms;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solmevik.BRForms.data.FormData;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.widgets.Fragment_Pager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Inspections made the way a user makes them: log in, download the forms from the launcher's
 * menu, start an inspection through its details screen, open its pages.
 */
abstract class InspectionTestBase extends AppTest {
    protected BRFormsDBHelper db;
    protected ActivityController<BRFormListActivity> launcher;
    protected int id;

    @Before
    public void freshState() throws Exception {
        db = BRFormsDBHelper.createInstance(context);
    }

    @After
    public void closeLauncher() {
        if (launcher != null) launcher.pause().stop().destroy();
    }

    /** Logs in, downloads forms 1 and 2 through the launcher, starts an inspection of form. */
    protected int inspection(int form) throws Exception {
        LoginActivity login = logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        launcher = Robolectric.buildActivity(BRFormListActivity.class).setup();
        shadowOf(launcher.get()).clickMenuItem(R.id.action_download_forms);
        waitFor(() -> FormData.getFormDef(context, 2, 1, 1) != null);
        // The form fetches run one after another on AsyncTask's serial executor.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        idle();

        BRFormDetailActivity detail = Robolectric.buildActivity(BRFormDetailActivity.class, new Intent()
                .putExtra(SSConstants.EXTRA_FORM_ID, form).putExtra(SSConstants.EXTRA_FORM_VERSION, 1)).setup().get();
        ((EditText) detail.findViewById(R.id.editTextBuildingName)).setText("Main hall");
        ((EditText) detail.findViewById(R.id.editTextIdentifier)).append("1");
        shadowOf(detail).clickMenuItem(R.id.action_start_form);
        return shadowOf(detail).getResultIntent().getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0);
    }

    /** A new inspection of form, its pages opened at position. */
    protected BRItemActivity newInspectionAt(int form, int position) throws Exception {
        id = inspection(form);
        return openPage(form, id, position).get();
    }

    /** Opens the pager of an inspection at a position, as the outline does. */
    protected ActivityController<BRItemActivity> openPage(int form, int inspection, int position) throws Exception {
        Intent intent = new Intent(context, BRItemActivity.class).putExtra(SSConstants.EXTRA_FORM_ID, form)
                .putExtra(SSConstants.EXTRA_FORM_VERSION, 1).putExtra(SSConstants.EXTRA_INSPECTION_ID, inspection)
                .putExtra(SSConstants.EXTRA_LIST_TYPE, "listItem").putExtra(SSConstants.EXTRA_ITEM_POSITION, position);
        return openPager(intent);
    }

    protected ActivityController<BRItemActivity> openPager(Intent intent) throws Exception {
        ActivityController<BRItemActivity> c = Robolectric.buildActivity(BRItemActivity.class, intent).setup();
        waitFor(() -> page(c.get()) != null);
        return c;
    }

    /** The page the pager shows. */
    protected static Fragment page(BRItemActivity activity) {
        Fragment_Pager adapter = (Fragment_Pager) activity.pager.getAdapter();
        return adapter == null ? null : adapter.getRegisteredFragment(activity.pager.getCurrentItem());
    }

    /** A view of the page the pager shows. */
    protected static <T extends View> T find(BRItemActivity activity, int id) {
        return page(activity).getView().findViewById(id);
    }

    /** The list of the page the pager shows (list pages). */
    protected static ListView list(BRItemActivity activity) {
        return ((ListFragment) page(activity)).getListView();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored answer of a question (row 0) of the inspection. */
    protected Form_Insp answer(int element) {
        return FormData.getFormData(context, id, element, 0);
    }
}
