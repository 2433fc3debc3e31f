/*
 * Declares static native entry points into the PenReader_core library. They cover recognizer
 * setup, dictionary and user-word management, stroke input and recognition, shift and charset
 * state, and letter variant trajectories and usage. The class holds no Java fields; apart from the
 * static initializer, every method is implemented natively.
 */
package com.cyrilor.PenNative;

import com.cyrilor.PenReaderSerial.PRCopyBookVariant.VariantTrajectoriesContainer;
import com.cyrilor.PenReaderSerial.PenReaderDrawInputView.MegaGraphResult;
import com.cyrilor.PenReaderSerial.PenReaderDrawInputView.WordPromptData;

public class NativeFunctionsHolder {

	static {
		// The library loads in the static initializer, so the first use of any method here
		// triggers the load. Catching UnsatisfiedLinkError lets class initialization succeed even
		// when the library cannot be loaded.
		try {
			System.loadLibrary("PenReader_core");
		} catch (UnsatisfiedLinkError ule) {
			// Library missing: the native methods below fail only when called.
		}
	}

	public native static int crInit(final String dataDir, final String userDictPath, final String[] fileNames, final int[] dictionaryIds);
	public native static int crmReloadDictionaries(final String[] dictFiles, final int[] dictionaryIds);
	public native static int crSetActiveCharSets(final char[] charSets, final int maxTime);
	public native static int crClearPane();
	/**
	 * paneContent is an int here but a short in crRecognize, so callers must supply the matching
	 * type for each method.
	 */
	public native static int crAddStroke(final long[][] strokeArray, final int strokeCount, final int strokeVectorSize, final int startNewWord, final int paneContent);
	public native static int crAddWord(final char[] word, final int length);
	public native static int crEditWord(final char[] word, final char[] newWord, final int length);
	public native static int crDeleteWord(final char[] word, final int length);
	public native static int crAddStrokeFromFile(final String name);
	public native static int crDumpPane(final long[][] strokes, final String name);
	public native static int crSaveUserWords();
	public native static char[][] crLoadUserWords(final int language);
	public native static int crGetWordsByPrefix(final char[] prefix, final int length, final char[][] words);
	public native static int crGetPromptWords(final WordPromptData[] data);
	public native static int crGetPromptWordsNumber();
	/**
	 * The four option flags are shorts rather than booleans. str_out and megaGraphResult are
	 * caller-allocated objects passed by reference alongside the int return value.
	 */
	public native static int crRecognize(final short paneContent, final short useDict, final short useCursive, final short usePrompt, final char[] str_out, final MegaGraphResult megaGraphResult, final int maxTime);

	public native static int crSetLockall(final char[] str);
	public native static int crGetShiftState();
	public native static int crSetShiftState(final short shiftState);

    public native static int crGetCharset(final int isShiftState, final int isShortCharset, final char[] str);

	public native static int GetVariantsTrajectories(final VariantTrajectoriesContainer container, final char letter, final int langId);
	public native static int SetVariantsUsage(final byte[] usageData, final char letter, final int langId);
	public native static int RestoreVariantsUsage();
}
