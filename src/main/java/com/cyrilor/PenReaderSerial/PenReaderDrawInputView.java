/*
 * Captures handwritten strokes on an Android view and hands them to the PenReader context's native
 * recognition calls, then delivers the recognized text or word prompts back to it. Touch events
 * flow through touch_start, touch_move and touch_up, which build a smoothed Path for display and a
 * list of timestamped points for recognition. touch_up either treats a long leftward stroke as a
 * delete gesture or schedules UpdateTimeTask on a Timer thread. That task packs the points for
 * crRecognize and posts RECOGNIZEDIDENTIFIER, so LeaveDrawScreen runs on the handler's thread. The
 * flags guarded by recognize_sync_obj decide whether a stroke starts normally, is queued in the
 * extra lists, or is refused; the path lists, paint and offscreen canvas are guarded by
 * path_sync_obj.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PenReaderDrawInputView extends View {
	static final int KEYCODE_OPTIONS = -100;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Path mPath_draw;
	/**
	 * Committed strokes drawn in strokes_old_color on every onDraw; extra_mPath_list holds paths
	 * drawn while recognition was running, and they are moved into mPath_list once it finishes.
	 */
	private List<Path> mPath_list;
	public List<Path> extra_mPath_list;

	private Paint mPaint;
	private Paint mBitmapPaint;
	/**
	 * Milliseconds; LoadPreferences sets it to seek_bar_timeout times 30 (900 with the default of
	 * 30); it is passed to crRecognize and is the delay before OutputMegaGraphTimerTask.
	 */
	public static int multigraph_max_time = 1000;

	private SharedPreferences spref;

	/**
	 * Recognition mode passed to the native calls; parsed from a preference string, with 0 to 4
	 * seen here. Mode 3 recognizes at once and queues strokes drawn during recognition.
	 */
	private short pane_content = 3;
	private boolean use_dict_ = true;
	private boolean use_cursive_ = true;
	// variable, not a preference, and cant be set from preferences
	public boolean in_add_word_to_dict = false;

	private boolean use_dict_suggestions = true;

	/**
	 * Delay before UpdateTimeTask runs in every mode except 3.
	 */
	public int recognition_time_delay = 300;

	private float mX, mY;
	/**
	 * Minimum movement in pixels along either axis before touch_move records a new point.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private static final float MINP = 0.25f;
	private static final float MAXP = 0.75f;

	/**
	 * Rough stroke length: each move adds (dx + dy + max(dx, dy)) / 2, so dx=3, dy=4 adds 5.5;
	 * reset in touch_start.
	 */
	private float PathLength;

	/**
	 * Points of the stroke under the finger; each point carries screen coordinates and an
	 * elapsedRealtime timestamp.
	 */
	private ArrayList<point> stroke_current;
	/**
	 * Strokes waiting for the next RecognizeStrokes call; cleared after each recognition.
	 */
	private ArrayList<ArrayList<point>> strokes;

	/**
	 * Strokes drawn while is_recognizing was set; LeaveDrawScreen or the next touch_up moves them
	 * into strokes ahead of newer ones.
	 */
	public ArrayList<ArrayList<point>> extra_strokes;

	/**
	 * Guards the state flags shared by the UI thread and the timer threads.
	 */
	private Object recognize_sync_obj = new Object(); 

	/**
	 * Guards the path lists, mPaint and mCanvas, which onDraw and the timer thread both use.
	 */
	private Object path_sync_obj = new Object();

    public boolean prompt_is_visible = false;

	public boolean is_handwriting = false, is_recognizing = false,
			is_outputing_from_mega_graph = false,
			is_waiting_for_letter_part = false;

	/**
	 * When this is not the empty literal, RecognizeStrokes loads strokes from the named file
	 * instead of the drawn points.
	 */
	protected String file_to_recognize_name = "";
	protected boolean dump_pane_to_file = false;

	/**
	 * Filled in by crGetPromptWords: word_vars starts as five empty char arrays, one per candidate
	 * word, and the coordinates start at zero.
	 */
	public class WordPromptData {

		public WordPromptData () {
			word_vars = new char [5][0];
			y2 = 0;
			y1=0;
			x2=0;
			x1=0;
		}
		public char [][] word_vars;
		public int x1, y1, x2, y2;
	}

	private int prompt_geom_words_number = 0;
	/**
	 * Index of the next geom_words entry that show_next_prompt will offer.
	 */
	private int current_gw_ind = 0;
	private WordPromptData [] geom_words;

	/**
	 * Filled in by crRecognize. kill_first_n_stokes_ is the number of leading committed paths to
	 * drop, and a nonzero kill_all_strokes_ skips that trimming.
	 */
	public class MegaGraphResult {
		public char kill_all_strokes_, kill_first_n_stokes_, parser_status_;
	}

	private MegaGraphResult mega_graph_result_ = new MegaGraphResult();
	private boolean hasMinPath = false;
	/**
	 * ARGB colors; the old-stroke and background colors have reduced alpha so they show as faded.
	 */
	private int strokes_color = 0xFF00FF00;
	private int strokes_old_color = 0xAA00FF00;
	private int bk_color = 0xAAFFFFFF;
	private int pen_width = 11;
	private PenReader context_ref;

	protected static final int RECOGNIZEDIDENTIFIER = 1111;
	protected static final int DISPATCHIDENTIFIER = 1112;
	public static final int PROMPTSELECTEDIDENTIFIER = 1113;

	/**
	 * Built on the thread that creates the view, so timer threads post here and the UI work runs
	 * on that thread.
	 */
	public Handler myViewMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECOGNIZEDIDENTIFIER:
				LeaveDrawScreen();
				break;
			case DISPATCHIDENTIFIER:
				DispatchEventToPreviousActivity();
				break;
				case PROMPTSELECTEDIDENTIFIER:
				show_next_prompt();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The context must be a PenReader or the cast throws. Drawing structures are not created here
	 * but in Initialize on the first onDraw, because the bitmap needs the laid-out width and
	 * height.
	 */
	public PenReaderDrawInputView(Context c, AttributeSet attrs) {
		super(c, attrs);
		this.requestLayout();

		context_ref = (PenReader)c;

		spref = PreferenceManager.getDefaultSharedPreferences(context_ref);

		recognize_sync_obj = new Object();

	}

	public PenReaderDrawInputView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		this.requestLayout();

		context_ref = (PenReader)c;

		spref = PreferenceManager.getDefaultSharedPreferences(context_ref);

		recognize_sync_obj = new Object();

	}

	/**
	 * Creates the paint, an offscreen bitmap the size of the view, and empty path and point lists,
	 * then asks the context to run its first-start check. The touch handlers rely on these
	 * objects.
	 */
	private void Initialize() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(strokes_color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(pen_width);

		mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);

		mCanvas = new Canvas(mBitmap);

		mPath = new Path();
		mPath_draw = mPath;

		mPath_list = new LinkedList<Path>();
		extra_mPath_list = new LinkedList<Path>();

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		stroke_current = new ArrayList<point>();
		strokes = new ArrayList<ArrayList<point>>();

		extra_strokes = new ArrayList<ArrayList<point>>();

		context_ref.onCheckFirstStart();
	}

	private boolean initialized = false;

	/**
	 * Fills the background, draws the stroke in progress in strokes_color, then draws the
	 * committed and extra paths in strokes_old_color.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!initialized) {
			Initialize();
			initialized = true;
		}
		canvas.drawColor(bk_color);

		mPaint.setStrokeWidth(pen_width);

		// The path lists and the paint are also changed by touch_up and by the timer thread in
		// RecognizeStrokes, hence the lock.
		synchronized (path_sync_obj) {
			mPaint.setColor(strokes_color);

			if (mPath_draw != null)
				canvas.drawPath(mPath_draw, mPaint);

			mPaint.setColor(strokes_old_color);

			if (mPath_list != null){
				int mPath_size = mPath_list.size();
				for (int i = 0; i < mPath_size; i++) {
					canvas.drawPath(mPath_list.get(i), mPaint);
				}
			}
			
			if (extra_mPath_list != null){
			int extra_mPath_size = extra_mPath_list.size();
			for (int i = 0; i < extra_mPath_size; i++) {
				canvas.drawPath(extra_mPath_list.get(i), mPaint);
			}
			}
		}
	}

	MotionEvent event_ = null;

	boolean extra_is_filling = false;

	/**
	 * Returns false to refuse the gesture; Android then sends no further events for it. While a
	 * prompt, recognition or mega-graph output is active, only mode 3 with fewer than three queued
	 * extra strokes may start a stroke, and it starts in extra mode.
	 */
	private boolean touch_start(float x, float y) {

		boolean need_exit = false ;
		
		synchronized (recognize_sync_obj) {
			if (prompt_is_visible || is_recognizing || is_outputing_from_mega_graph){
				need_exit = true;
			} else {
				is_handwriting = true;
			}
		}

		if (need_exit){
			boolean is_ok = true;
			if (extra_strokes.size() >= 3){
				is_ok = false;
			}
			if (pane_content != 3)
				is_ok = false;
			if (!is_ok){
				is_handwriting = false;
				extra_is_filling = false;
				return is_ok;
			}

			if (pane_content == 3)
				extra_is_filling = true;
		}

		// Cancels a pending recognition so this stroke joins the same batch. A recognition that is
		// already running is left alone.
		if (timer != null && !is_recognizing) {
			timer.cancel();
		}

		PathLength = 0;

		mPath = new Path();
		mPath_draw = mPath;
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		// The first point is stored at once, so a stroke always has at least one point.
		stroke_current = new ArrayList<point>(256);
		stroke_current.add(new point(x, y, SystemClock.elapsedRealtime()));
		 return true;
	}

	/**
	 * Adds a quadratic segment to the midpoint of the last and new positions to smooth the line.
	 * Moves under the tolerance on both axes add to PathLength but record no point.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		PathLength += (dx + dy + Math.max(dx, dy)) / 2;

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			hasMinPath = true;
			stroke_current.add(new point(x, y, SystemClock.elapsedRealtime()));
		}
	}

	/**
	 * Ends a stroke: detects the delete gesture, commits the path, then either queues the stroke
	 * (recognition running) or adds it to strokes and schedules recognition.
	 */
	private boolean touch_up(MotionEvent event) {

		if (stroke_current.size() == 0)
			return true;

		// test for delete
		if (!is_waiting_for_letter_part && !extra_is_filling) {
			if (strokes == null || strokes.size() == 0) {
				int points_cnt = stroke_current.size();
				float x_prev = stroke_current.get(0).x_;
				float y_prev = stroke_current.get(0).y_;
				float x_cur = stroke_current.get(0).x_;

				boolean is_left = true;
				float x_left = x_prev, x_right = x_prev;
				float y_top = y_prev, y_bottom = y_prev;
				for (int p_ind = 1; p_ind < points_cnt; p_ind++) {
					float y_cur;
					x_prev = x_cur;
					x_cur = stroke_current.get(p_ind).x_;
					y_cur = stroke_current.get(p_ind).y_;
					if (x_cur > x_prev) {
						is_left = false;
						break;
					}
					if (x_cur < x_left)
						x_left = x_cur;
					if (x_cur > x_right)
						x_right = x_cur;
					if (y_cur < y_top)
						y_top = y_cur;
					if (y_cur > y_bottom)
						y_bottom = y_cur;
				}

				if (is_left && points_cnt > 1) {
					if (x_right - x_left > 4.0f * (y_bottom - y_top)) {
						if (x_right - x_left > 40) {

							is_handwriting = false;
							is_recognizing = false;
							extra_is_filling = false;
							is_outputing_from_mega_graph = false;
							is_waiting_for_letter_part = false;

							if (timer != null)
								timer.cancel();

							if (timer_mg != null)
								timer_mg.cancel();

							mPath_draw = null;

							// Modes 1, 2 and 4 delete through deleteLetter; the other modes send a
							// backspace character as text.
							if (pane_content == 1 || pane_content == 2
									|| pane_content == 4) {
								context_ref.deleteLetter();
							} else
							{

								String delete_string = "";
								delete_string += '\b';
								context_ref.handleCharacters_Pen(delete_string);
							}

							invalidate();

							return true;
						}
					}
				}
			}
		}

		mPath.lineTo(mX, mY);

		// A tap that never passed the tolerance gets a short diagonal segment so it is visible.
		// The segment points down-right, or up-left at the right or bottom edge.
		if (!hasMinPath) {
			float xto = mX + TOUCH_TOLERANCE;
			float yto = mY + TOUCH_TOLERANCE;
			if (xto >= getWidth())
				xto = mX - TOUCH_TOLERANCE;
			if (yto >= getHeight())
				yto = mY - TOUCH_TOLERANCE;
			mPath.lineTo(xto, yto);
		}
		hasMinPath = false;
		// commit the path to our offscreen
		synchronized (path_sync_obj) {
			mPaint.setColor(strokes_color);

			mCanvas.drawPath(mPath, mPaint);
		}
		// kill the path so we don't double draw

		mPath_draw = null;

		// Restamps the last point with the lift time, which RecognizeStrokes sends as the stroke's
		// end time.
		stroke_current.get(stroke_current.size() - 1).time_ = SystemClock
				.elapsedRealtime();

		boolean need_return = false;

		// When idle, queued extra strokes and paths go first so the drawing order is kept,
		// followed by this stroke. During recognition the stroke is only queued, and no new timer
		// is scheduled.
		synchronized (recognize_sync_obj) {
			if (!is_recognizing) {
				int extra_cnt = extra_strokes.size();
				for (int i = 0; i < extra_cnt; i++)
					strokes.add(extra_strokes.get(i));
				strokes.add(stroke_current);

				extra_is_filling = false;

				extra_strokes.clear();

				synchronized (path_sync_obj) {
					for (int i = 0; i < extra_cnt; i++)
						mPath_list.add(extra_mPath_list.get(i));
					extra_mPath_list.clear();
					mPath_list.add(mPath);
				}

			} else {
				extra_strokes.add(stroke_current);
				synchronized (path_sync_obj) {
					extra_mPath_list.add(mPath);
				}

				is_handwriting = false;
				need_return = true;
			}
		}

		if (need_return) {
			is_handwriting = false;
			return true;
		}

		if (timer != null)
			timer.cancel();

		// A daemon timer. Mode 3 recognizes immediately; the other modes wait
		// recognition_time_delay so more strokes can join. The one-second period never repeats
		// because the task cancels its own timer.
		timer = new Timer(true);

		synchronized (recognize_sync_obj) {
			startTime = SystemClock.elapsedRealtime();

			try {

				if (pane_content != 3)
					timer.schedule(new UpdateTimeTask(),
							recognition_time_delay, 1000);
				else
					timer.schedule(new UpdateTimeTask(), 0, 1000);
			} catch (IllegalArgumentException e) {

			} catch (IllegalStateException e2) {
			}

			is_handwriting = false;

		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean return_value = true;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return_value = touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			return_value = touch_up(event);
			invalidate();
			break;
		}
		return return_value;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final float dens = getResources().getDisplayMetrics().density;
		float scaling_factor = dens;

		if (dens < 0.75 || dens > 1.5) {
			scaling_factor = 1.0f;
		}

		int dip_button_height = (int) (50 * scaling_factor);

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context_ref.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);

		int max_height = MeasureSpec.getSize(heightMeasureSpec);
		int max_width = MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(max_width, max_height - 3 * dip_button_height);
	}

	/**
	 * Empties the pending strokes, the offscreen bitmap, the committed paths and the native pane;
	 * a missing native method is ignored. The extra lists are not touched.
	 */
	private void clear_structures() {
		if (strokes != null)
			strokes.clear();

		if (mCanvas != null) {
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

		synchronized (path_sync_obj) {
			if (mPath_list != null)
				mPath_list.clear();
		}

		try {
			context_ref.crClearPane();
		} catch (UnsatisfiedLinkError e) {
		}

	}

	/**
	 * Stops both timers before clearing, so no task runs against the emptied structures.
	 */
	public void closing() {
		if (timer != null)
			timer.cancel();

		if (timer_mg != null)
			timer_mg.cancel();

		clear_structures();
		this.invalidate();
	}

	/**
	 * Asks the core for the number of prompt entries, allocates that many empty entries, and lets
	 * crGetPromptWords fill them. If the count call fails, the count stays zero and an empty array
	 * is passed.
	 */
	private void GetPromptFromCore() {

		current_gw_ind = 0;
		prompt_geom_words_number = 0;

		try {
			prompt_geom_words_number = context_ref
					.crGetPromptWordsNumber();
		} catch (UnsatisfiedLinkError e) {
		}

		geom_words = new WordPromptData[prompt_geom_words_number];

		for (int  i=0;  i< prompt_geom_words_number; i++)
			geom_words[i] = new WordPromptData();

		try {
			context_ref.crGetPromptWords(geom_words);
		} catch (UnsatisfiedLinkError e) {
		}

	}

	/**
	 * Does nothing while a stroke is being drawn. Once every entry has been offered, the pane is
	 * cleared and the prompt hidden. Otherwise it joins each variant's characters, counts those
	 * with at least one character, and passes that many leading variants, so non-empty variants
	 * are expected to come first.
	 */
	private void show_next_prompt() {

		boolean need_exit = false;

		synchronized (recognize_sync_obj) {
			if (is_handwriting)
				need_exit = true;
			else
				prompt_is_visible = true;

			if (need_exit)
				return;
		}

		if (current_gw_ind >= prompt_geom_words_number) {
			closing();
			prompt_is_visible = false;
		} else {
			int actual_variants_in_prompt = 0;
			String[] items = new String[geom_words[current_gw_ind].word_vars.length];
			for (int w_ind = 0; w_ind < geom_words[current_gw_ind].word_vars.length; w_ind++) {
				String word = ("");
				for (int l_ind = 0; l_ind < geom_words[current_gw_ind].word_vars[w_ind].length; l_ind++) {
					word += String
							.valueOf(geom_words[current_gw_ind].word_vars[w_ind][l_ind]);
				}
				items[w_ind] = word;
				if (word != "")
					actual_variants_in_prompt++;
			}

			String[] items_actual = new String[actual_variants_in_prompt];
			for (int i = 0; i < actual_variants_in_prompt; i++)
				items_actual[i] = items[i];

			current_gw_ind++;

			context_ref.handleWords_Pen(items_actual);
		}
	}

	/**
	 * Written by RecognizeStrokes on the timer thread and read by LeaveDrawScreen on the handler
	 * thread.
	 */
	String output_text;

	private Timer timer = null;
	private Timer timer_mg = null;
	private long startTime = 0;

	/**
	 * Runs after each recognition. Modes 3 and 0 with suggestions send the text as characters.
	 * Without suggestions it goes through onText. Modes 1, 2 and 4 with suggestions go on to the
	 * prompt path instead.
	 */
	public void LeaveDrawScreen() {
		boolean need_return = false;

		synchronized (recognize_sync_obj) {
			is_handwriting = false;
			is_recognizing = false;

			if (strokes != null)
				strokes.clear();

			if (pane_content == 3 || pane_content == 0 || !use_dict_suggestions) {
				if ((pane_content == 3 || pane_content == 0) && use_dict_suggestions)
				context_ref.handleCharacters_Pen(output_text);
			else
				context_ref.onText(output_text);
			}
			int extra_cnt = extra_strokes.size();

			// Strokes queued during recognition in mode 3 are merged and recognized at once;
			// is_recognizing is set here so a new touch queues again.
			if (pane_content == 3 && extra_cnt > 0) {
				if (timer_mg != null)
					timer_mg.cancel();

				if (timer != null)
					timer.cancel();

				timer = new Timer(true);

				timer.schedule(new UpdateTimeTask(), 0, 1000);

				for (int i = 0; i < extra_cnt; i++)
					strokes.add(extra_strokes.get(i));

				synchronized (path_sync_obj) {
					for (int i = 0; i < extra_cnt; i++)
						mPath_list.add(extra_mPath_list.get(i));
					extra_mPath_list.clear();
				}

				extra_is_filling = false;

				extra_strokes.clear();

				need_return = true;
				is_recognizing = true;
			} else if (pane_content == 3 && extra_is_filling) {
				if (extra_cnt == 0) {
					need_return = true;
					is_handwriting = true;
				}
			}

			if ((!use_dict_suggestions || pane_content==0) && pane_content != 3) {
				closing();
				need_return = true;
			}
		}

		if (need_return)
			return;

		// While the core waits for more of a letter, the pane is cleared only after
		// multigraph_max_time passes without a new stroke.
		if (pane_content == 3 && is_waiting_for_letter_part) {

			synchronized (recognize_sync_obj) {
				if (!is_handwriting && !is_recognizing) {

					if (timer_mg != null)
						timer_mg.cancel();

					timer_mg = new Timer(true);

					startTime = SystemClock.elapsedRealtime();

					try {
						timer_mg.schedule(new OutputMegaGraphTimerTask(),
								multigraph_max_time, 1000);
					} catch (IllegalArgumentException e) {

					} catch (IllegalStateException e2) {

					}
				}
			}
		} else {
			if (pane_content == 3) {
				clear_structures();
				invalidate();
			} else {
				output_text = "";
				GetPromptFromCore();
				show_next_prompt();
			}
		}
	}

	/**
	 * Clears the pane and asks the context to hide the input view.
	 */
	public void DispatchEventToPreviousActivity() {
		closing();
		context_ref.requestHideSelf(0);
	}

	/**
	 * Always reports the back event as handled.
	 */
	public boolean handleBack() {
		// handle back here if it needs to be handled by PenReader, otherwise
		// return true

		return true;
	}

	class point {
		public point(float x, float y, long t) {
			x_ = x;
			y_ = y;
			time_ = t;
		}

		public float x_, y_;
		public long time_;

		@Override
		public String toString() {
			return "point [time_=" + time_ + ", x_=" + x_ + ", y_=" + y_ + "]";
		}
	}

	/**
	 * Runs once on the timer thread, since it cancels its own timer first. It backs off while a
	 * stroke is being drawn or mega-graph output is running, and then also cancels the pending
	 * output task.
	 */
	class UpdateTimeTask extends TimerTask {

		public void run() {
			timer.cancel();

			long millis = SystemClock.elapsedRealtime() - startTime;

			boolean need_exit = false;

			synchronized (recognize_sync_obj) {
				if (is_handwriting || is_outputing_from_mega_graph) {
					need_exit = true;
				} else
					is_recognizing = true;
			}

			if (need_exit) {
				if (timer_mg != null)
					timer_mg.cancel();
				is_recognizing = false;
				return;
			}

			RecognizeStrokes();

			Message m = new Message();
			m.what = RECOGNIZEDIDENTIFIER;

			myViewMessageHandler.sendMessage(m);
		}

		/**
		 * Packs each stroke into a row x0, y0, x1, y1, …, start time, end time, with coordinates
		 * truncated to long. For example, three points give a row of 8 longs with the times at
		 * indices 6 and 7.
		 */
		private void RecognizeStrokes() {

			int strokes_cnt = strokes.size();
			long strokes_data[][] = new long[strokes_cnt][];

			for (int i = 0; i < strokes_cnt; i++) {
				int points_cnt = strokes.get(i).size();
				strokes_data[i] = new long[points_cnt * 2 + 2];

				for (int j = 0; j < points_cnt; j++) {
					strokes_data[i][2 * j] = (long) strokes.get(i).get(j).x_;
					strokes_data[i][2 * j + 1] = (long) strokes.get(i).get(j).y_;
				}

				strokes_data[i][2 * points_cnt] = strokes.get(i).get(0).time_;
				strokes_data[i][2 * points_cnt + 1] = strokes.get(i)
						.get(points_cnt - 1).time_;
			}

			if (file_to_recognize_name == "")
				try {
					context_ref.crAddStroke(strokes_data,
							strokes_cnt, -1, -1, pane_content);
				} catch (UnsatisfiedLinkError e) {
				}
			else {
				try {
					context_ref
							.crAddStrokeFromFile(file_to_recognize_name);
				} catch (UnsatisfiedLinkError e) {
				}
			}

			if (dump_pane_to_file) {
				try {

					String file_name = "/data/data/com.cyrilor.PenReaderSerial/"
							+ SystemClock.elapsedRealtime() + "pane_dump.swr";
					context_ref.crDumpPane(strokes_data, file_name);
				} catch (UnsatisfiedLinkError e) {
				}
			}

			try {

				output_text = "";
				char[] array_symbs_out = new char[256];
				short use_prompt_short = 0;
				short use_dict_short = 0;
				short use_cursive_short = 0;

				// The dictionary flag is set if either dictionary or cursive use is on. Cursive
				// applies only in modes 1 and 2 when the language is not a separate one, and
				// prompts (value 3) need suggestions plus one of the two.
				if (use_dict_ || use_cursive_)
					use_dict_short = 1;

				if (use_cursive_ && (pane_content == 2 || pane_content == 1) && !context_ref.isSeparateLanguage()) {
					use_cursive_short = 1;
				}

				if (use_dict_suggestions && (use_dict_ || use_cursive_))
					use_prompt_short = 3;

				context_ref.crRecognize(pane_content, use_dict_short,
						use_cursive_short, use_prompt_short, array_symbs_out,
						mega_graph_result_, multigraph_max_time);

				// The result is read up to the first zero or 256 characters. Without suggestions,
				// control codes are applied here: backspace trims output_text, or deletes a
				// committed letter if output_text is empty; enter and tab become characters; the
				// context code posts a language switch. The flag records whether the last item was
				// such a code.
				boolean not_alphabet_on_end = false;
				for (int i = 0; i < array_symbs_out.length; i++) {
					if (array_symbs_out[i] == 0)
						break;

					if (!use_dict_suggestions) {
						if (array_symbs_out[i] == HardcodedConstants.BACKSPACE_CODE) {
							if (output_text.length() == 0) {
								context_ref.deleteLetter();
							} else {
								output_text = output_text.substring(0,
										output_text.length() - 1);
							}
							not_alphabet_on_end = true;
							continue;
						}

						if (array_symbs_out[i] == HardcodedConstants.ENTER_CODE) {
							output_text += "\n";
							not_alphabet_on_end = true; 
							continue;
						}

						if (array_symbs_out[i] == HardcodedConstants.TABULATION_CODE) {
							output_text += "\t";
							not_alphabet_on_end = true;
							continue;
						}

						if (array_symbs_out[i] == HardcodedConstants.CONTEXT_CODE) {
							Message m = new Message();
							m.what = PenReader.SWITCHLANGIDENTIFIER;
							m.arg1 = -1;

							context_ref.PRHandler.sendMessage(m);
							not_alphabet_on_end = true;
							continue;
						}

					}
					output_text += String.valueOf(array_symbs_out[i]);
					not_alphabet_on_end = false;
				}
				// hardcode
				if ((pane_content == 1 || pane_content == 2 || pane_content == 4) && !use_dict_suggestions) {
					if (!not_alphabet_on_end && context_ref.use_multyletter_autospace) {
						output_text += " ";
					}

				}
				char kill_all_strokes = mega_graph_result_.kill_all_strokes_;
				if (kill_all_strokes != 0) {

				}
				char kill_first_n_stokes = mega_graph_result_.kill_first_n_stokes_;

				char parser_status = mega_graph_result_.parser_status_;
				// 0 - multigraph finished
				// 1 - multigraph still being recognized, waiting for more strokes

				if (pane_content == 3) {
					if (mega_graph_result_.parser_status_ == 0) {
						is_waiting_for_letter_part = false;

						if (mPath_list != null && !mPath_list.isEmpty()) {
							List<Path> path_list_redraw = new LinkedList<Path>();
							synchronized (path_sync_obj) {
								if (mCanvas != null) {
									mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								}

								mPath_list.clear();

								if (extra_mPath_list != null && !extra_mPath_list.isEmpty())
									for (Iterator<Path> iter = extra_mPath_list
											.iterator(); iter.hasNext();) {
										path_list_redraw.add(iter.next());
									}

								mPaint.setColor(strokes_old_color);

								if (!path_list_redraw.isEmpty()) {
									for (Iterator<Path> iter = path_list_redraw
											.iterator(); iter.hasNext();) {

										mCanvas.drawPath(iter.next(), mPaint);
									}

									postInvalidate();
								}
							}
						}
					}
					else if (mega_graph_result_.parser_status_ == 1) {
						is_waiting_for_letter_part = true;
						if (mega_graph_result_.kill_all_strokes_ == 0) {
							List<Path> path_list_redraw = new LinkedList<Path>();

							synchronized (path_sync_obj) {
								if (mPath_list != null && !mPath_list.isEmpty()) {
									if (mCanvas != null) {
										mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
									}

									int remove_cnt = mega_graph_result_.kill_first_n_stokes_;
									int total_strokes = mPath_list.size();

									for (int i = 0; i < remove_cnt
											&& i < total_strokes; i++)
										mPath_list.remove(0);
								}

								if (!mPath_list.isEmpty())
									for (Iterator<Path> iter = mPath_list
											.iterator(); iter.hasNext();) {

										path_list_redraw.add(iter.next());
									}

								if (!extra_mPath_list.isEmpty())
									for (Iterator<Path> iter = extra_mPath_list
											.iterator(); iter.hasNext();) {

										path_list_redraw.add(iter.next());
									}

								mPaint.setColor(strokes_old_color);

								if (!path_list_redraw.isEmpty()) {
									for (Iterator<Path> iter = path_list_redraw
											.iterator(); iter.hasNext();) {

										mCanvas.drawPath(iter.next(), mPaint);
									}

									postInvalidate();
								}
							}
						}
					}
				}
				// Only the recognized batch is cleared; strokes queued in extra_strokes stay for
				// LeaveDrawScreen.
				if (strokes != null)
					strokes.clear();	

			} catch (UnsatisfiedLinkError e) {
			}
		}
	}

	/**
	 * Fires after multigraph_max_time with no new stroke. It backs off if drawing or recognition
	 * is active, otherwise it ends the letter wait and clears the pane from the timer thread.
	 */
	class OutputMegaGraphTimerTask extends TimerTask {

		public void run() {
			timer_mg.cancel();

			long millis = SystemClock.elapsedRealtime() - startTime;

			boolean need_exit = false;

			synchronized (recognize_sync_obj) {
				if (is_handwriting || is_recognizing) {
					need_exit = true;
				} else
					is_outputing_from_mega_graph = true;
			}

			if (need_exit) {
				is_outputing_from_mega_graph = false;

				return;
			}

			is_waiting_for_letter_part = false;

			clear_structures();

			is_outputing_from_mega_graph = false;

			postInvalidate();
		}
	}

	private static boolean mScrolled = false;

	/**
	 * Reads the preferences into fields. The faded colors subtract alpha, so 0xFF0000FF becomes
	 * 0xAA0000FF and a white background becomes 0x88FFFFFF. Pen width is the slider value plus
	 * one, and the recognition delay equals multigraph_max_time. A mode string that is not a
	 * number makes parseInt throw.
	 */
	public void LoadPreferences() {
		
		multigraph_max_time = 300;
		recognition_time_delay = 300;
		

		multigraph_max_time = spref.getInt("seek_bar_timeout", 30) * 30;

		strokes_color = spref.getInt("pen_color_picker", 0xFF0000FF);
		strokes_old_color = strokes_color - 0x55000000;

		bk_color = spref.getInt("bk_color_picker", 0xFFFFFFFF);
		bk_color = bk_color - 0x77000000;

		pen_width = spref.getInt("seek_bar_pen_width", 11) + 1;

		recognition_time_delay = multigraph_max_time;

		String pane_content_string = spref.getString("pane_content_preference", "3");

		pane_content = (short) Integer.parseInt(pane_content_string);

		use_dict_suggestions = spref.getBoolean("show_suggestions_sample", true);

		// hardcode
		if (in_add_word_to_dict) {
			pane_content = 0;
			use_dict_suggestions = false;
		}
		context_ref.mPredictionOn = use_dict_suggestions;

		if (pane_content == 1 || pane_content == 2 || pane_content == 4)
			context_ref.mCandidateView.setButtonVisible(true);
		else
			context_ref.mCandidateView.setButtonVisible(false);

		context_ref.use_multyletter_autospace = spref.getBoolean("use_multyletter_autospace", true);
		
		context_ref.ReloadDictionaries();
	}

}
