/*
 * Collects shared constants, among them key codes, intent extra keys, return and load-state codes,
 * and connection timeouts. It also holds two helpers: LoadOldPathes fills caller-owned arrays with
 * the paths of dictionary files already on the device, and getSizeName formats a byte count for
 * display.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class HardcodedConstants {
	// toasts variants
	public static final int TOAST_MEMMORY_LOW = 0;

	// storage variants
	public static final int USE_EXTERNAL_STORAGE = 1;
	public static final int USE_INTERNAL_STORAGE = 2;

	// other stuff
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int CONNECTION_RETRY_TIMEOUT = 3000;
	// download monitors modes enum
	public static final int MODE_TO_START = 0;
	public static final int MODE_TO_STOP = 1;

	/**
	 * 9, 8, 13 and 32 are the ASCII codes for tab, backspace, carriage return and space.
	 */
	public static final int TABULATION_CODE = 9;
	public static final int BACKSPACE_CODE = 8;
	public static final int ENTER_CODE = 13;
	public static final int SHIFT_CODE = 31;
	public static final int CAPSLOCK_CODE = 30;

	public static final int CONTEXT_CODE = 29;
	public static final int SPACE_CODE = 32;

	public static final String ALREADY_SEEN_FIRST_LANGUAGES = "ALREADY_SEEN_FIRST_LANGUAGES";
	public static final String ALREADY_SEEN_FIRST_MACROS = "ALREADY_SEEN_FIRST_MACROS";
	
	// intent extra keys
	public final static String EXTERNAL_DICTIONARY_SIZE = "EXTERNAL_DICTIONARY_SIZE";
	public final static String EXTERNAL_LANGUAGE_URL_ARRAY = "EXTERNAL_LANGUAGE_URL_ARRAY";
	public final static String EXTERNAL_DICTIONARY_SIZE_ARRAY = "EXTERNAL_DICTIONARY_SIZE_ARRAY";
	public final static String EXTERNAL_DICTIONARY_VERSION = "EXTERNAL_DICTIONARY_VERSION";
	public final static String EXTERNAL_DICTIONARY_VERSION_ARRAY = "EXTERNAL_DICTIONARY_VERSION_ARRAY";
	public final static String EXTERNAL_LANGUAGE_ID_STRING_ARRAY = "EXTERNAL_LANGUAGE_ID_STRING_ARRAY";
	public final static String EXTERNAL_LANGUAGE_SHORT_NAME_ARRAY = "EXTERNAL_LANGUAGE_SHORT_NAME_ARRAY";
	public final static String EXTERNAL_LANGUAGE_TO_RELOAD_ARRAY = "EXTERNAL_LANGUAGE_TO_RELOAD_ARRAY";
	/**
	 * The key string differs from the constant's name, so senders and readers must both use the
	 * constant.
	 */
	public final static String EXTERNAL_NEW_LANGUAGE_ID = "EXTERNAL_LANGUAGE_ID";
	public final static String EXTERNAL_OLD_CONFIGURATION_STRING = "EXTERNAL_OLD_CONFIGURATION_STRING";
	public final static String EXTERNAL_NEW_CONFIGURATION_STRING = "EXTERNAL_NEW_CONFIGURATION_STRING";

	// return codes
	public final static int RETURN_CODE_OK = 6;
	public final static int RETURN_CODE_CANCEL = 10;
	public final static int RETURN_CODE_LOAD_PC = 3;
	
	// load base states
	public final static int LOAD_BASE_CDCARD_NO = 5;
	public final static int LOAD_BASE_FILE_ON_CDCARD_NO = 4;
	public final static int LOAD_BASE_ERROR = 8; 
	public final static int LOAD_BASE_ONLINE = 7;
	
	/**
	 * For each ID, looks for <short name>.wlb in internal storage first, then in the PenReader
	 * folder of external storage. Both output arrays must be at least OldPathes.length long.
	 * Entries with no file keep a null path and a false flag.
	 */
	public static void LoadOldPathes (Context context, String [] OldPathes, boolean [] DownloadedDictFlags, String [] LanguagesID) {
		// The loop runs over OldPathes.length entries, so LanguagesID must be at least that long.
		int dict_cnt = OldPathes.length;
		String internal_base_path = context.getFilesDir().getAbsolutePath();
		// The external location is the external-storage root plus the folder named by the
		// shdd_pen_reader resource.
		String external_base_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getString(R.string.shdd_pen_reader);
		int ind_in_whole_array;
		String [] ShortNames=context.getResources().getStringArray(R.array.languages_short_names);
		String [] AllID = context.getResources().getStringArray(R.array.languages_values);
		int whole_lang_cnt = AllID.length;
		for (int dict_ind=0;dict_ind<dict_cnt;dict_ind++) {
			// digit languages need no dictionary file
			if ((Integer.parseInt(LanguagesID[dict_ind]) != PenReader.crmLanguage.crmLanguageDigital.get_value()) && (Integer.parseInt(LanguagesID[dict_ind]) != PenReader.crmLanguage.crmLanguageArabDigits.get_value())) {
				// A linear search maps the ID to its position in the full languages_values list to
				// find its short name; an ID not found leaves its entries untouched.
				ind_in_whole_array = -1;
				for (int whole_ind=0;whole_ind<whole_lang_cnt;whole_ind++)
					if (AllID[whole_ind].equals(LanguagesID[dict_ind])) {
						ind_in_whole_array = whole_ind;
						break;
					}
				if (ind_in_whole_array >= 0) {
					// The internal file wins; external storage is checked only when no internal
					// file exists.
					File file = new File (internal_base_path+"/"+ShortNames[ind_in_whole_array]+".wlb");
					if (file.exists()) {
						OldPathes[dict_ind] = internal_base_path+"/"+ShortNames[ind_in_whole_array]+ ".wlb";
						DownloadedDictFlags[dict_ind] = true;
					}
					else {
						File file1 = new File (external_base_path+"/"+ShortNames[ind_in_whole_array]+ ".wlb");
						if (file1.exists()) {
							OldPathes[dict_ind] = external_base_path+"/"+ShortNames[ind_in_whole_array]+ ".wlb";
							DownloadedDictFlags[dict_ind] = true;
						}							
					}
				}
			}
			else {
				DownloadedDictFlags[dict_ind] = true;
			}
		}
	}

	/**
	 * Picks the unit from whether there is at least one whole megabyte or kilobyte, then truncates
	 * to one decimal place. For example, 1536 bytes gives floor(1536/1048576)=0 and
	 * floor(1536/1024)=1, so the unit is Kb and the result is "1.5 Kb". 500 bytes returns "500.0
	 * b", because a double is concatenated.
	 */
	public static String getSizeName(double bytes) {
		String szDimension;
		double val;
		if ( Math.floor( bytes / (1024*1024) ) > 0 ) {
			szDimension = " Mb";
			val = bytes / (1024*1024D);
		}
		else if (
				Math.floor( bytes / 1024D ) > 0 ) {
			szDimension = " Kb";
			val = bytes / 1024D;
		}
		else
			return bytes + " b";

		// Uses floor, not rounding: 1.99 Kb shows as "1.9 Kb".
		String sVal = Double.toString( Math.floor(val*10) / 10 );
		return sVal + szDimension;
	}
}
