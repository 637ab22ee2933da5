/*
 * Shows a repeating table inside a form inspection. The question definitions between this table
 * element and its end element become columns, and each numbered row holds one Form_Insp answer per
 * column, all sharing the row's SubElementID. populateData builds one SQL query that left-joins
 * each column's answers onto a row counter, then turns every row into a pipe-joined string, with a
 * header row at index 0, for TableRowAdapter. Adding or deleting a row changes the answer rows and
 * the table element's AnswerBinarySize, saves, and reloads the list; tapping a row opens
 * BRItemActivity for that row number.
 */
package com.solmevik.BRForms.ControlFragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.solmevik.BRForms.BRItemActivity;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;
import com.solmevik.BRForms.db.queryraw;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.widgets.TableRowAdapter;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.IOUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Table control built on the list fragment. It reads formDef, formInsp, formID, version,
 * inspectionID and dbHelper from BRItemListFragment, and treats the table's own Form_Insp
 * AnswerBinarySize as its stored row count.
 */
public class BRItemTableFragment extends BRItemListFragment {

    /**
     * Private members
     **/
    private ArrayAdapter<String> mAdapter;
    /**
     * Answer record of the table element itself. Its AnswerBinarySize is raised when a row is
     * added and lowered when one is deleted.
     */
    private Form_Insp tableElement;
    /**
     * One pipe-joined string per list item: index 0 is the column header row, and index n is table
     * row n with its cells already formatted for display.
     */
    private String[] data;
    /**
     * Pipe-joined "true"/"false" flags that run parallel to data. Only index 0 is filled, from
     * each column's requiredField, with the ID column always false.
     */
    private String[] required;
    private boolean isAddingRow;

    // end element def of the table
    private Form_Def endElement;

    //Element def array for other controls.
    private Form_Def[] formDefList;

