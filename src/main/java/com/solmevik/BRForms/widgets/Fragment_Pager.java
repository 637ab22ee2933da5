/*
 * Creates one item fragment per Form_Def in formItems, with the fragment class chosen by element
 * type through BRItemFragment.newInstance. Each fragment gets the form, version, inspection and
 * sub-element ids, the definition itself and any saved inspection answer as arguments. The saved
 * answer is looked up in the database each time a page is created. The page count is
 * formItems.size(), which is also passed to the base adapter at construction.
 */
package com.solmevik.BRForms.widgets;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.solmevik.BRForms.ControlFragments.BRItemFragment;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;

import java.util.HashMap;
import java.util.List;

public class Fragment_Pager extends SmartFragmentStatePagerAdapter<Fragment> {
    private static final String TAG = "Fragment_Pager";
    private Context context;
    private List<Form_Def> formItems;

    private Integer inspectionID, version, formID, subElementID;

    public Fragment_Pager(Context c, FragmentManager fm, int FormID, int Version, int InspectionID, int SubElementID, List<Form_Def> fItems) {
        super(fm, fItems.size());
        context = c;
        formID = FormID;
        version = Version;
        inspectionID = InspectionID;
        formItems = fItems;
        subElementID = SubElementID;
    }

    @Override
    public Fragment getItem(int position) {
        Form_Def fd = formItems.get(position);
        // Looks up a saved answer matching this inspection, element and sub-element; the first
        // match is used.
        Form_Insp fi = getFormInspection(fd); //will be null if not present

        Fragment fragment = BRItemFragment.newInstance(fd.elementType);
        Bundle args = new Bundle();
        // current_page is 1-based for display, while item_index keeps the 0-based position.
        args.putInt("current_page", position + 1);
        args.putInt("item_index", position);
        args.putInt(BRItemFragment.ARG_FORM_FORM_ID, formID);
        args.putInt(BRItemFragment.ARG_FORM_VERSION, version);
        args.putInt(BRItemFragment.ARG_FORM_INSPECTION_ID, inspectionID);
        args.putInt(BRItemFragment.ARG_FORM_ELEMENT_TYPE, fd.elementType);
        args.putInt(BRItemFragment.ARG_FORM_SUB_ELEMENT_ID, subElementID);
        args.putParcelable(BRItemFragment.ARG_FORM_DEF, fd);
        args.putParcelable(BRItemFragment.ARG_FORM_INSP, fi);
        // If newInstance returns null, null is returned and the arguments are dropped.
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private Form_Insp getFormInspection(Form_Def fd) {
        Form_Insp fi = null;
        HashMap<String, Object> params = new HashMap<>();
        // The inspection id is stored as a String, while the element and sub-element ids are put
        // in as they are.
        params.put("InspectionNumberID", String.valueOf(inspectionID));
        params.put("ElementID", fd.elementID);
        params.put("SubElementID", subElementID);
        BRFormsDBHelper dBHelper = BRFormsDBHelper.createInstance(context);
        List<Form_Insp> lsFI = dBHelper.getDatabaseListMultiFilteredAnd(Form_Insp.class, params);
        if (lsFI != null && !lsFI.isEmpty()) {
            fi = lsFI.get(0);
        }
        return fi;
    }

    @Override
    public int getCount() {
        return formItems.size();
    }
}
