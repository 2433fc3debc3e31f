/*
 * Edits the per-language user word list kept by the native PenReader_core library. onCreate reads
 * the language id from the launching intent, loads that language's words through crLoadUserWords
 * and shows them sorted in a ListView. Tapping a word opens an edit/delete dialog, and the options
 * menu offers insert, edit and delete. Add and edit lowercase the input and strip spaces before
 * the native call, then update the in-memory list and post SORT_LIST so the handler re-sorts and
 * rebinds. selected_index carries the chosen row from the tap or menu to the confirmation dialogs,
 * and crSaveUserWords writes the changes on onSaveInstanceState and on HOME or BACK.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PRUserDictionary extends Activity 
{  	   
    /**
     * Key under which each row map stores its word; the adapter maps it to the text1 view of
     * simple_list_item_1, and the comparator sorts on it.
     */
    private static final String ITEM_KEY = "key";
    /**
     * Backing data for the adapter, one single-entry map per word; kept sorted after loading and
     * after each SORT_LIST message, so a row position is also an index into this list.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();       
    private SimpleAdapter adapter;              
	private ListView lview;
    /**
     * Row index handed from the tap listener or the menu to the edit/delete dialogs that run
     * later; Long.MIN_VALUE, which ListView returns from getSelectedItemId when no row is
     * selected, makes onItemDelete and onItemEdit return at once.
     */
    private long selected_index;
    /**
     * Kept as a field so the Handler's anonymous class, where this is the Handler, can still pass
     * the activity to SimpleAdapter.
     */
    private Context this_context = this;
    
    // user words as char arrays
    private char[][] loaded_words = null; 
    
    /**
     * Language passed to every language-specific native call; onCreate replaces this default with
     * the intent extra.
     */
    public int lang_id = 4;
    
		
	//////////////////////////////////////////////////////////////////////////////////
	// natives 
	//////////////////////////////////////////////////////////////////////////////////		

	static {
		// A failed load is swallowed here, and each native call below catches UnsatisfiedLinkError
		// itself, so the screen still opens with an empty list and edits do nothing.
		try
		{
			System.loadLibrary( "PenReader_core" );						
		}
        catch (UnsatisfiedLinkError ule) 
        {        	
        }
	}

	/**
	 * crAddWord and crEditWord return a status from 0 to 4 that AddWord and EditWord turn into
	 * messages; crSaveUserWords takes no language.
	 */
	private native  char[][]   crLoadUserWords(int language);
	private native  int        crAddWord(char word[], int language);	
	private native  int        crDeleteWord(char word[], int language);
	private native  int        crEditWord(char newWord[], char oldWord[], int language);
	private native  int        crSaveUserWords();

	
	/**
	 * Menu group holding edit and delete, so onPrepareOptionsMenu can hide both at once when the
	 * list is empty.
	 */
	private static final int GROUP_HAS_WORDS = 1;
    /**
     * Message code read by myMessageHandler; it shares the value 1 with GROUP_HAS_WORDS, but the
     * two are used in unrelated places.
     */
    private static final int SORT_LIST = 1;
	
    //////////////////////////////////////////////////////////////////////////////////
	// creation
	//////////////////////////////////////////////////////////////////////////////////
    Typeface sTypeFace; 
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        sTypeFace = Typeface.createFromAsset(this_context.getAssets(),"DroidSans.ttf");
        
        // Called before the first native call below.
        PenReader.InitCore(this);
        
        // Precondition: the launching intent must carry extras; if the key SAVE_LANGUAGE_ID is
        // absent, getInt yields 0.
        lang_id = getIntent().getExtras().getInt("SAVE_LANGUAGE_ID");
                      
        adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1,new String[]{ITEM_KEY}, new int[]{android.R.id.text1});
              
        
		lview = new ListView(this);
		
		int words_cnt = 0;
		
		try
        {        
		    // If the native call does not link, words_cnt stays 0 and the loop below adds no rows.
		    loaded_words = crLoadUserWords(lang_id);
		    words_cnt = loaded_words.length;
        }
        catch (UnsatisfiedLinkError ule) 
        {        	
        }				
				
		for (int word_ind=0; word_ind<words_cnt; word_ind++)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_KEY, new String(loaded_words[word_ind]));
			list.add(item);
		}
		
				
        // Sorted before display so row positions follow alphabetical order from the start.
        Collections.sort(list, new UserWordsComparator());

        adapter.notifyDataSetChanged();
        
        // A tap stores the row position and opens the edit/delete dialog for that word.
        lview.setOnItemClickListener(click_listener);

		lview.setAdapter(adapter);
		
		setContentView(lview);	
    }

	    
    //////////////////////////////////////////////////////////////////////////////////
	// Dialog with word edit options
	//////////////////////////////////////////////////////////////////////////////////  	    
	private void ShowEditDialog(CharSequence word_name)
    {
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        
        builder.setNegativeButton(android.R.string.cancel, null);
        
        // The order of these labels fixes the positions tested in onClick below: 0 is edit, 1 is
        // delete.
        final CharSequence[] OptionsNames = {
        		getResources().getString(R.string.menu_edit),
        		getResources().getString(R.string.menu_delete)
        		};
  
        builder.setItems(OptionsNames, 
            	new  DialogInterface.OnClickListener() {
            
		    		public void onClick(DialogInterface di, int position)                                      
		    		{
		    			// Close dialog
		    			di.dismiss();	    			
				        // Handle selection
		    			switch (position)
		    			{

		    			case 0:
		    				onItemEdit(); 
		    				break;		    			    
		    			case 1:
		    				onItemDelete();
		    				break;		    				
		    			}
		    		}
            } );   	     
    	       	
    	
    	// A custom title shows the tapped word in sTypeFace at size 20.
    	TextView title = new TextView(this);   	
    	title.setTypeface(sTypeFace);
    	title.setText(word_name);
    	title.setPadding(20, 5, 20, 0);
    	title.setTextSize(20f);

    	builder.setCustomTitle(title);

          
    	builder.setIcon(R.drawable.icon);
        
        AlertDialog mOptionsDialog = builder.create();

        // The window attributes are changed on the created dialog before show() displays it.
        Window window = mOptionsDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
		mOptionsDialog.show();   
    }
    
    //////////////////////////////////////////////////////////////////////////////////
	// Comparator to sort words in list view in alph order
	//////////////////////////////////////////////////////////////////////////////////  	    
	public static class UserWordsComparator implements Comparator<HashMap<String, String> >
	{
		public int compare( HashMap<String, String> object1, HashMap<String, String> object2)
		{					          	
			// Plain String ordering by UTF-16 code units: "apple" sorts before "banana", and "Zoo"
			// before "apple" because uppercase letters have smaller codes.
			return object1.get(ITEM_KEY).compareTo(object2.get(ITEM_KEY));
        }
	}
	    
    //////////////////////////////////////////////////////////////////////////////////
	// Word click (show dialog with edit and delete)
	//////////////////////////////////////////////////////////////////////////////////  
    private AdapterView.OnItemClickListener click_listener = new AdapterView.OnItemClickListener() 
    {
    
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Stored before the dialog opens because the edit and delete actions read
			// selected_index later, after this call has returned.
			selected_index = position;			
			// The row view of simple_list_item_1 is itself a TextView, so the cast gives the shown
			// word for the dialog title.
			ShowEditDialog(((TextView)view).getText());
		}	
	};	    
    
    
    //////////////////////////////////////////////////////////////////////////////////
	// Creates menu OnCreateOptionsMenu
	////////////////////////////////////////////////////////////////////////////////// 
	// with 3 choices - insert new word, edit selected word, delete selected word
	//
	//	MENU_ITEM_DELETE	- delete word
	// 	MENU_ITEM_EDIT		- edit selected word
	//	MENU_ITEM_INSERT	- insert new word 
	//////////////////////////////////////////////////////////////////////////////////
	 
	public static final int MENU_ITEM_DELETE = Menu.FIRST;
	/**
	 * With Menu.FIRST equal to 1, delete is 1, insert 2 and edit 3; onOptionsItemSelected matches
	 * these ids.
	 */
	public static final int MENU_ITEM_INSERT = MENU_ITEM_DELETE+1;
	public static final int MENU_ITEM_EDIT = MENU_ITEM_DELETE+2;
	
	public static final int MENU_ITEM_DELETE_ALL = MENU_ITEM_EDIT+1;

	/**
	 * Created with the activity on the UI thread, so the re-sort runs after the current dialog
	 * click returns. SORT_LIST is the message code; other codes only reach super.
	 */
	public Handler myMessageHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SORT_LIST:
				// A new adapter over the re-sorted list replaces the adapter field, so later
				// notifyDataSetChanged calls reach the adapter the view is using.
				Collections.sort(list, new UserWordsComparator());	        
		    	adapter = new SimpleAdapter(this_context, list, android.R.layout.simple_list_item_1,new String[]{ITEM_KEY}, new int[]{android.R.id.text1});
		    	lview.setAdapter(adapter);				
			}			
			// Every message, SORT_LIST included, is also passed on to super.
			super.handleMessage(msg);
		}
	};
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {    	
        super.onCreateOptionsMenu(menu);
        
        // Insert sits in group 0, so it stays visible even when the list is empty; setShortcut
        // gives it a numeric and a letter key.
        menu.add(0, MENU_ITEM_INSERT, 0, R.string.menu_insert).setShortcut('3', 'a').setIcon(android.R.drawable.ic_menu_add);
        menu.add(GROUP_HAS_WORDS, MENU_ITEM_EDIT, 0, R.string.menu_edit).setShortcut('3', 'e').setIcon(android.R.drawable.ic_menu_edit);
        menu.add(GROUP_HAS_WORDS, MENU_ITEM_DELETE, 0, R.string.menu_delete).setShortcut('3', 'd').setIcon(android.R.drawable.ic_menu_delete);

        return true;
    }


    //////////////////////////////////////////////////////////////////////////////////
	// Menu prepare - show edit and delete if any items
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean haveItems = adapter.getCount() > 0;

        // Overwrites any row stored by a tap with the ListView's own selection, so edit or delete
        // chosen from the menu acts on that selection, or on nothing when it is Long.MIN_VALUE.
        selected_index =  lview.getSelectedItemId(); 

        // You can't delete selection if there are no list_items.
        if (haveItems) 
        {
        	menu.setGroupVisible(GROUP_HAS_WORDS, true);
        } 
        else
        {
        	menu.setGroupVisible(GROUP_HAS_WORDS, false);
        }
        
        return true;
    }
    
  //////////////////////////////////////////////////////////
 // item delete (call from item edit dialog )
 //////////////////////////////////////////////////////// 
 private void onItemDelete()
 {
 	// Returns when no row is selected or the index lies past the end of the list.
 	if ((selected_index==Long.MIN_VALUE)||(selected_index>=list.size()))
 		return;
 	// The word is captured now and passed with the index to DeleteWord once OK is pressed.
 	CharSequence word_old = list.get((int)selected_index).get(ITEM_KEY);
 	
 	TextView tv = new TextView(this);
 	tv.setText(R.string.user_dict_sure_delete_word_string);
 	
 	new AlertDialog.Builder(this)
 	.setTitle(getResources().getString(R.string.menu_delete))
 	.setView(tv)
 	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
 	    public void onClick(DialogInterface dialog, int whichButton) 
 	    {
 	    	// selected_index is the field as it stands when OK is pressed, not when the dialog was
 	    	// built.
 	    	DeleteWord(word_old,selected_index);
 	    }
 	})
 	.setNegativeButton(android.R.string.cancel, null)
 	.setIcon(R.drawable.icon)
 	.create()
 	.show();
 }

 //////////////////////////////////////////////////////////
 // item edit (call from item edit dialog )
 //////////////////////////////////////////////////////// 
 private void onItemEdit() 
 {
 	if ((selected_index==Long.MIN_VALUE)||(selected_index>=list.size()))
 		return;
 	
 	
	
     final EditText textEntryView = new EditText(this);	    		    
     textEntryView.setTypeface(sTypeFace);
     textEntryView.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
     
     // The field is prefilled with the current word so the user edits it in place.
     CharSequence word_old = list.get((int)selected_index).get(ITEM_KEY);
     textEntryView.setText(word_old);     
     textEntryView.setPrivateImeOptions("letter_by_letter");

     new AlertDialog.Builder(this)
         .setTitle(R.string.add_new_word)
         .setView(textEntryView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) 
             {
            	 // The raw text is passed on; EditWord lowercases it and strips spaces.
            	 EditWord(textEntryView.getText(),selected_index);
             }
         })
         .setNegativeButton(android.R.string.cancel, null)
         .setIcon(R.drawable.icon)
         .create()
         .show();         
 }	

 //////////////////////////////////////////////////////////
 // item insert (call from item edit dialog )
 //////////////////////////////////////////////////////// 
 private void onItemAdd()
 {
 	
 	final EditText textEntryView = new EditText(this);	    		    
	textEntryView.setTypeface(sTypeFace);
    textEntryView.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);      
    textEntryView.setPrivateImeOptions("letter_by_letter");

    new AlertDialog.Builder(this)
        .setTitle(R.string.add_new_word)
        .setView(textEntryView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
           	 // The raw text is passed on; AddWord lowercases it and strips spaces.
           	 AddWord(textEntryView.getText());           	 
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setIcon(R.drawable.icon)
        .create()
        .show();
 }
 
 /**
  * Shows the message as the dialog title with a single OK button; used for validation and native
  * status messages.
  */
 private void showMessageDialog(CharSequence message_)
 {
	 new AlertDialog.Builder(this)
	 .setTitle(message_)						 
	 .setPositiveButton(android.R.string.ok, null)
	 .setIcon(R.drawable.icon)
	 .create()
	 .show();
 }

 private void AddWord(CharSequence word_)
 {
	 // Lowercases, then drops every ' ' character: " New York " becomes "newyork"; tabs and other
	 // whitespace are kept.
	 String word_string_raw = word_.toString().toLowerCase();
	 String word_string = "";
	 
	 int word_length = word_string_raw.length();
	 for (int li=0; li<word_length; li++)
	 {
		 char symb = word_string_raw.charAt(li);
		 if (symb==' ')
		 {
			 continue;
		 }
		 else
		 {
			 word_string = word_string + symb;
		 }
	 }
	 
	 // Input made only of spaces stops here with a message, and no native call is made.
	 if (word_string.length()==0)
	 {
		 showMessageDialog(getResources().getString(R.string.word_zero_length));
		 return;
	 }
	 
	 
	 try
     {
		// Status 0 means added; 1 to 4 each show a message; any other value leaves the list
		// unchanged and shows nothing.
		int stat = crAddWord(word_string.toCharArray(),lang_id);		

		if (stat==0)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_KEY, word_string);
			// Appended out of order; the SORT_LIST message re-sorts and rebinds once this dialog
			// callback returns.
			list.add(item);
			Message m = new Message(); 
			m.what=SORT_LIST;
			myMessageHandler.sendMessage(m);		
		}
		else if (stat==1)
		{
			showMessageDialog(getResources().getString(R.string.word_is_in_standard_dictionary));
		}
		else if (stat==2)
		{
			showMessageDialog(getResources().getString(R.string.word_is_in_user_dictionary));
		}
		else if (stat==3)
		{
			showMessageDialog(getResources().getString(R.string.word_has_unappropriate_symbols));
		}
		else if (stat==4)
		{
			showMessageDialog(getResources().getString(R.string.word_has_unappropriate_length));
		}
     }
     catch (UnsatisfiedLinkError ule) 
     {
     }				 		 
 }
    
       //////////////////////////////////////////////////////////
       // item delete
       //////////////////////////////////////////////////////// 
                 
