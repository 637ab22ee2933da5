package com.solmevik.BRForms.data;

import android.content.Context;
import android.util.Pair;

import com.solmevik.BRForms.ControlFragments.BRItemFragment;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.db.queryraw;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Static helpers that combine a form version's definition rows (Form_Def) with one inspection's
 * answer rows (Form_Insp) for display.
 */
public class FormData {

    public static final String TAG = "FormData";
    static boolean isDialogCancelled;
    
    public static boolean headersExpandable = false;

    /**
     * Returns the first row matching all three IDs, or null when none match.
     */
    public static Form_Insp getFormData(Context context, int inspectionNumberID, int elementID, int subElementID) {
    	BRFormsDBHelper databaseHelper = BRFormsDBHelper.createInstance(context);
    	HashMap<String, Object> stringMap = new HashMap<String, Object>();
    	stringMap.put("InspectionNumberID", inspectionNumberID);
    	stringMap.put("ElementID", elementID);
    	stringMap.put("SubElementID", subElementID);
    	List<Form_Insp> formInspList = databaseHelper.getDatabaseListMultiFilteredAnd(Form_Insp.class, stringMap);
		if (formInspList != null && formInspList.size() > 0) {
			return formInspList.get(0);
		}
		return null;
    }

    public static Form_Def getFormDef(Context context, int formID, int formVersion, int elementID) {
    	BRFormsDBHelper databaseHelper = BRFormsDBHelper.createInstance(context);
    	HashMap<String, Object> stringMap = new HashMap<String, Object>();
    	stringMap.put("FormID", formID);
    	stringMap.put("Version", formVersion);
    	stringMap.put("ElementID", elementID);
    	List<Form_Def> formDefList = databaseHelper.getDatabaseListMultiFilteredAnd(Form_Def.class, stringMap);
		if (formDefList != null && formDefList.size() > 0) {
			return formDefList.get(0);
		}
		return null;
    }

    /**
     * Groups every definition row under the text of the header (elementType 2) before it. Rows
     * from a 25 through the next 26 are kept but flagged inTable. Answered and viewed flags come
     * from the inspection rows with the same ElementID. A null definition list gives an empty
     * result.
     */
    public static List<Pair<String, List<Form_Def>>> getAllData(Context context, int formID, int formVersion,  int inspectionNumberID) {
    	List<Pair<String, List<Form_Def>>> formList = new ArrayList<Pair<String, List<Form_Def>>>();
    	BRFormsDBHelper databaseHelper = BRFormsDBHelper.createInstance(context);

			//get Form Definition
			HashMap<String, Object> stringMap = new HashMap<String, Object>();
			stringMap.put("FormID", formID);
			stringMap.put("Version", formVersion);
			List<Form_Def> formDef = databaseHelper.getDatabaseListMultiFilteredAnd(Form_Def.class, stringMap);

			//get Form Instance data
			List<Form_Insp> formElements = databaseHelper.getDatabaseListFiltered(Form_Insp.class, "InspectionNumberID", String.valueOf(inspectionNumberID));

			String groupName = "";
			String newGroupName = "";
			List<Form_Def> newChildren = new ArrayList<Form_Def>();
			if (formDef != null) {
				boolean isInTable = false;
				for (Form_Def definition : formDef) {

					if (definition.elementType == SSConstants.QE_TYPE_TABLESTART) {
						isInTable = true;
					}

					// This is set after the 25 check and before the 26 check, so both table
					// markers count as inside the table.
					definition.inTable = isInTable;

					if (definition.elementType == SSConstants.QE_TYPE_TABLEEND) {
						isInTable = false;
					}

					if (formElements!= null) {
						for (Form_Insp element : formElements) {
							if (element.ElementID == definition.elementID){
								definition.bAnswered = element.bAnswered;
								definition.bViewed = element.bViewed;
							}
						}
					}

					// group the data using the HEADER elementType
					if (definition.elementType == SSConstants.QE_TYPE_SECTIONHEADING) {
						newGroupName = definition.elementString;
					}
					else {
						// Rows before the first header join the first header's group. Example: A,
						// H1, B, H2, C gives ("H1",[A,B]), ("H2",[C]).
						if (groupName != newGroupName && !groupName.isEmpty()) {
							// current pair is not empty so add pair to formList
							Pair<String, List<Form_Def>> pair = new Pair<String, List<Form_Def>> (groupName, newChildren);
							formList.add(pair);
							// reset new children list for next pair
							newChildren = new ArrayList<Form_Def>();
						}
						// add to the current list of children
						newChildren.add(definition);
						groupName = newGroupName;
					}
				}
				// The last group is added here. Header rows themselves are never children.
				if (newChildren.size() > 0) {
					Pair<String, List<Form_Def>> pair = new Pair<String, List<Form_Def>> (groupName, newChildren);
					formList.add(pair);
				}
			}

    	return formList;
    }
    
