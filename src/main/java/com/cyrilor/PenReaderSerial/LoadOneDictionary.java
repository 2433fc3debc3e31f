/*
 * An activity that downloads one language dictionary, chosen by an ID passed in the intent extras,
 * to either external or internal storage. init looks up that language's name, URL, short name,
 * size and version in parallel resource arrays. It then builds a StreamingBase that does the
 * transfer and reports back through the static UpdateHandler. The handler reaches the current
 * activity through the static loadBaseOD reference set in init, and drives the stop, error,
 * space-refresh and success paths. On success the native core reloads every dictionary path, the
 * new language configuration is saved to default shared preferences and the activity finishes; the
 * back or home key saves the old configuration instead.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class LoadOneDictionary extends Activity {

    private RadioGroup radioGroupOnline;
    private TextView mProgressTextTop;
    private TextView mDictInfo;
    private ProgressBar mProgressBar;
    private RadioButton mSpaceExternal;
    private RadioButton mSpaceInternal;
    private Button mStartStopLoad;
    /**
     * One button both starts and stops the download; this field records which of the two actions
     * its next click performs.
     */
    private int mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;
    private TextView mTextOtaBottom;
    /**
     * Full expected size of the dictionary in bytes, copied from lenDictPart in init and compared
     * with sizeLoad to decide whether anything is left to fetch.
     */
    private long sizeTotal = 0;
    /**
     * Zero here and in external_version means the extra was absent or zero, and init then falls
     * back to the resource values.
     */
    private long external_size_total = 0;
    private long external_version = 0;
    /**
     * Bytes already present for the currently checked storage, read from getLenDict; it is
     * overwritten by setChekedText and by the loop in setChekedButton.
     */
    private long sizeLoad = 0;
    /**
     * Replaced by the array that stream.getLenBaseID returns; it is indexed both by the storage
     * constants and by the literal indices 1 and 2.
     */
    private long[] getLenDict = new long[3];
    /**
     * Filled from stream.getAviableSpace; only element 0 is read, as a byte count.
     */
    private long[] aviableExternalSpace;
    private long[] aviableInternalSpace;
    private int mCheckedSpace;
    private int temp_use_storage;
    private int languages_cnt = 0;
    /**
     * Allocated in init with one slot per language, and read in ReloadDictionariesInCore after
     * HardcodedConstants.LoadOldPathes has been given it.
     */
    private String[] OldDictionariesPathes;
    private boolean[] LanguagesID_downloaded;
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mNetworkInfo;

    private View mDialogLoadBase;
    private TextView textOkLoad;
    private AlertDialog mLoadDialog;

    static {
        try {
            System.loadLibrary("PenReader_core");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /* Handles download status messages */
    static Handler UpdateHandler;

    static {

        // A Handler built with no arguments binds to the looper of the thread that first
        // initializes this class, and it acts on whichever instance last ran init.
        UpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case StreamingBase.LOAD_STOP:
                    // A stop message only re-reads the per-storage lengths; the button mode was
                    // already reset when the user clicked stop.
                    loadBaseOD.stopLoad();
                    break;
                case StreamingBase.LOAD_ERROR:
                    // The message text travels in the data bundle under the key "Error". It has to
                    // be stored before showDialog, because onCreateDialog builds the dialog from
                    // errorMessage.
                    loadBaseOD.errorMessage = msg.getData().getString("Error");
                    loadBaseOD.showDialog(HardcodedConstants.LOAD_BASE_ERROR);
                    loadBaseOD.mStartStopLoad.setText(R.string.shdd_not_base_ok);
                    // Resetting the mode lets the next click start a fresh download instead of
                    // calling stopDownload.
                    loadBaseOD.mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;
                    break;
                case 3:
                    // Message code 3 refreshes the free-space labels, the storage choice and the
                    // size texts.
                    loadBaseOD.SetOTAText();
                    break;
                case StreamingBase.LOAD_OK:
                    // On success the core reloads its dictionaries before the new language set is
                    // saved, and then the activity finishes with result 6. A download that ends
                    // after the user has left neither reloads the core nor saves the languages.
                    if (loadBaseOD.isFinishing())
                        break;
                    loadBaseOD.ReloadDictionariesInCore(loadBaseOD);
                    loadBaseOD.SetSelectedLanguages(true);
                    String toast_string = loadBaseOD.getString(
                            R.string.dictionary_dowloaded_and_added, "<<"
                                    + loadBaseOD.LangName + ">>");
                    Toast.makeText(loadBaseOD, toast_string, Toast.LENGTH_LONG).show();
                    // Finishes the activity and hands RETURN_CODE_OK to the caller.
                    loadBaseOD.goActivityStart(HardcodedConstants.RETURN_CODE_OK);
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * Passes the core a path and a numeric ID for every language in the resource list, not just
     * the one downloaded. Both arrays are index-aligned with LanguagesID, and each ID string must
     * parse as an int or Integer.parseInt throws NumberFormatException.
     */
    private void ReloadDictionariesInCore(Context context) {
        int total_dict_cnt = LanguagesID.length;
        int[] dictionaries_crmIDs = new int[total_dict_cnt];
        for (int di = 0; di < total_dict_cnt; di++)
            dictionaries_crmIDs[di] = Integer.parseInt(LanguagesID[di]);

        // The paths and downloaded flags read below are whatever this call leaves in the two
        // arrays that init allocated.
        HardcodedConstants.LoadOldPathes(this, OldDictionariesPathes,
                LanguagesID_downloaded, LanguagesID);

        String[] new_pathes = new String[total_dict_cnt];
        for (int i = 0; i < total_dict_cnt; i++) {
            new_pathes[i] = OldDictionariesPathes[i];
            // For a language flagged as downloaded, the last six characters are cut off before the
            // path goes to the core. A 20-character path becomes its first 14 characters, and a
            // path shorter than six is passed whole.
            if (LanguagesID_downloaded[i]) {
                int path_length = OldDictionariesPathes[i].length();
                if (path_length >= 6)
                    new_pathes[i] = OldDictionariesPathes[i].substring(0,
                            path_length - 6);
            }
        }

        // The int result of the native reload is not checked.
        crmReloadDictionaries(new_pathes, dictionaries_crmIDs);
    }

    private native int crmReloadDictionaries(String[] paths, int[] crmIDs);

    /**
     * Static, so the handler and the click listener share the instance created in the most recent
     * init.
     */
    private static StreamingBase stream;

    private static LoadOneDictionary loadBaseOD;

    /**
     * Dictionary length in bytes, used both as the download length and as the size argument of
     * getLenBaseID.
     */
    private int lenDictPart;
    private String LangID;
    private String LangName;
    private String LangSize;
    private int LangVersion;
    private String LangShortName;
    private String LangURL;
    private String new_configuration_string;
    private String old_configuration_string;

    private String errorMessage;


    private String[] LanguagesID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras LangID stays null, so no resource entry matches in init and the language
        // fields stay unset.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            LangID = extras.getString(HardcodedConstants.EXTERNAL_NEW_LANGUAGE_ID);
            new_configuration_string = extras
                    .getString(HardcodedConstants.EXTERNAL_NEW_CONFIGURATION_STRING);
            old_configuration_string = extras
                    .getString(HardcodedConstants.EXTERNAL_OLD_CONFIGURATION_STRING);
            external_size_total = extras.getLong(HardcodedConstants.EXTERNAL_DICTIONARY_SIZE);
            external_version = extras.getLong(HardcodedConstants.EXTERNAL_DICTIONARY_VERSION);
        }

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.load_base_one_dict);

        init();

    }

    /**
     * Apart from loading the data, the order matters here. The views must be found before the
     * StreamingBase is built, and setlens must run before SetOTAText, because setChekedButton and
     * setChekedText both index getLenDict.
     */
    private void init() {
        loadBaseOD = this;

        LanguagesID = getResources().getStringArray(R.array.languages_values);
        String[] LanguagesSize = getResources().getStringArray(
                R.array.languages_dictionaries_size);
        String[] LanguagesNames = getResources().getStringArray(
                R.array.languages_names);
        String[] LanguagesURLs = getResources().getStringArray(
                R.array.languages_dictionaries_URL);
        String[] LanguagesShortNames = getResources().getStringArray(
                R.array.languages_short_names);

        languages_cnt = LanguagesID.length;

        OldDictionariesPathes = new String[languages_cnt];
        LanguagesID_downloaded = new boolean[languages_cnt];

        int i = 0;

        // The resource arrays are parallel: index i in each one describes the same language, so
        // the first ID equal to LangID picks every field.
        while (i < languages_cnt) {
            String ID_string = LanguagesID[i];
            if (ID_string.equals(LangID)) {
                // A non-zero size from the extras overrides the resource size; with no extra, the
                // resource string is used and parsed into lenDictPart below.
                if (external_size_total == 0)
                    LangSize = LanguagesSize[i];
                else
                    LangSize = "" + external_size_total;
                // A missing or zero version from the extras is treated as version 1.
                if (external_version == 0)
                    LangVersion = 1;
                else {
                    // The cast keeps only the low 32 bits of the long version.
                    LangVersion = (int) external_version;
                }

                LangName = LanguagesNames[i];
                LangURL = LanguagesURLs[i];
                LangShortName = LanguagesShortNames[i];

                if (external_size_total == 0)
                    lenDictPart = Integer.parseInt(LangSize);
                else
                    lenDictPart = (int) external_size_total;
                sizeTotal = lenDictPart;

                break;
            }
            i++;
        }
        if (LangURL == null) {
        }

        mStartStopLoad = (Button) findViewById(R.id.Start_Stop_Load);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSpaceExternal = (RadioButton) findViewById(R.id.onlineButtonExternal);
        mSpaceInternal = (RadioButton) findViewById(R.id.onlineButtonInternal);
        mTextOtaBottom = (TextView) findViewById(R.id.load_base_online_text_ota_bottom);
        radioGroupOnline = (RadioGroup) findViewById(R.id.RadioGroupOnline);
        mDictInfo = (TextView) findViewById(R.id.dict_info_text);

        // The stream writes its own status into mDictInfo and mProgressBar.
        stream = new StreamingBase(this, mDictInfo, mProgressBar, null);

        setlens();
        SetOTAText();

        setStartValues((int) sizeTotal, (int) sizeLoad);

        mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;
        mStartStopLoad.setText(R.string.shdd_not_base_ok);

        mStartStopLoad.setOnClickListener(new View.OnClickListener() {
            // Starting requires an active, connected network. Otherwise an unmanaged error dialog
            // is shown and the mode stays at start.
            public void onClick(View v) {

                if (mStartStopLoad_mode == HardcodedConstants.MODE_TO_STOP) {
                    stream.stopDownload();
                    mStartStopLoad.setText(R.string.shdd_not_base_ok);
                    mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;

                } else if (mStartStopLoad_mode == HardcodedConstants.MODE_TO_START) {

                    ConnectivityManager con_man = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = con_man.getActiveNetworkInfo();
                    if (info == null || !info.isConnected()) {
                        getErrDialog(
                                getString(R.string.shdd_not_base_error_connection))
                                .show();
                    } else {
                        switch (radioGroupOnline.getCheckedRadioButtonId()) {
                        case R.id.onlineButtonExternal:
                            temp_use_storage = HardcodedConstants.USE_EXTERNAL_STORAGE;
                            break;
                        case R.id.onlineButtonInternal:
                            temp_use_storage = HardcodedConstants.USE_INTERNAL_STORAGE;
                            break;
                        // -1 means no storage button is checked, so the click does nothing.
                        case -1:
                            return;

                        }
                        // Passes the chosen storage, the full length and the bytes already present
                        // there, together with the language's short name, URL and version.
                        stream.startDownloadID(temp_use_storage, lenDictPart,
                                sizeLoad, LangShortName, LangURL, LangVersion);
                        mStartStopLoad.setText(R.string.shdd_not_base_cancel);
                        mStartStopLoad_mode = HardcodedConstants.MODE_TO_STOP;

                    }
                }
            }
        });

        // Checking a storage option re-enables the button, then setChekedText recomputes sizeLoad
        // for that storage and may disable the button again.
        mSpaceInternal
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            mStartStopLoad.setEnabled(true);
                            setChekedText(HardcodedConstants.USE_INTERNAL_STORAGE);

                        }
                    }
                });
        mSpaceExternal
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            mStartStopLoad.setEnabled(true);
                            setChekedText(HardcodedConstants.USE_EXTERNAL_STORAGE);

                        }
                    }
                });

    }

    /**
     * The storage constant is used directly as an index into getLenDict, so it must lie inside the
     * array that getLenBaseID returned. When sizeLoad equals sizeTotal the whole dictionary is
     * already on that storage, and the button is disabled.
     */
    private void setChekedText(int chekedSpace) {
        mCheckedSpace = chekedSpace;

        sizeLoad = 0;
        sizeLoad = getLenDict[mCheckedSpace];
        if (sizeTotal == sizeLoad) {
            mStartStopLoad.setEnabled(false);
        }
        mTextOtaBottom
                .setText("\n"
                        + getString(
                                R.string.shdd_not_base_text_ota_bottom,
                                LoadOneDictionary
                                        .getSizeName(sizeTotal))
                        + getString(R.string.shdd_not_base_text_choose));
        mDictInfo
                .setText(getString(R.string.shdd_not_base_check_dict,
                        (" (" + HardcodedConstants.getSizeName(sizeLoad) + ")")));
        setStartValues((int) sizeTotal, (int) sizeLoad);

    }

    /**
     * Both storage buttons are re-enabled before the lengths are re-read; setChekedButton may
     * disable them again later.
     */
    private void setlens() {

        mSpaceExternal.setEnabled(true);
        mSpaceInternal.setEnabled(true);

        getLenDict = stream.getLenBaseID(LangShortName, lenDictPart);

        for (int d_i = 0; d_i < getLenDict.length; d_i++) {
        }

    }

    /**
     * Works out the unit from whole multiples, then rounds down to one decimal. For 1572864, floor
     * of 1.5 MiB is 1, giving "1.5 Mb"; 1536 gives "1.5 Kb"; 1650000 gives 1.57 and so "1.5 Mb".
     * Below 1024 the double is printed as is, so 500 becomes "500.0 b".
     */
    public static String getSizeName(double size) {
        String szDimension = " bytes";
        double val = 0;
        if ((Math.floor(size / (1024 * 1024))) > 0) {
            szDimension = " Mb";
            val = size / 1024d / 1024d;
        } else if ((Math.floor(size / 1024)) > 0) {
            szDimension = " Kb";
            val = size / 1024d;
        } else {
            return (String.valueOf(size) + " b");
        }
        String sVal = new Double(Math.floor(val * 10) / 10.0d).toString();
        sVal = sVal + szDimension;
        return sVal;
    }

    /**
     * Maps the checked button to a storage constant just as the click listener does, then shows
     * the managed dialog with the LOAD_BASE_ONLINE id; with nothing checked it returns early.
     */
    private void checkedLoadOnline() {
        int checked = radioGroupOnline.getCheckedRadioButtonId();
        switch (checked) {
        case R.id.onlineButtonExternal:
            temp_use_storage = HardcodedConstants.USE_EXTERNAL_STORAGE;
            break;
        case R.id.onlineButtonInternal:
            temp_use_storage = HardcodedConstants.USE_INTERNAL_STORAGE;
            break;
        case -1:
            return;

        }
        showDialog(HardcodedConstants.LOAD_BASE_ONLINE);

    }

    /**
     * The fraction loaded is scaled to a 0–100 progress value: 250 loaded of 1000 gives 0.25 and
     * so 25. With both values zero the float division yields NaN, which casts to 0.
     */
    private void setStartValues(int sizeTotal, int sizeLoad) {
        if (mProgressTextTop != null)
            mProgressTextTop.setText(getString(R.string.shdd_not_base_text_progress_top1) + " "
                    + LoadOneDictionary.getSizeName(sizeTotal) + " " +
                    getString(R.string.shdd_not_base_text_progress_top2) + " " +
                            LoadOneDictionary.getSizeName(sizeLoad));
        float loadProgress = (((float) sizeLoad) / ((float) sizeTotal));
        mProgressBar.setProgress((int) (loadProgress * 100));
    }

    /**
     * Pass 1 checks external storage and pass 2 internal, using hard-coded indices into
     * getLenDict. A storage qualifies when its free space covers the bytes still missing: with a
     * total of 10 MB, 4 MB already present and 5 MB free, 6 MB is needed and the option is
     * disabled. After the loop, sizeLoad holds the internal value.
     */
    private void setChekedButton() {
        mStartStopLoad.setEnabled(true);

        for (int i = 1; i < 3; i++) {
            sizeLoad = getLenDict[i];

            if (i == 1) {
                // External storage also needs checkSdCard to pass, which may create the app
                // directory as a side effect.
                if (aviableExternalSpace[0] < (sizeTotal - sizeLoad)
                        || !checkSdCard()) {
                    mSpaceExternal.setChecked(false);
                    mSpaceExternal.setEnabled(false);
                } else {
                    mSpaceExternal.setEnabled(true);
                }
            }

            if (i == 2) {
                if (aviableInternalSpace[0] < (sizeTotal - sizeLoad)) {
                    mSpaceInternal.setChecked(false);
                    mSpaceInternal.setEnabled(false);
                    // When neither storage has room, the start button is disabled; when only
                    // external has room, it is checked.
                    if (!mSpaceExternal.isEnabled()) {
                        mStartStopLoad.setEnabled(false);
                    } else {
                        mSpaceExternal.setChecked(true);

                    }
                } else {
                    mSpaceInternal.setEnabled(true);
                    if (mSpaceExternal.isEnabled()) {
                        if (!mSpaceInternal.isChecked()) {
                            mSpaceInternal.setChecked(true);
                            mSpaceExternal.setChecked(true);
                        }
                    } else {
                        mSpaceInternal.setChecked(true);
                    }
                    if (mSpaceInternal.isChecked() && aviableInternalSpace[0] < (sizeTotal - sizeLoad)) {
                        Toast.makeText(this, getString(R.string.shdd_not_base_toast_memmory_low), Toast.LENGTH_SHORT)
                            .show();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when external storage is mounted and the app directory under its root
     * either exists or is created by mkdirs. The shared-over-USB state and every other state
     * return false.
     */
    private boolean checkSdCard() {
        boolean returnState = true;
        String mStatus = Environment.getExternalStorageState();
        if (mStatus.equals(Environment.MEDIA_MOUNTED)) {
            File fileDirBase = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + getString(R.string.shdd_pen_reader));
            if (!fileDirBase.exists()) {
                returnState = fileDirBase.mkdirs();
            }
        } else if (mStatus.equals(Environment.MEDIA_SHARED)) {
            // storage is shared over USB
            returnState = false;
        } else {
            returnState = false;
        }

        return returnState;

    }

    /**
     * Re-reads free space for both storages and writes it into the radio labels. External is
     * checked by default before setChekedButton applies the space rules. The dictionary text first
     * shows the sizeLoad left by that loop, and the final setChekedText call then recomputes it
     * for external storage.
     */
    private void SetOTAText() {
        aviableExternalSpace = stream.getAviableSpace(HardcodedConstants.USE_EXTERNAL_STORAGE);
        aviableInternalSpace = stream.getAviableSpace(HardcodedConstants.USE_INTERNAL_STORAGE);
        mSpaceExternal.setText(getString(R.string.shdd_not_base_online_external,
                getSizeName(aviableExternalSpace[0])));
        mSpaceInternal.setText(getString(R.string.shdd_not_base_online_internal,
                getSizeName(aviableInternalSpace[0])));
        mSpaceExternal.setChecked(true);
        setChekedButton();
        mDictInfo
                .setText(getString(R.string.shdd_not_base_check_dict,
                        (" (" + HardcodedConstants.getSizeName(sizeLoad) + ")")));
        setChekedText(HardcodedConstants.USE_EXTERNAL_STORAGE);
        mSpaceExternal.requestFocus();
    }

    private void stopLoad() {
        setlens();
    }


    /**
     * The result carries an empty Intent; the caller only sees the code.
     */
    public void goActivityStart(int codeResult) {

        Intent data = new Intent();
        setResult(codeResult, data);
        finish();

    }

    /**
     * Only LOAD_BASE_ERROR produces a dialog, built from the errorMessage the handler stored just
     * before calling showDialog; any other id gets null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case HardcodedConstants.LOAD_BASE_ERROR:
            dialog = getErrDialog(errorMessage);
            break;

        default:
            dialog = null;
        }
        return dialog;
    }

    /**
     * A new view and dialog are built on each call. Of the two setIcon calls, the later one takes
     * effect. The OK button removes the managed dialogs so that the next showDialog builds a fresh
     * one carrying the new message.
     */
    private Dialog getErrDialog(String mStringResource) {
        mDialogLoadBase = getLayoutInflater().inflate(R.layout.load_base_dialog,
                null);

        textOkLoad = (TextView) mDialogLoadBase
                .findViewById(R.id.LoadBase_Message);
        textOkLoad.setText(mStringResource);
        mLoadDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.shdd_not_base_error_dialog_title)
                .setIcon(R.drawable.icon)
                .setView(mDialogLoadBase)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                removeDialog(HardcodedConstants.LOAD_BASE_ERROR);
                                removeDialog(HardcodedConstants.LOAD_BASE_ONLINE);
                            }
                        }).create();
        return mLoadDialog;
    }

    /**
     * Because && binds tighter than ||, the check reads as "the chosen string is null". In that
     * case neither the configuration nor the version is written. The version key is the short name
     * plus "-Version", so a short name "abc" gives "abc-Version".
     */
    private void SetSelectedLanguages(boolean save_new) {

        if (!save_new && old_configuration_string == null
                || save_new && new_configuration_string == null)
            return;
        String s;
        if (save_new)
            s = new_configuration_string;
        else
            s = old_configuration_string;

        SharedPreferences shp = PreferenceManager
                .getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = shp.edit();

        editor.putString("languages_to_configuration", s);
        String version_key = LangShortName + "-Version";
        editor.putInt(version_key, LangVersion);

        // commit writes synchronously and returns only after the preferences are stored.
        editor.commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Leaving stops the download, restores the old language configuration and stores
        // LangVersion under the version key, then finishes with result 10.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_HOME)) {
            stream.stopDownload();
            loadBaseOD.SetSelectedLanguages(false);
            // The toast below is still shown after finish, since finish only schedules the close;
            // returning true consumes the key so the default back handling does not run as well.
            this.goActivityStart(HardcodedConstants.RETURN_CODE_CANCEL);
            String toast_string = getString(
                    R.string.dictionary_download_stopped, "<<"
                            + loadBaseOD.LangName + ">>");
            Toast.makeText(this, toast_string, Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
