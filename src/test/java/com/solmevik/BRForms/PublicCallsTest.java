/*
 * Exercises public entry points that no screen calls: validating a cloud token fetched from the
 * test server, the note editor's result, and writing and reading a file in the temp folder on
 * external storage. The token case fetches a token for the user, waits until it is stored in the
 * database, then validates it and a made-up one.
 */
package com.solmevik.BRForms;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solmevik.BRForms.api.ValidateCloudTokenAsyncTask;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.NoteActivity;
import com.solmevik.BRForms.util.WriteSDCard;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Public calls that no screen uses. */
public class PublicCallsTest extends AppTest {
    @Test
    public void validateCloudTokenTellsValidFromInvalid() throws Exception {
        CommonUtils.fetchCloudToken(context, "inspector", "brforms1", null, false);
        // The fetch runs in the background and stores the token in the database; validation starts
        // only once it is there.
        waitFor(() -> CommonDBUtils.getTokenfromDB(context, "inspector") != null);
        List<Integer> answers = new ArrayList<>();
        for (String token : new String[]{CommonDBUtils.getTokenfromDB(context, "inspector").cloudtoken, "forged"}) {
            // Each task reports through a callback message whose arg1 is 1 for a valid token and 0
            // for a refused one.
            new ValidateCloudTokenAsyncTask(context, "inspector", token, msg -> answers.add(msg.arg1)).execute(SSConstants.CLOUD_BASE_URL
                    + SSConstants.CLOUD_BACKUP_URL + "?a=validateToken&usertoken=" + token + "&userID=inspector");
        }
        waitFor(() -> answers.size() == 2);
        // execute runs AsyncTasks one after another on the serial executor, so the answers arrive
        // in submission order: real token, then the forged one.
        assertEquals(Arrays.asList(1, 0), answers);
    }

    @Test
    public void editableNoteReturnsTypedText() {
        Intent intent = new Intent(context, NoteActivity.class)
                .putExtra(NoteActivity.EXTRA_NOTE_TEXT, "Exit sign").putExtra(NoteActivity.EXTRA_NOTE_CONTROLID, 7);
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        EditText edit = note.findViewById(R.id.editNote);
        assertEquals("Exit sign", edit.getText().toString());
        edit.setText("Exit sign unlit");
        // Pressing Done on the keyboard finishes the note, returning the edited text and the
        // control ID it was opened with.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(note.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertEquals("Exit sign unlit", shadowOf(note).getResultIntent().getStringExtra(NoteActivity.EXTRA_NOTE_TEXT));
        assertEquals(7, shadowOf(note).getResultIntent().getIntExtra(NoteActivity.EXTRA_NOTE_CONTROLID, 0));
    }

    @Test
    public void sdCardFileWrittenOverAndReadBack() {
        assertTrue(WriteSDCard.writeToSDFile("note.txt", "first"));
        // The second write replaces the file, so the read below returns only "second" followed by
        // the line separator the writer appends.
        assertTrue(WriteSDCard.writeToSDFile("note.txt", "second"));
        // The subfolder does not exist, so the write fails and reports false rather than creating
        // the folder.
        assertFalse(WriteSDCard.writeToSDFile("no-folder/note.txt", "lost")); // not saved, and told so
        assertTrue(new File(Environment.getExternalStorageDirectory(), "temp/note.txt").isFile());
        assertEquals("second" + System.lineSeparator(), WriteSDCard.readFileFromSD("note.txt"));
        // In UTF-8 each repeat is 13 bytes, since ø and å take two bytes each, so 100 repeats make
        // 1300 bytes; after 78 repeats (1014 bytes) the å of the 79th sits at bytes 1023 and 1024,
        // straddling the first 1024-byte boundary, so a reader that decodes block by block would
        // corrupt it.
        String note = "Nødlys på. ".repeat(100); // over 1024 bytes, a letter across the 1024th
        WriteSDCard.writeToSDFile("long.txt", note);
        assertEquals(note + System.lineSeparator(), WriteSDCard.readFileFromSD("long.txt"));
    }
}
