/*
 * A shared ORMLite SQLite helper. Both onCreate and onUpgrade only create tables that are missing,
 * so a version bump adds new tables but never alters or drops existing columns or rows. Each
 * query, insert, update and delete helper gets the DAO for the given class and runs one ORMLite
 * call. Most turn a SQLException into a log line plus null or false. queryRaw passes SQLExceptions
 * on, and getLongForRawQuery lets SQLite errors through.
 */
package com.solmevik.BRForms.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ORMLite helper shared by the app's databases. Subclasses add their table classes to tableList,
 * and onCreate builds the ones that are missing.
 */
public class GenericDBHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "GenericDBHelper";

    /**
     * Subclasses must fill this before the database is first opened, since onCreate reads it at
     * that moment.
     */
    protected List<Class<?>> tableList = new ArrayList<Class<?>>();
    protected Context context;

    public GenericDBHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    /**
     * Tables already in the file (a seeded database) are kept as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        for (Class<?> tableClass : tableList) {
            try {
                // Each class is tried on its own, so one failing table is logged and the rest are
                // still created.
                TableUtils.createTableIfNotExists(connectionSource, tableClass);
            } catch (SQLException e) {
                Log.e(TAG, "onCreate: " + e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The old and new version numbers are not used; an upgrade only adds missing tables.
        onCreate(database, connectionSource);
    }

    public SQLiteDatabase getSQLiteDatabase() {
        // The first call opens the file, and creates or upgrades it when needed.
        return getWritableDatabase();
    }

    public <T> Dao<T, Integer> getObjectDao(Class<T> objectClass) throws SQLException {
        return getDao(objectClass);
    }

    /**
     * Rows whose columns equal every value in filterMap. Null on a SQL error.
     */
    public <T> List<T> getDatabaseListMultiFilteredAnd(Class<T> objectClass, Map<String, Object> filterMap) {
        return getDatabaseListMultiFilteredAndOrderBy(objectClass, filterMap, null, true);
    }

    public <T> List<T> getDatabaseListMultiFilteredAndOrderBy(Class<T> objectClass, Map<String, Object> filterMap, String orderBy, boolean ascending) {
        try {
            Dao<T, Integer> objectDao = getObjectDao(objectClass);
            QueryBuilder<T, Integer> qb = objectDao.queryBuilder();
            Where<T, Integer> where = null;
            // Conditions are chained with AND. An empty map adds no WHERE clause, so every row is
            // returned.
            for (Map.Entry<String, Object> filter : filterMap.entrySet()) {
                where = (where == null ? qb.where() : where.and()).eq(filter.getKey(), filter.getValue());
            }
            if (orderBy != null) {
                // orderBy is a column name. Null adds no ORDER BY, so the rows come back in the
                // database's own order.
                qb.orderBy(orderBy, ascending);
            }
            return objectDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            // This returns null, not an empty list, so callers check for both, as the activities
            // do.
            return null;
        }
    }

    /**
     * Runs any statement, DELETE, INSERT and UPDATE included; the class only picks the DAO.
     */
    public <T> GenericRawResults<String[]> queryRaw(Class<T> objectClass, String query) throws SQLException {
        // The returned GenericRawResults holds an open cursor until the caller closes it.
        return getObjectDao(objectClass).queryRaw(query);
    }

    public <T> boolean tableExists(Class<T> objectClass) {
        try {
            // Also false when the DAO for the class can't be made.
            return getObjectDao(objectClass).isTableExists();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return false;
        }
    }

    public <T> void createTable(Class<T> objectClass) {
        try {
            // Unlike onCreate, this uses the helper's own connection source, so it can be called
            // at any time after construction.
            TableUtils.createTableIfNotExists(getConnectionSource(), objectClass);
        } catch (SQLException e) {
            Log.e(TAG, "createTable: " + e.getMessage());
        }
    }

    /**
     * A generated id is written back into the object.
     */
    public <T> boolean insertSingleDatabaseRowNoAppId(Class<T> objectClass, T object) {
        try {
            // create returns the number of rows added, so true means exactly one.
            return getObjectDao(objectClass).create(object) == 1;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return false;
        }
    }

    /**
     * True only when a row with the object's id was changed.
     */
    public <T> boolean updateSingleDatabaseRow(Class<T> objectClass, T object) {
        try {
            // The row is matched by the object's id column.
            return getObjectDao(objectClass).update(object) > 0;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return false;
        }
    }

    public <T> boolean deleteItemNoAppId(Class<T> objectClass, T object) {
        try {
            // The row is matched by the object's id, as in update.
            return getObjectDao(objectClass).delete(object) > 0;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return false;
        }
    }

    public long getLongForRawQuery(String query) {
        // Returns the first column of the first row. A query with no rows throws
        // SQLiteDoneException rather than returning 0.
        return DatabaseUtils.longForQuery(getWritableDatabase(), query, null);
    }

    public static String createBackupDatabaseName(String databaseName, String date) {
        // For example, name "Inspections" and date "today" give
        // "InspectionsBackupDB_today.sqlite".
        return String.format("%sBackupDB_%s.sqlite", databaseName, date);
    }
}
