/*
 * Shows the handwriting variants that a native recognition core holds for one character, and lets
 * the user mark how often each is used. The activity asks the core to fill a container with stroke
 * trajectories. It lays them out as a grid of cell views and keeps those views in a row-major
 * table. Tapping a cell sets its usage, long-pressing it opens a dialog that replays the strokes
 * from a timer, and a horizontal fling moves to the neighbouring character of the charset passed
 * in. Before the screen is left, saved or switched, the usage of every filled cell is sent back to
 * the core in cell order.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class PRCopyBookVariant extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Pixel distance, measured after scaling, below which a trajectory point is dropped because it
	 * is too close in both axes to the last kept one.
	 */
	private static final float DRAW_TOLERANCE = 4;
	/**
	 * Message code that the animation timer posts to the handler.
	 */
	private static final int REDRAWVARIANTIDENTIFIER = 1111;
	private static final String NAME = "NAME";
	/**
	 * Used both as the intent extra key read in onCreate and as the saved-state key.
	 */
	private final static String SAVE_LANGUAGE_ID = "SAVE_LANGUAGE_ID";
	private final static String SAVE_SYMB_ID = "SAVE_SYMB_ID";

	/**
	 * Thickness in pixels of the grey strips drawn between and around grid cells.
	 */
	private int separator_width = 2;
	private int hor_padding = 10;
	/**
	 * Derived in CreateVariantsLayout by rounding the variant count up to whole rows.
	 */
	private int variant_rows_cnt = 0;
	private int variant_columns_cnt = 4;
	private int minimum_pict_height = 120;
	private int minimum_pict_width = 40;
    /**
     * Side of the square replay view, set in onCreate to two thirds of the screen's shorter side.
     */
    private int MagnifiedPictDimension = 40;
	private Context this_context = this;
	float dens;
	private View VariantsView = null;
	private LinearLayout WholeVariantsView = null;
	private int lang_id = 4;
	private int lang_to_show = -1;
	/**
	 * char_to_show is the character whose variants are shown; charset_to_show is the ordered set
	 * that flings walk through, and it is empty when the extra is absent.
	 */
	private char char_to_show = 0;
	private String charset_to_show = "";
	private Paint   mPaint;
	private GestureDetector gestureScanner; 
	/**
	 * Grid cell whose trajectory the replay dialog is animating; -1 in both means no replay has
	 * started since the last leave.
	 */
	private int cur_draw_var_row_index = -1;
	private int cur_draw_var_column_index = -1;
	private VariantTrajectory cur_draw_vt = null;
	/**
	 * Runs UpdateTimeTask every 100 ms while a replay dialog is open; each long press replaces it.
	 */
	Timer my_draw_timer;
	/**
	 * Lock held by every path rebuild in the handler and Initialize and by path drawing in onDraw,
	 * so a rebuild and a draw do not interleave.
	 */
	private Object draw_sync_object = new Object();
	
	AlertDialog variantMagnifiedDialog = null;
	VariantView variantMagnifiedView = null;

	Toast languages_notify_toast;

	/**
	 * Out-parameter for the native variant request; CreateVariantsLayout replaces it with a fresh
	 * one each time.
	 */
	VariantTrajectoriesContainer vtrsc = new VariantTrajectoriesContainer();

    static {
    	// If the core library fails to load, the error is swallowed so that the class still loads.
    	try {
    		System.loadLibrary("PenReader_core");
    	}
    	catch(UnsatisfiedLinkError e) {
    		
    	}            	 
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dens = PRCopyBookVariant.this.getResources().getDisplayMetrics().density;  
        // Densities outside 0.75 to 1.5 are replaced by 1.
        if(dens < 0.75 || dens > 1.5) {
        	dens = 1; 
        }

		PenReader.InitCore(this);

		gestureScanner= new GestureDetector(this); 

		// The launching intent has to carry these extras; the charset defaults to empty, which
		// makes every fling a no-op.
		Bundle extras = getIntent().getExtras();
		lang_id = extras.getInt(SAVE_LANGUAGE_ID);
		lang_to_show = lang_id;
		char_to_show = extras.getChar(SAVE_SYMB_ID);
		charset_to_show = extras.getString(PRCopyBookLetter.SAVE_CHARSET_ID, "");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A width no larger than the height is treated as portrait. Example: a 480 px wide screen
		// gives (480 - 10 - 5 * 2) / 4 = 115 px square cells and a 320 px replay view.
		if(dm.widthPixels <= dm.heightPixels) {//vertical
			variant_columns_cnt = 4;
			minimum_pict_width = (dm.widthPixels - 5 - 5 - (variant_columns_cnt + 1) * 2)/variant_columns_cnt;
			minimum_pict_height = minimum_pict_width;
			MagnifiedPictDimension =  (dm.widthPixels * 2)/3;
		}
		else {//horizontal
			// An 800 x 480 landscape screen gives (800 - 10 - 7 * 2) / 6 = 129 px cells after
			// integer division, and (480 * 2) / 3 = 320 px for the replay view.
			variant_columns_cnt = 6;
			minimum_pict_width = (dm.widthPixels - 5 - 5 - (variant_columns_cnt + 1) * 2)/variant_columns_cnt;
			minimum_pict_height = minimum_pict_width;
			MagnifiedPictDimension =  (dm.heightPixels * 2)/3;
		}
    	WholeVariantsView = new LinearLayout(this);
    	WholeVariantsView.setOrientation(LinearLayout.VERTICAL);

		TextView tview = new TextView (this);
        tview.setTextSize(18);
        tview.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        tview.setText(R.string.copy_book_variant_description);

		WholeVariantsView.addView(tview);

    	// The grid is a separate child, so a letter change or a restore can swap it without
    	// rebuilding the title.
    	VariantsView = CreateVariantsLayout(lang_to_show, char_to_show);
    	
    	WholeVariantsView.addView(VariantsView);
    	
        setContentView(WholeVariantsView);
        
        languages_notify_toast = Toast.makeText(this, R.string.languages_notify_toast, Toast.LENGTH_SHORT);
		
    }
   
    /**
     * Builds a fixed three-stroke trajectory on a 60 x 60 unit grid: a diagonal from (30,30) to
     * (57,57), a 20-point line from (0,40) to (57,2), and a single-point stroke at (30,60).
     */
    private VariantTrajectory CreateSampleTrajectory() {
    	VariantTrajectory vt = new VariantTrajectory();
    	vt.group_ind_ = 0;
    	vt.symb_ = 'a';
    	vt.usage_ = 1;
    	vt.gab_unit_x = 60;
    	vt.gab_unit_y = 60;
    	vt.x_ = new int[3][];
    	vt.y_ = new int[3][];
    	vt.x_[0] = new int[10];
    	vt.y_[0] = new int[10];
    	vt.x_[1] = new int[20];
    	vt.y_[1] = new int[20];
    	vt.x_[2] = new int[1];
    	vt.y_[2] = new int[1];
    	for(int i = 0; i < 10; ++i) {
    		vt.x_[0][i] = i * 3 + 30;
    		vt.y_[0][i] = i * 3 + 30;
    	}
    	for(int i = 0; i < 20; ++i) {
    		vt.x_[1][i] = i * 3;
    		vt.y_[1][i] = 40 - i * 2;
    	}
    	vt.x_[2][0] = 30; vt.y_[2][0] = 60;
    	return vt;
    }

    /**
     * Asks the core for the variants of symb in the given language and returns a scroll view
     * holding a table of VariantView cells, recording each cell in variants_table. The shared
     * paint is created only on the first call and reused by every cell.
     */
    private View CreateVariantsLayout(int lang_id, char symb) {

    	if(mPaint == null) {
			mPaint = new Paint();
		   	mPaint.setAntiAlias(true);
			mPaint.setDither(true);
		   	mPaint.setColor(0xFF0000FF);
		   	mPaint.setStyle(Paint.Style.STROKE);
		   	mPaint.setStrokeJoin(Paint.Join.ROUND);
		   	mPaint.setStrokeCap(Paint.Cap.ROUND);
		   	mPaint.setStrokeWidth(6);
		}
    	vtrsc = new VariantTrajectoriesContainer();       

    	// native request for variants trajectories
    	GetVariantsTrajectories(vtrsc, symb, lang_id);
    	// CreateVariantsLayout reads vtrs right after the native call, so that call has to leave
    	// it set; its length decides the grid size.
    	int variants_cnt = vtrsc.vtrs.length;
    	ScrollView scview = new ScrollView(this_context); 

    	TableLayout tlayout = new TableLayout(this_context);
    	tlayout.setPadding(hor_padding, 5, hor_padding, 5);
    	// The row count is the variant count divided by columns, rounded up: 10 variants in 4
    	// columns give 2 rows, then 2 * 4 = 8 < 10 adds a third.
    	variant_rows_cnt = variants_cnt / variant_columns_cnt;
    	if(variant_rows_cnt * variant_columns_cnt < variants_cnt) {
    		++variant_rows_cnt;
    	}
    	// Rebuilt with each grid, so the usage collection in HandleVariantsScreenLeave sees the
    	// cells of the letter now shown.
    	variants_table = new ArrayList<View []>(variant_rows_cnt);

    	View vertical_separator_first = new View(this_context);
        TableLayout.LayoutParams tlp_separator_first = new TableLayout.LayoutParams(); 
        tlp_separator_first.height = separator_width;
        tlp_separator_first.weight = 0;
        vertical_separator_first.setLayoutParams(tlp_separator_first);
        vertical_separator_first.setBackgroundColor(0xFF909090);
        // Top strip of the table; each row then adds a strip below itself.
        tlayout.addView(vertical_separator_first);

    	for(int ri = 0; ri < variant_rows_cnt; ++ri) {
        	TableRow tr = new TableRow(this_context);
        	TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(); 
        	tlp.weight = 1;
        	tr.setLayoutParams(tlp);
        	tr.setMinimumHeight(minimum_pict_height);
	        View horizontal_separator_first = new View(this_context);
	        TableRow.LayoutParams trlp_separator_first = new TableRow.LayoutParams(); 
	        trlp_separator_first.width = separator_width;
	        trlp_separator_first.height = TableRow.LayoutParams.MATCH_PARENT;
	        horizontal_separator_first.setLayoutParams(trlp_separator_first);
	        horizontal_separator_first.setBackgroundColor(0xFF909090);
	        tr.addView(horizontal_separator_first);

	        // Indexed as [row][column], so a cell's row_index_ and column_index_ locate it again.
	        View[] variants_table_row = new View[variant_columns_cnt];
	        variants_table.add(variants_table_row);
			
		    for(int ci = 0; ci < variant_columns_cnt; ++ci) {

	        	TableRow.LayoutParams trlp = new TableRow.LayoutParams(); 
	    		// Row-major index into vtrs: in a 4-column grid, row 1 column 2 holds variant 6.
	    		int var_ind = ri * variant_columns_cnt + ci; 
		        VariantView vv;  
	        	// Cells past the last variant get a null trajectory, so they stay blank
	        	// placeholders with symb_ 0 and taps open no menu.
	        	if(var_ind < variants_cnt) {        		
	        		VariantTrajectory vt = vtrsc.vtrs[var_ind];
	        		vv = new VariantView(this_context, vt, ri, ci); 
	        	}
	        	else {
	        		vv = new VariantView(this_context, null, ri, ci); 
	        	}
	        	variants_table_row[ci] = vv;
		        trlp.weight = 1;
		        trlp.width = TableRow.LayoutParams.MATCH_PARENT;
		        trlp.height = TableRow.LayoutParams.MATCH_PARENT;
		        vv.setLayoutParams(trlp);
		        vv.setMinimumWidth(minimum_pict_width);
	        	tr.addView(vv);
	        	// adding horizontal separator
				View horizontal_separator = new View(this_context);
				TableRow.LayoutParams trlp_separator = new TableRow.LayoutParams();
				trlp_separator.width = separator_width;
				trlp_separator.height = TableRow.LayoutParams.MATCH_PARENT;
				horizontal_separator.setLayoutParams(trlp_separator);
				horizontal_separator.setBackgroundColor(0xFF909090);
				tr.addView(horizontal_separator);
		    }
		    tlayout.addView(tr);
		    // adding vertical separator
		    View vertical_separator = new View (this_context);
            TableLayout.LayoutParams tlp_separator = new TableLayout.LayoutParams(); 
            tlp_separator.height = separator_width;
            tlp_separator.weight = 0;
            vertical_separator.setLayoutParams(tlp_separator);
            vertical_separator.setBackgroundColor(0xFF909090);
            tlayout.addView(vertical_separator);
		}
    	  	
        tlayout.setId(android.R.id.widget_frame);
    	scview.addView(tlayout);
    	
    	return scview;
    }
    
    // stops the animation and passes the usage of every shown variant to the core
    private void HandleVariantsScreenLeave() {
    	
    	// The replay dialog is dismissed here only when a timer exists, that is, after at least
    	// one long press.
    	if(my_draw_timer != null) {
			my_draw_timer.cancel();
	    	if(variantMagnifiedDialog != null && variantMagnifiedDialog.isShowing() == true) {
	    		variantMagnifiedDialog.dismiss();
	    		variantMagnifiedDialog = null;
	    	}    	
	    }		
		cur_draw_var_column_index = -1;
		cur_draw_var_row_index = -1;
		
    	// Before the first grid is built there is no table and nothing to report.
    	if(variants_table == null) {
    		return;
    	}
		// The first pass counts cells that hold a variant; placeholders and variants without
		// coordinates have symb_ 0 and are skipped.
		int groups_cnt = 0;
		byte groups_usage[] = new byte[groups_cnt];
        for(int ri = 0; ri < variant_rows_cnt; ++ri) {
	        View var_row[] = variants_table.get(ri);
		    for(int ci = 0; ci < variant_columns_cnt; ++ci) {
		        VariantView vv = (VariantView)var_row[ci]; 
		        if(vv.symb_ != 0) 
		        	groups_cnt ++;
		    }
		}
        // The second pass fills usage in the same row-major order, so the n-th byte belongs to the
        // n-th counted cell. For example, 10 variants in a 4-column grid give 10 bytes, and the
        // two placeholder cells of row 2 are skipped.
        groups_usage = new byte[groups_cnt];
        int group_index = 0;
        for(int ri = 0; ri < variant_rows_cnt; ++ri) {
	        View var_row[] = variants_table.get(ri);
		    for(int ci = 0; ci < variant_columns_cnt && group_index < groups_cnt; ++ci) {
		        VariantView vv = (VariantView)var_row[ci]; 
		        if(vv.symb_ != 0) {
		        	// Usage codes are 0 for often, 1 for rarely and 2 for never, as set by the
		        	// usage menu; untouched cells keep the value the trajectory carried.
		        	groups_usage[group_index] = (byte)vv.usage_;
		        	group_index ++;
		        }
		    }
		}
        // Reports for the character and language currently shown, so this has to run before
        // char_to_show changes.
        SetVariantsUsage(groups_usage, char_to_show, lang_to_show);
    	
    }
    
	public native int GetVariantsTrajectories(VariantTrajectoriesContainer vtrsc, char symb, int lang_id);
	/**
	 * Receives one usage byte per cell with a non-zero symb_, in cell order.
	 */
	public native int SetVariantsUsage(byte groups_usage[], char symb, int lang_id);

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back or Home reports usage before the default key handling runs.
		if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
			HandleVariantsScreenLeave();
		}
		return super.onKeyDown(keyCode, event);
	}
  	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Reporting first sends usage changes to the core before the state is saved; only the
		// language and character are stored, not the charset.
		HandleVariantsScreenLeave();

		savedInstanceState.putInt(SAVE_LANGUAGE_ID, lang_id);
		savedInstanceState.putChar(SAVE_SYMB_ID, char_to_show);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The grid built in onCreate belongs to the intent's character, so it is swapped for one
		// built from the restored character, with usage taken from the core again.
		lang_id = savedInstanceState.getInt(SAVE_LANGUAGE_ID);
		char_to_show = savedInstanceState.getChar(SAVE_SYMB_ID);
		lang_to_show = lang_id;

		WholeVariantsView.removeView(VariantsView);
		VariantsView = CreateVariantsLayout(lang_to_show, char_to_show);
		WholeVariantsView.addView(VariantsView);
		setContentView(WholeVariantsView);

	}
    
    /**
     * Out-parameter object whose vtrs array the native call fills.
     */
    public class VariantTrajectoriesContainer {
    	public VariantTrajectory[] vtrs = null; 
    }
    
    
    /**
     * One View array per grid row, each holding variant_columns_cnt VariantView cells.
     * CreateVariantsLayout sets it, and HandleVariantsScreenLeave and the long-press handler read
     * it.
     */
    private List<View []> variants_table;  
    
       
	/**
	 * Runs on the timer's own thread and only posts a message, so the path rebuild and redraw
	 * happen in the handler.
	 */
	class UpdateTimeTask extends java.util.TimerTask
	{
	   @Override
	   public void run() {
		
	      Message msg = new Message();
	      msg.what = REDRAWVARIANTIDENTIFIER;
	      PRVariantHandler.sendMessage(msg);
	   }
	}

	/**
	 * Created in a field initializer on the main thread, so its messages run on the main thread's
	 * looper.
	 */
	public Handler  PRVariantHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {					
			case REDRAWVARIANTIDENTIFIER:
				
				if(PRCopyBookVariant.this.variantMagnifiedView != null) {
					synchronized(PRCopyBookVariant.this.draw_sync_object) {

						// A false result means the last stroke has finished, so the cursor returns
						// to stroke 0, point 1 and the replay loops until the timer is cancelled.
						if(PRCopyBookVariant.this.variantMagnifiedView.fill_pathes(false) == false) {
							PRCopyBookVariant.this.variantMagnifiedView.cur_point_to_draw = 1;
							PRCopyBookVariant.this.variantMagnifiedView.cur_stroke_to_draw = 0;									
						}
						// Schedules onDraw, which reads the new paths under the same lock.
						PRCopyBookVariant.this.variantMagnifiedView.postInvalidate();
					}
				}				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
    
	@Override
	public boolean onTouchEvent(MotionEvent me) 
	{ 
		// Touches not consumed by the cells go to the gesture detector, which reports flings
		// below.
		return gestureScanner.onTouchEvent(me); 
	} 

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling counts only when the horizontal speed exceeds 300 px/s and is more than twice
		// the vertical speed. With velocityX 500 and velocityY 200 it moves on (500 > 400); with
		// velocityY 300 it does not (500 < 600). A rightward fling shows the next letter and a
		// leftward one the previous.
		if(velocityX > 300 && Math.abs(velocityX) > Math.abs(velocityY) * 2) {
			onShowNextLetter(true);
		}
		else if(velocityX < -300 && Math.abs(velocityX) > Math.abs(velocityY) * 2) {
			onShowNextLetter(false);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// shows the next or previous letter of the charset the letters screen handed on, after passing
	// the usage of the one shown to the core
	private void onShowNextLetter(boolean next) {
		// indexOf gives -1 for a character not in the charset, so a forward fling then shows the
		// first character (-1 + 1 = 0), while a backward one gets -2 and stops. An empty charset
		// rejects every index.
		int symb_ind = charset_to_show.indexOf(char_to_show) + (next ? 1 : -1);
		if(symb_ind < 0 || symb_ind >= charset_to_show.length()) {
			return;
		}
		// Usage for the outgoing letter is reported before char_to_show changes.
		HandleVariantsScreenLeave();
		char_to_show = charset_to_show.charAt(symb_ind);
		// Only the grid is swapped; the container is already the content view.
		WholeVariantsView.removeView(VariantsView);
		VariantsView = CreateVariantsLayout(lang_to_show, char_to_show);
		WholeVariantsView.addView(VariantsView);
	}
    
	
    /**
     * Serves as a grid cell or the replay view: it draws a trajectory scaled to its own size over
     * two dashed guide lines and marks its usage with red lines.
     */
    private class VariantView extends View {
    	/**
    	 * 0 marks a placeholder without a variant.
    	 */
    	public char symb_ = 0;
    	public int lang_id_ = 0;
    	public boolean press_status_ = false;
    	public int group_ind_ = -1;
    	/**
    	 * 0 means often, 1 rarely, 2 never; the value stays -1 when no trajectory is assigned.
    	 */
    	public int usage_ = -1;
    	public int column_index_ = -1;
    	public int row_index_ = -1;
    	private Path mPathes[] = null;
    	public VariantTrajectory vt_ = null;
    	public Context ctx = null;
    	private AlertDialog mOptionsDialog;
    	boolean initialized = false;
    	/**
    	 * The four border edges as start and end pairs inset by 3 px: 16 floats for four lines.
    	 */
    	private float points_rect[] = new float[16];	
    	/**
    	 * Replay cursor giving the stroke being drawn and the last point index shown in it; -1 in
    	 * grid cells, whose paths are built in full.
    	 */
    	int cur_stroke_to_draw = -1;
    	int cur_point_to_draw = -1;

		public VariantView(Context context, VariantTrajectory vt, int row_ind, int col_ind) {

    		super(context);
    		ctx = context;
    		this.requestLayout();
    		row_index_ = row_ind;
    		column_index_ = col_ind;
    		// A trajectory missing either coordinate array leaves the cell as a placeholder.
    		if(vt != null && vt.x_ != null && vt.y_ != null) {
    			vt_ = vt;

            	symb_ = vt.symb_;
            	
				group_ind_ = vt.group_ind_;
            	
            	usage_ = vt.usage_;
    		}


    		setOnLongClickListener(new View.OnLongClickListener() {
    		    public boolean onLongClick(View v) {

    		    	// A long press while a replay runs first stops the old timer and closes its
    		    	// dialog.
    		    	if(PRCopyBookVariant.this.my_draw_timer != null && PRCopyBookVariant.this.cur_draw_var_row_index >= 0 && PRCopyBookVariant.this.cur_draw_var_column_index >= 0) {
    		    		PRCopyBookVariant.this.my_draw_timer.cancel();
        		        View var_row[] = variants_table.get(PRCopyBookVariant.this.cur_draw_var_row_index);
        		        VariantView vv = (VariantView)var_row[PRCopyBookVariant.this.cur_draw_var_column_index]; 
        		        synchronized(PRCopyBookVariant.this.draw_sync_object) {
        		        }
        		    	if(PRCopyBookVariant.this.variantMagnifiedDialog != null && PRCopyBookVariant.this.variantMagnifiedDialog.isShowing() == true) {
        		    		PRCopyBookVariant.this.variantMagnifiedDialog.dismiss();
        		    		PRCopyBookVariant.this.variantMagnifiedDialog = null;
        		    	}
    		    	}
					// A daemon timer that fires at once and then every 100 ms. Although it starts
					// before the dialog exists, its messages run on the main thread only after
					// this listener returns, and by then variantMagnifiedView is set.
					PRCopyBookVariant.this.my_draw_timer = new Timer(true);
					PRCopyBookVariant.this.my_draw_timer.schedule(new UpdateTimeTask(), 0, 100);				
    		    	
    		    	PRCopyBookVariant.this.cur_draw_var_row_index = row_index_;
    		    	PRCopyBookVariant.this.cur_draw_var_column_index = column_index_;
    		    	PRCopyBookVariant.this.cur_draw_vt = vt_;

					AlertDialog.Builder builder = new AlertDialog.Builder(PRCopyBookVariant.this.this_context);
					builder.setIcon(R.drawable.icon);
   					VariantView clicked_view = (VariantView)v;
   					// A separate view copies the clicked cell's trajectory and position, so moving
   					// the replay cursor never changes the grid cell.
   					PRCopyBookVariant.this.variantMagnifiedView = new VariantView(clicked_view.ctx, clicked_view.vt_, clicked_view.row_index_, clicked_view.column_index_);
   					PRCopyBookVariant.this.variantMagnifiedView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the replay closes it and stops and drops the timer.
							PRCopyBookVariant.this.variantMagnifiedDialog.dismiss();
							if(PRCopyBookVariant.this.my_draw_timer != null) {
								PRCopyBookVariant.this.my_draw_timer.cancel();
								PRCopyBookVariant.this.my_draw_timer = null;
							}
							PRCopyBookVariant.this.variantMagnifiedDialog = null;
						}
					});
					LinearLayout llayout = new LinearLayout(PRCopyBookVariant.this.this_context);
					llayout.setOrientation(LinearLayout.VERTICAL);

					// On the replay view the click listener above replaces the usage menu, and
					// with the long-press listener removed a press on it starts no further replay.
					PRCopyBookVariant.this.variantMagnifiedView.setOnLongClickListener(null);
					// The replay starts at stroke 0, showing points up to index 1.
					PRCopyBookVariant.this.variantMagnifiedView.cur_point_to_draw = 1;
					PRCopyBookVariant.this.variantMagnifiedView.cur_stroke_to_draw = 0;
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(PRCopyBookVariant.this.MagnifiedPictDimension, PRCopyBookVariant.this.MagnifiedPictDimension);
					lparams.gravity = Gravity.CENTER_HORIZONTAL;
					PRCopyBookVariant.this.variantMagnifiedView.setLayoutParams(lparams);
					llayout.addView(PRCopyBookVariant.this.variantMagnifiedView);
					builder.setView(llayout);
					PRCopyBookVariant.this.variantMagnifiedDialog = builder.create();
					// Touching outside or back closes the dialog without the click above, so the
					// animation stops here too.
					PRCopyBookVariant.this.variantMagnifiedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if(PRCopyBookVariant.this.my_draw_timer != null) {
								PRCopyBookVariant.this.my_draw_timer.cancel();
								PRCopyBookVariant.this.my_draw_timer = null;
							}
						}
					});
					PRCopyBookVariant.this.variantMagnifiedDialog.show();
					PRCopyBookVariant.this.variantMagnifiedDialog.setCanceledOnTouchOutside(true);
        		    // Returning true consumes the long press, so the click listener does not also
        		    // open the usage menu.
        		    return true;
        		}
        	});    			
    		
    		setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				showUsageMenu();
    			}
    		});
    	}
    	
        // builds the stroke paths; unless fill_all is set, only up to the current stroke and point
        public boolean fill_pathes(boolean fill_all) {
        	// A placeholder has no paths; the handler reads false as the end of a replay and
        	// resets the cursor.
        	if(vt_ == null) {
        		return false;
        	}

			// Scale factors map trajectory units to view pixels: with a 60-unit grid and a 120 px
			// view the factor is 2, so x 30 becomes 60 px. Units of 0 or below leave coordinates
			// as pixels.
			float resize_coefficient_x = 1;
			if(vt_.gab_unit_x > 0) {
				resize_coefficient_x = ((float)getWidth()) / vt_.gab_unit_x;
			}

			float resize_coefficient_y = 1;
			if(vt_.gab_unit_y > 0) {
				resize_coefficient_y = ((float)getHeight()) / vt_.gab_unit_y;
			}

        	// Mismatched x and y arrays are cut to the shorter length.
        	int strokes_cnt = Math.min(vt_.x_.length, vt_.y_.length);

        	if(fill_all == false) {
	        	strokes_cnt = Math.min(strokes_cnt, this.cur_stroke_to_draw + 1);
        	}

			mPathes = new  Path[strokes_cnt];

			for(int str_ind = 0; str_ind < strokes_cnt && (fill_all == true || str_ind <= this.cur_stroke_to_draw); ++ str_ind) {
				mPathes[str_ind] = new Path();
				float mX = 0, mY = 0;
				int point_cnt = Math.min(vt_.x_[str_ind].length, vt_.y_[str_ind].length);
				if(point_cnt > 0) {
					mX = vt_.x_[str_ind][0] * resize_coefficient_x;
					mY = vt_.y_[str_ind][0] * resize_coefficient_y;
					mPathes[str_ind].moveTo(mX, mY);
				}
				// A one-point stroke gets a 1-pixel line so that it shows as a dot.
				if(point_cnt == 1) {
					mPathes[str_ind].lineTo(mX + 1, mY + 1);
				}
				// Points between the first and last are smoothed: each curve uses the previous
				// kept point as control and ends halfway to the new point. During a partial build
				// the current stroke stops at cur_point_to_draw.
				for (int point_ind = 1; point_ind + 1 < point_cnt && (fill_all == true || str_ind != this.cur_stroke_to_draw ||point_ind <= this.cur_point_to_draw); ++point_ind) {
					float x_val = vt_.x_[str_ind][point_ind] * resize_coefficient_x;
					float y_val = vt_.y_[str_ind][point_ind] * resize_coefficient_y;
					// Dropped points do not move the last kept point, so slow drifts still add up
					// until they pass the tolerance.
					if(Math.abs(x_val - mX) < DRAW_TOLERANCE && Math.abs(y_val - mY) < DRAW_TOLERANCE) {
						continue;
					}
			        mPathes[str_ind].quadTo(mX, mY, (x_val+ mX)/2, (y_val + mY)/2);
					mX = x_val;
					mY = y_val;
				}
				// The last point is joined by a straight line; in partial builds this happens only
				// once the cursor has reached it or the stroke is already finished.
				if(point_cnt > 1  && (fill_all == true || str_ind < this.cur_stroke_to_draw ||point_cnt - 1 <= this.cur_point_to_draw)) {
					mPathes[str_ind].lineTo(vt_.x_[str_ind][point_cnt - 1] * resize_coefficient_x, vt_.y_[str_ind][point_cnt - 1] * resize_coefficient_y);
				}
				// When only part of the path is built, the current stroke moves the point cursor 10
				// points at a time.
				// When the current stroke's last point is reached, drawing moves to point 1 of the
				// next stroke. False is returned after the last stroke, and the handler takes that
				// as the signal to restart at stroke 0.
				if(fill_all == false && str_ind == this.cur_stroke_to_draw) {
					if(this.cur_point_to_draw < point_cnt - 1) {
						// On a 20-point stroke the cursor goes 1, 11, 21; the call that sees 21
						// draws the whole stroke and then moves the cursor to point 1 of the next
						// stroke.
						this.cur_point_to_draw += 10;
					}
					else {
						if(str_ind == this.cur_stroke_to_draw) {
							this.cur_point_to_draw = 1;
							int total_strokes = Math.min(vt_.x_.length, vt_.y_.length);
							if(this.cur_stroke_to_draw >= total_strokes - 1)
								return false;
							// strokes_cnt was fixed before this increment, so the loop ends here
							// and the new stroke is first built on the next call.
							this.cur_stroke_to_draw++;
						}
					}
				}
			}
        	return true;
        }
    	
    	/**
    	 * Runs once, from the first onDraw, when the view has its size, so the full build scales
    	 * to real dimensions; on the replay view later partial builds from the handler replace
    	 * these paths.
    	 */
    	public void Initialize() {
    		points_rect[0] = 3; points_rect[1] = 3; 
    		points_rect[2] = getWidth() - 3; points_rect[3] = 3; 
    		points_rect[4] = getWidth() - 3; points_rect[5] = 3; 
    		points_rect[6] = getWidth() - 3; points_rect[7] = getHeight() - 3; 
    		points_rect[8] = getWidth() - 3; points_rect[9] = getHeight() - 3; 
    		points_rect[10] = 3; points_rect[11] = getHeight() - 3; 
    		points_rect[12] = 3; points_rect[13] = getHeight() - 3; 
    		points_rect[14] = 3; points_rect[15] = 3; 
    		
			synchronized(PRCopyBookVariant.this.draw_sync_object) {
				fill_pathes(true);
			}
    		
        	 initialized = true;
    	}
    	

    	/**
    	 * Placeholders get no menu. The item position is the usage code, and the new value lives
    	 * only in this view until HandleVariantsScreenLeave sends it to the core.
    	 */
    	private void showUsageMenu() {
    		if(symb_ == 0) {
    			return;
    		}
    		    

	    	AlertDialog.Builder builder = new AlertDialog.Builder(PRCopyBookVariant.this.this_context);
	    	builder.setCancelable(true);
			builder.setNegativeButton(android.R.string.cancel, null);
			CharSequence often_name = getString(R.string.use_often);
			CharSequence rarely_name = getString(R.string.use_rarely);
			CharSequence never_name = getString(R.string.use_never);
			builder.setItems(new CharSequence[] { often_name, rarely_name, never_name },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							dialog.dismiss();
							switch (position) {
							case 0:
								usage_ = 0;
								invalidate();
								break;

							case 1:
								usage_ = 1;
								invalidate();
								break;

							case 2:
								usage_ = 2;
								invalidate();
								break;
							}
						}
					});
			builder.setTitle(getResources().getString(R.string.use_frequency_name));
	        
	        builder.setIcon(R.drawable.icon);
        	mOptionsDialog = builder.create();
    		 
           	// Attaches the dialog to this view's window token as an attached application dialog.
           	WindowManager.LayoutParams lp = mOptionsDialog.getWindow().getAttributes();
           	lp.token = this.getWindowToken();
           	lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        	mOptionsDialog.getWindow().setAttributes(lp);
           	mOptionsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        	mOptionsDialog.show();
        	
    	}
    	
    	@Override
	    public void onDraw(Canvas canvas) {
    		super.onDraw(canvas);
    		canvas.drawColor(0xFFFFFFFF);
		    
    		if(initialized == false) {
    			Initialize();
    		}

    		// The paint is shared by all cells, so each draw sets every attribute it needs. Grey
    		// dashed guide lines go at one and two thirds of the height (40 and 80 px in a 120 px
    		// cell), then blue solid strokes.
    		mPaint.setColor(0xFF909090);		   
    		mPaint.setStrokeWidth(1);		   
    		mPaint.setPathEffect(new DashPathEffect(new float[] {10, 10}, 0));
    		canvas.drawLine(0, this.getHeight()/3, this.getWidth(), getHeight()/3, mPaint);
    		canvas.drawLine(0, this.getHeight() * 2/3, this.getWidth(), getHeight() * 2/3, mPaint);

			mPaint.setColor(0xFF0000FF);
			mPaint.setStrokeWidth(6);
			mPaint.setPathEffect(null);

        	if(mPathes != null) {
        		synchronized(PRCopyBookVariant.this.draw_sync_object) {
        			
        			int str_cnt = mPathes.length;
        			for(int str_ind = 0; str_ind < str_cnt; ++str_ind) {
		    			canvas.drawPath(mPathes[str_ind], mPaint);
    				}
        		}
        	}
    		
			// The usage marks reuse the 6 px width set for the strokes.
			mPaint.setColor(0xFFFF0000);

    		// one diagonal for rarely used variants, a cross for never used ones
    		if(symb_ != 0 && (usage_ == 1 || usage_ == 2)) {
    			if(usage_ == 1 || usage_ == 2) {
        			canvas.drawLine(0, 0, this.getWidth(), this.getHeight(), mPaint);
    			}
    			if(usage_ == 2) {
        			canvas.drawLine(this.getWidth(), 0, 0, this.getHeight(), mPaint);
    			}
    		}
    	}   	
    }
    
}
