/*
 * Opens the app's bundled SQLite database through one shared helper and answers ORMLite queries on
 * its form tables. createInstance copies the packaged database into place on first use, then
 * builds the helper that registers six entity classes. closeDb closes that helper and clears the
 * shared reference, so the next createInstance starts over. A separate public constructor wraps an
 * already opened database, such as a backup, without touching the shared instance. Most query
 * methods catch SQLException, log it and return null instead of a list.
 */
package com.solmevik.BRForms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class BRFormsDBHelper extends GenericDBHelper {
    private static final String DATABASE_NAME = "bri.sqlite";
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = "BRFormsDBHelper";
    /**
     * Shared instance; null until createInstance runs and again after closeDb.
     */
    private static BRFormsDBHelper brFormsDBHelper = null;

    /**
     * The copy runs only when the file is absent, so an existing database is never overwritten.
     * A failed copy is logged and its partial file removed, and the helper is still created.
     */
    public static BRFormsDBHelper createInstance(Context context) {
        // Later calls return the existing helper without checking the file again.
        if (brFormsDBHelper == null) {
            // Resolved through the context, the same file the helper opens, e.g.
            // /data/data/com.solmevik.BRForms/databases/bri.sqlite.
            File databaseFile = context.getDatabasePath(DATABASE_NAME);
            try {
                // The databases directory may not exist before the app has opened any database, so
                // it is created before the copy.
                File directory = databaseFile.getParentFile();
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                if (!databaseFile.exists()) {
                    Log.v("copyMainDatabase", String.format("Copying %s", DATABASE_NAME));
                    copyFile(context.getResources().openRawResource(R.raw.bri), new FileOutputStream(databaseFile));
                }
            } catch (Exception e) {
                Log.e(TAG, "copyMainDatabase: " + e.getMessage());
                databaseFile.delete();
            }
            brFormsDBHelper = new BRFormsDBHelper(context);
        }
        return brFormsDBHelper;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then closes both streams; streams passed in are
     * owned and closed here.
     */
    private static void copyFile(InputStream is, FileOutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int count = is.read(buffer);
            if (count == -1) {
                is.close();
                os.close();
                return;
            }
            os.write(buffer, 0, count);
        }
    }

    /**
     * Returns a new helper on each call, never the shared one, so closeDb leaves it open.
     */
    public static BRFormsDBHelper createBackupInspectInstance(Context context, SQLiteDatabase db) {
        return new BRFormsDBHelper(context, db);
    }

    public static void closeDb() {
        if (brFormsDBHelper != null) {
            brFormsDBHelper.close();
            brFormsDBHelper = null;
        }
    }

    private BRFormsDBHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        // Only the shared helper registers entity classes; the backup constructor leaves tableList
        // as GenericDBHelper sets it.
        this.tableList.add(UserSession.class);
        this.tableList.add(UserToken.class);
        this.tableList.add(FormListEntry.class);
        this.tableList.add(Form_Def.class);
        this.tableList.add(Form_Insp.class);
        this.tableList.add(InspectionMainRecords.class);
    }

    public BRFormsDBHelper(Context context, SQLiteDatabase db) {
        // The helper is opened by the database's own path; a user version of 0, which SQLite
        // reports for a file whose version was never set, is passed on as 1.
        super(context, db.getPath(), db.getVersion() == 0 ? 1 : db.getVersion());
        this.context = context;
    }

    public String getDatabasePath() {
        return getSQLiteDatabase().getPath();
    }

    public <T> Dao<T, Integer> getListDao(Class<T> objectClass) throws SQLException {
        return getDao(objectClass);
    }

    /**
     * Filters on formID through getDatabaseListMultiFilteredAnd and returns the first row, or null
     * when nothing matches or the list is null.
     */
    public FormListEntry getFormListEntry(int formID) {
        HashMap<String, Object> filterMap = new HashMap<>();
        filterMap.put("formID", formID);
        List<FormListEntry> resultList = getDatabaseListMultiFilteredAnd(FormListEntry.class, filterMap);
        if (resultList != null && resultList.size() > 0) {
            return resultList.get(0);
        }
        return null;
    }

    public <T> List<T> getFormList(Class<T> objectClass) {
        try {
            Dao<T, Integer> objectDao = getObjectDao(objectClass);
            // A query builder with no conditions returns every row of the entity's table.
            return objectDao.query(objectDao.queryBuilder().prepare());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            // null marks a failed query, distinct from the empty list returned for a table with no
            // rows.
            return null;
        }
    }

    public <T> List<T> getDatabaseListFiltered(Class<T> objectClass, String filterName, String filterValue) {
        try {
            Dao<T, Integer> objectDao = getObjectDao(objectClass);
            QueryBuilder<T, Integer> qb = objectDao.queryBuilder();
            // Single equality filter; filterName must be a column name ORMLite knows, and it is
            // compared with the string value.
            qb.where().eq(filterName, filterValue);
            return objectDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    public <T> T getTableFormDefEnd(Class<T> objectClass, int formID, int version, int startOrder) {
        T rv = null;
        try {
            Dao<T, Integer> objectDao = getObjectDao(objectClass);
            QueryBuilder<T, Integer> qb = objectDao.queryBuilder();
            Where<T, Integer> where = qb.where();
            where.and(where.eq("FormID", formID), where.eq("Version", version), where.eq("elementType", SSConstants.QE_TYPE_TABLEEND), where.gt("elementOrder", startOrder));
            List<T> list = objectDao.query(qb.prepare());
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return rv;
        }
    }

    public <T> List<T> getTableFormDefList(Class<T> objectClass, int formID, int version, int orderBefore, int orderAfter) {
        try {
            Dao<T, Integer> objectDao = getObjectDao(objectClass);
            QueryBuilder<T, Integer> qb = objectDao.queryBuilder();
            Where<T, Integer> where = qb.where();
            where.and(where.eq("FormID", formID), where.eq("Version", version), where.gt("elementOrder", orderBefore), where.lt("elementOrder", orderAfter));
            return objectDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    public void close() {
        super.close();
    }
}
