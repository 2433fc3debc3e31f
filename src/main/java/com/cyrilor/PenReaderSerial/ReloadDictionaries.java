/*
 * Lets the user re-download dictionaries that the caller marked for reload, storing them on
 * internal or external storage. onCreate reads the per-language versions, reload flags and sizes
 * from the intent, then init loads the parallel language resource arrays, wires the views and
 * calls resetReloadData, which drops languages whose stored version is already current, totals the
 * bytes still needed and fills the storage choices. The start/stop button hands the download to a
 * StreamingBase, and its progress comes back through the static UpdateHandler, which reaches this
 * screen via loadBaseOD. getLenDict must be filled by setlens before any storage choice reads it.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.LayoutInflater;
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

public class ReloadDictionaries extends Activity {
    /**
     * Latest dictionary version per language from the intent; resetReloadData compares each one
     * against the version saved in preferences.
     */
    private long [] DictionariesVersions;
    /**
     * Per-language reload flags from the intent; resetReloadData clears the flag of any language
     * that is already current, and this same array is passed to the download.
     */
    private boolean [] LanguagesID_to_reload;
    String [] LanguagesSize;
    String [] LanguagesNames;
    String [] LanguagesShortNames;
    String [] LanguagesURLs;
    private String [] LanguagesID;
    private boolean [] LanguagesID_downloaded;
    private String errorMessage;
    int [] LanguagesSize_int;
    private TextView textOkLoad;
    private long [] aviableExternalSpace;
    private long [] aviableInternalSpace;
    /**
     * Per-language download size from the intent; a value above zero is used instead of the size
     * from the resource array.
     */
    private long [] external_sizes_total;
    private RadioGroup radioGroupOnline;
    private RadioButton mSpaceInternal;
    private RadioButton mSpaceExternal;
    private TextView mDictInfo;
    private TextView mProgressTextTop;
    private TextView mTextOtaBottom;
    private int mCheckedSpace;
    private long sizeTotal = 0;
    private long sizeLoad = 0;
    /**
     * Toggles between MODE_TO_START and MODE_TO_STOP so that one button both starts and cancels
     * the download.
     */
    private int mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;
    private Button mStartStopLoad;
    private ProgressBar mProgressBar;
    private AlertDialog mLoadDialog;
    private int temp_use_storage;
    private View mDialogLoadBase;
    private LayoutInflater factory;
    /**
     * Static, so UpdateHandler and every instance share it; init replaces it each time the
     * activity is created.
     */
    private static StreamingBase stream;
    private static ReloadDictionaries loadBaseOD;
    /**
     * Byte counts from StreamingBase.getLenBase indexed by the storage constant; setChekedButton
     * reads entries 1 and 2, and setChekedText reads the entry for the checked storage.
     */
    private long [] getLenDict = new long[3];
    private int languages_cnt = 0;
    private String [] OldDictionariesPathes;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	DictionariesVersions = extras.getLongArray(HardcodedConstants.EXTERNAL_DICTIONARY_VERSION_ARRAY);
        	LanguagesID_to_reload = extras.getBooleanArray(HardcodedConstants.EXTERNAL_LANGUAGE_TO_RELOAD_ARRAY);
        	external_sizes_total = extras.getLongArray(HardcodedConstants.EXTERNAL_DICTIONARY_SIZE_ARRAY);
        }
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.load_base_one_dict);
        init();
    }
	
	private void init() {
		loadBaseOD = this;		
		
        // The five arrays are read as parallel lists: index i in each refers to the same language,
        // and languages_cnt comes from the ids array alone.
        LanguagesID = getResources().getStringArray(R.array.languages_values);
        LanguagesSize = getResources().getStringArray(R.array.languages_dictionaries_size);
        LanguagesNames = getResources().getStringArray(R.array.languages_names);
        LanguagesURLs = getResources().getStringArray(R.array.languages_dictionaries_URL);
        LanguagesShortNames = getResources().getStringArray(R.array.languages_short_names);
        languages_cnt = LanguagesID.length;
        OldDictionariesPathes = new String [languages_cnt];
        LanguagesID_downloaded = new boolean [languages_cnt];
        LanguagesSize_int = new int [languages_cnt];
        for (int i=0; i < languages_cnt; i++) {
        	// Each size resource must be a decimal integer; otherwise parseInt throws a
        	// NumberFormatException and creation fails.
        	LanguagesSize_int[i] = Integer.parseInt(LanguagesSize[i]);
        	String DictPrefPath = LanguagesID[i];
        	if (LanguagesID_to_reload[i] == true) {
                int lenDictPart = 0;
                // Example: with an intent size of 0 the resource size is used, so a resource value
                // of 1048576 adds 1048576 bytes to sizeTotal.
                if (external_sizes_total[i] > 0) {
                	lenDictPart = (int) external_sizes_total[i];
                } else {
                	lenDictPart = Integer.parseInt(LanguagesSize[i]);
                }
        		sizeTotal += lenDictPart;
        	}
        }
        mStartStopLoad = (Button)findViewById(R.id.Start_Stop_Load);
        
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSpaceExternal = (RadioButton) findViewById(R.id.onlineButtonExternal);
        mSpaceInternal = (RadioButton) findViewById(R.id.onlineButtonInternal);
        mTextOtaBottom = (TextView) findViewById(R.id.load_base_online_text_ota_bottom);
        radioGroupOnline = (RadioGroup) findViewById(R.id.RadioGroupOnline);
        mDictInfo = (TextView) findViewById(R.id.dict_info_text);
        // stream must exist before resetReloadData runs, because setlens asks it for the lengths
        // already present.
        stream = new StreamingBase(this, mDictInfo, mProgressBar, null);
        
        // resetReloadData zeroes sizeTotal and counts it again, so the sum from the loop above is
        // replaced by one that leaves out languages that are already current.
        resetReloadData();

        
        mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;
        mStartStopLoad.setText(R.string.shdd_not_base_ok);
        
        
        // Start Load Button
        
        mStartStopLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In stop mode a click cancels the stream and puts the button back to its start
                // label and mode.
                if (mStartStopLoad_mode == HardcodedConstants.MODE_TO_STOP) { 
                    stream.stopDownload();
                    mStartStopLoad.setText(R.string.shdd_not_base_ok);
                    mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;
                } else {
                	if (mStartStopLoad_mode == HardcodedConstants.MODE_TO_START) {
                		// start processing
                		// check the network connection
                		ConnectivityManager con_man = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                		NetworkInfo info = con_man.getActiveNetworkInfo();
                		// The download starts only when an active network reports itself
                		// connected; otherwise the error text is stored before showDialog so that
                		// the dialog shows it.
                		if (info != null && info.isConnected()) {
            				int id = radioGroupOnline.getCheckedRadioButtonId();
            				switch (id) {
            					// No radio button is checked, so nothing starts and the mode stays
            					// MODE_TO_START.
            					case -1:
            						return;
                                	case R.id.onlineButtonExternal:
                                		temp_use_storage = HardcodedConstants.USE_EXTERNAL_STORAGE;
                                		break;
                                	case R.id.onlineButtonInternal:
                                		temp_use_storage = HardcodedConstants.USE_INTERNAL_STORAGE;
                                		break;
            					}
                			// sizeLoad, set by setChekedText for the checked storage, is passed
                			// along with the total, the reload flags and the versions.
                			stream.startDownload(temp_use_storage, sizeTotal, sizeLoad, 
            						LanguagesShortNames, LanguagesURLs, null, 
            						LanguagesID_to_reload, DictionariesVersions, true);
                        	mStartStopLoad.setText(R.string.shdd_not_base_cancel);
                        	mStartStopLoad_mode = HardcodedConstants.MODE_TO_STOP;
                		} else {
                			errorMessage = getString(R.string.shdd_not_base_error_connection);
                			showDialog(HardcodedConstants.LOAD_BASE_ERROR);
                		}
                	}
                }  
            }
        });
        
		// Only a change to checked re-enables start and recomputes the sizes for internal storage;
		// unchecking does nothing.
		mSpaceInternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked == true) { 
		            mStartStopLoad.setEnabled(true);
		            setChekedText(HardcodedConstants.USE_INTERNAL_STORAGE);
		            
		        }
		    }
		});
		
		// Works like the internal listener, but for external storage.
		mSpaceExternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked == true) {
		            mStartStopLoad.setEnabled(true);
		            setChekedText(HardcodedConstants.USE_EXTERNAL_STORAGE);
		            
		        }
		    }
		});
	
	}
	
    /**
     * Takes the byte count already present on the chosen storage from getLenDict; when it equals
     * sizeTotal nothing is left to fetch, so start is disabled. It then refreshes the texts and
     * the progress bar.
     */
    private void setChekedText(int chekedSpace) {              
        mCheckedSpace = chekedSpace;             
        sizeLoad = 0;
        sizeLoad = getLenDict[mCheckedSpace];
        if (sizeTotal == sizeLoad) mStartStopLoad.setEnabled(false);
        
    	mTextOtaBottom.setText("\n"+getString(R.string.shdd_not_base_text_ota_bottom, 
        			getSizeName(sizeTotal)) + getString(R.string.shdd_not_base_text_choose));
        
        mDictInfo.setText(getString(R.string.shdd_not_base_check_dict, " ("+HardcodedConstants.getSizeName(sizeLoad)+")"));

        setStartValues((int)sizeTotal,(int)sizeLoad);
    }
	
	/**
	 * Re-enables both storage choices, then asks stream for the bytes already present on each
	 * storage for the flagged languages.
	 */
	private void setlens() {
        mSpaceExternal.setEnabled(true);
        mSpaceInternal.setEnabled(true);
        getLenDict = stream.getLenBase(LanguagesShortNames, LanguagesShortNames.length, LanguagesSize_int, LanguagesID_to_reload);
        for (int d_i = 0; d_i < getLenDict.length; d_i++) {
        }
    }	
	
	/**
	 * Example: 1536 gives 1.5 Kb and 5767168 gives 5.5 Mb, while 1000 stays in bytes as "1000.0 b"
	 * because a double is concatenated.
	 */
	public static String getSizeName(double bytes) {
        double val = 0;
        String szDimension = "";
        if (Math.floor(bytes / (1024 * 1024)) > 0) {
            szDimension = " Mb";
            val = bytes/1024.0/1024.0;
        } else if (Math.floor(bytes / (1024)) > 0) {
            szDimension = " Kb";
            val = bytes/1024.0;
        } else {
            return bytes + " b";
        }
        // floor keeps one decimal without rounding up, so 1.99 Mb prints as 1.9 Mb.
        String sVal = Double.toString((Math.floor(val * 10.0) / 10.0));
        sVal = sVal + szDimension;
        return sVal;
    }
	
	/**
	 * Maps the checked radio button to a storage constant the same way the start click does, then
	 * shows the LOAD_BASE_ONLINE dialog; with nothing checked it returns early.
	 */
	private void checkedLoadOnline() {
		int id = radioGroupOnline.getCheckedRadioButtonId();
		switch (id) {
			case -1:
				return;
        	case R.id.onlineButtonExternal:
        		temp_use_storage = HardcodedConstants.USE_EXTERNAL_STORAGE;
        		break;
        	case R.id.onlineButtonInternal:
        		temp_use_storage = HardcodedConstants.USE_INTERNAL_STORAGE;
        		break;
		}
		showDialog(HardcodedConstants.LOAD_BASE_ONLINE);
	}
	
    /**
     * The top text is updated only once mProgressTextTop has been set. The bar shows the
     * percentage already present: a total of 2000 and a load of 500 give 25. With a total of 0,
     * 0f/0f is NaN and the int cast yields 0.
     */
    private void setStartValues(int sizeTotal, int sizeLoad) {
    	
        if (mProgressTextTop != null) {
        	mProgressTextTop.setText(getString(R.string.shdd_not_base_text_progress_top1)
        			+ " " + getSizeName(sizeTotal)+ " "+getString(R.string.shdd_not_base_text_progress_top2) 
        			+ " " + getSizeName(sizeLoad));
        }
        float loadProgress = (float)sizeLoad/(float)sizeTotal;
        mProgressBar.setProgress( (int)(100*loadProgress) );            
    }	

    /**
     * Enables each storage only if its free space covers what is still missing there, that is
     * sizeTotal minus the bytes already on it. Example: with a total of 50 MB, 20 MB already on
     * external storage and 40 MB free there, 30 MB are needed, so external stays enabled.
     */
    private void setChekedButton() {
    	mStartStopLoad.setEnabled(true);
    	
		// The loop leaves sizeLoad at the internal entry, which SetOTAText shows until
		// setChekedText recomputes it.
		for (int i = 1; i < 3; i++) {
		    sizeLoad = getLenDict[i];
		    
		    // check that external space holds the rest of sizeTotal
		    if (i == 1) {//i == 1 (ExternalSpace)
		    	if (aviableExternalSpace[0] >= (sizeTotal-sizeLoad) && checkSdCard()) {
		    		mSpaceExternal.setEnabled(true);
		    	} else {
		    		mSpaceExternal.setChecked(false);
		    		mSpaceExternal.setEnabled(false);
		    	}
		    }
		    
		    // check that internal space holds the rest of sizeTotal
		    if (i == 2) {//i == 2 (InternalSpace)
		    	// If internal storage cannot hold the rest, it is unchecked and disabled; external
		    	// becomes the checked choice, or start is disabled when external is unavailable
		    	// too.
		    	if (aviableInternalSpace[0] < (sizeTotal-sizeLoad)) {
		    		mSpaceInternal.setChecked(false);
		    		mSpaceInternal.setEnabled(false);
		    		
		    		// if external location is blocked - block start button
		    		if (mSpaceExternal.isEnabled() == false) {
		    			mStartStopLoad.setEnabled(false);
		    		} else {
		    			mSpaceExternal.setChecked(true);
		    		}
		    		
		    	} else  {
		    		// Internal storage fits, so it is enabled; when external is disabled, internal
		    		// becomes the checked choice.
		    		mSpaceInternal.setEnabled(true);
		    		if (mSpaceExternal.isEnabled()) {
		    			if (!mSpaceInternal.isChecked()) {
		    				mSpaceInternal.setChecked(true);
		    				mSpaceExternal.setChecked(true);
		    			}
		    		} else {
		    			mSpaceInternal.setChecked(true);
		    		}
		    		
		    		if (mSpaceInternal.isChecked()) {
			    	    if ( aviableInternalSpace[0] < (sizeTotal-sizeLoad) ) {
			    	    	Toast.makeText(this, getString(R.string.shdd_not_base_toast_memmory_low), Toast.LENGTH_SHORT).show();
			    	    }
		    		}
		    	}
		    }
		}
	}
    
    /**
     * Returns true only when external storage is mounted and the app directory under its root
     * exists or can be created; a failed mkdirs makes external storage unavailable.
     */
    private boolean checkSdCard() {
        boolean result = true;
        String mStatus = Environment.getExternalStorageState();
        if (mStatus.equals(Environment.MEDIA_MOUNTED)) {
            File fileDirBase = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ getString(R.string.shdd_pen_reader));
            if (!fileDirBase.exists()) {
                result =  fileDirBase.mkdirs();
            }
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Reads the free space of both storages (entry 0 of each result), labels the radio buttons
     * with it, checks external first and lets setChekedButton disable whichever one cannot hold
     * the rest. It then recomputes the sizes for external storage.
     */
    private void SetOTAText() {
        aviableExternalSpace = StreamingBase.getAviableSpace(HardcodedConstants.USE_EXTERNAL_STORAGE);
        aviableInternalSpace = StreamingBase.getAviableSpace(HardcodedConstants.USE_INTERNAL_STORAGE);
        mSpaceExternal.setText(getString(R.string.shdd_not_base_online_external, 
        			getSizeName(aviableExternalSpace[0])));
		mSpaceInternal.setText(getString(R.string.shdd_not_base_online_internal, 
				getSizeName(aviableInternalSpace[0])));
        mSpaceExternal.setChecked(true);
        setChekedButton();

        mDictInfo.setText(getString(R.string.shdd_not_base_check_dict, 
    			" (" + HardcodedConstants.getSizeName(sizeLoad) + ")" ) );
        setChekedText(HardcodedConstants.USE_EXTERNAL_STORAGE);
        mSpaceExternal.requestFocus();
    }
	
	/**
	 * Static handler, so it reaches the screen through loadBaseOD, the instance initialised most
	 * recently. An error stores the message from the "Error" bundle key, shows the error dialog
	 * and resets the button to start; LOAD_STOP queries the lengths again; LOAD_OK finishes with
	 * RETURN_CODE_OK.
	 */
	static Handler UpdateHandler = new Handler() {
	    public void handleMessage(Message msg) {	    	
			switch (msg.what) {
				case StreamingBase.LOAD_ERROR:
				    Bundle bundle_error = msg.getData();
				    loadBaseOD.errorMessage = bundle_error.getString("Error");
				    loadBaseOD.showDialog(HardcodedConstants.LOAD_BASE_ERROR);
					loadBaseOD.mStartStopLoad.setText(R.string.shdd_not_base_ok);
					loadBaseOD.mStartStopLoad_mode = HardcodedConstants.MODE_TO_START;
					break;
				case StreamingBase.LOAD_STOP:
					loadBaseOD.stopLoad();
					break;
				// Message 3 rebuilds the storage labels and choices through SetOTAText.
				case 3:
					loadBaseOD.SetOTAText();
					break;
				case StreamingBase.LOAD_OK:
					loadBaseOD.goActivityStart(HardcodedConstants.RETURN_CODE_OK);
					break;
	        }
	        super.handleMessage(msg);
	    }
	};
	
	private void stopLoad(){
    	setlens();
	}

	/**
	 * Returns an empty intent with the given result code and closes the screen.
	 */
	public void goActivityStart(int codeResult){
		Intent data = new Intent();
		setResult(codeResult, data);
		finish();
	}
	
    /**
     * Only LOAD_BASE_ERROR builds a dialog, and any other id gets null. factory is set here
     * because getErrDialog inflates its layout with it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	factory = LayoutInflater.from(this);
        Dialog dialog = null;
        switch (id) {
        	case HardcodedConstants.LOAD_BASE_ERROR:
                dialog = getErrDialog(errorMessage);
                break;
        }
        return dialog;
    }
	
	private Dialog getErrDialog( String mStringResource ){
        mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
        textOkLoad = (TextView) mDialogLoadBase.findViewById(R.id.LoadBase_Message);
        textOkLoad.setText(mStringResource);

        mLoadDialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.shdd_not_base_error_dialog_title)
        .setIcon(R.drawable.icon)
        .setView(mDialogLoadBase)
        .setPositiveButton(android.R.string.ok, 
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Removing the dialog makes the next showDialog call build it again, so a later
            	// error shows its new message instead of the text cached with the first dialog.
            	removeDialog(HardcodedConstants.LOAD_BASE_ERROR);
            	removeDialog(HardcodedConstants.LOAD_BASE_ONLINE);
       		 	}
        	})
        .create();
        
        return mLoadDialog;
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home both stop the download, finish with result 10 and consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
        		stream.stopDownload();
        		goActivityStart(HardcodedConstants.RETURN_CODE_CANCEL); 
        		return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    /**
     * A language stays marked only if the version saved under "<short name>-Version" (1 when
     * absent) is below the offered version. Example: saved 2 and offered 3 keeps it and adds its
     * size, while saved 3 and offered 3 clears its flag.
     */
    private void resetReloadData() { 
        sizeTotal = 0;
        sizeLoad = 0;
    	SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i=0; i < languages_cnt; i++) {
        	LanguagesSize_int[i] = Integer.parseInt(LanguagesSize[i]);
        	String DictPrefPath = LanguagesID[i];
        	if (LanguagesID_to_reload[i] == true) {
         		String key = LanguagesShortNames[i] + "-Version";
            	int version = shp.getInt(key, 1);
            	if (version >= DictionariesVersions[i]) {
            		LanguagesID_to_reload[i] = false; 
            	} else {
                    int lenDictPart = 0;
                    if (external_sizes_total[i] > 0) {
                    	lenDictPart = (int) external_sizes_total[i];
                    } else {
                    	lenDictPart = Integer.parseInt(LanguagesSize[i]);
                    }
                	sizeTotal += lenDictPart;
            	}
        	}
        }
        // Order matters: setlens fills getLenDict, which SetOTAText reads through setChekedButton
        // and setChekedText.
        setlens();
        SetOTAText();
        setStartValues((int)sizeTotal, (int)sizeLoad);

    }

}