    /**
     * Like getAllData, but header rows are left out. After a 25 row, every row through the closing
     * 26 is skipped. The 25 row itself is kept, with inTable true.
     */
    public static List<Pair<String, List<Form_Def>>> getFormDataSkipTables(Context context, int formID, int formVersion, int inspectionNumberID) {
 	   List<Pair<String, List<Form_Def>>> formList = new ArrayList<Pair<String, List<Form_Def>>>();
	   BRFormsDBHelper databaseHelper = BRFormsDBHelper.createInstance(context);
	   
			//get Form Definition
			HashMap<String, Object> stringMap = new HashMap<String, Object>();
			stringMap.put("FormID", formID);
			stringMap.put("Version", formVersion);
			List<Form_Def> formDef = databaseHelper.getDatabaseListMultiFilteredAnd(Form_Def.class, stringMap);
			//get Form Instance data
			List<Form_Insp> formElements = databaseHelper.getDatabaseListFiltered(Form_Insp.class, "InspectionNumberID", String.valueOf(inspectionNumberID));
			
			String groupName = "";
			String newGroupName = "";
			List<Form_Def> newChildren = new ArrayList<Form_Def>();
			if (formDef != null) {
				boolean isInTable = false;
				int index=0;
				
				for (Form_Def definition : formDef) {
					// Skipped rows get the current value without advancing it, so kept rows are
					// numbered 0, 1, 2 and so on.
					definition.index=index; // sequential index used for paging
					
					 // if data is in table, skip HEADER elementType which is not inside table
					if (isInTable) {
						if (definition.elementType==SSConstants.QE_TYPE_TABLEEND){
							isInTable = false;
						}
						continue;
					}

					// group the data using the HEADER elementType
					if (definition.elementType == SSConstants.QE_TYPE_SECTIONHEADING) { 
						newGroupName = definition.elementString;
						continue;
					}
					
					
					if (formElements!= null) {
						//loop through form instances of specified form definition to get info about the current definition and instance.
						for (Form_Insp element : formElements) {
							if (element.ElementID == definition.elementID){
								definition.bAnswered = element.bAnswered;
								definition.bViewed = element.bViewed;
								
								// is there a Violation and CODE type
								if (BRItemFragment.isViolationFragment(definition.elementType)) {
									if ( element.AnswerBoolean2) { 
										definition.bViolation = true;
									} else {
										definition.bViolation = false;
									}
								}
							}
						}
					}
					
					if (groupName != newGroupName && !groupName.isEmpty()) {
						// current pair is not empty so add pair to formList
						Pair<String, List<Form_Def>> pair = new Pair<String, List<Form_Def>> (groupName, newChildren);
						formList.add(pair);
						// reset new children list for next pair
						newChildren = new ArrayList<Form_Def>();
						// add to the current list of children
						newChildren.add(definition);
						
					} else {
						// add to the current list of children
						newChildren.add(definition);
												
					}
					groupName = newGroupName;
					++index;

					// This is set after the row is added, so the 25 row itself is kept and carries
					// inTable true.
					if (definition.elementType == SSConstants.QE_TYPE_TABLESTART) 
						isInTable = true;

					definition.inTable = isInTable;
				}
				if (newChildren.size() > 0) {
					Pair<String, List<Form_Def>> pair = new Pair<String, List<Form_Def>> (groupName, newChildren);
					formList.add(pair);
				}
			} 
    	return formList;
    }

