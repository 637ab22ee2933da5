/*
 * Logs in through the logIn helper, polls until the login screen finishes or shows its failure
 * toast, then reads the saved UserSession rows straight from the database. The success case then
 * builds the launcher and sends its logout menu item, so the session row written at login is the
 * same one logout must remove.
 */
package com.solmevik.BRForms;

import android.app.Activity;

import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in through the login screen, a wrong password refused, log out from the launcher. */
public class LoginTest extends AppTest {

    /**
     * Queried again on every call rather than kept, so checks before and after logout each read
     * the rows as they stand at that moment.
     */
    private List<UserSession> sessions() {
        return BRFormsDBHelper.createInstance(context).getFormList(UserSession.class);
    }

    @Test
    public void logInSavesSessionAndLogOutRemovesIt() throws Exception {
        // A password with characters that must survive the URL and the form body.
        LoginActivity login = logIn("auditor", "p@ss w+rd");
        // Login completes in the background, so the result code and the session row are only
        // checked once the activity has started finishing.
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, sessions().size());
        // The session ID handed back in the result intent must equal the stored one, so a caller
        // using the extra works with the saved session.
        assertEquals(sessions().get(0).jsessionid,
                shadowOf(login).getResultIntent().getStringExtra(LoginActivity.EXTRA_JSESSIONID));
        assertEquals("auditor", login.getBRSharedPreference(SSConstants.PREFERENCE_USERNAME, ""));

        BRFormListActivity launcher = Robolectric.buildActivity(BRFormListActivity.class).setup().get();
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertTrue(sessions().isEmpty());
        assertEquals(context.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = logIn("inspector", "wrong");
        String failed = context.getString(R.string.login_failed);
        // A refused login never finishes the activity, so the wait is on the failure toast; the
        // text is looked up once, outside the lambda that waitFor polls.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        assertTrue(sessions().isEmpty());
    }
}
