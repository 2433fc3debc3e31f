package com.cyrilor.PenReaderSerial;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.method.MetaKeyKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Input method service that feeds handwriting recognized by the native core
 * into the focused editor and shows the language and option menus.
 */

public class PenReader extends InputMethodService {

	public static final int DEMODIALOGTITLECHANGED = 1112;
	public static final int SWITCHLANGIDENTIFIER = 1111;
	private String[] DEMO_MESSAGE_STRING;
	private boolean FIRST_START = true;
	public final String CURRENT_LANG_ID = "current_main_lang_id";

	private boolean need_fullscreen = true;

	private int MainLanguageIndex = 0;
	private int[] MainLanguagesValues = new int[50];
	private int MainLanguagesCount = 0;
	private CharSequence[] MainLanguagesShortNames = new CharSequence[50];
	private CharSequence[] MainLanguagesNames = new CharSequence[50];
	public boolean capitilize_characters = false;
	public boolean CorePromptShowed;
	public boolean use_multyletter_autospace = true;

	private Context this_context = this;
	private boolean mCapsLock = false;
	private long mLastShiftTime = 0;
	private long mMetaState = 0;
	private int mLastDisplayWidth;

	private Button Minimize_button;
	private Button Maximize_button;
	private Button Options_button;
	private Button Options_button_no_input;
	private Button ChangeLang_button;
	private View mInputView;
	private View mNoInputView;

	private PenReaderDrawInputView mInputView_drawable;

	private AlertDialog mOptionsDialog;

	ArrayList<String> suggestions_list;

	private boolean IS_DEMO_VERSION = true;
	private boolean SN_NEED_CHECK = true;
	private int DEMO_MESSAGE_TO_SHOW = 0;
	private int DEMO_MESSAGE_COUNTER = 0;
	private static final int DEMO_MESSAGE_PERIOD = 15;
	private AlertDialog mDemoDialog;
	Toast DEMO_MESSAGE_TOAST;
	public SystemUserDictionary sudict = new SystemUserDictionary(this);

	private int hardkey_shifted = 0;
	static final boolean DEBUG = false;

	static final boolean PROCESS_HARD_KEYS = true;

	public CandidateViewWithButton mCandidateView;
	private CompletionInfo[] mCompletions;

	private StringBuilder mComposing = new StringBuilder();
	public boolean mPredictionOn;
	private boolean mCompletionOn;
	public boolean mPredictionFieldOn;
	private String mWordSeparators;
	private boolean use_field_languages = false;

	public static final boolean READ_DAT_FILE_FROM_PACKAGE = false;
	public static final String DAT_FILE_VERSION = "DAT_FILE_VERSION";
	public static final String ENG_DICT_VERSION = "ENG_DICT_VERSION";
	public static final String DICTIONARIES_VERSION = "DICTIONARIES_VERSION";
	public static final String SEPARATE_LANGUAGE_ARABIC = "SEPARATE_LANGUAGE_ARABIC";
	public static final String SEPARATE_LANGUAGE_HEBREW = "SEPARATE_LANGUAGE_HEBREW";
	public static final String SN_STORED_VALUE = "SN_STORED_VALUE";

	private boolean extract_error_shown = false;
	private boolean update_dictionaries_shown = false;
	private ChoseLangDialogHolder cldh = null;
	private AlertDialog macros_dialog = null;

	private static boolean dat_file_or_dict_are_not_extracted = false;

	private Timer DemoTimer = null;
	int DemoTimerCount = 0;
	int DemoTimerTime = 10000;

	IBinder token = null;

	static {
		try {
			System.loadLibrary("PenReader_core");
		} catch (UnsatisfiedLinkError e) {
		}
	}

	private char[] GetCharsetForLang(char main_lang_id) {
		if (main_lang_id == crmLanguage.crmLanguageDialer.get_value())
			main_lang_id = crmLanguage.crmLanguageDigital.get_value();
		SharedPreferences shp = PreferenceManager
				.getDefaultSharedPreferences(this_context);
		String sh_name = null;
		for (int i = 0; i < MainLanguagesCount; i++)
			if (MainLanguagesValues[i] == main_lang_id) {
				sh_name = "" + MainLanguagesShortNames[i];
				break;
			}
		if (sh_name == null) {
			return new char[] { main_lang_id };
		}
		String key_string = sh_name + "_adlang";
		String add_configurations_string = shp
				.getString(key_string, "not_configured");
		String[] vals = ChoseLangActivity
				.parseStoredValue(add_configurations_string);
		if (add_configurations_string.equals("not_configured")) {
			return new char[] { main_lang_id,
					crmLanguage.crmLanguageMacro.get_value(),
					crmLanguage.crmLanguageSpec.get_value(),
					crmLanguage.crmLanguageSpecPunct.get_value() };
		} else {
			int context_length = 1 + ((vals != null) ? (vals.length) : (0));
			char[] out_contexts = new char[context_length];
			out_contexts[0] = main_lang_id;
			if (vals != null)
				for (int li = 0; li < vals.length; li++) {
					out_contexts[li + 1] = (char) Integer.parseInt(vals[li]);
				}
			return out_contexts;
		}
	}

