/*
 * Keeps the active inspections for a list view in three static collections: addItem appends to
 * ITEMS, indexes by inspection ID and adds a prebuilt display row, and removeAllItems clears all
 * three so they stay the same length.
 */
package com.solmevik.BRForms.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListInspectionContent {

    public static List<FormListItem> ITEMS = new ArrayList<FormListItem>();

    /**
     * A map of list items, by inspection ID.
     */
    public static HashMap<String, FormListItem> ITEM_MAP = new HashMap<String, FormListItem>();

	public static List<Map<String, String>> ITEM_DISPLAY_MAP = new ArrayList<Map<String, String>>();


	public static void addItem(FormListItem item) {
        ITEMS.add(item);
        // A repeated inspection ID replaces the map entry but still adds a second list entry and
        // display row.
        ITEM_MAP.put(String.valueOf(item.inspectionId), item);

		// setup display data in advance for the listview
		Map<String, String> map = new HashMap<String, String>();
		map.put("text1", item.getDisplayLine1());
		map.put("text2", item.getDisplayLine2());
		ITEM_DISPLAY_MAP.add(Collections.unmodifiableMap(map));
    }

    public static void removeAllItems() {
    	ITEMS.clear();
        ITEM_MAP.clear();
		ITEM_DISPLAY_MAP.clear();
    }

    /**
     * A FormListItem.
     */
    public static class FormListItem {

        public FormListItem(int id) {
        	inspectionId = id;
        }

		public String  getDisplayLine1(){
			return String.format("%s [%s]", formInspectionTitle, formInspectionIdentifier);
		}
		public String  getDisplayLine2(){
			// With formName Fire and version 3 this yields "Fire Ver:3".
			return String.format("%s Ver:%d", formName, formVersion);
		}
		
        public Integer inspectionId;
        public String  formInspectionTitle, formInspectionIdentifier, formName;
        public Integer formID, formVersion;
        @Override
        public String toString() {
        	// Returns only the title, without the identifier shown in the first display line.
        	return formInspectionTitle;
        }
    }

}