private void DeleteWord(CharSequence word_, long selected_index)
{                       
	  try
      {

		// Removes the word from the native dictionary, then its row; if the call does not link,
		// the catch skips both steps.
		crDeleteWord(word_.toString().toCharArray(),lang_id);		

		// Uses the selected_index parameter, which hides the field of the same name.
		list.remove(list.get((int) selected_index));
		
		// No re-sort is needed, because removing a row keeps the remaining rows in order.
		adapter.notifyDataSetChanged();			
        
      }
      catch (UnsatisfiedLinkError ule) 
      {
      }			
}	 
	


   //////////////////////////////////////////////////////////
   // item edit 
   //////////////////////////////////////////////////////// 
private void EditWord(CharSequence word_, long selected_index)
{

	// Same normalisation as AddWord: lowercase, then every space removed.
	String word_string_raw = word_.toString().toLowerCase();
	String word_string = "";
	
	int word_length = word_string_raw.length();
	for (int li=0; li<word_length; li++)
	{
		char symb = word_string_raw.charAt(li);
		if (symb==' ')
		{
			continue;
		}
		else
		{
			word_string = word_string + symb;
		}
	}
	
	if (word_string.length()==0)
	{
		showMessageDialog(getResources().getString(R.string.word_zero_length));
		return;
	}
	
	
	try
    {
		String word_old_ = list.get((int)selected_index).get(ITEM_KEY);
		
		// The old word is lowercased too, matching how new words are normalised before they reach
		// the native side.
		int stat = crEditWord(word_string.toCharArray(),word_old_.toLowerCase().toCharArray(),lang_id);		

    	// replace old word in list with new one
		if (stat==0)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_KEY, word_string);
			// Replaces the row in place, then re-sorts through the handler, since the new word may
			// belong at another position.
			list.set((int) selected_index,item);						
			Message m = new Message(); 
			m.what=SORT_LIST;
			myMessageHandler.sendMessage(m);
		}
		else if (stat==1)
		{
			showMessageDialog(getResources().getString(R.string.word_is_in_standard_dictionary));
		}
		else if (stat==2)
		{
			showMessageDialog(getResources().getString(R.string.word_is_in_user_dictionary));
		}
		else if (stat==3)
		{
			showMessageDialog(getResources().getString(R.string.word_has_unappropriate_symbols));
		}
		else if (stat==4)
		{
			showMessageDialog(getResources().getString(R.string.word_has_unappropriate_length));
		}
     }
     catch (UnsatisfiedLinkError ule) 
     {
     }				 
		
}

 /////////////////////////////////////////////////////////////////////////////////////
 // Menu item selected	
 /////////////////////////////////////////////////////////////////////////////////////   
@Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
  	
  	boolean result = true;
  	
      // Edit and delete act on the selected_index set in onPrepareOptionsMenu; insert needs no
      // selection.
      switch (item.getItemId()) 
      {

      
      case MENU_ITEM_DELETE:
          onItemDelete();
          break;

      case MENU_ITEM_EDIT:
          onItemEdit();
          break;


      case MENU_ITEM_INSERT:
          onItemAdd();
          break;

      default:
          // Ids not handled here go to the framework, whose result is returned.
          result = super.onOptionsItemSelected(item);
      }

      return result;
  }

  //////////////////////////////////////////////////////////////////////////////////
  //
  // save words (save user dict at save instance state) 
  //
  ////////////////////////////////////////////////////////////////////////////////// 
	 
      
  @Override
	public void onSaveInstanceState(Bundle outState) 
	{	      
        try 
        {        
          // Writing the user words here keeps edits when the system stops or destroys the
          // activity.
          crSaveUserWords();
        }
        catch (UnsatisfiedLinkError ule) 
        {        	
        }
      
      super.onSaveInstanceState(outState);
	}
      
  /////////////////////////////////////////////////////////////////////////////////////
  // handle key down
  ////////////////////////////////////////////////////////////////////////////////////        
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	switch (keyCode) 
	{	
	// HOME and BACK both save first, then reach super.onKeyDown below, so the default key handling
	// still runs.
	case KeyEvent.KEYCODE_HOME:
	case KeyEvent.KEYCODE_BACK:
	{	          
        try 
        {        
          crSaveUserWords();
        }
        catch (UnsatisfiedLinkError ule) 
        {        	
        }
    }

	}
	return super.onKeyDown(keyCode, event);
  }      
  

           
}