    /**
     * Rows are ordered by elementOrder and keyed by header text in insertion order. If two headers
     * share the same text, the later group replaces the earlier list but keeps its position.
     */
    public static HashMap<String, List<Form_Def>> getFormDataSkipTablesHash(Context context, int formID, int formVersion, int inspectionNumberID) {
        LinkedHashMap <String, List<Form_Def>> formList = new LinkedHashMap<String, List<Form_Def>>();
        BRFormsDBHelper databaseHelper = BRFormsDBHelper.createInstance(context);

        //get Form Definition
        HashMap<String, Object> stringMap = new HashMap<String, Object>();
        stringMap.put("FormID", formID);
        stringMap.put("Version", formVersion);
			List<Form_Def> formDef = databaseHelper.getDatabaseListMultiFilteredAndOrderBy(Form_Def.class, stringMap, "elementOrder", true);
			// Only rows strictly between 25 and 26 are listed; the marker rows still get their
			// answers.
			List<Form_Def> tableElementIds = formDef != null ? findTableElementIds (formDef) : null; // elements inside tables are excluded from the instance query
			
			//get Form Instance data
			String where = String.format("InspectionNumberID = %d", inspectionNumberID);
			if (tableElementIds != null && tableElementIds.size() > 0) {
				where += " AND ElementID NOT IN(";
				boolean first= true;
				for (Form_Def element: tableElementIds) {
					if (first){
						first=false;
						where += String.format("%d",element.elementID);
					} else
						where += String.format(",%d",element.elementID);
				}
				where += ")";
			}

			class Form_Partial_Insp  {
				boolean  bAnswered;
				boolean bViewed;
				int ElementID;
				boolean AnswerBoolean2;
			}; // this class is used to store only some of the instance data we need without using OrmLite.

			List<Form_Partial_Insp> items = null;
			try {
				// Only four columns are read. Booleans are stored as integers, with 1 meaning
				// true.
				GenericRawResults<String[]> rawResults = databaseHelper.queryRaw(queryraw.class,
						String.format("SELECT ElementID, bAnswered, bViewed, AnswerBoolean2 FROM Form_Insp WHERE %s", where)
				);

				if (rawResults != null) {
					List<String[]> results = rawResults.getResults();
					if (results.size() > 0) {
						items = new ArrayList<>();
						// convert string to Form_Partial_Insp object
						for (String[] row : results) {
							Form_Partial_Insp insp = new Form_Partial_Insp();
							insp.ElementID = Integer.parseInt(row[0]);
							insp.bAnswered = (Integer.parseInt(row[1]) == 1);
							insp.bViewed = (Integer.parseInt(row[2]) == 1);
							insp.AnswerBoolean2 = (Integer.parseInt(row[3])==1);
							items.add(insp);
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			String groupName = "";
			String newGroupName = "";
			List<Form_Def> newChildren = new ArrayList<Form_Def>();
			boolean firstHeader=true;
			if (formDef != null) {
				boolean isInTable = false;
				int index=0;
				
				for (Form_Def definition : formDef) {
					definition.index=index; // sequential index used for paging
					
					 // if data is in table, skip HEADER elementType which is not inside table
					if (isInTable) {
						if (definition.elementType==SSConstants.QE_TYPE_TABLEEND){
							isInTable = false;
						}
						firstHeader=false;
						continue;
					}
					
					// group the data using the HEADER elementType
					if (definition.elementType == SSConstants.QE_TYPE_SECTIONHEADING) { 
						newGroupName = definition.elementString;
						// When the form starts with a header, this files an empty list under ""
						// before the first group begins.
						if (firstHeader || (!groupName.isEmpty() && !newGroupName.equals(groupName))) {
							formList.put(groupName, newChildren);
							newChildren = new ArrayList<Form_Def>(); // reset new children list for new group
							groupName = newGroupName;
						}
						firstHeader = false;
						continue;
					}

					// add sub instance data if it exists to this definition item
					if (items!= null) {
						//loop through form instances of specified form definition to get info about the current definition and instance.
						for (Form_Partial_Insp element : items) {
							if (element.ElementID == definition.elementID){
								definition.bAnswered = element.bAnswered;
								definition.bViewed = element.bViewed;
								
								// is there a Violation and CODE type
								if (BRItemFragment.isViolationFragment(definition.elementType)) {
									if ( element.AnswerBoolean2) { 
										definition.bViolation = true;
									} else {
										definition.bViolation = false;
									}
								}
							}
						}
					}
					
					// Rows before any header go under "none". Example: A, H1, B gives {"none":[A],
					// "H1":[B]}. With H1, A, B, H2, C the result is {"":[], "H1":[A,B], "H2":[C]}.
					if (!groupName.equals(newGroupName) && !firstHeader) {
						if (groupName.isEmpty()) {
							groupName = "none";
						}
						formList.put(groupName, newChildren);
						// reset new children list for next pair
						newChildren = new ArrayList<Form_Def>();
						// add to the current list of children
						newChildren.add(definition);
						
					} else {
						// add to the current list of children
						newChildren.add(definition);
					}
					groupName = newGroupName;
					firstHeader = false;
					++index;

					if (definition.elementType == SSConstants.QE_TYPE_TABLESTART) 
						isInTable = true;

					definition.inTable = isInTable;

					// headersExpandable is static, and this method only ever sets it to true.
					if (!groupName.isEmpty()){
						headersExpandable = true;
					}
				}
				if (newChildren.size() > 0) {
					formList.put(groupName, newChildren);
				}
			} 
    	return formList;
    }
    	
    /**
     * Returns the rows strictly between a 25 and the next 26; the markers themselves are excluded.
     * formDef must not be null.
     */
    private static List<Form_Def> findTableElementIds(List<Form_Def> formDef) {
    	List<Form_Def> newDefs = new ArrayList<Form_Def>();
		boolean isInTable = false;
			for (Form_Def definition : formDef) {
				 // if data in table
				if (definition.elementType==SSConstants.QE_TYPE_TABLESTART) {
					isInTable = true;
					continue;
				} else if (definition.elementType==SSConstants.QE_TYPE_TABLEEND){
					isInTable = false;
					continue;
				}
				if (isInTable) {
					newDefs.add(definition);
				}
			}
			return newDefs;
	}
	
	/**
	 * Flat list for paging. Each kept row records the most recent header text. Headers are read
	 * even inside a table, since that check comes first. Table rows after a 25 are skipped through
	 * the 26.
	 */
	public static List<Form_Def> getPagerFormDataSkipTables(Context context, int formID, int formVersion, int inspectionNumberID) {
	   List<Form_Def> formData = new ArrayList<Form_Def>();
	   BRFormsDBHelper databaseHelper = BRFormsDBHelper.createInstance(context);
	   
			//get Form Definition
			HashMap<String, Object> stringMap = new HashMap<String, Object>();
			stringMap.put("FormID", formID);
			stringMap.put("Version", formVersion);
			List<Form_Def> formDef = databaseHelper.getDatabaseListMultiFilteredAnd(Form_Def.class, stringMap);
			//get Form Instance data
			List<Form_Insp> formElements = databaseHelper.getDatabaseListFiltered(Form_Insp.class, "InspectionNumberID", String.valueOf(inspectionNumberID));

			String header = "";
			if (formDef != null) {
				boolean isInTable = false;
				for (Form_Def definition : formDef) {
					
					// group the data using the HEADER elementType
					if (definition.elementType == SSConstants.QE_TYPE_SECTIONHEADING) { 
						header = definition.elementString;
						continue;
					}
					
					 // if data is in table
					if (isInTable) {
						if (definition.elementType==SSConstants.QE_TYPE_TABLEEND){
							isInTable = false;
						}
						continue;
					}
					
					if (formElements!= null) {
						//loop through form instances of specified form definition to get info about the current definition and instance.
						for (Form_Insp element : formElements) {
							if (element.ElementID == definition.elementID){
								definition.bAnswered = element.bAnswered;
								definition.bViewed = element.bViewed;
								
							}
						}
					}
					definition.header = header;
					formData.add(definition);
					
					if (definition.elementType == SSConstants.QE_TYPE_TABLESTART) 
						isInTable = true;
				}
			} 
	return formData;
}
	
}
