/*
 * Base fragment that reads the form id, version and inspection id from the hosting activity's
 * intent and opens the database helper in onCreate. It also offers read and write helpers over the
 * app's default shared preferences. One of them keeps an AES key as Base64 text: it returns the
 * stored key, or generates and stores a new one on first use. getFormDef and getFormInsp return
 * null in this class.
 */
package com.solmevik.BRForms.Fragments;

import android.app.Fragment;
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

public class BRFragment extends Fragment {
    private static String TAG = "BRFormsActivity";
    /**
     * These are filled in onCreate from intent extras and become 0 when an extra is missing.
     */
    public Integer formID;
    public Integer inspectionID;
    public Integer version;
    public BRFormsDBHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is available here because onCreate runs after the fragment is attached.
        Intent intent = getActivity().getIntent();
        formID = intent.getIntExtra(SSConstants.EXTRA_FORM_ID, 0);
        version = intent.getIntExtra(SSConstants.EXTRA_FORM_VERSION, 0);
        inspectionID = intent.getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0);

        // An already-assigned helper is kept, so a subclass or caller can supply its own before
        // onCreate.
        if (dbHelper == null)
            dbHelper = BRFormsDBHelper.createInstance(getActivity());
    }

    /**
     * Returns an empty string rather than null when the extra is absent.
     */
    private String getIntentStringValue(Intent intent, String keyName) {
        if (intent.getStringExtra(keyName) != null) {
            return intent.getStringExtra(keyName);
        } else {
            return "";
        }
    }

    private boolean getIntentBooleanValue(Intent intent, String keyName) {
        return intent.getBooleanExtra(keyName, false);
    }

    /**
     * The second argument is returned when the key is absent.
     */
    public String getBRSharedPreference(String key, String value) {
        SharedPreferences savedPreferenceValue = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return savedPreferenceValue.getString(key, value);
    }

    public Boolean getBRSharedPreferenceBoolean(String key, Boolean value) {
        SharedPreferences savedPreferenceValue = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return savedPreferenceValue.getBoolean(key, value);
    }

    /**
     * Flow: a non-empty stored string is Base64-decoded and wrapped as an AES key. An absent key
     * yields an empty string, which makes the method generate a 256-bit key, store its Base64 text
     * under the same name and return it. If AES is unavailable, it returns null and stores
     * nothing.
     */
    public SecretKey getBRSharedPreferenceSecretKey(String key, String defaultValue) {
        String savedKey = ""; //Default to empty for first time encryption setting
        SecretKey secretAESKey = null;
        SharedPreferences savedPreferenceValue = PreferenceManager.getDefaultSharedPreferences(getActivity());
        savedKey = savedPreferenceValue.getString(key, savedKey);
        if (!savedKey.isEmpty()) {
            // Base64.DEFAULT matches the flag used when storing, so the decoded bytes are exactly
            // those that were encoded.
            byte[] decodedKey = Base64.decode(savedKey, Base64.DEFAULT);
            secretAESKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
        } else {
            try {
                secretAESKey = generateKey();
                setBRSharedPreference(key, Base64.encodeToString(secretAESKey.getEncoded(), Base64.DEFAULT));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return secretAESKey;
    }

    /**
     * Static and independent of fragment state. It throws when the platform has no AES
     * KeyGenerator.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        // Generate a 256-bit key
        final int outputKeyLength = 256;

        SecureRandom secureRandom = new SecureRandom();
        // Do *not* seed secureRandom! Automatically seeded from system entropy.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // The key size is fixed at 256 bits and random bytes come from the supplied SecureRandom.
        keyGenerator.init(outputKeyLength, secureRandom);
        SecretKey key = keyGenerator.generateKey();
        return key;
    }

    public boolean setBRSharedPreference(String key, String value) {
        SharedPreferences savedPreferenceValue = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Get an editor to make a change to the saved preference object
        SharedPreferences.Editor editor = savedPreferenceValue.edit();
        // Set the new value
        editor.putString(key, value);
        // commit writes synchronously; its result is not checked, so the method returns true
        // either way.
        editor.commit();
        return true;
    }

    public boolean setBRSharedPreferenceBoolean(String key, boolean value) {
        SharedPreferences savedPreferenceValue = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Get an editor to make a change to the saved preference object
        SharedPreferences.Editor editor = savedPreferenceValue.edit();
        // Set the new value
        editor.putBoolean(key, value);
        editor.commit();
        return true;
    }

    /**
     * Stores the key in the same Base64 form that getBRSharedPreferenceSecretKey reads back.
     */
    public boolean setBRSharedPreference(String key, SecretKey value) {
        SharedPreferences savedPreferenceValue = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Get an editor to make a change to the saved preference object
        SharedPreferences.Editor editor = savedPreferenceValue.edit();
        // Set the new value
        editor.putString(key, Base64.encodeToString(value.getEncoded(), Base64.DEFAULT));
        editor.commit();
        return true;
    }

    /**
     * Returns null here, so callers get null unless a subclass overrides it.
     */
    public Form_Def getFormDef() {
        return null;
    }

    /**
     * Returns null here unless a subclass overrides it.
     */
    public Form_Insp getFormInsp() {
        return null;
    }
}
