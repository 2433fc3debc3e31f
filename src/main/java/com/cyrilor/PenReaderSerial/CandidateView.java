/*
 * Draws a single row of suggestion words and maps a finger lifted over one of them back to that
 * word's index. setSuggestions and clear replace the list and call placeWords to compute each
 * word's edges. onDraw recomputes the edges from the current width before drawing. onTouchEvent
 * hit-tests against the edges last computed. Only the first word can get a colour of its own,
 * chosen from the flags passed with the list.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the suggestions in one row, right to left when right_to_left is set. A tap on item i
 * hands i to PenReader.pickSuggestionManually.
 */
public class CandidateView extends View {

	/**
	 * Pixels on each side of a word. A word's slot is its text width plus 2 * X_GAP, and its text
	 * starts X_GAP inside the slot's left edge.
	 */
	private static final int X_GAP = 10;

	private PenReader mService;
	private List<String> mSuggestions = new ArrayList<String>();
	private boolean mTypedWordValid;
	private boolean mManyLetters;
	public boolean right_to_left = false;

	private int mColorNormal;
	private int mColorRecommended;
	private int mColorOther;
	private int mVerticalPadding;
	private Paint mPaint;

	/** Left and right edge of each suggestion, as last drawn. */
	private int[] mWordLeft = new int[0];
	/**
	 * After placeWords both arrays hold exactly one entry per suggestion. onTouchEvent reads them,
	 * so they must be rebuilt whenever mSuggestions changes.
	 */
	private int[] mWordRight = new int[0];

	public CandidateView(Context context) {
		super(context);
		Resources r = context.getResources();
		setBackgroundColor(r.getColor(R.color.candidate_background));
		mColorNormal = r.getColor(R.color.candidate_normal);
		mColorRecommended = r.getColor(R.color.candidate_recommended);
		mColorOther = r.getColor(R.color.candidate_other);
		mVerticalPadding = r.getDimensionPixelSize(R.dimen.candidate_vertical_padding);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(r.getDimensionPixelSize(R.dimen.candidate_font_height));
	}

	public void setService(PenReader listener) {
		mService = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width takes what the parent offers, asking for 50 px when unconstrained. The height
		// fits one text line (descent minus the negative ascent) plus the padding above and below.
		int width = resolveSize(50, widthMeasureSpec);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		int height = (int) (fm.descent - fm.ascent) + 2 * mVerticalPadding;
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	/**
	 * many_letters marks the variants of a written word, whose first is the best guess; otherwise
	 * the first is the typed word, followed by the dictionary words.
	 */
	public void setSuggestions(List<String> suggestions, boolean completions,
			boolean typedWordValid, boolean many_letters) {
		// The list is copied, so later changes to the caller's list cannot shift the hit areas. A
		// null list becomes an empty one, and the view then draws nothing and picks nothing.
		mSuggestions = (suggestions != null) ? new ArrayList<String>(suggestions) : new ArrayList<String>();
		mTypedWordValid = typedWordValid;
		mManyLetters = many_letters;
		placeWords();
		invalidate();
		requestLayout();
	}

	public void clear() {
		mSuggestions = new ArrayList<String>();
		placeWords();
		invalidate();
	}

	private void placeWords() {
		int count = mSuggestions.size();
		mWordLeft = new int[count];
		mWordRight = new int[count];
		// In right-to-left mode the first word ends at the right edge and each following word sits
		// to its left. For example, with a width of 300 and a first slot 60 wide, the first word
		// spans 240..300. Before the first layout getWidth() is 0, so the edges are negative until
		// onDraw recomputes them.
		int x = right_to_left ? getWidth() : 0;
		for (int i = 0; i < count; i++) {
			int word_width = (int) mPaint.measureText(mSuggestions.get(i)) + 2 * X_GAP;
			if (right_to_left) {
				mWordRight[i] = x;
				x -= word_width;
				mWordLeft[i] = x;
			} else {
				mWordLeft[i] = x;
				x += word_width;
				mWordRight[i] = x;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Edges are recomputed on every draw because the width may have changed since
		// setSuggestions, and right-to-left placement depends on the width.
		placeWords();
		// The ascent is negative, so this baseline puts the top of the tallest glyph exactly
		// mVerticalPadding below the view's top.
		float y = mVerticalPadding - mPaint.getFontMetrics().ascent;
		for (int i = 0; i < mSuggestions.size(); i++) {
			// Only index 0 can stand out: it gets the recommended colour when many_letters is set,
			// the normal colour when only the typed word is valid, and otherwise mColorOther like
			// the rest.
			if (i == 0 && (mManyLetters || mTypedWordValid))
				mPaint.setColor(mManyLetters ? mColorRecommended : mColorNormal);
			else
				mPaint.setColor(mColorOther);
			canvas.drawText(mSuggestions.get(i), mWordLeft[i] + X_GAP, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_UP && mService != null) {
			int x = (int) me.getX();
			// The right edge is exclusive, so a point on the border between two slots picks only
			// one word. Only ACTION_UP picks a word, and every event returns true so the view
			// keeps receiving the whole gesture.
			for (int i = 0; i < mWordLeft.length; i++) {
				if (x >= mWordLeft[i] && x < mWordRight[i]) {
					mService.pickSuggestionManually(i);
					break;
				}
			}
		}
		return true;
	}
}
