/*
 * Shows the items of a form one per page in a ViewPager and routes barcode scans into the page on
 * screen. A background GetFormData task reads the start page and the item list from the launch
 * intent, then installs a Fragment_Pager. Every page change, exit and list-helper result first
 * saves the page held in previousPosition. Leaving a section-skip header forward may jump past the
 * pages that share its header. Scans arrive as DataWedge broadcasts on MC40/TC55/TC56, through
 * onNewIntent, or from the XM5 scanner service via the static ScanResultReceiver, which finds the
 * live activity through the static mCurrentActivity. All of these end in itemScanned and
 * updateBarcodeFragment.
 */
package com.solmevik.BRForms;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.solmevik.BRForms.ControlFragments.BRItemBarcodeFragment;
import com.solmevik.BRForms.ControlFragments.BRItemFragment;
import com.solmevik.BRForms.ControlFragments.BRItemListFragment;
import com.solmevik.BRForms.ControlFragments.BRItemTableFragment;
import com.solmevik.BRForms.Fragments.BRFragment;
import com.solmevik.BRForms.Fragments.BRListFragment;
import com.solmevik.BRForms.data.FormData;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.util.CommonUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solmevik.BRForms.util.NoteActivity;
import com.solmevik.BRForms.util.Scanner;
import com.solmevik.BRForms.widgets.Fragment_Pager;

import device.scanner.DecodeResult;
import device.scanner.IScannerService;

import java.util.ArrayList;
import java.util.List;

public class BRItemActivity extends BRActivity implements ViewPager.OnPageChangeListener {

	// Debugging
	private static String TAG = "BRItemActivity";

	/**
	 * XM5 scanner service proxy, shared with the static ScanResultReceiver; it is null until
	 * initXM5Scanner obtains the service, and onPause resets it to null on XM5.
	 */
	private static IScannerService iScanner;
	/**
	 * Activity that receives XM5 scan results; set in onResume and registerReceiver, cleared in
	 * onPause on XM5 and in onDestroy if it still points at this instance.
	 */
	private static BRItemActivity mCurrentActivity;
	/**
	 * One result buffer shared by all instances, refilled by aDecodeGetResult on each scan
	 * broadcast.
	 */
	private static DecodeResult mDecodeResult = new DecodeResult();
	private MotorolaBarCodeReceiver motoScanReceiver;
	/**
	 * Set only for the duration of a barcode-fragment update, so a scan delivered during that
	 * update is dropped.
	 */
	private static boolean isScanning = false;

