/*
 * Checks, on a background thread, which installed dictionaries are older than the versions listed
 * on the servers, and downloads those again. Init fills per-language arrays in the order of the
 * language resources, reads the server sizes and versions, and marks the outdated dictionaries.
 * The Runnable then picks a storage for each marked dictionary, checks free space and calls
 * downloadBase with up to three attempts. downloadBase streams into a .tmp file and swaps it in as
 * .wlb; Init must run first because it fills fileDirBase.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class implements the silent dictionary update
 */
public class SilentDictUpdate{

	private FileOutputStream downloadingPrcFile;
    private InputStream stream;
    private int languages_cnt=0; //number of languages exist in PenReader
	private	int dictionaries_to_reload_cnt=0; //number of dictionaries that neet to be updated
	private	long[] DictionariesVersions; //current versions of dictionaries
	private	long[] ExternalDictionariesVersions; //The dictionaries versions on servers
    private String[] LanguagesID; //short dictionariy ID
    private	String[] LanguagesURLs; // languagues dictionaries URLs on servers
    private	String[] LanguagesShortNames; //dictionaries short names
    private	long[] externalLanguagesSize; //sizes of dictionaries on servers
	/**
	 * Indexed by the storage mode passed to downloadBase. Init fills slots 1 and 2 with the folder
	 * under external storage and the app files folder; slot 0 stays null.
	 */
	private	String[] fileDirBase = new String[3]; //base directories of the downloaded files
	private String[] OldDictionariesPathes; //current address of dictionaries on filesystem
	private	boolean[]	LanguagesID_to_reload; //if this language have to be downloaded
	private	boolean[] LanguagesID_downloaded; //if this language dictionary was already downloaded
	/**
	 * A marked dictionary is skipped when its storage lacks space. A skip keeps updated_count
	 * below dictionaries_to_reload_cnt, so the global version is then not saved.
	 */
	private Runnable r=new Runnable() { //define async task for downloading dictionaries
		public void run() {
			boolean result=Init(); //initialize attributes
			if(result && dictionaries_to_reload_cnt!=0)	{
				int updated_count=0;
				for(int di=0;di<languages_cnt;di++)
					if(LanguagesID_to_reload[di])	{//if we need to download this dictionary
						//check if we have enough space on memory
						String dict_path=OldDictionariesPathes[di]; //current low level dictionary path
						String external_path_begin=Environment.getExternalStorageDirectory().getAbsolutePath(); //external storage prefix
						String internal_path_begin=context.getFilesDir().getAbsolutePath(); //internal storage prefix
						int mode_download; //downloading mode
						// The new copy goes to the storage that holds the old one. A path under
						// the external storage root selects external mode, and any other path
						// selects internal mode.
						if(dict_path.startsWith(external_path_begin)) //downloading to external storage
							mode_download=HardcodedConstants.USE_EXTERNAL_STORAGE;
						else mode_download=HardcodedConstants.USE_INTERNAL_STORAGE; //downloading to internal storage
						// Element 0 of getAviableSpace is the free byte count of that storage. It
						// must reach the size the server list gives for this dictionary.
						if(StreamingBase.getAviableSpace(mode_download)[0]>=externalLanguagesSize[di]) //if we have enough space on sd
						{
							byte index = 0;
							byte count = 3; // try 3 times in case of failure
							Exception error = null; //exception describing error on failure
							// Makes at most three attempts and stops at the first success. After a
							// failure it waits CONNECTION_RETRY_TIMEOUT unless index has reached
							// 3. Example: fail, fail, succeed gives two sleeps and one update.
							do {
								index++;
								try {
									downloadBase(LanguagesURLs[di], "/" + LanguagesShortNames[di] + ".tmp", mode_download, LanguagesShortNames[di] , ExternalDictionariesVersions[di]);
								} catch (Exception e) {
									Log.e(getClass().getName(), "Unable to initialize the download for fileUrl=" + LanguagesURLs[di], e);
									error = e;
								}
								if (error == null) { //if this dictionary was downloaded with no errors
									updated_count++;
		                            break;
								}
								// try again later on if error is raised
								if (index >= count) break;
								error = null;
								try {
									Thread.sleep(HardcodedConstants.CONNECTION_RETRY_TIMEOUT);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} while (true);
						}
					}
				// The value saved comes from the app's string resource, not from the server list.
				// It is written only when every outdated dictionary was replaced.
				if(updated_count==dictionaries_to_reload_cnt) //all neeeded dictionaries were successfully updated
				{
					SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
					int new_dict_version = Integer.parseInt(context.getResources().getString(R.string.dictionaries_version));
					SharedPreferences.Editor editor = shp.edit();
					editor.putInt(PenReader.DICTIONARIES_VERSION, new_dict_version);
					editor.commit(); //save new dictionaries version on system
				}
			}		
		}};
	private Context context;
	
	public SilentDictUpdate(Context cntxt){
		context=cntxt;
	}

	/**
	 * Function that starts the async downloading task
	 */
	public void RunUpdate(){
		new Thread(r).start();
	}
	
	/**
	 * Returns true only when both the size list and the version list were read. On false nothing
	 * is marked and the Runnable does nothing.
	 */
	private boolean Init(){ // init the update system
		LanguagesURLs=context.getResources().getStringArray(R.array.languages_dictionaries_URL);
		LanguagesShortNames=context.getResources().getStringArray(R.array.languages_short_names);
		LanguagesID = context.getResources().getStringArray(R.array.languages_values);
		languages_cnt=LanguagesID.length;
		DictionariesVersions = new long[languages_cnt];
		ExternalDictionariesVersions = new long[languages_cnt];
		LanguagesID_to_reload = new boolean[languages_cnt];
		OldDictionariesPathes= new String[languages_cnt];
        externalLanguagesSize=new long[languages_cnt];
        LanguagesID_downloaded= new boolean[languages_cnt];
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean stat;
        stat=ChoseLangActivity.GetDictionariesAttributes(context.getResources().getString(R.string.dictionaries_size_file_address),context, LanguagesShortNames,"dict_sizes.txt", externalLanguagesSize);
        // The &= operator does not short-circuit, so the version list is still fetched after a
        // failed size read.
        stat&=ChoseLangActivity.GetDictionariesAttributes(context.getResources().getString(R.string.dictionaries_versions_file_address),context, LanguagesShortNames,"dict_versions.txt", ExternalDictionariesVersions);
        if(stat) //if we have both dictionaries attributes
        {
    		// Only languages this call flags as downloaded are compared, so dictionaries that were
    		// never installed are never fetched here.
    		HardcodedConstants.LoadOldPathes(context,OldDictionariesPathes,LanguagesID_downloaded,LanguagesID); //load old pathes to dictionaries
        	for(int di=0;di<languages_cnt;di++)
        		if(LanguagesID_downloaded[di])
        		{
        			String key = LanguagesShortNames[di] + "-Version";
            		// A dictionary with no stored version counts as 1. Example: stored 3 and
            		// server 4 marks it; stored 4 and server 4 does not.
            		DictionariesVersions[di]= shp.getInt(key, 1);//read dictionaries versions
            		if(ExternalDictionariesVersions[di]>DictionariesVersions[di]) //if our dictionary has lower version, than one on servers
            		{
            			LanguagesID_to_reload[di]=true;
            			dictionaries_to_reload_cnt++;
            		}
        		}
        	fileDirBase[1] = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.shdd_pen_reader);
			fileDirBase[2] = context.getFilesDir().getAbsolutePath();
			stat=true;
        }
		return stat;
		
	}
	