    /**
     * Only finds the table's answer record and end element here; the rows are loaded later, when
     * onStart calls setAnswer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        //Get the layout.
        mView = inflater.inflate(R.layout.fragment_britem_table, container, false);
        // The end element lookup uses this table's elementOrder, so it finds the end marker that
        // closes this table.
        if (mView != null) {
            tableElement = getFormInsp();
            endElement = dbHelper.getTableFormDefEnd(Form_Def.class, formID, version, formDef.elementOrder);
        }
        // Starts with empty arrays so the fields are not null before populateData has run or when
        // it fails.
        if (data == null) {
            data = new String[]{};
        }
        if (required == null) {
            required = new String[]{};
        }
        return super.onCreateView(inflater, container, args);
    }

    /**
     * Rebuilds data, required and formDefList from the database. Each child definition gets a
     * numbered alias Fn and an output column Vn. For example, with child ids 10 and 11 of types
     * free entry and checkbox, the select list is " F1.AnswerString1 AS 'V1', F2.AnswerBoolean1 AS
     * 'V2'" and the id list is "10,11". If the query throws, the arrays keep their previous
     * contents.
     */
    private void populateData() {
        // Both the table's answer record and its end element are needed: the end element bounds
        // the child range, and the answer record supplies the stored row count.
        if (tableElement != null && endElement != null) {
            if (endElement != null) {
                // Get all attached elementIDS to Table
                List<Form_Def> formDefs = dbHelper.getTableFormDefList(Form_Def.class, endElement.FormID, endElement.Version, formDef.elementOrder, endElement.elementOrder);
                // stringBuilder collects the select columns, leftJoinBuilder collects one join per
                // child, and elementBuilder collects the comma-separated child element ids.
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder leftJoinBuilder = new StringBuilder();
                StringBuilder elementBuilder = new StringBuilder();
                String elementData = "";
                String elementIDList = "";

                // With no child definitions the builders stay empty, and elementIDList stays empty
                // as well.
                if (formDefs != null && formDefs.size() > 0) {
                    // Counts from 1, so the same number serves as the SQL alias suffix and as
                    // formDefList index plus one.
                    int formDefCount = 1;
                    int formDefsCount = formDefs.size();
                    formDefsCount--;
                    formDefList = new Form_Def[formDefs.size()];
                    String rootLabel = getFormDef().header;
                    for (Form_Def form_def : formDefs) {
                        formDefList[formDefCount - 1] = form_def;
                        // Each child definition takes the table's header as its own, and the whole
                        // array is later handed to BRItemActivity.
                        formDefList[formDefCount - 1].header = rootLabel;
                        int formattedNumber = formDefCount;
                        // The case template holds two %d placeholders, the join alias and the
                        // output column name, and both receive the same number.
                        stringBuilder.append(String.format(getCaseString(formDefList[formDefCount - 1].elementType), formattedNumber, formattedNumber));
                        // Each child gets its own alias of Form_Insp, matched to the counter value
                        // as SubElementID. A row with no stored answer for that child still
                        // appears, with NULL in its column.
                        leftJoinBuilder.append(String.format(" LEFT OUTER JOIN Form_Insp AS 'F%d' ON (F%d.elementID = %d AND F%d.InspectionNumberID = %d AND F%d.SubElementID = BRItems.x)", formattedNumber, formattedNumber, formDefList[formDefCount - 1].elementID, formattedNumber, inspectionID, formattedNumber));
                        elementBuilder.append(String.format("%s,", formDefList[formDefCount - 1].elementID));
                        // On the last child, the trailing comma is cut from the column list and
                        // the id list before leaving the loop.
                        if (formDefCount - 1 == formDefsCount) {
                            elementData = stringBuilder.substring(0, stringBuilder.length() - 1);
                            elementIDList = elementBuilder.substring(0, elementBuilder.length() - 1);
                            break;
                        }
                        formDefCount++;
                    }
                }
                // Number of table columns, used to turn the total answer count into a count of
                // rows.
                int numberOfColumns = formDefs.size();
                long answerRowCount = 0;
                long answerInternalSize = 0;
                long perObjectFormSize = 0;
                String inspCountStr = "";
                // A failed count leaves answerRowCount at 0. The row count then comes only from
                // AnswerBinarySize.
                try {
                    // answerRowCount holds the number of answer rows for all child elements of
                    // this inspection.
                    inspCountStr = String.format("SELECT COUNT(*) FROM Form_Insp WHERE elementID IN(%s) AND InspectionNumberID = %d;", elementIDList, inspectionID);
                    // Counts every answer row stored for this table's children in this inspection,
                    // across all rows.
                    answerRowCount = dbHelper.getLongForRawQuery(inspCountStr);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Fills in the column list here if the loop did not set it.
                    if (elementData.isEmpty()) {
                        elementData = stringBuilder.substring(0, stringBuilder.length() - 1);
                    }

                    if (tableElement != null) {
                        answerInternalSize = tableElement.AnswerBinarySize;
                    }

                    // Every row holds one answer per column. For example, 6 answer rows over 3
                    // columns gives 2 table rows; integer division drops any remainder.
                    if (answerRowCount > 0) {
                        perObjectFormSize = answerRowCount / numberOfColumns;
                    }

                    // Use the larger of the stored row count and the counted rows
                    if (tableElement.AnswerBinarySize >= perObjectFormSize) {
                        answerInternalSize = answerInternalSize;
                    } else {
                        answerInternalSize = perObjectFormSize;
                    }
                    // BRCounter supplies the row numbers as x, limited to answerInternalSize
                    // values. Rows with x of 0 or less are filtered out, and GROUP BY gives one
                    // result per row number, carrying that row's answers in columns V1, V2 and so
                    // on.
                    String selectStatement = String.format("SELECT BRItems.x, %s FROM (SELECT x FROM BRCounter LIMIT %s) AS 'BRItems' %s WHERE BRItems.x > 0 GROUP BY BRItems.x;", elementData, answerInternalSize, leftJoinBuilder.toString());
                    GenericRawResults<String[]> rawResult = dbHelper.queryRaw(queryraw.class, selectStatement);
                    if (rawResult != null) {
                        try {
                            List<String[]> results = rawResult.getResults();
                            if (results != null) {
                                // One extra slot leaves room for the header row at index 0.
                                data = new String[results.size() + 1];
                                required = new String[results.size() + 1];
                                // The header holds at most four child columns after "ID". With
                                // more than four children, only the first four are shown, the same
                                // as with exactly four.
                                if (formDefs.size() > 4) {
                                    data[0] = getHeaderResult("ID", formDefs.get(0).elementString, formDefs.get(1).elementString, formDefs.get(2).elementString, formDefs.get(3).elementString, 5);
                                    required[0] = getBooleanResult(false, formDefs.get(0).requiredField, formDefs.get(1).requiredField, formDefs.get(2).requiredField, formDefs.get(3).requiredField, 5);
                                } else if (formDefs.size() > 3) {
                                    data[0] = getHeaderResult("ID", formDefs.get(0).elementString, formDefs.get(1).elementString, formDefs.get(2).elementString, formDefs.get(3).elementString, 5);
                                    required[0] = getBooleanResult(false, formDefs.get(0).requiredField, formDefs.get(1).requiredField, formDefs.get(2).requiredField, formDefs.get(3).requiredField, 5);
                                } else if (formDefs.size() > 2) {
                                    data[0] = getHeaderResult("ID", formDefs.get(0).elementString, formDefs.get(1).elementString, formDefs.get(2).elementString, null, 4);
                                    required[0] = getBooleanResult(false, formDefs.get(0).requiredField, formDefs.get(1).requiredField, formDefs.get(2).requiredField, false, 4);
                                } else if (formDefs.size() > 1) {
                                    data[0] = getHeaderResult("ID", formDefs.get(0).elementString, formDefs.get(1).elementString, null, null, 3);
                                    required[0] = getBooleanResult(false, formDefs.get(0).requiredField, formDefs.get(1).requiredField, false, false, 3);
                                } else if (formDefs.size() > 0) {
                                    data[0] = getHeaderResult("ID", formDefs.get(0).elementString, null, null, null, 2);
                                    required[0] = getBooleanResult(false, formDefs.get(0).requiredField, false, false, false, 2);
                                } else {
                                    data[0] = "";
                                    required[0] = "";
                                }

                                // Result rows start at index 1, so the list position of a row
                                // equals its row number and SubElementID.
                                int resultCount = 1;
                                for (String[] result : results) {
                                    // result[0] is the row number and the rest are column values.
                                    // The value count decides how many cells go into the formatted
                                    // string, up to four.
                                    if (result.length > 4) {
                                        data[resultCount] = getDefaultResults(formDefs, result[0], result[1], result[2], result[3], result[4], 5);
                                    } else if (result.length > 3) {
                                        data[resultCount] = getDefaultResults(formDefs, result[0], result[1], result[2], result[3], null, 4);
                                    } else if (result.length > 2) {
                                        data[resultCount] = getDefaultResults(formDefs, result[0], result[1], result[2], null, null, 3);

                                    } else if (result.length > 1) {
                                        data[resultCount] = getDefaultResults(formDefs, result[0], result[1], null, null, null, 2);
                                    } else if (result.length > 0) {
                                        data[resultCount] = getDefaultResults(formDefs, result[0], null, null, null, null, 1);
                                    } else {
                                        data[resultCount] = "";
                                    }
                                    resultCount++;
                                }
                            }
                        } catch (SQLException ex) {
                            Log.e("getting tablerows", ex.getMessage() + "");
                        }
                    }

                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins base and the first args minus one column labels with "|". For example, args 3 gives
     * "ID|Name|Done". An args value outside 1 to 5 gives an empty string.
     */
    private String getHeaderResult(String base, String a, String b, String c, String d, int args) {
        String returnValue = "";
        switch (args) {
            case 1:
                returnValue = String.format("%s", base);
                break;
            case 2:
                returnValue = String.format("%s|%s", base, a);
                break;
            case 3:
                returnValue = String.format("%s|%s|%s", base, a, b);
                break;
            case 4:
                returnValue = String.format("%s|%s|%s|%s", base, a, b, c);
                break;
            case 5:
                returnValue = String.format("%s|%s|%s|%s|%s", base, a, b, c, d);
                break;
        }
        return returnValue;
    }

    /**
     * Same layout as getHeaderResult, but for required flags; String.format writes each boolean as
     * "true" or "false".
     */
    private String getBooleanResult(boolean base, boolean a, boolean b, boolean c, boolean d, int args) {
        String returnValue = "";
        switch (args) {
            case 1:
                returnValue = String.format("%s", base);
                break;
            case 2:
                returnValue = String.format("%s|%s", base, a);
                break;
            case 3:
                returnValue = String.format("%s|%s|%s", base, a, b);
                break;
            case 4:
                returnValue = String.format("%s|%s|%s|%s", base, a, b, c);
                break;
            case 5:
                returnValue = String.format("%s|%s|%s|%s|%s", base, a, b, c, d);
                break;
        }
        return returnValue;
    }

    /**
     * Builds one display row. A non-null cell is formatted for its column's element type. A null
     * cell, meaning the left join found no answer, shows that column's default value instead. Only
     * the first args fields are joined, with base (the row number) first.
     */
    private String getDefaultResults(List<Form_Def> formDefs, String base, String a, String b, String c, String d, int args) {
        String returnValue = "";
        String first = "";
        String second = "";
        String third = "";
        String fourth = "";

        // A non-null cell only occurs when the query returned that column, so the matching
        // formDefs entry exists.
        if (a != null) {
            first = getValueFormat(formDefs.get(0), a);
        } else {
            if (formDefs.size() > 0)
                first = getFormDefault(formDefs.get(0));
        }
        if (b != null) {
            second = getValueFormat(formDefs.get(1), b);
        } else {
            if (formDefs.size() > 1)
                second = getFormDefault(formDefs.get(1));
        }
        if (c != null) {
            third = getValueFormat(formDefs.get(2), c);
        } else {
            if (formDefs.size() > 2)
                third = getFormDefault(formDefs.get(2));
        }
        if (d != null) {
            fourth = getValueFormat(formDefs.get(3), d);
        } else {
            if (formDefs.size() > 3)
                fourth = getFormDefault(formDefs.get(3));
        }


        switch (args) {
            case 1:
                returnValue = String.format("%s", base);
                break;
            case 2:
                returnValue = String.format("%s|%s", base, first);
                break;
            case 3:
                returnValue = String.format("%s|%s|%s", base, first, second);
                break;
            case 4:
                returnValue = String.format("%s|%s|%s|%s", base, first, second, third);
                break;
            case 5:
                returnValue = String.format("%s|%s|%s|%s|%s", base, first, second, third, fourth);
                break;
        }
        return returnValue;
    }

    /**
     * Display text for a column that has no stored answer, taken from the definition's default
     * values. Types with no default, or types not listed, give a single space, so the cell is
     * never blank between the pipes.
     */
    private String getFormDefault(Form_Def formDef) {
        // Starting with a space keeps the cell non-empty when the type has no usable default.
        String response = " ";
        switch (formDef.elementType) {
            case SSConstants.QE_TYPE_FREEENTRY:
            case SSConstants.QE_TYPE_VIOLATIONFREEENTRY:
                if (formDef.defaultString1 != null && !formDef.defaultString1.isEmpty()) {
                    response = formDef.defaultString1;
                }
                break;
            case SSConstants.QE_TYPE_CHECKBOX:
            case SSConstants.QE_TYPE_VIOLATIONCHECKBOX:
                response = (formDef.defaultBoolean1) ? "Chk" : "UnChk";
                break;
            case SSConstants.QE_TYPE_YESNO:
            case SSConstants.QE_TYPE_VIOLATIONYESNO:
                response = (formDef.defaultBoolean1) ? "Yes" : "No";
                break;
            case SSConstants.QE_TYPE_MULTIPLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION:
                if (formDef.defaultString1 != null && formDef.defaultString1.length() > 0) {
                    response = formDef.defaultString1;
                }
                break;
            case SSConstants.QE_TYPE_SINGLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSINGLESELECTION:
                if (formDef.defaultString1 != null && formDef.defaultString1.length() > 0) {
                    response = formDef.defaultString1;
                }
                break;
            case SSConstants.QE_TYPE_SELECTIONLIST:
            case SSConstants.QE_TYPE_VIOLATIONSELECTIONLIST:
                if (formDef.defaultString1 != null && formDef.defaultString1.length() > 0) {
                    response = formDef.defaultString1;
                }
                break;
            case SSConstants.QE_TYPE_DIGITALSIGNATURE:
                response = "Signature";
                break;
            case SSConstants.QE_TYPE_DATE:
            case SSConstants.QE_TYPE_VIOLATIONDATE:
                if (formDef.defaultDate1 != null) {
                    response = CommonUtils.formatDate(getActivity(), formDef.defaultDate1);
                }
                break;
            case SSConstants.QE_TYPE_DATETIME:
            case SSConstants.QE_TYPE_VIOLATIONDATETIME:
                if (formDef.defaultDate1 != null) {
                    response = CommonUtils.formatDateTime(getActivity(), formDef.defaultDate1);
                }
                break;
            case SSConstants.QE_TYPE_TIME:
            case SSConstants.QE_TYPE_VIOLATIONTIME:
                if (formDef.defaultDate1 != null) {
                    response = CommonUtils.formatTime(getActivity(), formDef.defaultDate1);
                }
                break;
            case SSConstants.QE_TYPE_BARCODECHECKPOINT:
                response = "Barcode";
                break;
            case SSConstants.QE_TYPE_STATUSFLAG:
                response = "StatusTag";
                break;
        }
        return response;
    }

    /**
     * Turns a raw column value from the table query into display text, using the column's element
     * type. Unlisted types give a single space.
     */
    private String getValueFormat(Form_Def formDef, String value) {
        String response = " ";
        switch (formDef.elementType) {
            case SSConstants.QE_TYPE_FREEENTRY:
            case SSConstants.QE_TYPE_MULTIPLESELECTION:
            case SSConstants.QE_TYPE_SINGLESELECTION:
            case SSConstants.QE_TYPE_SELECTIONLIST:
            case SSConstants.QE_TYPE_VIOLATIONFREEENTRY:
            case SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSINGLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSELECTIONLIST:
                response = value;
                break;
            case SSConstants.QE_TYPE_CHECKBOX:
            case SSConstants.QE_TYPE_VIOLATIONCHECKBOX:
                response = "UnChk";
                // Boolean answers come back from the query as "1" for true. Any other value,
                // including "0", shows as unchecked.
                if (value.equals("1")) {
                    response = "Chk";
                }
                break;
            case SSConstants.QE_TYPE_YESNO:
            case SSConstants.QE_TYPE_VIOLATIONYESNO:
                response = "No";
                if (value.equals("1")) {
                    response = "Yes";
                }
                break;
            case SSConstants.QE_TYPE_DIGITALSIGNATURE:
                response = "Signature";
                break;
            case SSConstants.QE_TYPE_DATE:
            case SSConstants.QE_TYPE_VIOLATIONDATE:
                if (value.length() > 0) {
                    response = CommonUtils.formatDate(getActivity(), value);
                }
                break;
            case SSConstants.QE_TYPE_DATETIME:
            case SSConstants.QE_TYPE_VIOLATIONDATETIME:
                if (value.length() > 0) {
                    response = CommonUtils.formatDateTime(getActivity(), value);
                }
                break;
            case SSConstants.QE_TYPE_TIME:
            case SSConstants.QE_TYPE_VIOLATIONTIME:
                if (value.length() > 0) {
                    response = CommonUtils.formatTime(getActivity(), value);
                }
                break;
            case SSConstants.QE_TYPE_BARCODECHECKPOINT:
                response = value;
                // An empty barcode answer shows the "Barcode" placeholder rather than an empty
                // cell.
                if (value.isEmpty()) {
                    response = "Barcode";
                }
                break;
            case SSConstants.QE_TYPE_STATUSFLAG:
                response = "StatusTag";
                break;
        }
        return response;
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.hideKeyboard(getActivity());
    }

    /**
     * Binds the list here, after the view is created, so the table is loaded again whenever the
     * fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        // mView is the layout inflated in onCreateView.
        setAnswer(mView);
    }

    /**
     * Binds the table rows, the row click handlers and the new row button.
     *
     * @param v View to bind button events and answer
     */
    public void setAnswer(View v) {
        // Loads the rows first, then attaches the click handlers.
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        if (listView != null) {
            populateListView(listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Position 0 is the header row. Every other position equals the row's
                    // SubElementID, because data puts row n at index n.
                    if (position > 0) {
                        startQuestionActivity(position);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Position 0 is the header row and deletes nothing.
                    if (position == 0) return false;
                    // Only the positive button deletes; cancel just closes the dialog.
                    DialogInterface.OnClickListener dialogLongClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: //Yes button clicked
                                    deleteItemRow(position);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE: //Cancel button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String yesButtonText = getResources().getText(R.string.yes).toString();
                    String noButtonText = getResources().getText(R.string.cancel).toString();
                    builder.setMessage("Are you sure you would like to delete this table row?").setPositiveButton(yesButtonText, dialogLongClickListener)
                            .setNegativeButton(noButtonText, dialogLongClickListener).show();
                    return true;
                }
            });

            listView.setEmptyView(v.findViewById(android.R.id.empty));
        }
        // Adding a row raises the row count, inserts one empty answer per child under the new row
        // number, saves the table element, and reloads the list.
        Button addButton = (Button) v.findViewById(R.id.btnNewRow);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is raised first so that the new row number is one past the current
                    // last row. For example, with 3 rows the new row is 4.
                    tableElement.AnswerBinarySize++;
                    tableElement.bAnswered = true;
                    int nextSubID = tableElement.AnswerBinarySize;
                    List<Form_Def> formDefs = dbHelper.getTableFormDefList(Form_Def.class, endElement.FormID, endElement.Version, formDef.elementOrder, endElement.elementOrder);
                    if (formDefs != null && formDefs.size() > 0) {
                        for (Form_Def articleDef : formDefs) {
                            // Each child gets an answer row carrying only its ids, so the new row
                            // has a record for every column. If an insert fails, the error is
                            // printed and the loop goes on to the next child.
                            String query = String.format("INSERT INTO Form_Insp (elementID, subElementID, inspectionNumberID) VALUES (%d, %d, %d);", articleDef.elementID, nextSubID, inspectionID);
                            try {
                                IOUtils.closeQuietly(dbHelper.queryRaw(queryraw.class, query));
                            } catch (SQLException ex) {
                                ex.printStackTrace();
                            }
                        }

                    }
                    //Save the table element and refresh the list.
                    saveQuestion();
                    // listView is the one found when the handler was set up, and it may be null if
                    // the layout has no list.
                    if (listView != null) {
                        populateListView(listView);
                    }
                }
            });

        }

    }

    /**
     * position is both the list position and the row's SubElementID. The delete runs first, and
     * then every later row of this table's children moves down by one, so row numbers stay 1 to n.
     * For example, deleting row 2 of 3 turns row 3 into row 2.
     */
    private void deleteItemRow(int position) {
        // Built without its element filter; elementCall below is appended to limit it to this
        // table's children.
        String query = String.format("DELETE FROM Form_Insp WHERE InspectionNumberID=%d and SubElementID=%d", inspectionID, position);
        List<Form_Def> formDefs = dbHelper.getTableFormDefList(Form_Def.class, endElement.FormID, endElement.Version, formDef.elementOrder, endElement.elementOrder);
        String elementCall = " AND elementID IN(";
        if (formDefs != null && formDefs.size() > 0) {
            for (Form_Def articleDef : formDefs) {
                elementCall += String.format("%d,", articleDef.elementID);
            }
            elementCall = elementCall.substring(0, elementCall.length() - 1) + ");";
        }
        query = query + elementCall;
        // The shift is limited to the same children. It renumbers their rows with a higher
        // SubElementID.
        String query2 = String.format("UPDATE Form_Insp SET SubElementID = (SubElementID-1) where InspectionNumberID=%d and SubElementID>%d", inspectionID, position) + elementCall;
        // The delete must run before the renumbering. In the reverse order, the row moved into
        // this position would be deleted instead.
        try {
            IOUtils.closeQuietly(dbHelper.queryRaw(queryraw.class, query));
            IOUtils.closeQuietly(dbHelper.queryRaw(queryraw.class, query2));
            // The stored row count drops by one and is copied to formInsp, which saveQuestion
            // writes.
            tableElement.AnswerBinarySize--;
            formInsp.AnswerBinarySize = tableElement.AnswerBinarySize;
            // A table with no rows left counts as unanswered.
            if (tableElement.AnswerBinarySize > 0) {
                tableElement.bAnswered = true;
            } else {
                tableElement.bAnswered = false;
            }

            saveQuestion();
            ListView listView = (ListView) mView.findViewById(android.R.id.list);
            if (listView != null) {
                populateListView(listView);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Load the table rows and populate the list view with them.
    private void populateListView(ListView listView) {
        // Each call reloads the data from the database and replaces the adapter.
        populateData();
        TableRowAdapter adapter = new TableRowAdapter(getActivity(), R.layout.item_table_item, data, required, inspectionID, formID, version);
        listView.setAdapter(adapter);
    }

    /**
     * Opens the row editor for one table row. formDefList comes from the most recent populateData,
     * and position is passed as the sub element id of the row to edit.
     */
    private void startQuestionActivity(int position) {

        // Create intent for starting activity
        Intent intent = new Intent(getActivity(), BRItemActivity.class);
        intent.putExtra(SSConstants.EXTRA_FORM_ID, formID);
        intent.putExtra(SSConstants.EXTRA_FORM_VERSION, version);
        intent.putExtra(SSConstants.EXTRA_FORM_NAME, formDef.elementString);
        intent.putExtra(SSConstants.EXTRA_QUESTION_LABEL, formDef.elementString);
        intent.putExtra(SSConstants.EXTRA_FORM_TITLE, "tmpStr");
        intent.putExtra(SSConstants.EXTRA_INSPECTION_ID, inspectionID);
        intent.putExtra(SSConstants.EXTRA_LIST_TYPE, "listTable");
        intent.putExtra(SSConstants.EXTRA_FORMDEF_ARRAY, formDefList);
        intent.putExtra(SSConstants.EXTRA_SUB_ELEMENT_ID, position);
        startActivity(intent);
    }

    /**
     * All save logic is implemented within the BRItemListFragment
     */
    @Override
    public void saveQuestion() {
        super.saveQuestion();
    }

    /**
     * Shows a hint on how to clear the table instead of clearing it.
     */
    @Override
    public void clear() {
        CommonUtils.makeShortToast(getActivity(), getResources().getString(R.string.table_control_how_to_clear));
    }

    /**
     * Called by the base fragment to create the table's answer record. A new table starts with
     * AnswerBinarySize 0, meaning no rows, yet it is already marked answered and viewed.
     */
    @Override
    protected void createQuestion() {
        //Create a new empty Form_Insp element to attach the values to...
        formInsp = new Form_Insp();

        //Get the formDef element ID
        formInsp.ElementID = formDef.elementID;
        formInsp.SubElementID = getSubElementID();
        formInsp.bAnswered = true;
        formInsp.bViewed = true;
        formInsp.AnswerBinarySize = 0;
        formInsp.entryDate = CommonUtils.getUTCTimeStamp();
        saveQuestion();
    }

    /**
     * Returns the select template for one column, taking the answer field that matches the element
     * type. An unlisted type gives an empty string and adds no column.
     */
    private String getCaseString(int elementType) {
        String returnVal = "";
        switch (elementType) {
            case SSConstants.QE_TYPE_FREEENTRY:
            case SSConstants.QE_TYPE_VIOLATIONFREEENTRY:
                returnVal = " F%d.AnswerString1 AS 'V%d',";
                break;
            case SSConstants.QE_TYPE_CHECKBOX:
            case SSConstants.QE_TYPE_YESNO:
            case SSConstants.QE_TYPE_VIOLATIONCHECKBOX:
            case SSConstants.QE_TYPE_VIOLATIONYESNO:
                returnVal = " F%d.AnswerBoolean1 AS 'V%d',";
                break;
            case SSConstants.QE_TYPE_MULTIPLESELECTION:
            case SSConstants.QE_TYPE_SINGLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONMULTIPLESELECTION:
            case SSConstants.QE_TYPE_VIOLATIONSINGLESELECTION:
                returnVal = " F%d.AnswerList AS 'V%d',";
                break;
            case SSConstants.QE_TYPE_SELECTIONLIST:
            case SSConstants.QE_TYPE_VIOLATIONSELECTIONLIST:
                returnVal = " F%d.AnswerString1 AS 'V%d',";
                break;
            case SSConstants.QE_TYPE_DIGITALSIGNATURE:
                // Signatures show a fixed label instead of a stored value. The template has a
                // single %d, and String.format ignores the second number it is given.
                returnVal = " 'Signature' AS 'V%d',";
                break;
            case SSConstants.QE_TYPE_DATE:
            case SSConstants.QE_TYPE_DATETIME:
            case SSConstants.QE_TYPE_VIOLATIONDATE:
            case SSConstants.QE_TYPE_VIOLATIONDATETIME:
            case SSConstants.QE_TYPE_TIME:
            case SSConstants.QE_TYPE_VIOLATIONTIME:
                returnVal = " F%d.AnswerDate1 AS 'V%d',";
                break;
            case SSConstants.QE_TYPE_BARCODECHECKPOINT:
                returnVal = " F%d.AnswerString1 AS 'V%d',";
                break;
            case SSConstants.QE_TYPE_STATUSFLAG:
                returnVal = " F%d.AnswerList AS 'V%d',";
                break;
        }
        return returnVal;
    }

}