	/**
	 * Static function used to copy file from application resources to some
	 * device place
	 * 
	 * @param cntx
	 *            - context to copy resources
	 * @param file_name
	 *            - name of file to copy
	 * @param resource_id
	 *            - resource ID
	 * @return true if success or the file already exists, false otherwise
	 */
	public static final boolean CopyFile(Context cntx, String file_name,
			int resource_id) {
		String FullNewFileName = cntx.getFilesDir().getAbsolutePath() + "/"
				+ file_name;
		File newFile = new File(FullNewFileName);

		try {
			if (!newFile.exists()) {
				newFile.createNewFile();
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(newFile));
				BufferedInputStream in = new BufferedInputStream(cntx
						.getResources().openRawResource(resource_id));
				int b;
				while ((b = in.read()) != -1) {
					out.write((byte) b);
				}
				out.flush();
				out.close();
				in.close();
			} else
				return true;
			return true;
		} catch (IOException e) {
			newFile.delete();
		}
		return false;

	}

	public static final boolean UnzipDatFile(Context cntx) {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		int availableBlocks = stat.getAvailableBlocks();
		try {
			long available_internal_storage = blockSize * availableBlocks;

			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(
							cntx.getResources().openRawResource(R.raw.pprsm_zip)));
			ZipEntry entry;
			SharedPreferences shp = PreferenceManager
					.getDefaultSharedPreferences(cntx);
			int new_dat_file_version = Integer.parseInt(cntx.getResources()
					.getString(R.string.dat_file_version));
			int new_eng_dict_version = Integer.parseInt(cntx.getResources()
					.getString(R.string.eng_dict_version));

			int old_dat_file_version = shp.getInt(DAT_FILE_VERSION, 0);
			int old_eng_dict_version = shp.getInt(ENG_DICT_VERSION, 0);
			while ((entry = zis.getNextEntry()) != null) {
				int size;

				byte[] data = new byte[2048];
				File newFile = new File(cntx.getFilesDir().getAbsolutePath()
						+ "/" + entry.getName());

				if (newFile.exists()) {
					if (entry.getName().equals("pprsm.dt")) {
						if (old_dat_file_version < new_dat_file_version) {
							newFile.delete();
						} else {
							continue;
						}
					} else {
						if (entry.getName().equals("En.wlb")) {
							if (old_eng_dict_version < new_eng_dict_version) {
								newFile.delete();
							} else {
								continue;
							}
						} else {
							continue;
						}
					}
				} else {
					if (entry.getName().equals("En.wlb")) {
						File newFileCard = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/" + cntx.getString(R.string.shdd_pen_reader)
								+ "/"
								+ entry.getName());
						if (newFileCard.exists()) {
							if (old_eng_dict_version < new_eng_dict_version) {
								newFileCard.delete();
							} else {
								continue;
							}
						}
					}
				}
				if (available_internal_storage < entry.getSize()) {
					dat_file_or_dict_are_not_extracted = true;
					break;
				}
				FileOutputStream fos = new FileOutputStream(
						cntx.getFilesDir().getAbsolutePath() + "/"
								+ entry.getName());
				BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
				while ((size = zis.read(data, 0, 2048)) != -1) {
					dest.write(data, 0, size);
				}
				dest.flush();
				dest.close();

			}
			zis.close();
			// the versions are stored only once every entry is extracted, so a broken
			// extraction is retried at the next start
			if (!dat_file_or_dict_are_not_extracted
					&& ((new_dat_file_version > old_dat_file_version)
					|| (new_eng_dict_version > old_eng_dict_version))) {
				SharedPreferences.Editor editor = shp.edit();
				editor.putInt(DAT_FILE_VERSION, new_dat_file_version);
				editor.putInt(ENG_DICT_VERSION, new_eng_dict_version);
				editor.putInt("En-Version", new_eng_dict_version);
				editor.commit();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public enum crmLanguage {
		crmLanguageError('\uff81'), crmLanguageBegin('\uffff'), crmLanguageEmpty(
				'\u0000'), crmLanguageMacro('\u0001'), crmLanguageSpec(
				'\u0002'), crmLanguageDigital('\u0003'), crmLanguageRussian(
				'\u0004'), crmLanguageEnglish('\u0005'), crmLanguageGerman(
				'\u0006'), crmLanguageFrench('\u0007'), crmLanguageSpanish(
				'\b'), crmLanguageNorwegian('\t'), crmLanguageCzech('\n'), crmLanguagePolish(
				'\u000b'), crmLanguageHungarian('\f'), crmLanguageSlovenian(
				'\r'), crmLanguageSlovak('\u000e'), crmLanguageTurkish(
				'\u000f'), crmLanguageCroatian('\u0010'), crmLanguageDutch(
				'\u0011'), crmLanguageEstonian('\u0012'), crmLanguageFinnish(
				'\u0013'), crmLanguageItalian('\u0014'), crmLanguageLatvian(
				'\u0015'), crmLanguageLithuanian('\u0016'), crmLanguagePortuguese(
				'\u0017'), crmLanguageSwedish('\u0018'), crmLanguageGreek(
				'\u0019'), crmLanguageHebrew('\u001a'), crmLanguageRomanian(
				'\u001b'), crmLanguageAlbanian('\u001c'), crmLanguageIcelandic(
				'\u001d'), crmLanguageCatalan('\u001e'), crmLanguageWelsh(
				'\u001f'), crmLanguageUkrainian(' '), crmLanguageBulgarian(
				'!'), crmLanguageSerbian('"'), crmLanguageBelarusian('#'), crmLanguageCalculator(
				'$'), crmLanguageSpecMath('%'), crmLanguageSpecPunct('&'), crmLanguageArabic(
				'\''), crmLanguageArabDigits('('), crmLanguageDialer(')'), crmLanguageDanish(
				'*'), crmLanguageEnd('+');

		private final char idLang_;

		crmLanguage(char idLang) {
			this.idLang_ = idLang;
		}

		public char get_value() {
			return idLang_;
		}
	}

	public static void InitCore(Context context) {
		String[] LanguagesID = context.getResources().getStringArray(
				R.array.languages_digits_values);
		int total_dict_cnt = LanguagesID.length;
		String[] OldDictionariesPathes = new String[total_dict_cnt];
		boolean[] LanguagesID_downloaded = new boolean[total_dict_cnt];

		UnzipDatFile(context);

		// Loading old dictionaries pathes
		HardcodedConstants.LoadOldPathes(context, OldDictionariesPathes,
				LanguagesID_downloaded, LanguagesID);

		int[] dictionaries_crmIDs = new int[total_dict_cnt];

		for (int di = 0; di < total_dict_cnt; di++) {
			dictionaries_crmIDs[di] = Integer.parseInt(LanguagesID[di]);
			if (OldDictionariesPathes[di] != null) {
				int path_length = OldDictionariesPathes[di].length();
				if (path_length >= 6) {
					OldDictionariesPathes[di] = OldDictionariesPathes[di]
							.substring(0, (path_length - 6));
				}
			}
		}
		crInit(context.getFilesDir().getAbsolutePath(), context
				.getFilesDir().getAbsolutePath(), OldDictionariesPathes,
				dictionaries_crmIDs);
	}

	/**
	 * Main initialization of the input method component. Be sure to call to
	 * super class.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		InitCore(this);
		mWordSeparators = getResources().getString(R.string.word_separators);

		if (getResources().getString(R.string.is_demo_version_value).equals(
				"1")) {
			IS_DEMO_VERSION = true;
		} else {
			IS_DEMO_VERSION = false;
		}

		if (getResources().getString(R.string.sn_need_check_value).equals("1")
				&& IS_DEMO_VERSION) {
			SN_NEED_CHECK = true;
		} else {
			SN_NEED_CHECK = false;
		}

		if (IS_DEMO_VERSION) {
			SharedPreferences shp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String sn_string = shp.getString(SN_STORED_VALUE, "");

			if (CheckSN(sn_string)) {
				IS_DEMO_VERSION = false;
				SN_NEED_CHECK = false;
			}
		}

	}

	/**
	 * Main initialization of the input method UI.
	 */
	@Override
	public void onInitializeInterface() {
		LoadMainLanguages();
		InitMainLang();
		SetRecognitionLanguages();
	}

	private void LoadMainLanguages() {
		SharedPreferences shp = PreferenceManager
				.getDefaultSharedPreferences(this);

		String[] vals_languages = ChoseLangActivity
				.parseStoredValue(shp.getString("languages_to_configuration",
						"ALL"));

		MainLanguagesCount = 0;

		if (vals_languages != null) {

			CharSequence[] entryValues = getResources().getStringArray(
					R.array.languages_digits_values);
			CharSequence[] entryShortNames = getResources().getStringArray(
					R.array.languages_digits_short_names);
			CharSequence[] entryNames = getResources().getStringArray(
					R.array.languages_digits_names);

			for (int j = 0; j < vals_languages.length; j++) {
				String val = vals_languages[j].trim();
				for (int i = 0; i < entryValues.length; i++) {
					CharSequence entry = entryValues[i];
					if (entry.equals(val)) {
						int lang_id = Integer.parseInt(entry.toString());

						MainLanguagesValues[MainLanguagesCount] = lang_id;
						MainLanguagesShortNames[MainLanguagesCount] = entryShortNames[i];
						MainLanguagesNames[MainLanguagesCount] = entryNames[i];
						MainLanguagesCount++;

						if (lang_id == crmLanguage.crmLanguageArabic.get_value())
							;
						break;
					}
				}
			}

		}

		if (MainLanguagesCount == 0) {
			MainLanguagesValues[MainLanguagesCount] = crmLanguage.crmLanguageEnglish.get_value();
			MainLanguagesShortNames[MainLanguagesCount] = "En";
			MainLanguagesNames[MainLanguagesCount] = "English";
			MainLanguagesCount++;
			MainLanguagesValues[MainLanguagesCount] = crmLanguage.crmLanguageDigital.get_value();
			MainLanguagesShortNames[MainLanguagesCount] = "123";
			MainLanguagesNames[MainLanguagesCount] = "Numerals";
			MainLanguagesCount++;

			SharedPreferences.Editor editor = shp.edit();
			editor.putInt(CURRENT_LANG_ID, crmLanguage.crmLanguageEnglish.get_value());
			String configs = ((int) crmLanguage.crmLanguageEnglish.get_value()) + "-" + ((int) crmLanguage.crmLanguageDigital.get_value());
			editor.putString("languages_to_configuration", configs);
			editor.commit();

		}

	}

	/**
	 * This is the point where you can do all of your UI initialization. It is
	 * called after creation and any configuration change.
	 */
	@Override
	public View onCreateInputView() {

		LoadMainLanguages();

		mNoInputView = getLayoutInflater().inflate(R.layout.noinput, null);

		mInputView = getLayoutInflater().inflate(R.layout.input1, null);
		mInputView_drawable = (PenReaderDrawInputView) mInputView
				.findViewById(R.id.input_view);

		Minimize_button = (Button) mInputView
				.findViewById(R.id.button_minimize);

		if (Minimize_button != null) {
			Minimize_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					commitTyped(getCurrentInputConnection());
					setCandidatesViewShown(false);
					if (CorePromptShowed) {
						commitComposingVariants(getCurrentInputConnection(), 0);
						CorePromptShowed = false;
						if (mInputView_drawable != null) {
							mInputView_drawable.closing();
							if (mInputView_drawable.extra_strokes != null)
								mInputView_drawable.extra_strokes.clear();
							if (mInputView_drawable.extra_mPath_list != null)
								mInputView_drawable.extra_mPath_list.clear();
							mInputView_drawable.is_handwriting = false;
							mInputView_drawable.is_recognizing = false;
							mInputView_drawable.extra_is_filling = false;
							mInputView_drawable.is_outputing_from_mega_graph = false;
							mInputView_drawable.is_waiting_for_letter_part = false;
							mInputView_drawable.prompt_is_visible = false;
						}
					}
					setInputView(mNoInputView);
					need_fullscreen = false;
					updateFullscreenMode();
				}
			});
		}

		ChangeLang_button = (Button) mInputView
				.findViewById(R.id.button_change_language);

		if (ChangeLang_button != null) {
			ChangeLang_button.setText(" " + MainLanguagesShortNames[MainLanguageIndex] + " ");
			ChangeLang_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNextLanguage();
				}
			});
			
			ChangeLang_button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					MainLanguageIndex--;
					
					if (MainLanguageIndex < 0) {
						MainLanguageIndex = MainLanguagesCount - 1;
					}
					
					showChangeLangMenu();
					return false;
				}
			});

			if (use_field_languages)
				ChangeLang_button.setVisibility(View.GONE);
			else
				ChangeLang_button.setVisibility(View.VISIBLE);
		}

		Options_button = (Button) mInputView.findViewById(R.id.button_options);
		if (Options_button != null) {
			Options_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptionsMenu();
				}
			});

		}

		Maximize_button = (Button) mNoInputView
				.findViewById(R.id.button_maximize);

		if (Maximize_button != null) {
			Maximize_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setInputView(mInputView);
					need_fullscreen = true;
					updateFullscreenMode();
				}
			});
		}

		Options_button_no_input = (Button) mNoInputView
				.findViewById(R.id.button_options_no_input);

		if (Options_button_no_input != null) {
			Options_button_no_input.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptionsMenu();
				}
			});
		}

		return need_fullscreen ? mInputView : mNoInputView;
	}

	@Override
	public View onCreateCandidatesView() {

		mCandidateView = new CandidateViewWithButton(this);
		mCandidateView.setService(this);
		return mCandidateView;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		mComposing.setLength(0);
		
		updateCandidates();
		
		if (!restarting) {
			// Clear shift states.
			mMetaState = 0;
		}

		mPredictionFieldOn = false;
		mCompletionOn = false;
		mCompletions = null;

		switch (attribute.inputType & EditorInfo.TYPE_MASK_CLASS) {
		case EditorInfo.TYPE_CLASS_TEXT:
			use_field_languages = false;
			if (ChangeLang_button != null) {
				ChangeLang_button.setVisibility(View.VISIBLE);
			}
			mPredictionFieldOn = true;

			final int variation = attribute.inputType
					& EditorInfo.TYPE_MASK_VARIATION;

			if (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
					|| variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				mPredictionFieldOn = false;
			}
			if (variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					|| variation == EditorInfo.TYPE_TEXT_VARIATION_URI
					|| variation == EditorInfo.TYPE_TEXT_VARIATION_FILTER) {
				mPredictionFieldOn = false;
			}
			if ((attribute.inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				mPredictionFieldOn = false;
				mCompletionOn = true;
			}

			if ((attribute.inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
				capitilize_characters = true;
			} else {
				capitilize_characters = false;
			}
			updateShiftKeyState(attribute);
			break;

		case EditorInfo.TYPE_CLASS_NUMBER:
		case EditorInfo.TYPE_CLASS_DATETIME:
			use_field_languages = true;
			char[] char_set = GetCharsetForLang(crmLanguage.crmLanguageDigital
					.get_value());
			try {
				crSetActiveCharSets(char_set, PenReaderDrawInputView.multigraph_max_time);
			} catch (UnsatisfiedLinkError err) {
			};
			if (ChangeLang_button != null) {
				ChangeLang_button.setVisibility(View.GONE);
			}
			mPredictionFieldOn = false;
			if ((attribute.inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				mCompletionOn = true;
			}
			if (mCandidateView != null)
				mCandidateView.setRightToLeft(false);
			break;
		case EditorInfo.TYPE_CLASS_PHONE:
			use_field_languages = true;
			char[] char_set_t = GetCharsetForLang(crmLanguage.crmLanguageDialer
					.get_value());
			try {
				crSetActiveCharSets(char_set_t, PenReaderDrawInputView.multigraph_max_time);
			} catch (UnsatisfiedLinkError err) {
			};
			if (ChangeLang_button != null) {
				ChangeLang_button.setVisibility(View.GONE);
			}
			mPredictionFieldOn = false;
			if ((attribute.inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				mCompletionOn = true;
			}
			if (mCandidateView != null)
				mCandidateView.setRightToLeft(false);
			break;
		default:
			updateShiftKeyState(attribute);
		}
	}

	@Override
	public void onFinishInputView(boolean finishing) {
		if (cldh != null) cldh.dismissDialog();
		if (macros_dialog != null && macros_dialog.isShowing()) {
			macros_dialog.dismiss();
		}
		if (mOptionsDialog != null && mOptionsDialog.isShowing())
			mOptionsDialog.dismiss();
		super.onFinishInputView(finishing);
	}

	@Override
	public void onFinishInput() {
		super.onFinishInput();
		mComposing.setLength(0);
		updateCandidates();
		setCandidatesViewShown(false);
		if (mInputView_drawable != null)
			mInputView_drawable.closing();

	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);

		if (IS_DEMO_VERSION && SN_NEED_CHECK) {
			SharedPreferences shp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String sn_string = shp.getString(SN_STORED_VALUE, "");
			if (CheckSN(sn_string)) {
				IS_DEMO_VERSION = false;
				SN_NEED_CHECK = false;
			}
		}

		if (mInputView != null) {
			mInputView.setVisibility(View.VISIBLE);
			mInputView.requestLayout();
		}
		if (mInputView_drawable != null) {

			if (getCurrentInputEditorInfo().privateImeOptions != null
					&& getCurrentInputEditorInfo().privateImeOptions
							.equals("letter_by_letter")) {
				mInputView_drawable.in_add_word_to_dict = true;
			} else {
				mInputView_drawable.in_add_word_to_dict = false;
			}

			SharedPreferences shp = PreferenceManager
					.getDefaultSharedPreferences(this);
			mInputView_drawable.closing();
			if (mInputView_drawable.extra_strokes != null)
				mInputView_drawable.extra_strokes.clear();
			if (mInputView_drawable.extra_mPath_list != null)
				mInputView_drawable.extra_mPath_list.clear();
			mInputView_drawable.is_handwriting = false;
			mInputView_drawable.is_recognizing = false;
			mInputView_drawable.extra_is_filling = false;
			mInputView_drawable.is_outputing_from_mega_graph = false;
			mInputView_drawable.is_waiting_for_letter_part = false;
			mInputView_drawable.prompt_is_visible = false;

			int bk_color = shp.getInt("bk_color_picker", Color.WHITE) - 0x77000000;

			if (mInputView != null) {
				View buttons = mInputView.findViewById(R.id.buttons_layout);
				if (buttons != null)
					buttons.setBackgroundColor(bk_color);
			}

			if (mNoInputView != null) {
				mNoInputView.setBackgroundColor(bk_color);
			}

			mInputView_drawable.LoadPreferences();
			CorePromptShowed = false;
			LoadMainLanguages();
			InitMainLang();
			SetRecognitionLanguages();

		}
	}

	private View createMacrosView() {
		LinearLayout layout = new LinearLayout(this);
		ScrollView scview = new ScrollView(this);

		LinearLayout layout_mini_help = new LinearLayout(this);
		layout_mini_help.setOrientation(LinearLayout.VERTICAL);

		TextView tview = new TextView(this);

		String hello_string = getString(R.string.welcome_thank_you,
				"<<" + getString(R.string.penreader_help_name) + ">>",
				"<<" + getString(R.string.options_name) + ">>");
		tview.setText(hello_string);
		layout_mini_help.addView(tview);

		TextView macro_tview = new TextView(this);
		macro_tview.setText(R.string.welcome_macros);
		layout_mini_help.addView(macro_tview);

		for (int m_ind = 0; m_ind < 3; m_ind++) {
			RelativeLayout macro_layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams rlpt = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlpt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlpt.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams rlpi = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlpi.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlpi.setMargins(5, 5, 5, 5);

			TextView tv = new TextView(this);
			tv.setLayoutParams(rlpt);
			ImageView imv = new ImageView(this);
			imv.setLayoutParams(rlpi);

			switch (m_ind) {
			case 0:
				tv.setText(R.string.point_name);
				imv.setImageDrawable(getResources().getDrawable(R.drawable.point));
				break;
			case 1:
				tv.setText(R.string.comma_name);
				imv.setImageDrawable(getResources().getDrawable(R.drawable.comma));
				break;
			case 2:
				tv.setText(R.string.space_name);
				imv.setImageDrawable(getResources().getDrawable(R.drawable.space));
				break;

			}

			macro_layout.addView(tv);
			macro_layout.addView(imv);
			TextView empty_text = new TextView(this);

			macro_layout.addView(empty_text);

			layout_mini_help.addView(macro_layout);
		}

		scview.addView(layout_mini_help);
		layout.addView(scview);

		return layout;
	}

	public void onCheckFirstStart() {
		if (FIRST_START) {
			if (mInputView.isShown())
				token = mInputView.getWindowToken();
			else if (mNoInputView.isShown())
				token = mNoInputView.getWindowToken();
			else {
				Log.i("PenReader", "PenReader no view shown");
				return;
			}

			final SharedPreferences shp = PreferenceManager
					.getDefaultSharedPreferences(this);

			if (shp.getString(HardcodedConstants.ALREADY_SEEN_FIRST_MACROS, "") == ""){
				SharedPreferences.Editor editor = shp.edit();
				editor.putString(HardcodedConstants.ALREADY_SEEN_FIRST_MACROS, HardcodedConstants.ALREADY_SEEN_FIRST_MACROS);
				editor.commit();	

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setView(createMacrosView());
			
			builder.setPositiveButton (android.R.string.ok, null);

			macros_dialog = builder.create();

			macros_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (shp.getString(HardcodedConstants.ALREADY_SEEN_FIRST_LANGUAGES, "") == "") {
						SharedPreferences.Editor editor = shp.edit();
						editor.putString(HardcodedConstants.ALREADY_SEEN_FIRST_LANGUAGES, HardcodedConstants.ALREADY_SEEN_FIRST_LANGUAGES);
						editor.commit();
						cldh = new ChoseLangDialogHolder(this_context, token);
						cldh.ShowDialog();
					}
				};

			});

			Window window = macros_dialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.token = token;
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(lp);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			macros_dialog.show();
			}
			FIRST_START = false;

		}
	}

	@Override
	public void onWindowShown() {
		super.onWindowShown();
		if (!extract_error_shown && dat_file_or_dict_are_not_extracted) {
			Intent ShowError = new Intent();
			ShowError.setClass(this, ErrorDialogActivity.class);
			String error_string = getResources().getString(
					R.string.not_enougth_space_for_data);
			ShowError.putExtra(ErrorDialogActivity.ERROR_STRING, error_string);
			ShowError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(ShowError);
			extract_error_shown = true;
		}

		if (!update_dictionaries_shown) {
			CheckAndUpdateDictionaries();
			update_dictionaries_shown = true;
		}

	}

	/**
	 * Drops the composing text when the cursor moves away from it.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {

		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);

		if (!CorePromptShowed)
			if (mComposing.length() > 0
					&& (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
				mComposing.setLength(0);
				updateCandidates();
				InputConnection ic = getCurrentInputConnection();
				if (ic != null) {
					ic.finishComposingText();
				}
			}
	}

	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {
		if (mPredictionOn && mCompletionOn) {
			mCompletions = completions;
			if (completions == null) {
				setSuggestions(null, false, false, false);
				commitTyped(getCurrentInputConnection());
			} else {
				List<String> stringList = new ArrayList<String>();
				for (int i = 0; i < (completions != null ? completions.length
						: 0); i++) {
					CompletionInfo ci = completions[i];
					if (ci != null && ci.getText() != null)
						stringList.add(ci.getText().toString());
				}
				setSuggestions(stringList, true, true, false);
			}
		}
	}

	private boolean translateKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean is_input_shown = false;
		boolean is_no_input_shown = false;

		if (mInputView != null && mInputView.isShown())
			is_input_shown = true;

		if (mNoInputView != null && mNoInputView.isShown())
			is_no_input_shown = true;

		super.onKeyDown(keyCode, event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (event.getRepeatCount() == 0 && CorePromptShowed) {
				setCandidatesViewShown(false);
				commitComposingVariants(getCurrentInputConnection(), 0);
				CorePromptShowed = false;
			}

			if (event.getRepeatCount() == 0) {
				if (mInputView_drawable != null)
					mInputView_drawable.handleBack();
				return is_input_shown || is_no_input_shown;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if (is_input_shown)
				return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (need_fullscreen && is_input_shown)
				return true;
			break;
		default:
			// For all other keys, if we want to do transformations on
			// text being entered with a hard keyboard, we need to process
			// it and do the appropriate action.

			if (CorePromptShowed) {
				setCandidatesViewShown(false);
				commitComposingVariants(getCurrentInputConnection(), 0);
				Message m = new Message();
				m.what = PenReaderDrawInputView.PROMPTSELECTEDIDENTIFIER;
				m.arg1 = -1;
				mInputView_drawable.myViewMessageHandler.sendMessage(m);
				CorePromptShowed = false;
			}

			if (is_input_shown || is_no_input_shown) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					handleCharacter(HardcodedConstants.BACKSPACE_CODE, null);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {

					hardkey_shifted++;
					if (hardkey_shifted == 3)
						hardkey_shifted = 0;

					return true;
				} else if (event.getUnicodeChar() != 0) {
					char UnicodeKey = (char) event.getUnicodeChar();
					handleCharacter(UnicodeKey, null);
					return true;
				}
			}
			break;
		}

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// If we want to do transformations on text being entered with a hard
		// keyboard,
		// we need to process the up events to update the meta key state we are
		// tracking.
		if (mPredictionOn && mPredictionFieldOn) {
			mMetaState = MetaKeyKeyListener
					.handleKeyUp(mMetaState, keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBindInput() {
		super.onBindInput();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sudict.close_streams();
	}

	/**
	 * Helper to commit the current text
	 */
	private void commitTyped(InputConnection inputConnection) {
		if (mComposing.length() > 0) {
			inputConnection.commitText(capitilize_characters ? mComposing
					.toString().toUpperCase() : mComposing, 1);

			check_and_show_demo(mComposing.length());

			mComposing.setLength(0);
			updateCandidates();
		}
	}

	private void commitComposingVariants(InputConnection inputConnection,
			int index) {
		if (mComposing.length() > 0 && suggestions_list.size() >= index) {

			String commit_text = "";
			if (CorePromptShowed) {

				String text_temp = "";
				if (index >= 0)
					text_temp = suggestions_list.get(index);

				int temp_length = text_temp.length();

				for (int s_ind = 0; s_ind < temp_length; s_ind++) {
					char symb = text_temp.charAt(s_ind);
					switch (symb) {
					case '\b':
						// commit what is collected so far and delete one character
						inputConnection
								.commitText(
										capitilize_characters ? commit_text
												.toUpperCase() : commit_text,
										1);
						deleteLetter();
						commit_text = "";
						break;
					case '\t':
						commit_text += "\t";
						break;
					case '\r':
						commit_text += "\n";
						break;
					case HardcodedConstants.CONTEXT_CODE:
						// switch to the next language
						onNextLanguage();
						break;
					case HardcodedConstants.CAPSLOCK_CODE:
					case HardcodedConstants.SHIFT_CODE:
						break;
					case ' ':
						commit_text += " ";
						break;
					default:
						commit_text += symb;
						if ((s_ind + 1) == temp_length && use_multyletter_autospace)
							commit_text += " ";
						break;
					}
				}

			} else {
				commit_text = suggestions_list.get(index) + " ";
			}

			inputConnection.commitText(capitilize_characters ? commit_text
					.toUpperCase() : commit_text, 1);
			mComposing.setLength(0);
			updateCandidates();
			if (index >= 0)
				check_and_show_demo(suggestions_list.get(index).length());
		}
	}

	private void updateShiftKeyState(EditorInfo attr) {
		// Disabling symbols handling
	}

	private boolean isAlphabet(int code) {
		if (Character.isLetter(code)) {
			return true;
		} else
			return false;
	}

	private void keyDownUp(int keyEventCode) {
		this.getCurrentInputConnection().sendKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
		this.getCurrentInputConnection().sendKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
	}

	private void sendKey(int keyCode) {
		switch (keyCode) {
		case '\n':
			keyDownUp(KeyEvent.KEYCODE_ENTER);
			break;
		default:
			if (keyCode >= '0' && keyCode <= '9') {
				keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
			} else {
				getCurrentInputConnection().commitText(capitilize_characters ? String
						.valueOf((char) keyCode).toUpperCase() : String
						.valueOf((char) keyCode), 1);
			}
			break;
		}
	}

	public void onKey(int primaryCode, int[] keyCodes) {
	}

	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) {
		} else {
			ic.beginBatchEdit();
			if (mComposing.length() > 0) {
				commitTyped(ic);
			} else {
				ic.commitText(capitilize_characters ? text.toString()
						.toUpperCase() : text, 1);
			}
			ic.endBatchEdit();
			updateShiftKeyState(getCurrentInputEditorInfo());

			check_and_show_demo(text.length());

		}
	}

	public void deleteLetter() {
		InputConnection ic = getCurrentInputConnection();

		if (ic == null) {
		} else {
			ic.beginBatchEdit();
			ic.deleteSurroundingText(1, 0);
			ic.endBatchEdit();
			updateShiftKeyState(getCurrentInputEditorInfo());
		}

	}

	private void updateCandidates() {
		if (!CorePromptShowed) {
			if (!mCompletionOn) {
				if (mComposing.length() > 0) {

					suggestions_list = sudict.GetSuggestions(mComposing.toString());
					setSuggestions(suggestions_list, true, true, false);

				} else {
					setSuggestions(null, false, false, false);
				}
			}

			if (mComposing != null && mComposing.length() == 0) {
				setCandidatesViewShown(false);
			}
		}

	}

	public void updateCandidates(CharSequence[] word_vars) {
		if (!mCompletionOn) {
			if (word_vars.length > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < word_vars.length; i++)
					list.add(word_vars[i].toString());
				setSuggestions(list, true, true, false);
			} else {
				setSuggestions(null, false, false, false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void setSuggestions(List<String> suggestions, boolean completions,
			boolean typedWordValid, boolean many_letters) {
		if (mCandidateView != null) {
			mCandidateView.setSuggestions(suggestions, completions,
					typedWordValid, many_letters);
		}
		if (suggestions != null && suggestions.size() > 0) {
			if (need_fullscreen)
				setCandidatesViewShown(true);
			else {
				commitTyped(getCurrentInputConnection());
			}
		}
	}

	private void handleBackspace() {
		int length = mComposing.length();
		if (length > 1) {
			updateCandidates();
		} else if (length > 0) {
			updateCandidates();
			
		}
		updateShiftKeyState(getCurrentInputEditorInfo());
	}

	private void handleShift() {
	}

	private void handleCharacter(int primaryCode, int[] keyCodes) {
		if (isInputViewShown()) {

			if (hardkey_shifted == 1 || hardkey_shifted == 2) {
				primaryCode = Character.toUpperCase(primaryCode);
			}
			if (hardkey_shifted == 1) {
				hardkey_shifted = 0;
			}
		}

		if (primaryCode == HardcodedConstants.BACKSPACE_CODE) {
			if (mComposing.length() > 0) {
				mComposing.deleteCharAt(mComposing.length() - 1);
			} else {
				deleteLetter();
			}

			getCurrentInputConnection().setComposingText(
					capitilize_characters ? mComposing.toString().toUpperCase()
							: mComposing, 1);
			updateShiftKeyState(getCurrentInputEditorInfo());
			updateCandidates();

			if (mComposing.length() == 0) {
				setCandidatesViewShown(false);
			}

		} else if (isAlphabet(primaryCode) && mPredictionOn
				&& mPredictionFieldOn && !mCompletionOn) {
			mComposing.append((char) primaryCode);
			getCurrentInputConnection().setComposingText(
					capitilize_characters ? mComposing.toString().toUpperCase()
							: mComposing, 1);
			updateShiftKeyState(getCurrentInputEditorInfo());
			updateCandidates();

		} else {
			commitTyped(getCurrentInputConnection());
			getCurrentInputConnection().commitText(
					capitilize_characters ? String.valueOf((char) primaryCode)
							.toUpperCase() : String
							.valueOf((char) primaryCode), 1);

			if (isInputViewShown()) {
				if (mPredictionOn && mPredictionFieldOn && !mCompletionOn
						&& mComposing != null) {
					check_and_show_demo(mComposing.length());
				} else {
					check_and_show_demo(1);
				}
			}

		}
	}

	public void handleCharacters_Pen(String string_) {

		for (int i = 0; i < string_.length(); i++) {
			char ch = string_.charAt(i);
			if (ch == '\b') {
				if (mComposing.length() > 0) {
					mComposing.deleteCharAt(mComposing.length() - 1);
				} else {
					deleteLetter();
				}
			} else if (ch == '\r') {
				commitTyped(getCurrentInputConnection());
				onText("\n");
			} else if (ch == '\t') {
				commitTyped(getCurrentInputConnection());
				onText("    ");
			} else if (ch == HardcodedConstants.CONTEXT_CODE) {
				// switch to the next language
				onNextLanguage();
			} else if (mPredictionOn && mPredictionFieldOn
					&& !mCompletionOn) {
				mComposing.append(ch);
				if (ch == ' ') {
					commitTyped(getCurrentInputConnection());
				}
			} else {
				getCurrentInputConnection().commitText(
						capitilize_characters ? String.valueOf(ch)
								.toUpperCase() : String.valueOf(ch), 1);
				check_and_show_demo(1);
			}
		}

		getCurrentInputConnection().setComposingText(
				capitilize_characters ? mComposing.toString().toUpperCase()
						: mComposing, 1);

		updateShiftKeyState(getCurrentInputEditorInfo());
		updateCandidates();
	}

	public void handleWords_Pen(String[] variants) {

		int variants_cnt = variants.length;

		if (variants_cnt > 0) {
			mComposing.setLength(0);
			mComposing.append(variants[0]);

			ArrayList<String> ls = new ArrayList<String>();
			ls.add(variants[0]);
			int summary_length = variants[0].length() + 3;
			for (int var_ind = 1; var_ind < variants_cnt; var_ind++) {
				summary_length += variants[var_ind].length() + 3;
				if (summary_length >= 30)
					break;
				ls.add(variants[var_ind]);
			}
			suggestions_list = ls;
			setSuggestions(suggestions_list, true, true, true);
			CorePromptShowed = true;
		} else {
			Message m = new Message();
			m.what = PenReaderDrawInputView.PROMPTSELECTEDIDENTIFIER;
			m.arg1 = -1;
			mInputView_drawable.myViewMessageHandler.sendMessage(m);
		}
	}

	private void handleClose() {
		commitTyped(getCurrentInputConnection());
		if (mInputView_drawable != null)
			mInputView_drawable.closing();
		if (CorePromptShowed) {
			setCandidatesViewShown(false);
			commitComposingVariants(getCurrentInputConnection(), 0);
			CorePromptShowed = false;
		}
		requestHideSelf(0);
	}

	private void checkToggleCapsLock() {
		long now = System.currentTimeMillis();
		if (mLastShiftTime + 800 > now) {
			mCapsLock = !mCapsLock;
			mLastShiftTime = 0;
		} else {
			mLastShiftTime = now;
		}
	}

	private String getWordSeparators() {
		return mWordSeparators;
	}

	public boolean isWordSeparator(int code) {
		String separators = getWordSeparators();
		return separators.contains(String.valueOf((char) code));
	}

	public void pickDefaultCandidate() {
		pickSuggestionManually(0);
	}

	public void pickSuggestionManually(int index) {
		if (mCompletionOn && mCompletions != null && index >= 0
				&& index < mCompletions.length && !CorePromptShowed) {
			CompletionInfo ci = mCompletions[index];
			getCurrentInputConnection().commitCompletion(ci);
			if (mCandidateView != null) {
				mCandidateView.clear();
			}
			updateShiftKeyState(getCurrentInputEditorInfo());
		} else if (mComposing.length() > 0) {
			commitComposingVariants(getCurrentInputConnection(), index);
		}
		setCandidatesViewShown(false);
		if (CorePromptShowed) {
			Message m = new Message();
			m.what = PenReaderDrawInputView.PROMPTSELECTEDIDENTIFIER;
			m.arg1 = -1;
			mInputView_drawable.myViewMessageHandler.sendMessage(m);
			CorePromptShowed = false;
		}
	}

	public void swipeRight() {
		if (mCompletionOn) {
			pickDefaultCandidate();
		}
	}

	public void swipeLeft() {
		handleBackspace();
	}

	public void swipeDown() {
		handleClose();
	}

	public void swipeUp() {
	}

	public void onPress(int primaryCode) {
	}

	public void onRelease(int primaryCode) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onEvaluateFullscreenMode() {

		return need_fullscreen;
	}

	public native String stringFromJNI();

	public native void voidFunc();

	public native char charFromJNI();

	public native String stringFromJNI_unimplemented();

	public native static int crInit(String dataDir, String userDir,
			String[] dictionaryPathes, int[] dictionaryIds);

	public static native int crInitByDescriptor(String dataDir,
			String userDir, FileDescriptor descriptor, long offset,
			long length, String[] dictionaryPathes, int[] dictionaryIds);

	public static native int crSetLockall(char[] serial);

	public native int crClearPane();

	public native int crSetActiveCharSets(char[] charSets, int maxTime);

	public native int crAddStroke(long[][] strokes, int strokeCount,
			int region_y, int width, int paneContent);

	public native int crAddStrokeFromFile(String path);

	public native int crRecognize(short paneContent, short useDict,
			short useCursive, short usePrompt, char[] pChars,
			PenReaderDrawInputView.MegaGraphResult pMegaGraph,
			int maxTime);

	public native int crGetWordsByPrefix(char[] prefix, int length,
			char[][] pWords);

	public native int crDumpPane(long[][] strokes, String path);

	public native int crGetPromptWordsNumber();

	public native int crGetPromptWords(
			PenReaderDrawInputView.WordPromptData[] pPrompt);

	private native int crmReloadDictionaries(String[] dictionaryPathes,
			int[] dictionaryIds);

	public void ReloadDictionaries() {
		String[] LanguagesID = getResources().getStringArray(
				R.array.languages_values);
		int total_dict_cnt = LanguagesID.length;
		String[] OldDictionariesPathes = new String[total_dict_cnt];
		boolean[] LanguagesID_downloaded = new boolean[total_dict_cnt];
		int[] dictionaries_crmIDs = new int[total_dict_cnt];
		for (int di = 0; di < total_dict_cnt; di++) {
			dictionaries_crmIDs[di] = Integer.parseInt(LanguagesID[di]);
		}
		// Loading old pathes
		HardcodedConstants.LoadOldPathes(this, OldDictionariesPathes,
				LanguagesID_downloaded, LanguagesID);

		String[] new_pathes = new String[total_dict_cnt];
		for (int i = 0; i < total_dict_cnt; i++) {
			new_pathes[i] = OldDictionariesPathes[i];
			if (LanguagesID_downloaded[i]) {
				int path_length = OldDictionariesPathes[i].length();
				if (path_length >= 6) {
					new_pathes[i] = OldDictionariesPathes[i].substring(0,
							path_length - 6);
				}
			}
		}

		crmReloadDictionaries(new_pathes, dictionaries_crmIDs);
	}

	private void showOptionsMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel, null);
		CharSequence itemSettings = getString(R.string.penreader_settings);
		CharSequence itemInputMethod = getString(R.string.input_method);
		CharSequence snEnter = getString(R.string.enter_serial_number);
		CharSequence itemHelp = getString(R.string.penreader_help_name);
		CharSequence standardVersionLink = getString(R.string.penreader_standard_link_name);

		CharSequence[] optMenus;
		if (SN_NEED_CHECK)
			optMenus = new CharSequence[] { itemSettings, itemInputMethod,
					itemHelp, snEnter };
		else {
			if (IS_DEMO_VERSION)
				optMenus = new CharSequence[] { itemSettings, itemInputMethod,
						itemHelp, standardVersionLink };
			else
				optMenus = new CharSequence[] { itemSettings, itemInputMethod,
						itemHelp };
		}

		builder.setItems(optMenus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int position) {
				di.dismiss();
				switch (position) {
				case 0:
					launchSettings();
					break;
				case 1:
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.showInputMethodPicker();
					break;
				case 2:
					launchHelp();
					break;
				case 3:
					if (SN_NEED_CHECK)
						launchSNenter();
					else
						launchStandardLink();
					break;
				}
			}
		});
		builder.setTitle(getResources().getString(R.string.options_name));
		builder.setIcon(R.drawable.icon);
		mOptionsDialog = builder.create();
		Window window = mOptionsDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (mInputView.isShown())
			lp.token = mInputView.getWindowToken();
		else if (mNoInputView.isShown())
			lp.token = mNoInputView.getWindowToken();
		else
			return;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mOptionsDialog.show();
	}

	private void launchStandardLink() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=pname:" + getString(R.string.penreader_standard_link_value)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			// no market application to handle the link
		}
	}

	private void launchHelp() {
		Intent intent = new Intent();
		intent.setClass(this, ViewHelp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void launchSettings() {
		Intent settingsActivity = new Intent();
		settingsActivity.setClass(this, PenReaderSettings.class);
		settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settingsActivity);
	}

	private void launchSNenter() {
		Intent enterSNActivity = new Intent();
		enterSNActivity.setClass(this, EnterSNActivity.class);
		enterSNActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(enterSNActivity);
		requestHideSelf(0);
	}

	private void showChangeLangMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel, null);

		CharSequence[] ActiveMainLanguagesNames = new CharSequence[MainLanguagesCount];

		for (int lang_ind = 0; lang_ind < MainLanguagesCount; lang_ind++) {
			ActiveMainLanguagesNames[lang_ind] = MainLanguagesNames[lang_ind];
		}

		builder.setItems(ActiveMainLanguagesNames,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int position) {
						di.dismiss();
						MainLanguageIndex = position;
						ChangeLang_button
								.setText(" "
										+ MainLanguagesShortNames[MainLanguageIndex]
										+ " ");
						SetRecognitionLanguages();

						SharedPreferences shp = PreferenceManager
								.getDefaultSharedPreferences(this_context);

						SharedPreferences.Editor editor = shp.edit();
						editor.putInt(CURRENT_LANG_ID,
								MainLanguagesValues[MainLanguageIndex]);
						editor.commit();
					}
				});
		builder.setTitle(getResources().getString(R.string.input_language_select));
		builder.setIcon(R.drawable.icon);
		mOptionsDialog = builder.create();

		Window window = mOptionsDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (mInputView.isShown())
			lp.token = mInputView.getWindowToken();
		else if (mNoInputView.isShown())
			lp.token = mNoInputView.getWindowToken();
		else
			return;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mOptionsDialog.show();
	}

	private void SetRecognitionLanguages() {
		if (!use_field_languages) 
		{
			char[] char_set = GetCharsetForLang((char) MainLanguagesValues[MainLanguageIndex]);
			try {
				crSetActiveCharSets(char_set, PenReaderDrawInputView.multigraph_max_time);
			} catch (UnsatisfiedLinkError err) {
			};

			sudict.SetDictFile(MainLanguageIndex);

			if (mCandidateView != null) {
				if (MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageArabic.get_value()
						|| MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageArabDigits.get_value()
						|| MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageHebrew.get_value())
					mCandidateView.setRightToLeft(true);
				else
					mCandidateView.setRightToLeft(false);
			}
			if (MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageArabic.get_value()
					|| MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageArabDigits.get_value()
					|| MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageHebrew.get_value()) {
				check_and_show_separate_languages();
			}
		}

	}

	private void InitMainLang() {
		SharedPreferences shp = PreferenceManager
				.getDefaultSharedPreferences(this);

		int MainLangId = shp.getInt(CURRENT_LANG_ID, crmLanguage.crmLanguageEnglish.get_value());

		boolean main_lang_found = false;

		for (int lang_index = 0; lang_index < MainLanguagesCount; lang_index++)
			if (MainLanguagesValues[lang_index] == MainLangId) {
				MainLanguageIndex = lang_index;
				main_lang_found = true;
				break;
			}
		if (!main_lang_found && MainLanguagesCount > 0) {
			MainLanguageIndex = 0;
			if (ChangeLang_button != null)
				ChangeLang_button.setText(" "
						+ MainLanguagesShortNames[MainLanguageIndex] + " ");
			SharedPreferences.Editor editor = shp.edit();
			editor.putInt(CURRENT_LANG_ID, MainLanguagesValues[MainLanguageIndex]);
			editor.commit();
		}

	}

	private boolean show_demo_dialog(String text_to_show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		final String button_name;
		if (SN_NEED_CHECK)
			button_name = getString(R.string.enter_serial_number);
		else
			button_name = getString(R.string.penreader_standard_link_name);

		builder.setPositiveButton(button_name,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (DemoTimer != null) {
							DemoTimer.cancel();
							DemoTimer = null;
						}
						mDemoDialog.dismiss();
						if (SN_NEED_CHECK)
							launchSNenter();
						else {
							launchStandardLink();
						}

					}
				});

		int seconds_to_close = DemoTimerTime / 1000;
		builder.setTitle(getResources().getString(
				R.string.demo_dialog_title, seconds_to_close));
		builder.setIcon(R.drawable.icon);
		TextView tview = new TextView(this);
		tview.setText(text_to_show);
		builder.setView(tview);
		mDemoDialog = builder.create();
		Window window = mDemoDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (mInputView.isShown())
			lp.token = mInputView.getWindowToken();
		else if (mNoInputView.isShown())
			lp.token = mNoInputView.getWindowToken();
		else
			return false;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDemoDialog.show();
		DemoTimer = new Timer(true);
		DemoTimerCount = 0;
		DemoTimer.schedule(new DemoTimeTask(), 1000, 1000);
		return true;
	}

	class DemoTimeTask extends TimerTask {
		@Override
		public void run() {
			if (DemoTimerCount < DemoTimerTime)
				DemoTimerCount += 1000;

			int seconds_to_close = (DemoTimerTime - DemoTimerCount) / 1000;

			Message m = new Message();
			m.what = DEMODIALOGTITLECHANGED;
			m.arg1 = seconds_to_close;
			PRHandler.sendMessage(m);

			if (DemoTimerCount >= DemoTimerTime) {
				DemoTimer.cancel();
				if (mDemoDialog.isShowing())
					mDemoDialog.dismiss();
			}
		}

	}

	// Updates the demo dialog countdown title and switches the language on request
	public Handler PRHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case DEMODIALOGTITLECHANGED:

				mDemoDialog.setTitle(getResources().getString(
						R.string.demo_dialog_title, msg.arg1));
				Log.i("PenReader", "time to close = " + msg.arg1);
				break;
			case SWITCHLANGIDENTIFIER:
				onNextLanguage();
				break;

			}
			super.handleMessage(msg);

		}
	};

	private void check_and_show_demo(int symbols_count) {
		if (IS_DEMO_VERSION) {
			DEMO_MESSAGE_COUNTER += symbols_count;
			if (DEMO_MESSAGE_COUNTER >= DEMO_MESSAGE_PERIOD) {
				DEMO_MESSAGE_COUNTER = 0;
				DEMO_MESSAGE_STRING = getResources().getStringArray(
						R.array.demo_version_messages);
				if (DEMO_MESSAGE_STRING != null) {
					String message_to_show = DEMO_MESSAGE_STRING[DEMO_MESSAGE_TO_SHOW];
					DEMO_MESSAGE_TO_SHOW++;
					if (DEMO_MESSAGE_TO_SHOW >= DEMO_MESSAGE_STRING.length)
						DEMO_MESSAGE_TO_SHOW = 0;

					if (!show_demo_dialog(message_to_show)) {

						DEMO_MESSAGE_TOAST = Toast.makeText(this,
								message_to_show, Toast.LENGTH_LONG);
						DEMO_MESSAGE_TOAST.show();
					}
				}
			}
		}
	}

	public void onNextLanguage() {
		MainLanguageIndex++;
		if (MainLanguageIndex >= MainLanguagesCount) {
			MainLanguageIndex = 0;
		}

		ChangeLang_button.setText(" " + MainLanguagesShortNames[MainLanguageIndex] + " ");
		SetRecognitionLanguages();

		SharedPreferences shp = PreferenceManager
				.getDefaultSharedPreferences(this_context);

		SharedPreferences.Editor editor = shp.edit();
		editor.putInt(CURRENT_LANG_ID, MainLanguagesValues[MainLanguageIndex]);
		editor.commit();

	}

	private void CheckAndUpdateDictionaries() {
		SharedPreferences shp = PreferenceManager
				.getDefaultSharedPreferences(this);

		int old_dict_version = shp.getInt(DICTIONARIES_VERSION, 0);

		int new_dict_version = Integer.parseInt(getResources().getString(
				R.string.dictionaries_version));

		if (old_dict_version < new_dict_version) {
			if (old_dict_version == 0) {
				SharedPreferences.Editor editor = shp.edit();
				editor.putInt(DICTIONARIES_VERSION, new_dict_version);
				editor.commit();
			} else {
				SilentDictUpdate silentLoader = new SilentDictUpdate(this_context);
				silentLoader.RunUpdate();
			}
		}
	}

	public static boolean CheckSN(String sn_text) {
		if (sn_text == null)
			return false;

		int sn_length = sn_text.length();

		if (sn_length == 0)
			return false;

		char[] serial_array = new char[sn_length];

		for (int ci = 0; ci < sn_length; ci++) {
			serial_array[ci] = sn_text.charAt(ci);
		}
		try {
			int result = crSetLockall(serial_array);
			if (result == 0)
				return true;

		} catch (UnsatisfiedLinkError err) {
			return false;
		};

		return false;
	}

	public boolean isSeparateLanguage() {
		return (MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageArabic
				.get_value() || MainLanguagesValues[MainLanguageIndex] == crmLanguage.crmLanguageHebrew
				.get_value());
	}

	private void check_and_show_separate_languages() {
		return;
	}

}
