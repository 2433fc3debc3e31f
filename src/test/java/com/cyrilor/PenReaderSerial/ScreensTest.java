package com.cyrilor.PenReaderSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@SuppressWarnings("unchecked")
	static String rowText(ListAdapter adapter, int position) {
		return ((HashMap<String, String>) adapter.getItem(position)).get("key");
	}

	@Test
	public void launcherListsItsRowsAndOpensTheManual() {
		QuickStart start = Robolectric.buildActivity(QuickStart.class).setup().get();
		ListView rows = (ListView) content(start);
		ListAdapter adapter = rows.getAdapter();
		assertEquals(5, adapter.getCount());
		assertEquals("Getting started", rowText(adapter, 0));
		assertEquals("Help", rowText(adapter, 1));
		assertEquals("Uninstall", rowText(adapter, 2));
		assertEquals("Enter serial number", rowText(adapter, 3));
		assertEquals("About", rowText(adapter, 4));

		rows.performItemClick(null, 1, 1);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ViewHelp.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void settingsShowEveryPreference() {
		PenReaderSettings settings = Robolectric.buildActivity(PenReaderSettings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (String key : new String[] { "pane_content_preference", "show_suggestions_sample",
				"use_multyletter_autospace", "seek_bar_timeout", "seek_bar_pen_width",
				"pen_color_picker", "bk_color_picker" })
			assertTrue(key, screen.findPreference(key) != null);
		assertEquals(30, screen.getSharedPreferences().getInt("seek_bar_timeout", 0));
	}
}
