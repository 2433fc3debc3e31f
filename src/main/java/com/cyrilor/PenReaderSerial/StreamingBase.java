/*
 * Downloads one or several dictionary files on a worker thread while updating a text view and a
 * progress bar. It reports the outcome to the ReloadDictionaries or LoadOneDictionary handler.
 * startDownload and startDownloadID wrap downloadBase in a three-attempt loop. downloadBase
 * streams into a .tmp file, posts progress through fireDataLoadUpdate and renames the file to .wlb
 * once it is complete. The stopDownload flag, set from the button or from stopDownload(), is read
 * between dictionaries and inside the read loop.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class StreamingBase {

	/**
	 * These codes are sent as Message.what by postRepley and postRepleyID.
	 */
	public final static byte LOAD_OK = 1;
	public final static byte LOAD_ERROR = 2;
	public final static byte LOAD_STOP = 0;
	public final static byte LOAD_WAIT = 3;

    private FileOutputStream downloadingPrcFile;
    private InputStream stream;

    private Context context;
	private TextView textStreamed;
	private ProgressBar progressBar;
	private long baseLengthInKb;

	/**
	 * Bytes read so far for the current dictionary. It is reset to 0 after each complete file.
	 */
	private long totalKbRead = 0;
	private long oldKbRead = 0;
	/**
	 * The load value passed in, plus the bytes of each dictionary finished since. Progress is this
	 * plus totalKbRead, divided by the total.
	 */
	private long totalAllKb;

	private String baseLengthInMb;
	private String currentLengthInMb;

	private String[] fileDirBase = new String[3];

	private Button stopLoad;
	private boolean stopDownload = false;
	/**
	 * The Handler is bound to the looper of the constructing thread. The worker's progress updates
	 * therefore run on that thread, which must own the views.
	 */
	private final Handler handler = new Handler();

	public StreamingBase(Context context, TextView textStreamed,
			ProgressBar pb, Button stopLoad) {
		this.context = context;
		this.textStreamed = textStreamed;
		this.progressBar = pb;
		this.stopLoad = stopLoad;
		init();
	}

	private void init() {
		fileDirBase[1] = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + context.getString(R.string.shdd_pen_reader);
		fileDirBase[2] = context.getFilesDir().getAbsolutePath();
		progressBar.setIndeterminate(false);
		if (stopLoad != null) {
			stopLoad.setOnClickListener(new View.OnClickListener() { // Stop the downloading activity
						public void onClick(View v) {
							stopDownload();
						}
					});
		}
	}

	public void stopDownload() { // Function that stops downloading process
		stopDownload = true;
	}

	public float getCurrentKbRead() {
		return totalKbRead;
	}

	/**
	 * Downloads each selected index not in excluding, in array order. A failure restarts the whole
	 * pass. downloadBase skips files whose .wlb already exists unless is_reloading is true, so a
	 * retry without reloading resumes at the failed dictionary. After three failed passes,
	 * LOAD_ERROR carries the last exception message.
	 */
	public synchronized void startDownload(final int modeDownload, final long total, final long load, final String[] dictId,
			final String[] baseUrl, final ArrayList<Integer> excluding, boolean[] Languages_selected, final long[] DictionariesVersions, boolean is_reloading) {
		Runnable r = new Runnable() {
			public void run() {
				byte index = 0;
				byte count = 3;
				Exception error = null;
				totalAllKb = load;
				do {
					index++;
					try {
						for (int i = 0; i < dictId.length; i++) {
							if (!stopDownload
									&& (excluding == null || !excluding.contains(i)) && Languages_selected[i]) {
								downloadBase(baseUrl[i], "/" + dictId[i] + ".tmp", total, modeDownload, dictId[i], (DictionariesVersions!=null)? DictionariesVersions[i]:0, is_reloading);
							}
						}
					} catch (Exception e) {
						Log.e(getClass().getName(),
								"Unable to initialize the download for fileUrl="
										+ baseUrl, e);
						error = e;
					}
					// A stop request outranks both success and error. LOAD_STOP is sent and the
					// flag is cleared so a later download can run.
					if (stopDownload) {
						postRepley(LOAD_STOP, "");
						stopDownload = false;
						break;
					}
					if (!stopDownload && error == null) {
						postRepley(LOAD_OK, "NO_ERROR");
						break;
					}
					if (!stopDownload && index >= count) {
						stopDownload = false;
						postRepley(LOAD_ERROR, (error == null ? null : error
								.getMessage()));
						break;
					}
					// Loading the base again in case of failure
					error = null;
					try {
						Thread.sleep(HardcodedConstants.CONNECTION_RETRY_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (true);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Runs the same retry loop for one dictionary with is_reloading false. If a .wlb already
	 * exists in the chosen storage, the call reports LOAD_OK without any network request.
	 */
	public synchronized void startDownloadID(
			final int modeDownload, final long total, final long load, final String dictShname,
			final String baseUrl, final long DictionaryVersion) {

		Runnable r = new Runnable() {
			public void run() {
				byte index = 0;
				byte count = 3; // try 3 times in case of failure
				Exception error = null;
				totalAllKb = load;
				do {
					index++;
					try {
						if (!stopDownload) {
							downloadBase(baseUrl, "/" + dictShname + ".tmp",
									total, modeDownload, dictShname, DictionaryVersion, false);
						}
					} catch (Exception e) {
						Log.e(getClass().getName(),
								"Unable to initialize the download for fileUrl="
										+ baseUrl, e);
						error = e;
					}
					if (stopDownload) {
						postRepleyID(LOAD_STOP, "");
						stopDownload = false;
						break;
					}
					if (!stopDownload && error == null) {
						postRepleyID(LOAD_OK, "NO_ERROR");
						break;
					}
					if (!stopDownload && index >= count) {
						stopDownload = false;
						postRepleyID(LOAD_ERROR, (error == null ? null : error
								.getMessage()));
						break;
					}
					// Loading the base again in case of failure
					error = null;
					try {
						Thread.sleep(HardcodedConstants.CONNECTION_RETRY_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (true);
			}
		};
		new Thread(r).start();
	}

    /**
     * Internal mode strips the leading "/" for openFileOutput, which writes into the app files
     * folder. External mode opens the full fileDirBase path. Any other mode returns null.
     */
    private synchronized FileOutputStream openOutputStorage(String fileName, boolean append,int modeDownload) throws FileNotFoundException {  //open stored dictionary
		int fileMode = 0;
        if (append == true) {
            fileMode = Context.MODE_APPEND;
        }
		FileOutputStream stream=null;
		switch  (modeDownload)
		{
			case HardcodedConstants.USE_EXTERNAL_STORAGE:
			    stream = new FileOutputStream((fileDirBase[modeDownload])+fileName,append);
				break;
			case HardcodedConstants.USE_INTERNAL_STORAGE:
				fileName=fileName.substring(1);
				stream = context.openFileOutput(fileName,fileMode);
				break;
		}

        return stream;
    }

    /**
     * totalLen is used only for progress. If a stop is requested mid-read, the loop ends, the
     * partial .tmp stays and no exception is thrown, so the caller reports a stop rather than an
     * error.
     */
    private synchronized void downloadBase(String baseUrl, String fileName,
			float totalLen,  int modeDownload, String dictId, long dict_version, boolean is_reloading) throws IOException {

    	boolean append = false;
        long totalBytesRead = 0;
        long oldBytesRead = 0;
        File tmpDownloadFile = new File((fileDirBase[modeDownload])+fileName);
        File prcDownloadFile = new File((fileDirBase[modeDownload])+fileName.substring(0, fileName.length()-4)+".wlb");

		// Nothing happens when dictId is empty, or when the .wlb exists and is_reloading is false.
		if ((is_reloading || !prcDownloadFile.exists()) && dictId.compareTo("")!=0) {

			URL url = new URL(baseUrl.replace(" ", "%20"));
			URLConnection cn = url.openConnection();
			cn.setReadTimeout(HardcodedConstants.CONNECTION_TIMEOUT);
			cn.setConnectTimeout(HardcodedConstants.CONNECTION_TIMEOUT);
			if (tmpDownloadFile.exists() && !append) {
				tmpDownloadFile.delete();
			}

			try{
				cn.connect();
			} catch(IOException e){
				throw new IOException(context.getString(R.string.shdd_not_base_error_connection));
			}

			try{
				stream = cn.getInputStream();
				downloadingPrcFile = openOutputStorage(fileName, append,modeDownload);

			} catch(IOException e){
				if (stream != null)
					stream.close();
				throw new IOException(
		    			context.getString(R.string.shdd_not_base_error_host_unresolved, baseUrl));
			}
			progressBar.setIndeterminate(false);

			// oldBytesRead is always 0 and append always false here. baseLengthInKb is therefore
			// just the reported content length, or -1 if unknown.
			baseLengthInKb = cn.getContentLength() + oldBytesRead;
			baseLengthInMb = HardcodedConstants.getSizeName(totalLen);
			oldKbRead=oldBytesRead;

			byte buf[] = new byte[16 * 1024];

			int numread;
			try{
				do {
					numread = stream.read(buf);

					if (numread <= 0) {
						break;
					}
					downloadingPrcFile.write(buf, 0, numread);
					totalKbRead = (totalBytesRead += numread);
					currentLengthInMb = HardcodedConstants.getSizeName(totalAllKb + totalKbRead);
					fireDataLoadUpdate(totalLen);
				} while (numread > 0 && !stopDownload);
			} catch(IOException e){
				downloadingPrcFile.close();
				stream.close();
				throw new IOException(context.getString(R.string.shdd_not_base_error_timeout_connection));
			}
			downloadingPrcFile.close();
			stream.close();
			// Example: reported 400000 and read 400000 gives 0, so the file is accepted and its
			// bytes move into totalAllKb. Reading only 250000 gives 150000, which throws unless a
			// stop was requested.
			long lenTemp = baseLengthInKb - oldKbRead - totalKbRead;
			if (lenTemp <= 0) {
				totalAllKb += totalKbRead;
				totalKbRead = 0;
				oldKbRead=0;
				if (prcDownloadFile.exists()) {
					prcDownloadFile.delete();
				}
				// The .wlb in the other storage is deleted so that each dictionary lives in only
				// one place after the rename.
				int second_path_mode=HardcodedConstants.USE_EXTERNAL_STORAGE;
				if(modeDownload==HardcodedConstants.USE_EXTERNAL_STORAGE)
					second_path_mode=HardcodedConstants.USE_INTERNAL_STORAGE;
				File prcDownloadFile_2d_source = new File((fileDirBase[second_path_mode])+fileName.substring(0, fileName.length()-4)+".wlb");
				if(prcDownloadFile_2d_source.exists())
					prcDownloadFile_2d_source.delete();
				if (!tmpDownloadFile.renameTo(prcDownloadFile)) {
					throw new IOException();
				}
	            stopDownload = false;
				//check if we need to write it
		        if(dict_version>0)
				{
					// Write dictionary version int SharedPreferences
					SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = shp.edit();
					String version_key = fileName.substring(1,fileName.length()-4) + "-Version";
					editor.putInt(version_key, (int)dict_version);
					editor.commit(); //save value on disk
				}
			} else if (!stopDownload)
				throw new IOException(context.getString(R.string.shdd_not_base_error_timeout_connection));
		}
    }

	private synchronized void fireDataLoadUpdate(final float totalLen) {
		Runnable updater = new Runnable() {
			public void run() {
				if(textStreamed!=null)
					textStreamed.setText(context.getString(R.string.shdd_not_base_check_dict, (" (" + (currentLengthInMb)
						 + ")")));
				// Example: totalAllKb 1000000, totalKbRead 500000 and totalLen 3000000 give 0.5,
				// so the bar is set to 50.
				final float loadProgress = (totalAllKb + totalKbRead) / totalLen;
				progressBar.setProgress((int)(loadProgress * 100));
			}
		};
		handler.post(updater);
	}

	/**
	 * The "Error" entry holds "NO_ERROR" on success, an empty string on stop, and the exception
	 * message (possibly null) on error.
	 */
	private void postRepley(final int what, final String  error){
		Message m = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Error", error);
		m.what = what;
		m.setData(bundle);
		ReloadDictionaries.UpdateHandler.sendMessage(m);
	}

	private void postRepleyID(final int what, final String  error){
		Message m = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Error", error);
		m.what = what;
		m.setData(bundle);
		LoadOneDictionary.UpdateHandler.sendMessage(m);
	}

	/**
	 * len[0] sums lenPart over the selected indices, added only on the k = 1 pass so each counts
	 * once. len[1] and len[2] add the sizes of existing .wlb files in the two folders, and a .tmp
	 * without a .wlb is deleted. Example: lenPart 100 and 200, plus one 150-byte .wlb in slot 2,
	 * gives {300, 0, 150}.
	 */
	public long[] getLenBase(String[] dictId, int sum, int[] lenPart, boolean[] selected_langs) {
		long[] len = new long[3];
		for (byte k = 1; k < 3; k++) {
			for (int i = 0; i < sum; i++) {
				if (selected_langs[i]) {
					String fileName = "/" + dictId[i];
					File tmpFile = new File(fileDirBase[k] + fileName + ".tmp");
					File prcFile = new File(fileDirBase[k] + fileName + ".wlb");
					if (k < 2) {
						len[0] += lenPart[i];
					}
					if (prcFile.exists()) {
						len[k] += prcFile.length();
					} else if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
		return len;
	}

	/**
	 * The single-dictionary form of getLenBase returns {lenPart, .wlb size in slot 1, .wlb size in
	 * slot 2}. It also deletes leftover .tmp files.
	 */
	public long[] getLenBaseID(String dictShname, int lenPart) {
		long[] len = new long[3];
		for (byte k = 1; k < 3; k++) {
			String fileName = "/" + dictShname;
			File tmpFile = new File(fileDirBase[k] + fileName + ".tmp");
			File prcFile = new File(fileDirBase[k] + fileName + ".wlb");
			if (k < 2) {
				len[0] += lenPart;
			}
			if (prcFile.exists()) {
				len[k] += prcFile.length();
			} else if (tmpFile.exists()) {
				tmpFile.delete();
			}
		}

		return len;
	}

    /**
     * Returns {free bytes, total bytes} for external storage or the data partition, and {0, 0} for
     * any other mode. blockSize is a long, so the products are computed in long and large volumes
     * do not overflow int.
     */
    public static long[] getAviableSpace(int storage) {
		long[] space = new long[2];

        File path;
        switch (storage) {
            case HardcodedConstants.USE_EXTERNAL_STORAGE: path = Environment.getExternalStorageDirectory();
                break;
            case HardcodedConstants.USE_INTERNAL_STORAGE: path = Environment.getDataDirectory();
                break;
            default: return space;
        }
		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSize();
		long aviableBlocks = stat.getAvailableBlocks();
		long totalBlocks = stat.getBlockCount();

		space[0] = blockSize * aviableBlocks;
		space[1] = blockSize * totalBlocks;
        return space;
	}

}
