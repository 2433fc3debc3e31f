/*
 * Shows the copy-book start screen: a bold description, three tappable category headings and a
 * reset button, stacked in a scrolling vertical layout. Tapping the first two headings opens
 * SelectCBLang with category index 0 or 1 in the SAVE_LANGUAGE_ID extra. The third heading reads a
 * numeric language id from a resource array and opens PRCopyBookLetter directly with it. The reset
 * button asks for confirmation and then calls the native RestoreVariantsUsage from the
 * PenReader_core library. FillExpandableList offers a one-group expandable list whose child taps
 * launch PRCopyBookLetter the same way, using parallel name and value arrays.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PRCopyBookLang extends Activity 
{
	public final static String ITEM_KEY = "key";
	/**
	 * Map key under which both group and child titles are stored and then read by the expandable
	 * list adapter.
	 */
	private static final String NAME = "NAME";
	/**
	 * Intent extra key whose value is a category index when sent to SelectCBLang but a numeric
	 * language id when sent to PRCopyBookLetter.
	 */
	public final static String SAVE_LANGUAGE_ID = "SAVE_LANGUAGE_ID";	
	/**
	 * Built once in onCreate and reused by the group click listener, so that listener relies on
	 * onCreate having run first.
	 */
	Toast languages_notify_toast;
	
	/**
	 * Implemented in the PenReader_core native library; if loading that library failed below,
	 * calling this throws UnsatisfiedLinkError.
	 */
	public native int RestoreVariantsUsage();	
    
	static
	{
		// A missing library is ignored here so the screen still opens; of the code shown, only the
		// reset action depends on it.
		try 
		{
			System.loadLibrary("PenReader_core");
		}
		catch (UnsatisfiedLinkError e)
		{
		}
	}    
    private View LanguagesView;    
    /**
     * Holds the activity itself so the anonymous listeners can start activities and build dialogs
     * through a plain field.
     */
    private Context this_context =  this;
    /**
     * Last language id parsed by a click listener; each tap overwrites it just before it is put
     * into the intent.
     */
    private int lang_id;
    
    private String text_to_search;
    
    
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    

    
/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	// Called before any view of this screen is created.
	PenReader.InitCore(this);   
    
    // The content is wrapped in a ScrollView so the stacked rows stay reachable when they are
    // taller than the screen.
    ScrollView scview = new ScrollView(this);
    
    LanguagesView =  CreateLanguagesLayout();
    
    android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
    (
    	LinearLayout.LayoutParams.FILL_PARENT,
    	LinearLayout.LayoutParams.FILL_PARENT
    );
    LanguagesView.setLayoutParams(params);   
    
    scview.addView(LanguagesView);
    setContentView(scview);   
    
    languages_notify_toast = Toast.makeText(this, R.string.languages_notify_toast, Toast .LENGTH_SHORT);
    
    }

    /**
     * Incremented once per child name by FillExpandableList and never reset, so it totals the
     * names across every call.
     */
    private int languages_cnt = 0;
    private int spec_languages_cnt = 0;
  // FillExpandableList
	 private void FillExpandableList(final ExpandableListView elview, final int id_name, 
			 int id_array_names, final int id_array_values) 
	 {
        // The adapter expects one list of children per group; this list always holds exactly one
        // group.
        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

        Map<String, String> curGroupMap = new HashMap<String, String>();
        groupData.add(curGroupMap);
        curGroupMap.put(NAME, getResources().getString(id_name));
        List<Map<String, String>> children = new ArrayList<Map<String, String>>();                

        String[] languages = getResources().getStringArray(id_array_names);        
        int languages_names_cnt = languages.length;
                
        for( int i = 0; i < languages_names_cnt; i++) 
        {
            Map<String, String> curChildMap = new HashMap<String, String>();
            children.add(curChildMap);
            curChildMap.put(NAME, languages[i]);
            languages_cnt++;
        }
        
        // The macro group gets no child list, because its group click opens a language directly
        // instead of expanding.
        if(id_name != R.string.macro_languages_name)
        childData.add(children);
        
                
        ExpandableListAdapter eladapter = 
        			new SimpleExpandableListAdapter(
        					this,                                    // Context context,
        					groupData,                               // List<? extends Map<String, ?>> groupData,
        					android.R.layout.simple_expandable_list_item_1,   // int groupLayout,
        					new String[] { NAME },                   // String[] groupFrom,
        					new int[] { android.R.id.text1 },        // int[] groupTo,
        					childData,                               // List<? extends List<? extends Map<String, ?>>> childData,
        					android.R.layout.simple_expandable_list_item_2,   // int childLayout,
        					new String[] { NAME },                   // String[] childFrom,
        					new int[] { android.R.id.text1 });       // int[] childTo
         
        elview.setAdapter(eladapter);  
        
        elview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() 
        {            
            public boolean onGroupClick(ExpandableListView parent, View v,
            		int groupPosition,long id) 
            {                     		
            			
                // Returning true below consumes the click, so the default expand toggle does not
                // run and group 0 is expanded explicitly, with a toast, on each tap.
                if(id_name != R.string.macro_languages_name)
                {
                	elview.expandGroup(0);
                	languages_notify_toast.show();
                }
                else
                {
                	// Only the first value is used for the macro group: if that entry parses to 7,
                	// PRCopyBookLetter receives 7.
                	String[] lang_ids_string = getResources().getStringArray(id_array_values);
                	lang_id  = Integer.parseInt(lang_ids_string[0]);
                    
                    Intent CopyBook_letter = new Intent();
    		    	
                    CopyBook_letter.setClass(this_context, PRCopyBookLetter.class);
                    
                    CopyBook_letter.putExtra(SAVE_LANGUAGE_ID, lang_id);                     
    		    	
                    this_context.startActivity(CopyBook_letter);
                }

                return true;
            }
        });
        
        elview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
        {
            public boolean onChildClick(ExpandableListView parent, View v,
            		int groupPosition,int childPosition,long id) 
            {                     		
                // Names and values are parallel arrays: tapping the child at position 2 reads the
                // third value, so both arrays need the same order and at least as many values as
                // names. A non-numeric entry makes parseInt throw NumberFormatException.
                String[] lang_ids_string = getResources().getStringArray(id_array_values);
                lang_id  = Integer.parseInt(lang_ids_string[childPosition]);
                
                Intent CopyBook_letter = new Intent();
		    	
                CopyBook_letter.setClass(this_context, PRCopyBookLetter.class);
                
                CopyBook_letter.putExtra(SAVE_LANGUAGE_ID, lang_id);                     
		    	
                this_context.startActivity(CopyBook_letter);

                return true;
            }
        });

    }

	  
	
	private View CreateLanguagesLayout()
	{
		// This one LayoutParams instance is shared by the description and all three headings, so
		// changing it changes every one of them.
		android.widget.LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams
        (
        	LinearLayout.LayoutParams.FILL_PARENT,
        	LinearLayout.LayoutParams.WRAP_CONTENT
        );		
		
		// Root of the screen; its children appear top to bottom in the order they are added below.
		LinearLayout layout = new LinearLayout(this);
        layout.setPadding(15, 5, 10, 5);
        layout.setOrientation(LinearLayout.VERTICAL);  
        
        TextView copy_book_description = new TextView(this);
		copy_book_description.setText(getResources().getString(R.string.copy_book_description));
		copy_book_description.setTextSize(18);
		copy_book_description.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		copy_book_description.setGravity(Gravity.LEFT);
		copy_book_description.setLayoutParams(wrapParams);
				
		layout.addView(copy_book_description);
		
		TextView languages_name = new TextView(this);
		languages_name.setText(getResources().getString(R.string.languages_name));
		languages_name.setTextSize(24);		
		languages_name.setTextColor(0xFFFFFFFF);
		languages_name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		languages_name.setGravity(Gravity.LEFT);
		languages_name.setLayoutParams(wrapParams);
		languages_name.setPadding(20, 5, 5, 5);
		languages_name.setOnClickListener(new View.OnClickListener() 
        {    
			 @Override
			 public void onClick(View v) 
			 {
				 Intent selectIntent = new Intent();
                 
				 selectIntent.setClass(this_context, SelectCBLang.class);
	                
				 // Sends category index 0 rather than a language id, under the same key
				 // SelectCBLang reads.
				 selectIntent.putExtra(SAVE_LANGUAGE_ID, 0);
	                
	             this_context.startActivity(selectIntent);
			 }        	
        });
		layout.addView(languages_name);
		
		TextView spec_languages_name = new TextView(this);
		spec_languages_name.setText(getResources().getString(R.string.spec_languages_name));
		spec_languages_name.setTextSize(24);		
		spec_languages_name.setTextColor(0xFFFFFFFF);
		spec_languages_name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		spec_languages_name.setGravity(Gravity.LEFT);
		spec_languages_name.setLayoutParams(wrapParams);
		spec_languages_name.setPadding(20, 5, 5, 5);				
		spec_languages_name.setOnClickListener(new View.OnClickListener() 
        {    
			 @Override
			 public void onClick(View v) 
			 {
				 Intent selectIntent = new Intent();
              
				 selectIntent.setClass(this_context, SelectCBLang.class);
	                
				 // Index 1 selects the second category on the selection screen.
				 selectIntent.putExtra(SAVE_LANGUAGE_ID, 1);
	                
	             this_context.startActivity(selectIntent);			 				 
			 }        	
        });//View.OnClickListener
		layout.addView(spec_languages_name);
				
		TextView macro_languages_name = new TextView(this);
		macro_languages_name.setText(getResources().getString(R.string.macro_languages_name));
		macro_languages_name.setTextSize(24);		
		macro_languages_name.setTextColor(0xFFFFFFFF);
		macro_languages_name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		macro_languages_name.setGravity(Gravity.LEFT);
		macro_languages_name.setLayoutParams(wrapParams);
		macro_languages_name.setPadding(20, 5, 5, 5);				
		macro_languages_name.setOnClickListener(new View.OnClickListener() 
        {    
			 @Override
			 public void onClick(View v) 
			 {
				// Skips the selection screen: the first entry of macro_languages_values is parsed
				// and sent straight to the letter screen as the language id.
				String[] lang_ids_string = getResources().getStringArray(R.array.macro_languages_values);
                lang_id  = Integer.parseInt(lang_ids_string[0]);
                
                Intent CopyBook_letter = new Intent();
		    	
                CopyBook_letter.setClass(this_context, PRCopyBookLetter.class);
                
                CopyBook_letter.putExtra(SAVE_LANGUAGE_ID, lang_id);                     
		    	
                this_context.startActivity(CopyBook_letter);
			 }        	
        });//View.OnClickListener
		layout.addView(macro_languages_name);
		
		
		Button restore_all_usage = new Button(this);
		restore_all_usage.setText(R.string.restore_usage_name);		
		restore_all_usage.setOnClickListener(new View.OnClickListener() 
        {    
			 @Override
			 public void onClick(View v) 
			 {				 
				   // Nothing is reset until OK is tapped; the cancel button has no listener and
				   // only closes the dialog.
				   new AlertDialog.Builder(this_context)
		            .setTitle(getResources().getString(R.string.copy_book_sure_reset_string))
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		        {

		            public void onClick(DialogInterface dialog, int whichButton) 
		            {		         			           			
		            	// Runs inside the dialog callback on the UI thread; the returned int is
		            	// ignored.
		            	RestoreVariantsUsage();		            	
		            }
		        })
		            .setNegativeButton(android.R.string.cancel, null)
		            .setIcon(R.drawable.icon)
		        .create().show();
			 }        	
        });//View.OnClickListener		
		layout.addView(restore_all_usage);
		
		
		// Gives the root layout a fixed framework id before it is returned to onCreate.
		layout.setId(android.R.id.widget_frame);
		
		return layout;
	}
	
}
