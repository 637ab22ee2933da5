/*
 * Keeps the API session id and each user's cloud token in two tables, reached through ORMLite DAOs
 * that BRFormsDBHelper hands out. Every public method fetches its DAO through getDao, which asks
 * the helper to create the table first, so callers need no setup call beforehand. Database errors
 * are logged and not thrown. Reads then give "" or null, and writes and deletes do nothing. The
 * session lives in a single row under a fixed key, while tokens get one row per userid.
 */
package com.solmevik.BRForms.util;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.UserSession;
import com.solmevik.BRForms.db.UserToken;

import java.sql.SQLException;

/**
 * The API session and the cloud token, kept in the usersession and usertoken tables.
 */
public class CommonDBUtils {
    private static final String TAG = "CommonDBUtils";
    // The API session is not tied to a login name, so it is kept under one fixed key.
    private static final String SESSION_USERID = "user";

    /**
     * Runs the helper's createTable for the class on every call before returning its DAO keyed by
     * a String id.
     */
    private static <T> Dao<T, String> getDao(Context context, Class<T> tableClass) throws SQLException {
        BRFormsDBHelper dbHelper = BRFormsDBHelper.createInstance(context);
        dbHelper.createTable(tableClass);
        return dbHelper.getDao(tableClass);
    }

    /**
     * Empty when no session is stored.
     */
    public static String getSessionfromDB(Context context) {
        try {
            // Looking up by the fixed key means at most one session row is ever read.
            UserSession session = getDao(context, UserSession.class).queryForId(SESSION_USERID);
            if (session != null) {
                return session.jsessionid;
            }
        } catch (SQLException e) {
            Log.e(TAG, "getSessionfromDB: " + e.getMessage());
        }
        // Reached both when no row exists and after an SQLException, so callers cannot tell the
        // two apart.
        return "";
    }

    public static void saveSessionToDB(Context context, String jsessionid) {
        UserSession session = new UserSession();
        session.userid = SESSION_USERID;
        session.jsessionid = jsessionid;
        session.lastlogin = System.currentTimeMillis();
        try {
            // createOrUpdate overwrites a row with the same id, so repeated saves leave one
            // session row with the newest id and time.
            getDao(context, UserSession.class).createOrUpdate(session);
        } catch (SQLException e) {
            Log.e(TAG, "saveSessionToDB: " + e.getMessage());
        }
    }

    public static void removeSession(Context context, String userid) {
        try {
            // Deletes by the id given. The row that saveSessionToDB writes has the id "user", so
            // that is the id that removes it.
            getDao(context, UserSession.class).deleteById(userid);
        } catch (SQLException e) {
            Log.e(TAG, "removeSession: " + e.getMessage());
        }
    }

    /**
     * Null when no token is stored for userid.
     */
    public static UserToken getTokenfromDB(Context context, String userid) {
        try {
            // queryForId gives null when no row has this userid.
            return getDao(context, UserToken.class).queryForId(userid);
        } catch (SQLException e) {
            Log.e(TAG, "getTokenfromDB: " + e.getMessage());
            return null;
        }
    }

    public static void saveCloudTokenToDB(Context context, String userid, String token) {
        UserToken userToken = new UserToken();
        userToken.userid = userid;
        userToken.cloudtoken = token;
        userToken.lastlogin = System.currentTimeMillis();
        try {
            // One token row per userid: a second save for the same user replaces the token and its
            // lastlogin.
            getDao(context, UserToken.class).createOrUpdate(userToken);
        } catch (SQLException e) {
            Log.e(TAG, "saveCloudTokenToDB: " + e.getMessage());
        }
    }

    public static void removeCloudToken(Context context, String userid) {
        try {
            getDao(context, UserToken.class).deleteById(userid);
        } catch (SQLException e) {
            Log.e(TAG, "removeCloudToken: " + e.getMessage());
        }
    }
}