	ViewPager pager;
	private int subElementID = 0;
	/**
	 * Page on which the last scroll came to rest; static, so onResume resets it to 0.
	 */
	private static int previousLanding = 0;
	/**
	 * Page last treated as current; saving and skip logic act on this index rather than on the
	 * page being entered.
	 */
	int previousPosition;
	private Parcelable[] formDefList;
	private String tableHeader;
	Integer elementOrder;
	String listType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_britem_fragment);
		pager = (ViewPager) findViewById(R.id.view_pager);

		// Scanner hookup does not depend on the form data, so it happens before loading starts.
		registerReceiver();
		new GetFormData().execute("Go!");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only XM5 releases its scanner here; ScanResultReceiver re-initializes it later, but only
		// once onResume has set mCurrentActivity again.
		if (Scanner.isXM5()) {
			if (iScanner != null) {
				try {
					iScanner.aDecodeAPIDeinit();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			iScanner = null;
			mCurrentActivity = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mCurrentActivity = this;
		previousLanding = 0;
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only on these models, so the unregister check must match the
		// one in registerReceiver.
		if (Scanner.isMC40() || Scanner.isTC55() || Scanner.isTC56()) {
			unregisterReceiver(motoScanReceiver);
		}
		// Released here, as onPause only clears it on XM5.
		if (mCurrentActivity == this) {
			mCurrentActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
		// Zero offset and zero pixels mean the pager has come to rest exactly on a page.
		if (positionOffset == 0 && positionOffsetPixels == 0) {
			// page 0 on first load (previous landing = 0)
			// page 1 on second load
			if (pager.getAdapter().getCount() > 1) {
				// landed on the last page twice in a row
				if ((page == previousLanding) && (pager.getAdapter().getCount() - 1 == page)) {
					// we're at the end and left - destroy;
					finish();
				}
			}
			// Example: with 5 pages, the first rest on page 4 records 4 here; a second rest on
			// page 4, such as a swipe past the end, makes page == previousLanding and closes the
			// activity.
			previousLanding = page;
		}

	}

	@Override
	public void onPageSelected(int position) {
		// Page count, used by skipSection as the exclusive end of its scan.
		int lastPage = pager.getAdapter().getCount();
		// previousPosition still holds the page being left, so the save and the header check apply
		// to that page.
		boolean back = (position < previousPosition) ? true : false;

		// Save the page being left, then check whether it is a skip logic
		// "section header"
		saveFragmentByIndex(previousPosition);
		Fragment f = ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(previousPosition);
		Form_Def formDef = getFormDef(f);
		Form_Insp formInsp = getFormInsp(f);
		// The section is skipped when the answer equals defaultBoolean2. For example,
		// defaultBoolean2 false with AnswerBoolean1 false skips, and defaultBoolean2 true with
		// AnswerBoolean1 false keeps the pager on the selected page.
		if (formDef != null && formDef.elementType == SSConstants.QE_TYPE_SECTIONSKIP) {
			if (back) {
				// If the user is going back, we don't want to oblige their
				// desire to go back further
				// skip the skip logic header and continue to the next field.
				previousPosition = position;
				return;
			}
			String h = formDef.header;
			if (formInsp != null) {
				if (!formDef.defaultBoolean2) {
					if (!formInsp.AnswerBoolean1) {
						skipSection(lastPage, h);
					}
				} else {
					if (formInsp.AnswerBoolean1) {
						skipSection(lastPage, h);
					}
				}
			}
		}
		// A skip has moved the pager past the selected page.
		previousPosition = pager.getCurrentItem();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Button-driven counterpart of onPageSelected: saves the page in previousPosition, then
	 * advances one page or skips its section; on the last page it closes the activity.
	 */
	public void nextPage() {
		int oldPosition = pager.getCurrentItem();
		if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1) {
			int lastPage = pager.getAdapter().getCount();
			boolean back = (oldPosition < previousPosition) ? true : false;

			// Now check to see if this is a skip logic "section header" or the
			// value was changed
			saveFragmentByIndex(previousPosition);
			Fragment f = ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(previousPosition);
			// If the fragment or its definition is missing, the call does nothing and the pager
			// stays where it is.
			if (f != null) {
				Form_Def formDef = getFormDef(f);
				Form_Insp formInsp = getFormInsp(f);
				if (formDef != null) {
					if (formDef.elementType == SSConstants.QE_TYPE_SECTIONSKIP) {
						if (back) {
							// If the user is going back, we don't want to
							// oblige their desire to go back further
							// skip the skip logic header and continue to the
							// next field.
							return;
						}
						String h = formDef.header;
						if (formInsp != null) {
							// Uses the reverse of the skip rule in onPageSelected: an answer
							// different from defaultBoolean2 advances one page, an equal answer
							// skips the section; with no answer record nothing happens.
							if (!formDef.defaultBoolean2) {
								if (formInsp.AnswerBoolean1) {
									pager.setCurrentItem(pager.getCurrentItem() + 1, true);
								} else {
									skipSection(lastPage, h);
								}
							} else {
								if (formInsp.AnswerBoolean1) {
									skipSection(lastPage, h);
								} else {
									pager.setCurrentItem(pager.getCurrentItem() + 1, true);
								}
							}
						}
					} else {
						pager.setCurrentItem(pager.getCurrentItem() + 1, true);
					}
				}
			}
		} else {
			// On the last page, "next" closes the form, and finish saves it.
			finish();
		}
	}

	/**
	 * Moves back one page; on the first page it closes the form instead.
	 */
	public void prevPage() {
		if (pager.getCurrentItem() > 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		saveFragmentByIndex(previousPosition);
		super.finish();
	}

	/**
	 * Only BRItemFragment and BRItemListFragment pages are saved; other fragment types are left
	 * untouched.
	 */
	private void saveFragmentByIndex(int index) {
		// With the loading dialog cancelled, the pager has no adapter and nothing to save.
		Fragment f = pager.getAdapter() == null ? null : ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(index);
		if (f != null) {
			if (f instanceof BRItemFragment) {
				((BRItemFragment) f).saveQuestion();
			} else if (f instanceof BRItemListFragment) {
				((BRItemListFragment) f).saveQuestion();
			}
		}
	}

	/**
	 * Any fragment that is not a BRFragment is cast to BRListFragment, so pages must be one of
	 * these two types; null gives null.
	 */
	private Form_Def getFormDef(Fragment f) {
		Form_Def formDef = null;
		if (f != null) {
			if (f instanceof BRFragment) {
				formDef = ((BRFragment) f).getFormDef();
			} else {
				formDef = ((BRListFragment) f).getFormDef();
			}
		}
		return formDef;
	}

	/**
	 * Same type rule as getFormDef: BRFragment or BRListFragment only.
	 */
	private Form_Insp getFormInsp(Fragment f) {
		Form_Insp formInsp = null;
		if (f != null) {
			if (f instanceof BRFragment) {
				formInsp = ((BRFragment) f).getFormInsp();
			} else {
				formInsp = ((BRListFragment) f).getFormInsp();
			}
		}
		return formInsp;
	}

	/**
	 * Scans forward from the skip header at previousPosition for the first later page whose header
	 * differs from h or that is itself a skip header, and moves there. A required page met before
	 * that point cancels the skip with a toast.
	 */
	private void skipSection(int lastPage, String h) {
		// stays 0 if no page after the section was found
		int newPage = 0;
		// Example: page 3 is the header "A", pages 4 and 5 are "A" and page 6 is "B"; pages 3 to 5
		// are checked for required fields and the pager moves to 6.
		for (int i = previousPosition; i < lastPage; i++) {
			Fragment f = ((Fragment_Pager) pager.getAdapter()).getItem(i);
			if (f != null) {
				if (f instanceof BRFragment) {
					BRFragment formFrag = (BRFragment) f;
					Log.d(TAG, formFrag.getFormDef().header);
					// end of section, checked first: the next section's page is not skipped
					if ((!h.equals(formFrag.getFormDef().header)
							|| formFrag.getFormDef().elementType == SSConstants.QE_TYPE_SECTIONSKIP)
							&& i != previousPosition) {
						newPage = i;
						break;
					} else if (formFrag.getFormDef().requiredField) {
						CommonUtils.makeLongToast(getBaseContext(),
								"There is/are required item(s) in this section.  It may not be skipped.");
						return;
					}
				} else {
					BRListFragment formFrag = (BRListFragment) f;
					// end of section
					if ((!h.equals(formFrag.getFormDef().header)
							|| formFrag.getFormDef().elementType == SSConstants.QE_TYPE_SECTIONSKIP)
							&& i != previousPosition) {
						newPage = i;
						break;
					} else if (formFrag.getFormDef().requiredField) {
						CommonUtils.makeLongToast(getBaseContext(),
								"There is/are required item(s) in this section.  It may not be skipped.");
						return;
					}
				}
			}
		}
		// A found page is always greater than previousPosition, which is at least 0, so 0 can only
		// mean no later section was found.
		if (newPage > 0) {
			pager.setCurrentItem(newPage);
		} else {
			// The section runs to the end of the form, so skipping it ends the form.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_britem, menu);
		// The second menu entry shows the current item's code reference as its title.
		if (getCurrentItemCodeRef() != null && !getCurrentItemCodeRef().isEmpty()) {
			menu.getItem(1).setTitle(getCurrentItemCodeRef());
		} else {
			// Removed when there is no reference, which includes table pages and the time before
			// the pager has an adapter.
			menu.removeItem(menu.getItem(1).getItemId());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_help:
			showCurrentItemHelp();
			return true;
		case R.id.action_clear:
			clearCurrentItem();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the code-reference text read-only in NoteActivity, titled with the given reference.
	 */
	public void startNoteActivity(String Title, String Text) {
		Intent intent = new Intent(BRItemActivity.this, NoteActivity.class);
		// An empty or null text is replaced by the "no code reference" message, so the note never
		// opens blank.
		if (Text != null && !Text.isEmpty()) {
			intent.putExtra(NoteActivity.EXTRA_NOTE_TEXT, Text);
		} else {
			intent.putExtra(NoteActivity.EXTRA_NOTE_TEXT,
					getResources().getString(R.string.no_code_reference_available_for_question));
		}
		intent.putExtra(NoteActivity.EXTRA_NOTE_TITLE, Title);
		intent.putExtra(NoteActivity.EXTRA_ISREADONLY, true);
		startActivity(intent);
	}

	/**
	 * Returns "" when there is no pager, adapter or registered fragment, and for table pages;
	 * other fragment types also leave it "".
	 */
	private String getCurrentItemCodeRef() {
		String ret = "";
		if (pager != null) {
			if (pager.getAdapter() != null) {
				Fragment f = ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
				if (f != null) {
					if (f instanceof BRItemTableFragment) {
						ret = "";
					} else if (f instanceof BRItemFragment) {
						ret = ((BRItemFragment) f).getCodeReference();
					} else if (f instanceof BRItemListFragment) {
						ret = ((BRItemListFragment) f).getCodeReference();
					}
				}
			}
		}
		return ret;
	}

	private void showCurrentItemHelp() {
		if (pager != null) {
			if (pager.getAdapter() != null) {
				Fragment f = ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
				if (f != null) {
					if (f instanceof BRItemTableFragment) {
						CommonUtils.makeShortToast(this,
								getResources().getString(R.string.no_code_reference_available_for_question));
					} else if (f instanceof BRItemFragment) {
						BRItemFragment itemFrag = (BRItemFragment) f;
						startNoteActivity(itemFrag.getCodeReference(), itemFrag.getCodeText());
					} else if (f instanceof BRItemListFragment) {
						BRItemListFragment itemFrag = (BRItemListFragment) f;
						startNoteActivity(itemFrag.getCodeReference(), itemFrag.getCodeText());
					}
				}
			}
		}
	}

	/**
	 * Table pages cannot be cleared from the menu, so a toast explains how to clear them instead.
	 */
	private void clearCurrentItem() {
		Fragment f = pager.getAdapter() == null ? null : ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
		if (f != null) {
			if (f instanceof BRItemTableFragment) {
				CommonUtils.makeShortToast(this, getResources().getString(R.string.table_control_how_to_clear));
			} else if (f instanceof BRItemFragment) {
				((BRItemFragment) f).clear();
			} else if (f instanceof BRItemListFragment) {
				((BRItemListFragment) f).clear();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ZXing scanner app result; a cancelled scan has null contents and is ignored.
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				if (scanResult.getContents() != null) {
					// handle scan result
					updateBarcodeFragment(scanResult.getContents());
				}
			}
		} else if (requestCode == SSConstants.REQUEST_CODE_COMBO_LIST) {
			// Result from the list-helper activity: the chosen text replaces the combo answer of
			// the current page.
			if (data != null) {
				String result = data
						.getStringExtra(NewFormListActivity.EXTRA_LISTHELPERRESULT);
				if (result != null && !result.isEmpty()) {
					Fragment f = ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
					if (f != null) {
						EditText answerCombo = (EditText) f.getView().findViewById(R.id.editAnswerCombo);
						if (answerCombo != null) {
							answerCombo.setText(result);
							answerCombo.setSelection(result.length());
							// Saved at once, because a page is otherwise saved only when it is
							// left.
							saveFragmentByIndex(pager.getCurrentItem());
						}
					}
				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Scan intents delivered straight to the activity take the same path as DataWedge
		// broadcasts.
		handleDecodeData(intent);
	}

	/**
	 * Decodes a DataWedge scan intent, logs its source, symbology and length without the data, and
	 * hands the data to itemScanned. Intents with another action are ignored.
	 */
	private void handleDecodeData(Intent intent) {
		String logScanData = "";
		String sScanData = "";
		String sScanLabelType = "";

		if (intent != null && intent.getAction() != null && intent.getAction().contentEquals(Scanner.ourIntentAction)) {
			// A missing source extra is treated as a scanner read.
			String sScanSource = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.source");
			if (sScanSource == null) {
				sScanSource = "scanner";
			}
			sScanData = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");

			Integer nScanDataLength = (sScanData == null ? 0 : sScanData.length());
			if (sScanSource.equalsIgnoreCase("scanner")) {
				if (sScanData != null && sScanData.length() > 0) {
					sScanLabelType = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
					if (sScanLabelType != null && sScanLabelType.length() > 0) {
						// Keeps the label type minus its first 11 characters; a non-empty value
						// shorter than that would throw here.
						sScanLabelType = sScanLabelType.substring(11);
					} else {
						sScanLabelType = "Unknown";
					}

					logScanData = "Source: Scanner, Symbology: " + sScanLabelType + ", Length: "
							+ nScanDataLength.toString() + ", Data: ...\r\n";
				}
			} else if (sScanSource.equalsIgnoreCase("msr")) {
				logScanData = "Source: MSR, Length: " + nScanDataLength.toString() + ", Data: ...\r\n";
			}

			// Called for every matching intent, including MSR reads (empty label type) and scanner
			// intents with null or empty data.
			itemScanned(sScanData, sScanLabelType);
			Log.v(TAG, "BRItemActivity.handleDecodeData: " + logScanData);
		}
	}

	/**
	 * Registers the DataWedge scan broadcast receiver on MC40/TC55/TC56
	 * devices and initializes the scanner service on XM5 devices.
	 */
	protected void registerReceiver() {

		if (Scanner.isMC40() || Scanner.isTC55() || Scanner.isTC56()) {
			Log.d("registerReceiver", "registering moto scanner receiver");
			IntentFilter filter = new IntentFilter();
			filter.addAction(Scanner.ourIntentAction);
			filter.addCategory(Scanner.ourIntentCategory);

			motoScanReceiver = new MotorolaBarCodeReceiver();
			registerReceiver(motoScanReceiver, filter);
		}
		if (Scanner.isXM5()) {
			// Initialize the scanning interface and start scanning
			try {
				// Set before initialization so that ScanResultReceiver can reach this activity
				// once results start arriving.
				mCurrentActivity = this;
				initXM5Scanner();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards DataWedge broadcasts to the same decoder used by onNewIntent.
	 */
	private class MotorolaBarCodeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleDecodeData(intent);
		}
	}

	/**
	 * The label type is accepted but not used; only the data reaches the page.
	 */
	protected void itemScanned(String scanData, String scanLabelType) {
		if (isScanning)
			return;
		isScanning = true;
		updateBarcodeFragment(scanData);
		isScanning = false;
	}

	/**
	 * Writes scanned text into the current page only if it is a BRItemBarcodeFragment. It also
	 * stamps that answer's entry date with the current UTC time and shows it formatted. Other page
	 * types ignore scans.
	 */
	private void updateBarcodeFragment(String scanData) {
		Fragment f = ((Fragment_Pager) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
		if (f != null) {
			if (f instanceof BRItemBarcodeFragment) {
				EditText answer = (EditText) f.getView().findViewById(R.id.editAnswer);
				if (answer != null) {
					answer.setText(scanData);
				}
				// The entry date is recorded only when the page has its entry label view.
				TextView entryDate = (TextView) f.getView().findViewById(R.id.tvEntryLabel);
				if (entryDate != null) {
					((BRItemBarcodeFragment) f).getFormInsp().entryDate = CommonUtils.getUTCTimeStamp();
					entryDate.setText(CommonUtils.formatDateTime(this, ((BRItemBarcodeFragment) f).getFormInsp().entryDate));
				}
			}
		}
	}

	/**
	 * Static receiver for XM5 decode broadcasts; it reaches the live activity only through the
	 * static mCurrentActivity and iScanner fields.
	 */
	public static class ScanResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {

			// Re-creates the scanner link cleared by onPause, provided an activity has since
			// become current.
			if (iScanner == null && Scanner.isXM5() && mCurrentActivity != null) {
				try {
					mCurrentActivity.initXM5Scanner();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (iScanner != null) {
				try {
					String thisClass = this.getClass().toString();
					// Example: "class
					// com.solmevik.BRForms.BRItemActivity$ScanResultReceiver" contains
					// "class com.solmevik.BRForms.BRItemActivity". Results therefore go
					// through only while the current activity's class name is contained in this
					// nested receiver's name.
					String currentClass = mCurrentActivity.getClass().toString();
					if (thisClass.contains(currentClass)) {
						// Pulls the decoded value and symbology into the shared mDecodeResult
						// buffer.
						iScanner.aDecodeGetResult(mDecodeResult);
						if (mCurrentActivity != null) {
							String ret = mDecodeResult.decodeValue;
							String syn = mDecodeResult.symName;
							// Values beginning with "READ_FAIL" are failed reads and are not
							// passed on.
							if (!ret.startsWith("READ_FAIL")) {
								mCurrentActivity.itemScanned(ret, syn);
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Looks up the system "ScannerService" and configures it: init, a 500 ms pause, then decode
	 * enable, result type, beep and trigger mode. A null lookup leaves iScanner null.
	 */
	private void initXM5Scanner() throws RemoteException {
		iScanner = IScannerService.Stub.asInterface(ServiceManager.getService("ScannerService"));

		if (iScanner != null) {
			iScanner.aDecodeAPIInit();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			iScanner.aDecodeSetDecodeEnable(1);
			iScanner.aDecodeSetResultType(0);
			// Beep and trigger-mode failures are only logged, while failures of the earlier calls
			// propagate to the caller.
			try {
				iScanner.aDecodeSetBeepEnable(1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				iScanner.aDecodeSetTriggerMode(0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Loads the item list off the UI thread behind a cancellable progress dialog, then builds the
	 * pager on the UI thread.
	 */
	class GetFormData extends AsyncTask<String, Void, String> {
		boolean isDialogCancelled;
		ProgressDialog mProgressDialog;
		List<Form_Def> formItems = null;
		int position;

		@Override
		protected void onPreExecute() {
			isDialogCancelled = false;
			mProgressDialog = new ProgressDialog(BRItemActivity.this);
			mProgressDialog.setTitle("Please wait");
			mProgressDialog.setMessage("Loading Form Items...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			// Cancelling only sets a flag; the background load still runs, but its result is
			// discarded in onPostExecute.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isDialogCancelled = true;
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				final Intent intent = BRItemActivity.this.getIntent();
				// Start page defaults to 0 when the extra is missing.
				position = intent.getIntExtra(SSConstants.EXTRA_ITEM_POSITION, 0);
				elementOrder = intent.getIntExtra(SSConstants.EXTRA_FORM_ELEMENT_ORDER, 0);
				listType = intent.getStringExtra(SSConstants.EXTRA_LIST_TYPE);

				// listType must be present; a null value throws and is caught below, leaving
				// formItems null.
				if (listType.equals("listItem")) {
					formItems = FormData.getPagerFormDataSkipTables(BRItemActivity.this, formID, version, inspectionID);

				} else {
					// Otherwise the items are the definitions passed in the intent, such as the
					// rows of a table control.
					formDefList = intent
							.getParcelableArrayExtra(SSConstants.EXTRA_FORMDEF_ARRAY);
					subElementID = intent.getIntExtra(SSConstants.EXTRA_SUB_ELEMENT_ID, 0);
					if (intent.getStringExtra(SSConstants.EXTRA_QUESTION_LABEL) != null
							&& !(intent.getStringExtra(SSConstants.EXTRA_QUESTION_LABEL))
									.isEmpty()) {
						tableHeader = intent
								.getStringExtra(SSConstants.EXTRA_QUESTION_LABEL);
					} else {
						tableHeader = "";
					}

					formItems = new ArrayList<Form_Def>();
					for (Parcelable p : formDefList) {
						Form_Def kid = (Form_Def) p;
						if (!tableHeader.isEmpty()) {
							// Example: header "Pumps" with question label "Row 2" becomes "Pumps -
							// Row 2".
							kid.header = String.format("%s - %s", kid.header, tableHeader);
						}
						formItems.add(kid);
					}
				}

			} catch (Exception e) {
				// Any failure is only logged, and the pager is still built with whatever formItems
				// holds.
				Log.e(TAG, "" + e.getMessage());
			}
			// The result string is not used by onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// After a cancel the pager gets no adapter, which is why the save, menu and clear
			// paths check for a null adapter.
			if (!isDialogCancelled) {
				Fragment_Pager FragmentPager = new Fragment_Pager(BRItemActivity.this,
						BRItemActivity.this.getFragmentManager(), formID, version, inspectionID, subElementID,
						formItems);
				pager.setAdapter(FragmentPager);
				// Set before the listener is attached, so the start page opens as itself.
				pager.setCurrentItem(position);
				// The start page is also treated as the page to save first.
				previousPosition = position;
				pager.addOnPageChangeListener(BRItemActivity.this);
				// Keeps up to two pages on either side alive, so their registered fragments stay
				// available for saving and skip checks.
				pager.setOffscreenPageLimit(2);
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

}
