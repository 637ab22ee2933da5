/*
 * Finds the external storage roots the app can write to, keyed by SD_CARD and EXTERNAL_SD_CARD.
 * Only the primary root is always present.
 */
package com.solmevik.BRForms.util;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExternalStorage {

    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * SD_CARD is the primary external storage. EXTERNAL_SD_CARD is present only when the system
     * names a removable card (SECONDARY_STORAGE) that exists.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> locations = new HashMap<String, File>();
        locations.put(SD_CARD, Environment.getExternalStorageDirectory());
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            // SECONDARY_STORAGE may list several colon-separated paths. The first one that is an
            // existing directory wins, so "/mnt/a:/mnt/b" with only /mnt/b present gives /mnt/b.
            for (String path : secondaryStorage.split(":")) {
                File card = new File(path);
                if (card.isDirectory()) {
                    locations.put(EXTERNAL_SD_CARD, card);
                    break;
                }
            }
        }
        return locations;
    }
}
