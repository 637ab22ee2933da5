package com.solmevik.BRForms.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Barcode scanning helpers: which handheld the app runs on, the DataWedge intent that the
 * Motorola scanners send, and the camera scan through the ZXing scanner app.
 */
public class Scanner {

    // DataWedge delivers each scan as this action and category (see the manifest).
    public static String ourIntentAction = "com.solmevik.BRForms.SCAN";
    public static String ourIntentCategory = "android.intent.category.DEFAULT";

    private static final String ZXING_SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    public static boolean isXM5() {
        return isModel("XM5");
    }

    public static boolean isMC40() {
        return isModel("MC40");
    }

    public static boolean isTC55() {
        return isModel("TC55");
    }

    public static boolean isTC56() {
        return isModel("TC56");
    }

    // Model strings carry a variant suffix on some units, e.g. "MC40N0".
    private static boolean isModel(String model) {
        return Build.MODEL.startsWith(model);
    }

    /** True when a scanner app that IntentIntegrator starts answers the ZXing scan intent. */
    public static boolean isCameraScannerAvailable(Activity activity) {
        Intent intent = new Intent(ZXING_SCAN_ACTION);
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (IntentIntegrator.TARGET_ALL_KNOWN.contains(info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /** Starts a camera scan; the result reaches activity.onActivityResult with IntentIntegrator.REQUEST_CODE. */
    public static void acquireCameraScan(Activity activity) {
        new IntentIntegrator(activity).initiateScan();
    }
}
