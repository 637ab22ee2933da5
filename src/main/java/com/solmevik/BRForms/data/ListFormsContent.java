/*
 * Keeps form definitions for a list view in three static collections, filled together by
 * addFormItem and emptied together by removeAllFormItems.
 */
package com.solmevik.BRForms.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListFormsContent {
	
    public static List<FormDefItem> FORMITEMS = new ArrayList<FormDefItem>();
 
    /**
     * A map of form items, by form ID.
     */
    public static HashMap<String, FormDefItem> ITEM_FORMS_MAP = new HashMap<String, FormDefItem>();
    public static List<Map<String, String>> ITEM_DISPLAY_FORMS_MAP = new ArrayList<Map<String, String>>();


	public static void addFormItem(FormDefItem item) {
        FORMITEMS.add(item);
        // Keyed by form ID only, so two versions of one form share a key and the later one
        // replaces the earlier in the map, while FORMITEMS keeps both.
        ITEM_FORMS_MAP.put(String.valueOf(item.formID), item);

		// setup display data in advance for the listview
		Map<String, String> map = new HashMap<String, String>();
		map.put("text1", item.getDisplayLine1());
		map.put("text2", item.getDisplayLine2());
		ITEM_DISPLAY_FORMS_MAP.add(Collections.unmodifiableMap(map));
    }

    public static void removeAllFormItems() {
    	FORMITEMS.clear();
        ITEM_FORMS_MAP.clear();
		ITEM_DISPLAY_FORMS_MAP.clear();
    }

    /**
     * A formDef list item.
     */
    public static class FormDefItem {
    
		public String  getDisplayLine1(){
			return String.format("%s", formName);
		}
		public String  getDisplayLine2(){
			// For version 2 of form 15 this gives "Ver:2 FormID: 15".
			return String.format("Ver:%d FormID: %d", formVersion, formID);
		}
		
        public Integer  formVersion;	
        public String  formName;	
        public Integer formID;
        @Override
        public String toString() {
        	// Combines all three fields, e.g. "Name: Fire Ver:2 FormID: 15".
        	return String.format("Name: %s Ver:%d FormID: %d", formName, formVersion, formID);
        }
    }

}