    /**
     * Internal mode drops the leading "/" because openFileOutput takes a bare name and writes into
     * the app files folder. External mode opens the full fileDirBase path. Any other mode returns
     * null.
     */
    private synchronized FileOutputStream openOutputStorage(String fileName, boolean append, int modeDownload) throws FileNotFoundException {  //open stored dictionary	
		int fileMode = 0;
        if (append == true) {
            fileMode = Context.MODE_APPEND;
        }
		FileOutputStream stream=null;  
		switch  (modeDownload)
		{  
			case HardcodedConstants.USE_EXTERNAL_STORAGE:	 
				stream = new FileOutputStream((fileDirBase[modeDownload])+fileName,append); //download to external storage
				break;  
			case HardcodedConstants.USE_INTERNAL_STORAGE:
				fileName=fileName.substring(1);
				stream = context.openFileOutput(fileName,fileMode); //download to internal storage
				break;
		} 
     
        return stream;
    }

   
    /**
     * fileName must look like "/name.tmp". Connect and read failures are rethrown with localized
     * messages, which the Runnable logs before retrying.
     */
    private synchronized void downloadBase(String baseUrl, String fileName, int modeDownload, String dictId,long dict_version) throws IOException { //download the dictionary from servers   	
        
    	boolean append = false;
        long totalBytesRead = 0;
        // Example: "/abc.tmp" gives ".../abc.tmp" for the download and ".../abc.wlb" for the
        // finished file.
        File tmpDownloadFile = new File((fileDirBase[modeDownload])+fileName);
        File prcDownloadFile = new File((fileDirBase[modeDownload])+fileName.substring(0, fileName.length()-4)+".wlb");
       	if(dictId.compareTo("")==0) //if the dictionary id is not set -> dictionary can not be downloaded
       		return;
		URL url = new URL(baseUrl.replace(" ", "%20")); //check the url
		URLConnection cn = url.openConnection();
		cn.setReadTimeout(HardcodedConstants.CONNECTION_TIMEOUT);
		cn.setConnectTimeout(HardcodedConstants.CONNECTION_TIMEOUT);
		if (tmpDownloadFile.exists()) {
			tmpDownloadFile.delete();
		}
		try{
			cn.connect();
		}catch(IOException e){
			throw new IOException(context.getString(R.string.shdd_not_base_error_connection)); //something wrong with your Internet connection
		}
		try{
			stream = cn.getInputStream();
			downloadingPrcFile = openOutputStorage(fileName, append,modeDownload); //open file to write downloaded content

		}catch(IOException e){
			if (stream != null)
				stream.close();
			throw new IOException(context.getString(R.string.shdd_not_base_error_host_unresolved, baseUrl)); //not loaded, address can not be resolved
		}
		// This is the byte count the server reports, or -1 when it is unknown. With -1, any amount
		// read passes the completeness check.
		int baseLengthInKb=cn.getContentLength();  
		long totalKbRead = 0;
		byte buf[] = new byte[16 * 1024]; 
		int numread;
		try{ 
			do {
				numread = stream.read(buf);
				if (numread <= 0) {
					break;
				}
				downloadingPrcFile.write(buf, 0, numread); //write buffered downloaded dictionary to where it needed
				totalKbRead = (totalBytesRead += numread);
			} while (numread > 0);
		}catch(IOException e){
			downloadingPrcFile.close();
			stream.close();
			throw new IOException(context.getString(R.string.shdd_not_base_error_timeout_connection)); //the connection with server is too slow
		}
		downloadingPrcFile.close();
		stream.close();
		// Example: reported 500000 and read 500000 gives 0, so the file is accepted. Reading only
		// 300000 gives 200000, and the attempt fails.
		long lenTemp = baseLengthInKb - totalKbRead;
		if (lenTemp <= 0) {
			if (prcDownloadFile.exists()) {
				prcDownloadFile.delete();
			}
			// The .wlb in the storage that was not the target is deleted, so only the fresh copy
			// remains.
			int second_path_mode=HardcodedConstants.USE_EXTERNAL_STORAGE; //configure the path of the dictionary where old values will be non-actual
			if(modeDownload==HardcodedConstants.USE_EXTERNAL_STORAGE)
				second_path_mode=HardcodedConstants.USE_INTERNAL_STORAGE;
			File prcDownloadFile_2d_source = new File((fileDirBase[second_path_mode])+fileName.substring(0, fileName.length()-4)+".wlb");
			if(prcDownloadFile_2d_source.exists()) //if old version of dictionary exists -> delete it
				prcDownloadFile_2d_source.delete();
			// A failed rename throws an IOException with no message, which counts as a failed
			// attempt.
			if (!tmpDownloadFile.renameTo(prcDownloadFile)) {
				throw new IOException();
			}
			// Write new dictionary version in SharedPreferences
			if(dict_version>0) //if the dictionary version is known
			{
				SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = shp.edit();
				// Example: "/abc.tmp" yields "abc-Version", the key Init reads. The next check
				// therefore sees the new version, cast to int.
				String version_key = fileName.substring(1,fileName.length()-4) + "-Version";
				editor.putInt(version_key, (int)dict_version); //save value
				editor.commit(); //write into sharedpreferences
			}
		} else //the connection ended before the whole dictionary came
			throw new IOException(context.getString(R.string.shdd_not_base_error_timeout_connection));
         	
    }

}
