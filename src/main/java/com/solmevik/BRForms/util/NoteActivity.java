/*
 * Shows one note passed in through intent extras and hands the edited text back to the caller. The
 * note appears either as scrolling read-only text or in an editable field. onCreate reads the
 * extras and chooses which of the two views is visible. The Done key, the home button and the back
 * key each finish the activity. When the note is editable, each of them first sets a result
 * holding the text, the control id and the db string it was opened with.
 */
package com.solmevik.BRForms.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solmevik.BRForms.BRActivity;
import com.solmevik.BRForms.R;

public class NoteActivity extends BRActivity {
	
	/**
	 * Bundle key for the editable text across recreation; onCreate reads it back only when the
	 * note is editable.
	 */
	private static final String KEY_TEXT_VALUE = "com.solmevik.ScanSeries.ui.NoteActivity.NOTE";
	
	/**
	 * These keys name the incoming extras and also the result extras, so the caller reads its
	 * answer under the same names.
	 */
	public final static String EXTRA_NOTE_TEXT = "com.solmevik.ScanSeries.ui.NoteActivity.EXTRA_NOTE_TEXT";
	public final static String EXTRA_NOTE_TITLE = "com.solmevik.ScanSeries.ui.NoteActivity.EXTRA_NOTE_TITLE";
	public final static String EXTRA_NOTE_DB = "com.solmevik.ScanSeries.ui.NoteActivity.EXTRA_NOTE_DB";
	public final static String EXTRA_NOTE_CONTROLID = "com.solmevik.ScanSeries.ui.NoteActivity.EXTRA_NOTE_CONTROLID";
	public final static String EXTRA_ISREADONLY = "com.solmevik.ScanSeries.ui.NoteActivity.EXTRA_ISREADONLY";

	private EditText editNote;
	private TextView tvNote;	

	private String db;
	private int controlId = 0;
	private boolean isReadOnly = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		
		editNote = (EditText) this.findViewById(R.id.editNote);
		tvNote = (TextView)this.findViewById(R.id.tvReadOnlyNote);
		
		Intent intent = getIntent();
		String NoteText = intent.getStringExtra(EXTRA_NOTE_TEXT);
		String NoteTitle = intent.getStringExtra(EXTRA_NOTE_TITLE);
		if (NoteTitle != null) {
			this.setTitle(NoteTitle);
		}

		db = intent.getStringExtra(EXTRA_NOTE_DB);
		// Defaults to 0 when the caller gives no control id; the value is returned unchanged so
		// the caller can tell which control the note belongs to.
		controlId = intent.getIntExtra(EXTRA_NOTE_CONTROLID, 0);

		isReadOnly = intent.getBooleanExtra(EXTRA_ISREADONLY, false);
	
		
		// Read-only mode shows the scrolling text view in place of the edit field and hides the
		// keyboard, since there is nothing to type.
		if (isReadOnly) {
			editNote.setHint(""); //its not hidden for some reason
			editNote.setVisibility(View.INVISIBLE);	
			tvNote.setVisibility(View.VISIBLE);
			tvNote.setMovementMethod(new ScrollingMovementMethod());
			CommonUtils.hideKeyboard(this, tvNote);
		}
		else {
			// Hide the read Only text view
			if (this.tvNote != null) {
				tvNote.setVisibility(View.INVISIBLE);
			}
			// Show the editable EditText Field
			if (this.editNote != null) {
				editNote.setVisibility(View.VISIBLE);
				
				// Tapping the field explicitly brings up the keyboard.
				editNote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.showKeyboard(NoteActivity.this, view);
					}
				});
				// Enable the done key to close the edit control
				class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
					@Override
					public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
					    // Only the Done action is consumed; returning false for any other action
					    // leaves it to the editor's default handling.
					    if (actionId == EditorInfo.IME_ACTION_DONE) {
					    	// save text and exit the form	
					    	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					    	
					    	// save the text values
					    	if (!isReadOnly) {
								// The launching intent is reused as the result, so the caller gets
								// its own extras back with the note text replaced by the edited
								// value.
								Intent resultIntent = getIntent();
								resultIntent.putExtra(EXTRA_NOTE_TEXT, editNote.getText().toString());
								resultIntent.putExtra(EXTRA_NOTE_CONTROLID, controlId);
								resultIntent.putExtra(EXTRA_NOTE_DB, db);
								setResult(RESULT_OK, resultIntent);
							}
					    	
					    	NoteActivity.this.finish();
					    	return true;
					    }
					    return false;
					}	

				}
				editNote.setOnEditorActionListener(new DoneOnEditorActionListener());
			}
		}

		// set the edit text for this control; a read-only note is shown again from the intent
		if ( savedInstanceState != null && !isReadOnly ) {
			// After recreation the in-progress edit from the bundle wins over the original intent
			// text.
			String noteValue = savedInstanceState.getString(KEY_TEXT_VALUE);
			if ( editNote != null )
				editNote.setText(noteValue);
		} else {
			if (NoteText != null) {
				if (isReadOnly) {
					if (tvNote != null) {
						tvNote.setText(NoteText);
					}
				}
				else {
					if (editNote != null) {
						editNote.setText(NoteText);
					}
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The edit field's text is saved even in read-only mode, but onCreate ignores it in that
	    // case.
	    outState.putString(KEY_TEXT_VALUE, editNote.getText().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_note, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button returns the same result as the Done key.
			if (!isReadOnly) {
				Intent resultIntent = getIntent();
				resultIntent.putExtra(EXTRA_NOTE_TEXT, editNote.getText().toString());
				resultIntent.putExtra(EXTRA_NOTE_CONTROLID, controlId);
				resultIntent.putExtra(EXTRA_NOTE_DB, db);
				setResult(RESULT_OK, resultIntent);
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the result is set before finishing; other keys return false
		// without being handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isReadOnly) {
				Intent resultIntent = getIntent();
				resultIntent.putExtra(EXTRA_NOTE_TEXT, editNote.getText().toString());
				resultIntent.putExtra(EXTRA_NOTE_CONTROLID, controlId);
				resultIntent.putExtra(EXTRA_NOTE_DB, db);
				setResult(RESULT_OK, resultIntent);
			}
			finish();
			return true;
		}
  
		return false;	
 	}	
	
}
