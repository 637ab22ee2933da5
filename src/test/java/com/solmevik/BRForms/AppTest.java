package com.solmevik.BRForms;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.solmevik.BRForms.Fragments.BRFormArchivedFragment;
import com.solmevik.BRForms.Fragments.BRFormFragment;
import com.solmevik.BRForms.api.XmlFormCompletedParser;
import com.solmevik.BRForms.api.XmlFormParser;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.stub.BackendServer;
import com.solmevik.BRForms.util.CommonDBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the backend stand-in from stubs/ on a free loopback port with a fresh copy of
 * its data, the app pointed at it, and external storage mounted as on a device with a card.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected File dataDir;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
        dataDir = Files.createTempDirectory("brforms-data").toFile();
        Path source = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = dataDir.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = BackendServer.start(0, dataDir);
        String url = "http://127.0.0.1:" + server.getPort();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SSConstants.PREFERENCE_API_URL, url).commit();
        SSConstants.CLOUD_BASE_URL = url;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device id that every device has (the form list and the backup upload send it).
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The database helper, the launcher's list fragments and the parsers' database are
        // process-wide and outlive a test: each test starts from new ones, as a fresh app does.
        BRFormsDBHelper.closeDb();
        for (Class<?> list : new Class<?>[] {BRFormFragment.class, BRFormArchivedFragment.class}) {
            Field shared = list.getDeclaredField("mFormFragment");
            shared.setAccessible(true);
            shared.set(null, null);
        }
        for (Class<?> parser : new Class<?>[] {XmlFormParser.class, XmlFormCompletedParser.class}) {
            Field db = parser.getDeclaredField("mDb");
            db.setAccessible(true);
            db.set(null, null);
        }
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Changes a file of the stand-in's data folder, as a server with other data would have it. */
    protected void editData(String file, String text, String replacement) throws Exception {
        Path path = new File(dataDir, file).toPath();
        Files.writeString(path, Files.readString(path).replace(text, replacement));
    }

    /** Another thread can write to the database: no transaction is left open on it. */
    protected void assertDatabaseFree() throws Exception {
        Thread write = new Thread(() -> CommonDBUtils.saveSessionToDB(context, "S1"));
        write.setDaemon(true);
        write.start();
        write.join(5000);
        assertFalse("database locked", write.isAlive());
    }

    /** Logs in through the login screen, as a user does. */
    protected LoginActivity logIn(String user, String password) throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = c.get();
        ((EditText) login.findViewById(R.id.editLoginname)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        return login;
    }
}
