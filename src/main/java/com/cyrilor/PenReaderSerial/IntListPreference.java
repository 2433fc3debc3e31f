/*
 * Lets a ListPreference, which works with strings, keep its value as an int in SharedPreferences.
 * Strings are decoded as numbers on write. On read, the stored int is turned back into the entry
 * string with the same number. Because entries are matched by number, decimal and 0x hex spellings
 * of one value find the same entry.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference that stores its value as an int, for the settings read with getInt. Entry
 * values are numbers, decimal or 0x hex (colours).
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Long.decode followed by intValue lets a hex colour above Integer.MAX_VALUE, such as
		// 0xFF000000, wrap into a negative int instead of failing.
		return persistInt(Long.decode(value).intValue());
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// When the key was never stored the default is returned as given, instead of the 0 that
		// getPersistedInt would supply.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		int stored = getPersistedInt(0);
		int index = indexOfNumber(stored);
		// A stored int that matches no entry is returned as its decimal text.
		return index >= 0 ? getEntryValues()[index].toString() : String.valueOf(stored);
	}

	/** Matches a value, such as a default written in another case, with the entries as a number. */
	@Override
	public int findIndexOfValue(String value) {
		// A value that is not a number throws NumberFormatException from Long.decode.
		return value == null ? -1 : indexOfNumber(Long.decode(value).intValue());
	}

	private int indexOfNumber(int number) {
		CharSequence[] values = getEntryValues();
		for (int i = 0; values != null && i < values.length; i++)
			if (Long.decode(values[i].toString()).intValue() == number)
				return i;
		return -1;
	}
}
