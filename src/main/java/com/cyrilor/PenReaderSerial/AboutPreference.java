package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutPreference extends Preference {
	/**
	 * Saved from the constructor because onCreateView receives only a parent, while the builder
	 * needs a Context.
	 */
	Context context;

	public AboutPreference(Context context) {
		super(context);
		this.context = context;
	}

	public AboutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AboutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return CreateAboutView (this.context);
	}

	public static View CreateAboutView (Context context) {
		LinearLayout layout = new LinearLayout (context);
		TextView tview = new TextView (context);

		PackageInfo pInfo = null;
		try {
			// Looks the package up by its fixed name only to read versionName for the title line.
			pInfo = context.getPackageManager().getPackageInfo("com.cyrilor.PenReaderSerial", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String program_name_string = context.getString(R.string.app_name)+" "+pInfo.versionName;
		// Holds every character that comes before the support URL, so its length is where the
		// support link span starts.
		String before_support_string = program_name_string+"\nUi version "+context.getString(R.string.Ui_version)+"\nCore version "+context.getString(R.string.core_version)+"\n"+(char)169+" Sample Vendor, 1994-2010\n"+context.getString(R.string.support_name)+" ";

		String support_string = context.getString(R.string.support_url);
		String our_site_string = context.getString(R.string.our_site_url);

		// Likewise holds everything before the site URL, which is the start offset of the second
		// link.
		String before_site_string = before_support_string + support_string +"\n"+context.getString(R.string.visit_our_site)+" ";

		String about_string = before_site_string + our_site_string;

		SpannableString ss = new SpannableString(about_string);
		// Only the name and version are bold. For example, if program_name_string is "App 1.0",
		// the span covers offsets 0 to 7.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, program_name_string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new URLSpan(support_string), before_support_string.length(), (before_support_string.length()+support_string.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new URLSpan(our_site_string), before_site_string.length(), (before_site_string.length()+our_site_string.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		tview.setText(ss);
		// Without LinkMovementMethod the URLSpans would be drawn but taps would not open them.
		tview.setMovementMethod(LinkMovementMethod.getInstance());

		layout.addView(tview);
		return layout;
	}
}
