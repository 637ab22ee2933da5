/*
 * Base activity that reads the form ID, version and inspection ID from the launching intent in
 * onCreate, keeps them across recreation through the saved-instance bundle, and creates the
 * database helper that subclasses use. It also wraps the app's default SharedPreferences with
 * string, boolean and AES key getters and setters; a key that is not yet stored is generated,
 * Base64-encoded and saved on first read, so later reads return the same key. Two private helpers
 * find the action bar's scrolling tab container by class name and set its height through
 * reflection.
 */
package com.solmevik.BRForms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.solmevik.BRForms.db.BRFormsDBHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the base class introduced as a store for all the common BR stuff.
 */
public class BRActivity extends AppCompatActivity {
    /**
     * Log tag for the reflective action-bar code below.
     */
    private static String TAG = "BRFormsActivity";
    //form and inspection IDs
    public Integer formID;
    /**
     * A missing extra leaves formID, version and inspectionID at 0.
     */
    public Integer version;
    public Integer inspectionID;
    /**
     * Created in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    public BRFormsDBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        formID = intent.getIntExtra(SSConstants.EXTRA_FORM_ID, 0);
        version = intent.getIntExtra(SSConstants.EXTRA_FORM_VERSION, 0);
        inspectionID = intent.getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0);

        // A helper is created only when none has been set yet.
        if (dbHelper == null) {
            dbHelper = BRFormsDBHelper.createInstance(getBaseContext());

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read in onRestoreInstanceState, or the values come back
        // as 0.
        savedInstanceState.putInt("BRItemListActivity.formID", formID);
        savedInstanceState.putInt("BRItemListActivity.version", version);
        savedInstanceState.putInt("BRItemListActivity.inspectionID", inspectionID);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        if (savedInstanceState != null) {
            // getInt gives 0 for an absent key; because this runs after onCreate, bundle values
            // replace the ones just read from the intent.
            formID = savedInstanceState.getInt("BRItemListActivity.formID");
            version = savedInstanceState.getInt("BRItemListActivity.version");
            inspectionID = savedInstanceState.getInt("BRItemListActivity.inspectionID");
        }
    }


    /**
     * Returns an empty string instead of null when the extra is absent.
     */
    private String getIntentStringValue(Intent intent, String Key){
        String returnValue = "";

        if (intent.getStringExtra(Key) != null) {
            returnValue = intent.getStringExtra(Key);
        }

        return returnValue;
    }


    private boolean getIntentBooleanValue(Intent intent, String Key){
        return intent.getBooleanExtra(Key, false);
    }



    /**
     * Returns defaultValue when the key is absent from the default preferences file.
     */
    public String getBRSharedPreference(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String value = prefs.getString(key, defaultValue);

        return value;
    }



    public Boolean getBRSharedPreferenceBoolean(String key, Boolean defaultValue) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean value = prefs.getBoolean(key,defaultValue);

        return value;
    }


    /**
     * An absent or empty stored value makes this generate a new 256-bit AES key and store it as
     * Base64 under the same key, so the next call decodes and returns that key. Returns null when
     * no AES key generator is available.
     */
    public SecretKey getBRSharedPreferenceSecretKey(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String value = prefs.getString(key, "");
        SecretKey returnValue;
        if (!value.isEmpty()) {
            // Base64.DEFAULT matches the encoding used when the key is stored, both here and in
            // setBRSharedPreference(String, SecretKey).
            byte[] encodedKey = Base64.decode(value, Base64.DEFAULT);
            returnValue = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
        } else {
            try {
                returnValue = generateKey();
                setBRSharedPreference(key,Base64.encodeToString(returnValue.getEncoded(), Base64.DEFAULT));
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
                returnValue = null;
            }

        }

        return returnValue;
    }


    /**
     * Builds a 256-bit AES key from a SecureRandom source and throws NoSuchAlgorithmException when
     * the platform has no AES key generator.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException{
            // Generate a 256-bit key
            final int outputKeyLength = 256;

            SecureRandom secureRandom = new SecureRandom();
        // Do *not* seed secureRandom! Automatically seeded from system entropy.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(outputKeyLength, secureRandom);
            SecretKey key = keyGenerator.generateKey();
            return key;
    }


    public boolean setBRSharedPreference(String key, String value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BRActivity.this);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(key, value);
        // commit writes synchronously; its result is ignored and the method returns true either
        // way.
        prefsEdit.commit();

        return true;
    }


    public boolean setBRSharedPreferenceBoolean(String key, boolean value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BRActivity.this);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(key, value);
        prefsEdit.commit();

        return true;
    }

    public boolean setBRSharedPreference(String key, SecretKey secretKey) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BRActivity.this);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        // Uses the same Base64 format that getBRSharedPreferenceSecretKey decodes.
        prefsEdit.putString(key, Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT));
        prefsEdit.commit();

        return true;
    }


    /**
     * Removes every preference whose key contains filterText as a substring, committing each
     * removal separately. For example, "form" removes both "formDraft" and "myform", and an empty
     * filterText matches and removes every key.
     */
    public void clearBRSharedPreferenceFiltered(String filterText) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Only the key is logged; values may hold secrets such as stored keys
            Log.d("map values", entry.getKey());
            String key = entry.getKey();
            if (key.contains(filterText)) {
                Log.d("removing", key);
                prefs.edit().remove(key).commit();
            }
        }
    }








    /**
     * Finds the scrolling tab container and calls its setContentHeight with the action_bar_height
     * dimension via reflection. It returns without change when no container is found, and any
     * reflection failure is logged and then ignored.
     */
    private void hackJBPolicy() {
        View actionBarTabContainer = findScrollingTabContainer();
        if (actionBarTabContainer == null) {
            return;
        }

        try {
            int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
            Method method = actionBarTabContainer.getClass().getDeclaredMethod("setContentHeight", int.class);
            method.invoke(actionBarTabContainer, actionBarHeight);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    private View findScrollingTabContainer() {
        final View decorView = getWindow().getDecorView();

        // getIdentifier returns 0 when the platform has no such id, and the lookup then falls back
        // to the app's own R.id.action_bar_container.
        final int actionBarContainerId = getResources().getIdentifier("action_bar_container", "id", "android");
        final FrameLayout actionBarContainer = (FrameLayout) decorView.findViewById(actionBarContainerId == 0 ? R.id.action_bar_container : actionBarContainerId);
        if (actionBarContainer == null) { // The layout does not have an action bar container
            return null;
        }

        // Only direct children are scanned, and the first one whose class simple name matches is
        // returned.
        for (int i = 0; i < actionBarContainer.getChildCount(); i++) {
            final View tabContainer = actionBarContainer.getChildAt(i);
            if (tabContainer.getClass().getSimpleName().equals("ScrollingTabContainerView")) {
                return tabContainer;
            }
        }

        return null;
    }


}
