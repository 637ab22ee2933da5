/*
 * Holds app-wide constants: preference keys, activity request codes, intent extra keys, server
 * addresses with query templates for String.format, and numeric codes for question element types.
 * The fields are static, so any class reads them without creating an instance. The URL fields are
 * not final: API_URL takes the value PRODUCTION_URL has at class load, and it is the one field
 * meant to change at run time.
 */
package com.solmevik.BRForms;

public class SSConstants {
    /**
     * Prefix for per-item preference keys; an item key is appended to it.
     */
    public static final String VIEWED_ITEM_PREFERENCE_PREFIX = "BRFormViewed_";
    public static final String PREFERENCE_USERNAME = "Preference_Username";
    public static final String PREFERENCE_API_URL = "Preference_ApiUrl";

    /**
     * Request codes have distinct values from 0 to 6, so a returned result can be matched to the
     * request that started it.
     */
    public static final int REQUEST_CODE_NEW_FORM = 0;
    public static final int REQUEST_CODE_LOGIN = 1;
    public static final int REQUEST_CODE_LINK_BUILDING = 2;
    public static final int REQUEST_CODE_FORM_DETAILS = 3;
    public static final int REQUEST_CODE_COMBO_LIST = 4;
    public static final int REQUEST_CODE_SIGNATURE = 5;
    public static final int REQUEST_CODE_BRBACKUP_SERVICE = 6;

    /**
     * Intent extra keys, each namespaced by a package-style prefix so they do not collide with
     * other apps' extras.
     */
    public static final String EXTRA_FORM_ID = "com.solmevik.brforms.EXTRA_FORM_ID";
    public static final String EXTRA_FORM_NAME = "com.solmevik.brforms.EXTRA_FORM_NAME";
    public static final String EXTRA_FORM_TITLE = "com.solmevik.brforms.EXTRA_FORM_TITLE";
    public static final String EXTRA_FORM_VERSION = "com.solmevik.brforms.EXTRA_FORM_VERSION";
    public static final String EXTRA_INSPECTION_ID = "com.solmevik.brforms.EXTRA_INSPECTION_ID";
    public static final String EXTRA_FORM_ELEMENT_ORDER = "com.solmevik.brforms.EXTRA_FORM_ELEMENT_ORDER";
    public static final String EXTRA_FORMDEF_ARRAY = "com.solmevik.brforms.EXTRA_FORMDEF_ARRAY";
    public static final String EXTRA_ELEMENT_ID = "com.solmevik.brforms.EXTRA_ELEMENT_ID";
    public static final String EXTRA_SUB_ELEMENT_ID = "com.solmevik.brforms.EXTRA_SUB_ELEMENT_ID";
    public static final String EXTRA_QUESTION_LABEL = "com.solmevik.brforms.EXTRA_QUESTION_LABEL";
    public static final String EXTRA_LIST_TYPE = "com.solmevik.brforms.EXTRA_LIST_TYPE";
    public static final String EXTRA_ITEM_INDEX = "com.solmevik.brforms.EXTRA_ITEM_INDEX";
    public static final String EXTRA_ITEM_POSITION = "com.solmevik.brforms.EXTRA_ITEM_POSITION";

    public static final String EXTRA_APPLICATION_TYPE = "com.solmevik.ScanSeries.APPLICATION_TYPE";
    public static final String EXTRA_APPLICATION_VERSION = "com.solmevik.ScanSeries.APPLICATION_VERSION";


    public static final String PREF_BACKUP_INTERVAL = "Preference_Backup_Interval";
    public static final String PREF_BACKUP_STARTTIME = "Preference_Backup_Starttime";
    public static final String PREF_BACKUPS_SCHEDULE_SET = "Preference_Backup_Schedule";

    // various URLs and methods
    public static String DEVELOPMENT_URL = "https://dev.example";
    public static String LEGACY_URL = "https://legacy.example";
    public static String PRODUCTION_URL = "https://api.example";
    /**
     * Copied from PRODUCTION_URL during static initialization, so a later change to PRODUCTION_URL
     * does not change API_URL.
     */
    public static String API_URL = PRODUCTION_URL;
    public static String PLATFORM = "Android";
    /**
     * Paths that begin with "/" are query templates written without a host.
     */
    public static String BUILDING_URL = "/api/?a=buildingList&allfields=1";
    public static String INSPLIST_URL = "/api/?a=inspectionList&appid=I1&search=";
    /**
     * Formatted with the inspection id as an integer, for example String.format(INSPGET_URL, 42)
     * gives "...inspectionid=42&appid=I1".
     */
    public static String INSPGET_URL = "/api/?a=inspectionGet&inspectionid=%d&appid=I1";
    /**
     * Takes formid and formversion as integers, then two strings joined by "-Android-". For
     * example, arguments 12, 3, "a", "b" give
     * "formid=12&formversion=3&softwareversion=a-Android-b".
     */
    public static String INSPPUT_URL = "/api/?a=inspectionPut&appid=I1&formid=%d&formversion=%d&softwareversion=%s-Android-%s";
    public static String FORMLIST_URL = "/api/?a=formList&deviceid=";

