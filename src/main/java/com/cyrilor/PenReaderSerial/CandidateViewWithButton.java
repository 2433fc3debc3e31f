/*
 * Lays out a CandidateView next to a "no input" button and forwards calls to the candidate view.
 * Tapping the button calls pickSuggestionManually(-1) on the owning PenReader. The context given
 * to the constructor must be a PenReader, because it is cast to one.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A view that displays completions/suggestions.
 */
public class CandidateViewWithButton extends LinearLayout {

	PenReader pen_reader;
	CandidateView only_vars_view;
	Button do_not_input;

	public CandidateViewWithButton(Context context) {
		super(context);

		// Throws ClassCastException if the view is created from any context other than a
		// PenReader.
		pen_reader = (PenReader)context;

		only_vars_view = new CandidateView(context);
		LayoutParams text_params = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		// Weight 1 lets the candidate view take whatever width the button leaves free.
		text_params.weight = 1;
		only_vars_view.setLayoutParams(text_params);

		addView(only_vars_view);

		do_not_input = new Button(context);
		do_not_input.setText (R.string.no_input_name);
		do_not_input.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index -1 selects no suggestion, as distinct from any list position.
				pen_reader.pickSuggestionManually(-1);
			}
		});
		addView(do_not_input);
		
		requestLayout();
	}

	public void setButtonVisible (boolean visible) {
		if (visible) {
			do_not_input.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE frees the button's space, so the weighted candidate view
			// stretches across the whole row.
			do_not_input.setVisibility(View.GONE);
		}
	}

	void setService(PenReader listener) {
		only_vars_view.setService(listener);
	}

	public void setSuggestions(List<String> suggestions, boolean completions,
			boolean typedWordValid, boolean many_letters) {
		only_vars_view.setSuggestions(suggestions, completions, typedWordValid, many_letters);
		invalidate();
		requestLayout();
	}

	public void clear() {
		only_vars_view.clear();
		invalidate();
	}

	public void setRightToLeft(boolean value) {
		// Sets the inner view's field directly and does not invalidate, so the change shows on the
		// next redraw.
		only_vars_view.right_to_left = value;
	}
}
