/*
 * Serves as a base list fragment that, when created, reads a form id, version and inspection id
 * from the hosting activity's intent and makes sure a database helper exists. It also wraps the
 * app's default SharedPreferences with typed getters and setters. An AES key is stored there as
 * Base64 text, so getBRSharedPreferenceSecretKey can rebuild it on later calls, or create and save
 * one on first use. getFormDef and getFormInsp return null at this level.
 */
package com.solmevik.BRForms.Fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.Form_Insp;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class BRListFragment extends ListFragment {

    static private String TAG = "BRFormsActivity";

    public Integer formID;
    public Integer version;
    public Integer inspectionID;
    public BRFormsDBHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();

        // Each id defaults to 0 when the intent lacks the extra, so a missing extra and an
        // explicit 0 look the same to later code.
        formID = intent.getIntExtra(SSConstants.EXTRA_FORM_ID, 0);
        version = intent.getIntExtra(SSConstants.EXTRA_FORM_VERSION, 0);
        inspectionID = intent.getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0);

        // The helper is created only when still null, so one assigned before onCreate is kept.
        if (this.dbHelper == null) {
            this.dbHelper = BRFormsDBHelper.createInstance(getActivity());
        }
    }

    @SuppressWarnings("unused")
    private String getIntentStringValue(Intent intent, String keyName)
    {
        // Returns an empty string instead of null when the extra is missing.
        String returnValue = "";
        if (intent.getStringExtra(keyName) != null ) {return intent.getStringExtra(keyName); }
        return returnValue;
    }

    @SuppressWarnings("unused")
    private boolean getIntentBooleanValue(Intent intent, String keyName)
    {
        return intent.getBooleanExtra(keyName, false);
    }

    public String getBRSharedPreference(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, defaultValue);
    }
    public Boolean getBRSharedPreferenceBoolean(String key, Boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(key, defaultValue);
    }

    public SecretKey getBRSharedPreferenceSecretKey(String key, String defaultValue) {
        // Reads with an empty default so that an absent entry falls into the branch that generates
        // a key.
        String cryptKey = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, "");

        if(!cryptKey.isEmpty()) {
            // The stored text is Base64 of the raw key bytes, the same form written by the else
            // branch and by setBRSharedPreference(String, SecretKey).
            byte[] encodedKey = Base64.decode(cryptKey, Base64.DEFAULT);
            SecretKey originalKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
            return originalKey;
        } else {
            // On first use a new key is generated and saved under the same preference name, so
            // later calls return that same key. If AES is unavailable, the exception is printed
            // and the method returns null.
            try {
                SecretKey generatedKey = generateKey();
                setBRSharedPreference(key, Base64.encodeToString(generatedKey.getEncoded(), Base64.DEFAULT));
                return generatedKey;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        // Produces a 256-bit AES key seeded from a fresh SecureRandom.
        int keySize = 256;
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(keySize, secureRandom);
        return keyGenerator.generateKey();
    }

    public boolean setBRSharedPreference(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(key, value);
        // commit writes synchronously, and the method returns true whatever commit reports.
        editor.commit();
        return true;
    }

    public boolean setBRSharedPreferenceBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean(key, value);
        editor.commit();
        return true;
    }

    public boolean setBRSharedPreference(String key, SecretKey value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(key, Base64.encodeToString(value.getEncoded(), Base64.DEFAULT));
        editor.commit();
        return true;
    }
    /**
     * Both return null here, so callers must handle a null form definition or inspection.
     */
    public Form_Def getFormDef() { return null;}
    public Form_Insp getFormInsp() {
        return null;
    }
}
