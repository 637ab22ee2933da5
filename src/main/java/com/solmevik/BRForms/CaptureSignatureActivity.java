/*
 * Lets the user draw a signature for one form element of the current inspection, shows any
 * signature already stored for it, and saves the drawn image back to the database. onCreate loads
 * the Form_Insp record keyed by inspection, element and sub-element, or builds a new one, then
 * wires the SignatureView and the three buttons. The view calls back through the listener methods
 * to set the signed-date text and enable or disable the buttons, and those callbacks write into
 * the same formInsp record that saveSignature later stores.
 */
package com.solmevik.BRForms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmevik.BRForms.data.FormData;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.SignatureView;

import java.io.File;

public class CaptureSignatureActivity extends BRActivity implements SignatureView.OnSignatureViewInteractionListener {
	private final static String TAG = "CaptureSignature";

	public int count = 1;
	public String current = null;

	LinearLayout llSignature;
	SignatureView viewSignature;
	Button btnClearSignature;
	Button btnGetSignature;
	TextView tvSignatureDate;
	Button btnCancelSignature;

	private Bitmap bmpSignature;
	private int itemIndex = 0;
	private String signatureType = "type not set";
	File filePath;

	public boolean waitForClear = false;

	private Form_Insp formInsp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_signature);
		
		int elementID = 0;
		int subElementID = 0;
		Intent intent = getIntent();
		
		elementID = intent.getIntExtra(SSConstants.EXTRA_ELEMENT_ID, 0);
		subElementID = intent.getIntExtra(SSConstants.EXTRA_SUB_ELEMENT_ID, 0);
		// A missing item index becomes -1, and that value keeps the index out of the result
		// intent.
		itemIndex = intent.getIntExtra(SSConstants.EXTRA_ITEM_INDEX, -1);
		if (elementID > 0) {
			// When no stored answer exists, a fresh record carrying the three keys is built so
			// that saveSignature can insert it later.
			formInsp = FormData.getFormData(this, inspectionID, elementID, subElementID);
			if (null == formInsp) {
				formInsp = new Form_Insp();
				formInsp.InspectionNumberID = inspectionID;
				formInsp.ElementID = elementID;
				formInsp.SubElementID = subElementID;
			}
		} else {
			CommonUtils.makeShortToast(this, "no elementType");
			// Without an element there is no answer to show or save.
			finish();
			return;
		}
		llSignature = (LinearLayout) findViewById(R.id.llSignature);
		btnClearSignature = (Button) findViewById(R.id.clear);
		btnGetSignature = (Button) findViewById(R.id.getsign);
		// Save starts disabled and is enabled here only when there is no stored image, after
		// Clear, or when the view asks for it through setSaveButtonEnabled.
		btnGetSignature.setEnabled(false);
		btnCancelSignature = (Button) findViewById(R.id.cancel);
		tvSignatureDate = (TextView) findViewById(R.id.tvSignatureDate);

		viewSignature = new SignatureView(this, null, null);
		viewSignature.setmListener(this);
		viewSignature.setBackgroundColor(Color.WHITE);
		// formInsp cannot be null here, because the branch without an element finishes and
		// returns.
		if (formInsp != null && formInsp.AnswerBinary != null) {
			viewSignature.setByteArrayImage(formInsp.AnswerBinary);
			formInsp.bViewed = true;
		} else {
			viewSignature.clear();
			setSignatureDateText("");
			btnGetSignature.setEnabled(true);
		}
		if (formInsp.entryDate != null && ! formInsp.entryDate.isEmpty()) {
			viewSignature.setSignatureDate(formInsp.entryDate);			
		}
		Drawable img = getResources().getDrawable( R.drawable.signrectangle );
		viewSignature.setBackgroundDrawable(img );
		llSignature.addView(viewSignature, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		btnClearSignature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("log_tag", "Panel Cleared");
				viewSignature.clear();
				setSignatureDateText("");
				btnGetSignature.setEnabled(true);
			}
		});

		btnGetSignature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The row is written before the result is set, so the caller sees the saved answer
				// when it resumes.
				saveSignature();
				// Return the item index to the calling activity
				Intent resultIntent = new Intent() ;
				if (itemIndex > -1)
				 	resultIntent.putExtra(SSConstants.EXTRA_ITEM_INDEX, itemIndex);
				setResult(RESULT_OK,resultIntent) ;
				finish();
			}
		});

		btnCancelSignature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	protected void saveSignature() {
		formInsp.bViewed = true;
		formInsp.bAnswered = true;
		// An empty byte array from the view means nothing was drawn: for a length of 0, the binary
		// is set to null and the date is cleared, so an unsigned answer is stored without a
		// timestamp.
		formInsp.AnswerBinary = viewSignature.getByteArrayImage();
		formInsp.AnswerBinarySize = formInsp.AnswerBinary.length;
		if (formInsp.AnswerBinarySize == 0) {
			formInsp.AnswerBinary = null;			
			formInsp.entryDate = "";			
		}

		// A failed update is taken to mean that no row exists yet, so the record is inserted
		// instead.
		if (!dbHelper.updateSingleDatabaseRow(Form_Insp.class, formInsp)) {
			dbHelper.insertSingleDatabaseRowNoAppId(Form_Insp.class, formInsp);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    // Up/home returns RESULT_OK with the item index like Save does, but without calling
		    // saveSignature.
		    case android.R.id.home:
				Intent resultIntent = new Intent() ;
				if (itemIndex > -1)
				 	resultIntent.putExtra(SSConstants.EXTRA_ITEM_INDEX, itemIndex);
				setResult(RESULT_OK,resultIntent) ;
				finish();
				return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Any exception while creating or listing the folder is logged and reported as false.
	 */
	private boolean prepareDirectory(String directoryName) {
		try {
			if (makedirs(directoryName)) {				
				return true;
			} else {				
				return false;
			}
		} catch(Exception e) {
			Log.e(TAG, "prepareDirectory" + e.getMessage());
			return false;
		}
	}

	private boolean makedirs(String folderPath) {
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		if (folder.isDirectory()) {
			for (File file: folder.listFiles()) {
				Log.v(TAG, "CaptureSignatureActivity.makedirs found file: " + file.getName());
			}
		}
		// The result of mkdirs is ignored; success is judged only by whether the path is now a
		// directory.
		return folder.isDirectory();
	}

	@Override
	public void setSignatureDateText(String ts) {
		if (! ts.isEmpty()) {
			formInsp.entryDate = ts;
			tvSignatureDate.setText(getResources().getText(R.string.signed).toString() + " " + CommonUtils.formatDateTime(this, ts));			
		} else {
			tvSignatureDate.setText(getResources().getText(R.string.notsigned).toString());			
			formInsp.AnswerBinarySize = 0;			
		}
		
	}
	
	@Override
	public void setSignatureImage(byte[] imageData) {
		
	}
	@Override
	public void setClearButtonEnabled(boolean isEnabled) {
		btnClearSignature.setEnabled(isEnabled);		
	}

	@Override
	public void setSaveButtonEnabled(boolean isEnabled) {
		btnGetSignature.setEnabled(isEnabled);		
	}

}