    /**
     * Unlike INSPGET_URL, the form id and version are %s here, so callers pass strings or other
     * objects.
     */
    public static String FORMGET_URL = "/api/?a=formGet&formid=%s&version=%s";
    public static String USERINFO_URL = "/api/?a=currentUserInfo";
    /**
     * Puts the user id and password into the query string as they are.
     */
    public static String LOGIN_URL = "/api/?a=login&userid=%s&password=%s";

    // backup and restore
    public static String CLOUD_BASE_URL = "https://cloud.example";
    public static String CLOUD_BACKUP_URL = "/brcbackup/formsbackup.php";
    /**
     * Fixed application id; the backup templates below hard-code the same "bri" value.
     */
    public static final String APP_BRI = "bri";

    public static String CLOUD_GET_TOKEN = "?a=getToken&userID=%s&password=%s&deviceID=%s";
    /**
     * Formatted with the token and user id; days and gzip are fixed in the query.
     */
    public static String GET_BACKUP_LIST = "/brcbackup/formsrestore.php?a=retrieveBackupList&usertoken=%s&userID=%s&appID=bri&daysRequested=7&gzip=true";
    public static String GET_BACKUP_FILE = "/brcbackup/formsrestore.php?a=downloadBackupFile&usertoken=%s&userID=%s&appID=bri&backupfilename=%s&dateFolder=%s";

    // get update
    public static String GET_UPDATE_LIST = "/brcbackup/aupdbr.php?a=updateCheck&usertoken=%s&userID=%s&appID=%s";
    public static String GET_UPDATE_FILE = "/brcbackup/aupdbr.php?a=updateGet&usertoken=%s&userID=%s&filename=%s&appID=%s&buildVersion=%s";
    public static String GET_UPDATE_SIZE = "/brcbackup/aupdbr.php?a=getUpdateSize&usertoken=%s&userID=%s&filename=%s";


    // public version of constants
    public static final int QE_TYPE_INFORMATIONBLOCKPLACEHOLDER = 1;
    public static final int QE_TYPE_SECTIONHEADING = 2;
    public static final int QE_TYPE_FREEENTRY = 3;
    public static final int QE_TYPE_CHECKBOX = 4;
    public static final int QE_TYPE_YESNO = 5;
    public static final int QE_TYPE_MULTIPLESELECTION = 6;
    public static final int QE_TYPE_SINGLESELECTION = 7;
    public static final int QE_TYPE_SELECTIONLIST = 8;
    public static final int QE_TYPE_DIGITALSIGNATURE = 9;
    public static final int QE_TYPE_DATE = 10;
    public static final int QE_TYPE_DATETIME = 11;
    public static final int QE_TYPE_VIOLATIONFREEENTRY = 12;
    public static final int QE_TYPE_VIOLATIONCHECKBOX = 13;
    public static final int QE_TYPE_VIOLATIONYESNO = 14;
    public static final int QE_TYPE_VIOLATIONMULTIPLESELECTION = 15;
    public static final int QE_TYPE_VIOLATIONSINGLESELECTION = 16;
    public static final int QE_TYPE_VIOLATIONSELECTIONLIST = 17;
    public static final int QE_TYPE_VIOLATIONDATE = 18;
    public static final int QE_TYPE_VIOLATIONDATETIME = 19;
    public static final int QE_TYPE_TIME = 20;
    public static final int QE_TYPE_VIOLATIONTIME = 21;
    public static final int QE_TYPE_BARCODECHECKPOINT = 22;
    public static final int QE_TYPE_SECTIONSKIP = 23;
    public static final int QE_TYPE_STATUSFLAG = 24;
    public static final int QE_TYPE_TABLESTART = 25;
    public static final int QE_TYPE_TABLEEND = 26;
}
