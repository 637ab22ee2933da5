package com.solmevik.BRForms;

import android.content.Intent;
import android.os.Bundle;

import com.solmevik.BRForms.Fragments.BRListHelperFragment;

/**
 * Shows a list of strings (CommonUtils.startListHelper) and returns the one the user taps, with
 * the caller's tag and link id.
 */
public class ListHelperActivity extends BRActivity implements BRListHelperFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_helper_host);

        Intent intent = getIntent();
        String title = intent.getStringExtra(NewFormListActivity.EXTRA_LISTHELPERTITLE);
        if (title != null) setTitle(title);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, BRListHelperFragment.newInstance(
                            intent.getStringArrayListExtra(NewFormListActivity.EXTRA_LISTHELPERARRAY),
                            intent.getStringExtra(NewFormListActivity.EXTRA_LISTHELPERSELECTEDVALUE)))
                    .commit();
        }
    }

    @Override
    public void onFragmentInteractionClick(String value) {
        // The starting intent already carries the caller's EXTRA_LISTHELPERTAG and
        // EXTRA_LISTHELPERLINKID, so they go back with the result.
        Intent intent = getIntent();
        intent.putExtra(NewFormListActivity.EXTRA_LISTHELPERRESULT, value);
        setResult(RESULT_OK, intent);
        finish();
    }
}
