/*
 * Lets the user pick one character of a recognizer language and opens the copy-book variants
 * screen for it. onCreate fills array_symbs through the native crGetCharset call. Macro and dialer
 * languages then get a list of symbol names, while other languages get a heading, a search field
 * and a letter grid. CreateLettersLayout builds the grid and also resets letters_table and
 * rows_cnt, which the touch and key listeners read to find the chosen cell. A list click, a tap,
 * or the D-pad centre key stores lang_to_show and char_to_show and posts CHANGE_TO_VARIANTS_VIEW,
 * and CopyBookMessageHandler then starts PRCopyBookVariant with those values and the full charset.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PRCopyBookLetter extends Activity {

	/**
	 * Key for the language id, used both in the saved-instance bundle and in the intent extras
	 * that start this screen and PRCopyBookVariant.
	 */
	public static final String SAVE_LANGUAGE_ID = "SAVE_LANGUAGE_ID";
	/**
	 * Key under which the search text is kept across recreation.
	 */
	private static      final String SAVE_SEARCH_TEXT_ID = "SAVE_SEARCH_TEXT_ID";
    /**
     * Extra keys for the chosen symbol and for the whole charset string passed to
     * PRCopyBookVariant.
     */
    public static final String SAVE_SYMB_ID = "SAVE_SYMB_ID";
    public static final String SAVE_CHARSET_ID = "SAVE_CHARSET_ID";
	
	private Paint 		mPaint;

	private static final float DRAW_TOLERANCE = 4;
	/**
	 * Thickness in pixels of the gray separator lines; the touch hit test adds one of these per
	 * row boundary, so both places depend on this value.
	 */
	private                   int separator_width = 2;
    /**
     * Left and right padding of the letters table; the touch hit test adds it to each cell's left
     * edge.
     */
    private                   int hor_padding = 10;
    /**
     * Number of grid rows, recomputed by each CreateLettersLayout call and read by both listeners
     * as their loop bound.
     */
    private                  int rows_cnt  = 0;
    /**
     * Cells per row; onCreate sets 4 for portrait or square windows and 6 for landscape.
     */
    private                  int columns_cnt = 4;
    /**
     * Minimum cell size in pixels; onCreate replaces both values with a width derived from the
     * screen, so the cells are square.
     */
    private 				  int minimum_pict_height = 120;
    private 				  int minimum_pict_width = 40;
    private                  Context this_context = this;

    // Builds a scrollable grid of letters separated by thin gray lines
    private View CreateLettersLayout(int lang_id, char[]symbs, int symbs_cnt) {
        // Fills rows of columns_cnt cells from the first symbs_cnt entries of symbs. With
        // symbs_cnt 0, no rows are built and only the top separator is added.
        ScrollView scview = new ScrollView(this);
        TableLayout tlayout = new TableLayout(this);
        tlayout.setPadding(hor_padding, 5, hor_padding, 5);
        // Rows are symbs_cnt divided by columns_cnt, rounded up: 26 letters in 4 columns give 6
        // full rows covering 24, so one more row is added for the last 2.
        rows_cnt  = symbs_cnt/columns_cnt;
        if (rows_cnt*columns_cnt < symbs_cnt)
            rows_cnt++;
        // Replaced rather than cleared, so the listeners only see the cells of the grid just
        // built; rows are added in order, so letters_table.get(ri) is row ri.
        letters_table = new ArrayList<View[]>(rows_cnt);
        // A horizontal line above the first row; each row is followed by another one, so the table
        // alternates line, row, line.
        View vertical_separator_first = new View(this);
        TableLayout.LayoutParams tlp_separator_first = new TableLayout.LayoutParams();
        tlp_separator_first.height = separator_width;
        vertical_separator_first.setLayoutParams(tlp_separator_first);
        vertical_separator_first.setBackgroundColor(0xFF909090);
        tlayout.addView(vertical_separator_first);

        for (int ri = 0; ri < rows_cnt; ri++) {
            TableRow tr = new TableRow(this);
            TableLayout.LayoutParams tlp = new TableLayout.LayoutParams();
            tlp.weight = 1;
            tr.setLayoutParams(tlp);
            tr.setMinimumHeight(minimum_pict_height);

            // Each row starts with a vertical line and every cell is followed by one, giving
            // columns_cnt + 1 lines per row.
            View horizontal_separator_first = new View(this);
            TableRow.LayoutParams trlp_separator_first = new TableRow.LayoutParams();
            trlp_separator_first.width = separator_width;
            // The separator spans the full row height.
            trlp_separator_first.height = TableRow.LayoutParams.MATCH_PARENT;
            horizontal_separator_first.setLayoutParams(trlp_separator_first);
            horizontal_separator_first.setBackgroundColor(0xFF909090);
            tr.addView(horizontal_separator_first);

            View[] letters_table_row = new View[columns_cnt];
            letters_table.add(letters_table_row);
            for (int ci = 0; ci < columns_cnt; ci++) {
                SymbView sv;

                TableRow.LayoutParams trlp = new TableRow.LayoutParams();

                // Cells are filled row by row: with 4 columns, index 9 lands in row 2, column 1.
                int symb_ind = columns_cnt * ri + ci;
                if (symb_ind < symbs_cnt) {
                    String ch_str = String.valueOf(symbs[symb_ind]);
                    // The cell keeps its symbol and language, so a tap or key press can report
                    // them without indexing symbs again.
                    sv = new SymbView(this, ch_str.charAt(0), lang_id);
                    sv.setText(ch_str);
                }
                else
                {
                    // empty cell to fill the last row
                    sv = new SymbView(this);
                    // This filler cell keeps symb_ at 0, which both listeners treat as not
                    // selectable.
                    sv.setText("");
                }
                letters_table_row[ci] = sv;

                // Equal weights share the row width evenly among the cells.
                trlp.weight = 1;
                trlp.width = TableRow.LayoutParams.MATCH_PARENT;
                trlp.height = TableRow.LayoutParams.MATCH_PARENT;

                sv.setLayoutParams(trlp);

                sv.setGravity(Gravity.CENTER);
                sv.setBackgroundColor(Color.WHITE);
                sv.setMinimumWidth(minimum_pict_width);
                tr.addView(sv);

                View horizontal_separator = new View(this);
                TableRow.LayoutParams trlp_separator = new TableRow.LayoutParams();
                trlp_separator.width = separator_width;
                trlp_separator.height = TableRow.LayoutParams.MATCH_PARENT;
                horizontal_separator.setLayoutParams(trlp_separator);
                horizontal_separator.setBackgroundColor(0xFF909090);
                tr.addView(horizontal_separator);
            }
            tlayout.addView(tr);

            View vertical_separator = new View(this);
            TableLayout.LayoutParams tlp_separator = new TableLayout.LayoutParams();
            tlp_separator.height = separator_width;
            vertical_separator.setLayoutParams(tlp_separator);
            vertical_separator.setBackgroundColor(0xFF909090);
            tlayout.addView(vertical_separator);
        }
        tlayout.setId(android.R.id.widget_frame);
        // The touch listener sits on the table, so touch coordinates are relative to the table
        // including its padding, which the hit test relies on; key events go to the scroll view
        // instead.
        tlayout.setOnTouchListener(letters_touch_listener);
        scview.setOnKeyListener(letters_key_listener);
        scview.addView(tlayout);
        scview.setId(android.R.id.widget_frame);
        return scview;
    }

	/**
	 * Language whose charset is shown; the initial 4 is replaced in onCreate from the intent and
	 * in onRestoreInstanceState from the bundle.
	 */
	private int lang_id = 4;
    /**
     * Value returned by crGetCharset; only the first charset_size entries of array_symbs are read.
     */
    private int charset_size = 0;

    /**
     * Message code that CopyBookMessageHandler answers by opening the variants screen.
     */
    private static final int CHANGE_TO_VARIANTS_VIEW   = 1111;

    /**
     * Map key shared by the list items and the SimpleAdapter's from-array.
     */
    private static final String NAME = "NAME";
    private static final int SEARCH_LETTERS_MENU_ID      = Menu.FIRST;

    float dens;

    Typeface sTypeFace;

	/**
	 * Vertical container holding either the symbol-name list, or the heading, search field and
	 * grid; later rebuilds swap only LettersTableView inside it.
	 */
	private LinearLayout LettersView = null;
    /**
     * Grid currently shown; it stays null until the first grid is built, and
     * ObservedEditText.onTextChanged does nothing until then.
     */
    private View LettersTableView = null;

	/**
	 * Buffer that crGetCharset fills with the language's characters.
	 */
	private char[] array_symbs;

	/**
	 * Cell views indexed by row, then column, shared by CreateLettersLayout and both listeners.
	 */
	private List<View[]> letters_table;

	Toast languages_notify_toast;

	static {
	    // crGetCharset is bound to this library; catching the Error keeps a load failure from
	    // leaving the class in a failed initialization state.
	    try {
            System.loadLibrary("PenReader_core");
	    } catch (UnsatisfiedLinkError ule) {
      	}
	} 

	/**
	 * Its return value is used as the number of valid entries written to out; every call here
	 * passes 1 as what.
	 */
	public native int  crGetCharset(int what, int lang, char[] out);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Densities outside 0.75 to 1.5 are replaced by 1.0, so dens always ends up within that
        // range.
        dens = this.getResources().getDisplayMetrics().density;
        if(dens < 0.75 || dens > 1.5) {
            dens = 1.0f;
        }

		// Loaded once and shared by the letter cells and the search field.
		sTypeFace = Typeface.createFromAsset(this_context.getAssets(), "DroidSans.ttf");

		PenReader.InitCore(this);

   		// The starting intent must carry an extras bundle; getInt yields 0 if the language key is
   		// absent.
   		lang_id = getIntent().getExtras().getInt(PRCopyBookLetter.SAVE_LANGUAGE_ID);

        LettersView = new LinearLayout(this);
        LettersView.setOrientation(LinearLayout.VERTICAL);

	    array_symbs = new char[256];
	    // The macro and dialer languages get a list of named symbols instead of the letter grid.
	    // Restore and search only rebuild the grid for other languages.
	    if ((lang_id == PenReader.crmLanguage.crmLanguageMacro.get_value()) || (lang_id == PenReader.crmLanguage.crmLanguageDialer.get_value()))
        {
            // Symbol-only charsets are shown as a list of symbol names
            String[]				symb_not_symb_names;
            // Names and code values are parallel arrays: the name at an index labels the character
            // whose value is at the same index.
            symb_not_symb_names = getResources().getStringArray(R.array.symbol_not_symbol_names);
            int[] symb_not_symb_values = getResources().getIntArray(R.array.symbol_not_symbol_values);
            int symb_not_symb_cnt = symb_not_symb_values.length;

            // Each charset entry becomes one list row, in charset order.
            charset_size = crGetCharset(1, lang_id, array_symbs);

            ArrayList<HashMap<String, String>> list;
            list = new ArrayList<HashMap<String, String>>();
            // The adapter is handed the same list object that the loop below fills, and
            // notifyDataSetChanged follows the filling.
            SimpleAdapter adapter =
                    new SimpleAdapter(this,
                            list,
                            android.R.layout.simple_list_item_1,
                            new String[]{NAME},
                            new int[]{android.R.id.text1}
            );
            ListView lview = new ListView(this);

            // Maps a list position to the character it names; a character with no matching name
            // gets an empty label and keeps the value 0 here.
            final char[] symb_from_charset_values = new char[charset_size];
            for (int word_ind = 0; word_ind<charset_size; word_ind++)
            {
                HashMap<String, String> item = new HashMap<String, String>();
                String symb_name = "";
                // Linear search for the charset character among the named values; the first match
                // wins.
                for(int val_ind=0; val_ind<symb_not_symb_cnt; val_ind++)
                {
                    if (symb_not_symb_values[val_ind] == array_symbs[word_ind])
                    {
                        symb_name = symb_not_symb_names[val_ind];
                        symb_from_charset_values[word_ind] = (char) symb_not_symb_values[val_ind];
                        break;
                    }
                }

                item.put(NAME, symb_name);
                list.add(item);
            }
            adapter.notifyDataSetChanged();

            lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {

                    // The clicked position indexes rows in the same order they were added.
                    char_to_show = symb_from_charset_values[arg2];
                    lang_to_show = lang_id;

                    // Posting the message leaves the start of the variants screen to the handler.
                    Message m=new Message();
                    m.what=CHANGE_TO_VARIANTS_VIEW;
                    CopyBookMessageHandler.sendMessage(m);
                }
            });
            lview.setAdapter(adapter);

            LettersView.addView(lview);

            setContentView(LettersView);
	    }
	    else 
	    {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Portrait or square windows get 4 columns. The cell width subtracts 10 pixels of
            // padding and columns_cnt + 1 two-pixel separators: a 480-pixel width gives (480 - 10
            // - 10) / 4 = 115.
            if (dm.widthPixels <= dm.heightPixels) {
                columns_cnt = 4;
                minimum_pict_width = (dm.widthPixels - 5 - 5 - (columns_cnt + 1) * 2) / columns_cnt;
                minimum_pict_height = minimum_pict_width;
            } else {
                columns_cnt = 6;
                // An 800-pixel landscape width gives (800 - 10 - 14) / 6 = 129 after integer
                // division.
                minimum_pict_width = (dm.widthPixels - 5 - 5 - (columns_cnt + 1) * 2) / columns_cnt;
                minimum_pict_height = minimum_pict_width;
            }

            charset_size = crGetCharset(1, lang_id, array_symbs);

            TextView detext = new TextView(this);
            detext.setTextSize(18);
            detext.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            detext.setText(R.string.copy_book_search_letters_name);

            LettersView.addView(detext);

            ObservedEditText etext = new ObservedEditText(this);
            // Giving the field an id lets the framework save and restore its typed text when the
            // activity is recreated.
            etext.setId(11);
            etext.setText(text_to_search);
            etext.setTypeface(sTypeFace);
            LettersView.addView(etext);

			// This is always null on a fresh instance, so a grid is built here. The saved search
			// text is applied later by onRestoreInstanceState, which runs after onCreate.
			if (LettersTableView == null)
			{
				if (text_to_search.length() > 0)
				{
					char[] symbs_by_search = new char[256];
					int symbs_by_search_cnt = 0;
					// A charset character matches when the search text contains its lowercase
					// form: for the text "ab" and a charset of A, b, c, the grid shows A and b, in
					// charset order and in their own case.
					for(int symb_ind=0; symb_ind<charset_size; symb_ind++)
					{
						String symb_lo = "" + array_symbs[symb_ind];
						symb_lo = symb_lo.toLowerCase();
						if (text_to_search.contains(symb_lo))
						{
							symbs_by_search[symbs_by_search_cnt] = array_symbs[symb_ind];
							symbs_by_search_cnt++;
						}
					}

					// When nothing matches, the whole charset is shown instead of an empty grid.
					if (symbs_by_search_cnt > 0)
					{
						LettersTableView = CreateLettersLayout(lang_id, symbs_by_search, symbs_by_search_cnt);
					}
					else
					{
						LettersTableView = CreateLettersLayout(lang_id, array_symbs, charset_size);
					}
				}
				else
				{
					LettersTableView = CreateLettersLayout(lang_id, array_symbs, charset_size);
				}
			}

            LettersView.addView(LettersTableView);

			setContentView(LettersView);
	    }

		languages_notify_toast = Toast.makeText(this,
				R.string.languages_notify_toast, Toast.LENGTH_SHORT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onRestoreInstanceState needs to rebuild the same filtered grid.
        outState.putInt(SAVE_LANGUAGE_ID, lang_id);
        outState.putString(SAVE_SEARCH_TEXT_ID, text_to_search);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lang_id = savedInstanceState.getInt(SAVE_LANGUAGE_ID);
        text_to_search = savedInstanceState.getString(SAVE_SEARCH_TEXT_ID);
        lang_to_show = lang_id;
        array_symbs = new char[256];
        // The charset is fetched again into a fresh buffer, so the handler's charset extra matches
        // lang_id after a restore.
        charset_size = crGetCharset(1, lang_id, array_symbs);
        // Macro and dialer languages keep the list built by onCreate; only grid languages are
        // rebuilt here.
        if ((lang_id != PenReader.crmLanguage.crmLanguageMacro.get_value()) && (lang_id != PenReader.crmLanguage.crmLanguageDialer.get_value()))
        {
            View LettersTableView_new;
            // Same filtering as in onCreate and onTextChanged, now applied to the restored text.
            if (text_to_search.length() > 0)
            {
                char[] symbs_by_search = new char[256];
                int symbs_by_search_cnt = 0;
                for(int symb_ind=0; symb_ind<charset_size; symb_ind++)
                {
                    String symb_lo = "" + array_symbs[symb_ind];
                    symb_lo = symb_lo.toLowerCase();
                    if (text_to_search.contains(symb_lo))
                    {
                        symbs_by_search[symbs_by_search_cnt] = array_symbs[symb_ind];
                        symbs_by_search_cnt++;
                    }
                }

                if (symbs_by_search_cnt > 0)
                {
                    LettersTableView_new = CreateLettersLayout(lang_id, symbs_by_search, symbs_by_search_cnt);
                }
                else
                {
                    LettersTableView_new = CreateLettersLayout(lang_id, array_symbs, charset_size);
                }
            }
            else
            {
                LettersTableView_new = CreateLettersLayout(lang_id, array_symbs, charset_size);
            }
            // Only the grid child is swapped, so the heading and search field stay above it.
            LettersView.removeView(LettersTableView);
            LettersTableView = LettersTableView_new;
            LettersView.addView(LettersTableView);
        }
        setContentView(LettersView);
    }

    /**
     * Grid cell that remembers its character and language; symb_ 0 marks a filler cell.
     */
    private class SymbView extends TextView
	{
		public char symb_ = 0;
		public int lang_id_ = 0;
		public boolean press_status_ = false;

		/**
		 * Filler cell constructor: leaves symb_ at 0 and keeps the default typeface.
		 */
		public SymbView(Context context) {
			super(context);
			setTextColor(Color.BLACK);
			setTextSize(36);
		}
		
		public SymbView(Context context, char symb, int lang_id) {
			super(context);
			symb_ = symb;
			lang_id_ = lang_id;
			setTypeface(sTypeFace);
			setTextColor(Color.BLACK);
			setTextSize(36);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
	}

	/**
	 * Cell last chosen by a tap or moved to with the D-pad; a tap updates it, so later D-pad moves
	 * start from the tapped cell.
	 */
	private int current_selected_letter_row = 0, current_selected_letter_column = 0;

	/**
	 * Hit-tests the cells in row order against the touch point; a release on a non-empty cell
	 * opens its variants screen.
	 */
	private View.OnTouchListener letters_touch_listener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent me) {
			int ri, ci;
			float x0 = me.getX();
			float y0 = me.getY();

			for (ri=0; ri<rows_cnt; ri++)
			{
				View[] letters_table_row = letters_table.get(ri);
				for (ci=0; ci<columns_cnt; ci++)
				{
					// getTop() and getLeft() are relative to the cell's TableRow, while the touch
					// point is relative to the TableLayout. The row offset is therefore rebuilt as
					// the table's top padding, ri cell heights and one separator per row boundary so
					// far, and hor_padding covers the table's left padding.
					SymbView sv = (SymbView)letters_table_row[ci];
					// hit test of the touch point against the cell in row ri
					if (
							(sv.getTop()+v.getPaddingTop()+sv.getHeight()*ri +  separator_width*(ri+1) < y0) &&
							(sv.getTop()+v.getPaddingTop()+sv.getHeight()*ri + separator_width*(ri+1)+sv.getHeight() >= y0)
							&&
							(sv.getLeft() + hor_padding < x0) &&
							(sv.getLeft() + hor_padding + sv.getWidth() >= x0)
					)
				{
					// Example with top padding 5, cell height 120, cell top 0 and separator width
					// 2: row 2 spans y from 251 to 371, since 5 + 240 + 6 = 251. A release on a
					// non-empty cell there records the cell, sets the values the handler reads,
					// and posts the message.
					if (me.getAction() == MotionEvent.ACTION_UP)
					{
						sv.setBackgroundColor(Color.WHITE);
						if (sv.symb_ != 0)
						{
							current_selected_letter_row = ri;
							current_selected_letter_column = ci;

							sv.press_status_ = false;
							lang_to_show = sv.lang_id_;
							char_to_show = sv.symb_;

							Message m=new Message();
							m.what= CHANGE_TO_VARIANTS_VIEW;
							CopyBookMessageHandler.sendMessage(m);
							v.invalidate();
							return true;
						}
					}
					else
					{
						sv.setBackgroundColor(Color.WHITE);
						sv.press_status_ = true;
					}
				}
				else
				{
					// Cells outside the touch lose their pressed flag, so only the touched cell is
					// marked.
					sv.press_status_ = false;
					sv.setBackgroundColor(Color.WHITE);
				}
			}
			}

			v.invalidate();
		     		
			// The event is consumed, so the table keeps receiving the gesture through to the
			// release.
			return true;
		}
	};

	/**
	 * Moves the D-pad selection within the grid and highlights it; the centre key on a non-empty
	 * cell opens its variants screen.
	 */
	private View.OnKeyListener letters_key_listener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			SymbView sv;
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					current_selected_letter_column++;
				} else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
					// A repeated event moves by its repeat count, and the column is then clamped:
					// from column 2 with 4 columns, a repeat count of 3 gives 5, which is clamped
					// to 3.
					current_selected_letter_column += event.getRepeatCount();
				}
				if (current_selected_letter_column >= columns_cnt)
					current_selected_letter_column = columns_cnt - 1;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					current_selected_letter_column--;
				} else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
					current_selected_letter_column -= event.getRepeatCount();
				}
				if (current_selected_letter_column <= 0)
					current_selected_letter_column = 0;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					current_selected_letter_row++;
				} else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
					current_selected_letter_row += event.getRepeatCount();
				}
				// Rows are clamped to rows_cnt - 1 in the same way.
				if (current_selected_letter_row >= rows_cnt)
					current_selected_letter_row = rows_cnt - 1;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					current_selected_letter_row--;
				} else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
					current_selected_letter_row -= event.getRepeatCount();
				}
				if (current_selected_letter_row <= 0)
					current_selected_letter_row = 0;
			} 
			// Repaints the cells: the selected one turns red, or yellow when the centre key goes
			// down, and all others turn yellow.
			for (int ri=0; ri<rows_cnt; ri++)
			{
				View[] letters_table_row = letters_table.get(ri);
				for (int ci=0; ci<columns_cnt; ci++)
				{
					sv = (SymbView)letters_table_row[ci];
			if ((ri == current_selected_letter_row) && (ci == current_selected_letter_column))
			{
				if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
				{
					sv.setBackgroundColor(Color.YELLOW);
					if (sv.symb_ != 0)
					{
						sv.press_status_ = false;
						lang_to_show = sv.lang_id_;
						char_to_show = sv.symb_;

						Message m=new Message();
						m.what= CHANGE_TO_VARIANTS_VIEW;
						CopyBookMessageHandler.sendMessage(m);
						v.invalidate();
						return true;
					}
				}
				else
				{
					sv.setBackgroundColor(Color.RED);
					sv.press_status_ = true;
				}
			}
			else
			{
				sv.press_status_ = false;
				sv.setBackgroundColor(Color.YELLOW);
			}
				}
			}
			v.invalidate();
			// Returning false leaves the key unconsumed, so the scroll view's own key handling
			// still runs.
			return false;
		}
	};

    // Opens the variants screen for the chosen letter
    Handler CopyBookMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created along with the activity on the main thread, so the variants
            // screen is started from that thread on a later pass of its message loop.
            switch (msg.what){
                case CHANGE_TO_VARIANTS_VIEW:
                    Intent CopyBook_variant = new Intent();
                    CopyBook_variant
                            .setClass(this_context, PRCopyBookVariant.class);
                    CopyBook_variant.putExtra(SAVE_LANGUAGE_ID, lang_to_show);
                    CopyBook_variant.putExtra(SAVE_SYMB_ID, char_to_show);
                    // The charset extra is always the language's full charset, whatever subset the
                    // search filter shows.
                    CopyBook_variant.putExtra(SAVE_CHARSET_ID, new String(array_symbs, 0, charset_size));
                    this_context.startActivity(CopyBook_variant);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Values handed to the variants screen; they are set just before each CHANGE_TO_VARIANTS_VIEW
     * message is posted.
     */
    private char char_to_show = 0;
    private int lang_to_show = -1;
    /**
     * Search text, kept across recreation and matched against lowercased charset characters.
     */
    private    String              text_to_search = "";

    private class ObservedEditText extends EditText implements TextWatcher
    {
        public ObservedEditText(Context context) {
        	super(context);
            setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int before, int count) {
        }

        // Rebuilds the letters grid filtered by the typed text
        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Nothing happens before the first grid exists; after that, the text is lowercased so
            // matching ignores case, and a grid rebuilt from it replaces the old one.
            if (LettersTableView != null)
            {
                text_to_search = s.toString().toLowerCase();

                View newLettersView;

                if (text_to_search.length() > 0)
                {
                    char[] symbs_by_search = new char[256];
                    int symbs_by_search_cnt = 0;
                    for(int symb_ind=0; symb_ind<charset_size; symb_ind++)
                    {
                        String symb_lo = "" + array_symbs[symb_ind];
                        symb_lo = symb_lo.toLowerCase();
                        if (text_to_search.contains(symb_lo))
                        {
                            symbs_by_search[symbs_by_search_cnt] = array_symbs[symb_ind];
                            symbs_by_search_cnt++;
                        }
                    }

                    if (symbs_by_search_cnt > 0)
                    {
                        newLettersView = CreateLettersLayout(lang_id, symbs_by_search, symbs_by_search_cnt);
                    }
                    else
                    {
                        newLettersView = CreateLettersLayout(lang_id, array_symbs, charset_size);
                    }
                }
                else
                {
                    newLettersView = CreateLettersLayout(lang_id, array_symbs, charset_size);
                }

                LettersView.removeView(LettersTableView);
                LettersTableView = newLettersView;
                LettersView.addView(LettersTableView);
            }
        }
    }
}
