/*
 * Lets the user pick a building to link to an inspection. onCreate empties the static
 * LinkBuildingContent lists, binds a SimpleAdapter to its display map and starts BuildingListTask,
 * which downloads and parses the building list off the main thread. On success the parsed
 * buildings are copied into LinkBuildingContent and the adapter is told to redraw. A session error
 * starts the login, and a successful login loads the list again. A tap returns the building's id
 * and name as the result and closes the screen.
 */
package com.solmevik.BRForms;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solmevik.BRForms.api.Building;
import com.solmevik.BRForms.api.XmlBuildingHandler;
import com.solmevik.BRForms.data.LinkBuildingContent;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Lists the server's buildings and returns the one the user taps to BRFormDetailActivity.
 */
public class BRLinkBuildingActivity extends BRActivity {

    /**
     * The result carries the building id as an int and the name as a string under these keys.
     */
    public static final String EXTRA_BUILDING_ID = "com.solmevik.brforms.EXTRA_BUILDING_ID";
    public static final String EXTRA_BUILDING_NAME = "com.solmevik.brforms.EXTRA_BUILDING_NAME";
    private static final String TAG = "BRLinkBuildingActivity";
    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_building);

        ListView listBuildings = (ListView) findViewById(android.R.id.list);
        listBuildings.setEmptyView(findViewById(android.R.id.empty));

        // LinkBuildingContent is static, so buildings left from an earlier visit are cleared
        // before the adapter binds to its map.
        LinkBuildingContent.removeAllItems();
        // The adapter reads ITEM_DISPLAY_MAP itself, so later changes to it show after
        // notifyDataSetChanged. Each row shows the values under "text1" and "text2".
        mAdapter = new SimpleAdapter(this, LinkBuildingContent.ITEM_DISPLAY_MAP, android.R.layout.simple_list_item_2,
                new String[] {"text1", "text2"}, new int[] {android.R.id.text1, android.R.id.text2});
        listBuildings.setAdapter(mAdapter);

        listBuildings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes ITEMS while the rows are drawn from ITEM_DISPLAY_MAP,
                // so the two must stay in the same order.
                Building building = LinkBuildingContent.ITEMS.get(position);
                Intent intent = new Intent();
                // buildingid is text; a non-numeric value throws NumberFormatException here.
                intent.putExtra(EXTRA_BUILDING_ID, Integer.parseInt(building.buildingid));
                intent.putExtra(EXTRA_BUILDING_NAME, building.name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        loadBuildings();
    }

    private void loadBuildings() {
        new BuildingListTask().execute(BRFormListActivity.getApiUrl(this) + SSConstants.BUILDING_URL);
    }

    private class BuildingListTask extends AsyncTask<String, Void, String> {
        private XmlBuildingHandler handler = new XmlBuildingHandler(BRLinkBuildingActivity.this);

        @Override
        protected String doInBackground(String... urls) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setContentHandler(handler);
                String cookie = "JSESSIONID=" + CommonDBUtils.getSessionfromDB(BRLinkBuildingActivity.this);
                reader.parse(new InputSource(CommonUtils.downloadUrl(urls[0], "Cookie", cookie)));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + "");
                // Any download or parse failure becomes "error", which onPostExecute handles like
                // a server error and answers with the failure toast.
                return "error";
            }
            // After a full parse, the handler's error string decides the outcome: "200 OK" or null
            // counts as success.
            return handler.getError();
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null && error.contains("402 Invalid Session")) {
                CommonUtils.login(BRLinkBuildingActivity.this);
            } else if (error != null && !error.equals("200 OK")) {
                CommonUtils.makeLongToast(BRLinkBuildingActivity.this, getString(R.string.buildings_download_failed));
            } else {
                // The lists are cleared again, so a reload after login does not list the buildings
                // twice.
                LinkBuildingContent.removeAllItems();
                for (Building building : handler.listBuildings) {
                    LinkBuildingContent.addItem(building);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike BRConnectActivity, this check does not require a data intent; RESULT_OK alone
        // reloads.
        if (requestCode == SSConstants.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            loadBuildings();
        }
    }
}
