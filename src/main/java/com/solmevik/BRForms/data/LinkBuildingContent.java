/*
 * Holds the buildings for a list screen in three static collections kept in step: addItem appends
 * to the list, indexes the building by ID and builds its display row, and removeAllItems clears
 * all three.
 */
package com.solmevik.BRForms.data;

import com.solmevik.BRForms.api.Building;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkBuildingContent {

    public static List<Building> ITEMS = new ArrayList<Building>();

    /**
     * A map of buildings, by ID.
     */
    public static HashMap<String, Building> ITEM_MAP = new HashMap<String, Building>();

	public static List<Map<String, String>> ITEM_DISPLAY_MAP = new ArrayList<Map<String, String>>();


	public static void addItem(Building item) {
        ITEMS.add(item);
        // Keyed by the ID as text, so a second building with the same ID replaces the map entry
        // while ITEMS keeps both.
        ITEM_MAP.put(String.valueOf(item.buildingid), item);

		// setup display data in advance for the listview
		Map<String, String> map = new HashMap<String, String>();
		map.put("text1", String.format("%s - %s", item.buildingid, item.name));
		map.put("text2", String.format("%s, %s, %s %s", item.address, item.city, item.state, item.zipcode));
		ITEM_DISPLAY_MAP.add(Collections.unmodifiableMap(map));
    }

    public static void removeAllItems() {
    	ITEMS.clear();
        ITEM_MAP.clear();
		ITEM_DISPLAY_MAP.clear();
    }

}
