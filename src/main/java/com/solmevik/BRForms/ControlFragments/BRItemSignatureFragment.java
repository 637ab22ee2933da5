/*
 * Shows one signature answer, either as a faded read-only image or as a "Touch here to sign"
 * prompt, and opens CaptureSignatureActivity when that area is tapped. The answer lives in the
 * inherited formInsp. setAnswer refreshes formInsp from FormData, then draws the image and the
 * signed-date label. When the capture activity returns RESULT_OK, formInsp is reloaded from
 * storage and setAnswer runs again. saveQuestion is empty, so this fragment itself stores nothing.
 */
package com.solmevik.BRForms.ControlFragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmevik.BRForms.CaptureSignatureActivity;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.data.FormData;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.SignatureView;

public class BRItemSignatureFragment extends BRItemFragment {

	private final String TAG = "BRItemSignature";

	public BRItemSignatureFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is kept in mView before delegating, because setAnswer, setSignatureImage and
		// clear all look up their views through mView.
		mView = inflater.inflate(R.layout.fragment_britem_signature,
				container, false);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mView != null) {
			// Rendering happens here rather than in onCreateView, so the signature is redrawn each
			// time the fragment starts again.
			setAnswer(mView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		CommonUtils.hideKeyboard(getActivity());
	}

	public void setAnswer(View layout) {
		LinearLayout llSignature = (LinearLayout) layout
				.findViewById(R.id.llSignature);
		if (llSignature != null) {
			//Setup so it brings up the signature capture activity.
			llSignature.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSignatureActivity();
				}
			});

			//Reload the contents from the database before rendering the signature. We peek at the
			//new data to compare if it is different than current and replace if so.
			if (formInsp != null) {
				// Reads the stored row for the same inspection, element and sub-element, so it can
				// be compared with what is shown.
				Form_Insp newData = FormData.getFormData(getActivity(),
						this.getInspectionID(), this.getFormDef().elementID, this
								.getSubElementID());
				// When neither side holds binary data there is nothing to sync, and the prompt
				// path below handles it.
				if (newData != null && (this.formInsp.AnswerBinary != null || newData.AnswerBinary != null)) {
					// A change is detected by byte size only. For example, shown 5120 and stored
					// 6000 copies the stored bytes, size and date, while stored 0 means the
					// signature was removed.
					if (newData.AnswerBinarySize != formInsp.AnswerBinarySize) {
						if (newData.AnswerBinarySize == 0)
						{
							// Clearing entryDate as well makes the label below fall back to "not
							// signed".
							formInsp.AnswerBinary = null;
							formInsp.AnswerBinarySize = 0;
							formInsp.entryDate = "";
						}
						else {
							formInsp.AnswerBinary = newData.AnswerBinary;
							formInsp.AnswerBinarySize = newData.AnswerBinarySize;
							formInsp.entryDate = newData.entryDate;
						}
					}
				}
			}
			if (formInsp != null && formInsp.AnswerBinary != null) {
				setSignatureImage(formInsp);
			} else {
				TextView tvPrompt = new TextView(getActivity());
				tvPrompt.setText("Touch here to sign");
				tvPrompt.setTextSize(22f);
				tvPrompt.setGravity(Gravity.CENTER);
				// Removing old children keeps repeated setAnswer calls from stacking prompts or
				// images.
				llSignature.removeAllViews();
				llSignature.addView(tvPrompt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}

			TextView tvSignatureDate = (TextView) layout
					.findViewById(R.id.tvSignatureDate);
			if (tvSignatureDate != null) {
				if (formInsp != null && formInsp.AnswerBinary != null) {
					setSignatureDateText(layout, formInsp.entryDate);
				} else {
					tvSignatureDate.setText(getActivity().getResources().getString(R.string.notsigned));
				}
			}
		}
	}

	/**
	 * Puts a read-only SignatureView over the whole llSignature at half opacity. A null answer, as
	 * passed by clear, gives a blank view and resets the date label.
	 */
	private void setSignatureImage(Form_Insp answer) {
		final LinearLayout llSignature = (LinearLayout) mView
				.findViewById(R.id.llSignature);
		if (llSignature != null) {
			final SignatureView sv = new SignatureView(getActivity(), null, null);
			sv.setBackgroundColor(Color.WHITE);
			sv.setIsReadOnly(true);
			if (answer != null) {
				if (answer.AnswerBinary != null) {
					sv.setByteArrayImage(answer.AnswerBinary);
				}
				if (answer.entryDate != null && !answer.entryDate.isEmpty()) {
					sv.setSignatureDate(answer.entryDate);
				}
			}
			else {
				TextView tvSignatureDate = (TextView) mView
					.findViewById(R.id.tvSignatureDate);
				tvSignatureDate.setText(getActivity().getResources().getString(R.string.notsigned));
			}
			llSignature.removeAllViews();
			llSignature.addView(sv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			llSignature.setAlpha(0.5f);
		}
	}

	/**
	 * Passes the keys that identify this answer. item_index comes from the fragment arguments, so
	 * the fragment must have been created with arguments.
	 */
	private void startSignatureActivity() {
		final Intent intent = new Intent(getActivity(),
				CaptureSignatureActivity.class);
		intent.putExtra(SSConstants.EXTRA_FORM_ID, this.formID);
		intent.putExtra(SSConstants.EXTRA_FORM_VERSION,
				this.version);
		intent.putExtra(SSConstants.EXTRA_INSPECTION_ID,
				this.inspectionID);
		intent.putExtra(SSConstants.EXTRA_ELEMENT_ID,
				this.formDef.elementID);
		intent.putExtra(SSConstants.EXTRA_SUB_ELEMENT_ID,
				this.getSubElementID());
		intent.putExtra(SSConstants.EXTRA_ITEM_INDEX, this
				.getArguments().getInt("item_index"));

		// The outcome arrives in onActivityResult under REQUEST_CODE_SIGNATURE.
		this.startActivityForResult(intent, SSConstants.REQUEST_CODE_SIGNATURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture, or another request code, leaves the current display and formInsp
		// unchanged.
		if (requestCode == SSConstants.REQUEST_CODE_SIGNATURE && resultCode == Activity.RESULT_OK) {
			//Reload formInsp from the database after the signature was captured.
			formInsp = FormData.getFormData(getActivity(), this.getInspectionID(),
					this.getFormDef().elementID, this.getSubElementID());
			setAnswer(mView);
		}
	}

	/**
	 * Shows the signed text followed by the formatted date. A null or empty date shows the
	 * not-signed text instead, which is how clear resets it.
	 */
	public void setSignatureDateText(View layout, String entryDate) {
		TextView tvSignatureDate = (TextView) layout
				.findViewById(R.id.tvSignatureDate);
		if (tvSignatureDate != null) {
			if (entryDate != null && !entryDate.isEmpty()) {
				String dateStr = getActivity().getResources().getText(R.string.signed).toString() + " " + CommonUtils.formatDateTime(getActivity(), entryDate);
				tvSignatureDate.setText(dateStr);
			}
			else {
				tvSignatureDate.setText(getActivity().getResources().getText(R.string.notsigned).toString());
			}
		}
	}

	@Override
	public void clear() {
		// The display is cleared first, then the superclass clear runs.
		setSignatureImage(null);
		setSignatureDateText(mView, "");
		super.clear();
	}

	@Override
	protected void createQuestion() {
		if (mView != null) {
			formInsp = new Form_Insp();
			formInsp.ElementID = formDef.elementID;
			formInsp.SubElementID = this.getSubElementID();
			formInsp.bAnswered = true;
			formInsp.bViewed = true;
			formInsp.entryDate = CommonUtils.getUTCTimeStamp();
		}
	}

	@Override
	public void saveQuestion() {
		//Not used.
	}
}
