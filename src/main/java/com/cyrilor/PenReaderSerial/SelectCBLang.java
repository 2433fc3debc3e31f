/*
 * Lists language names from one of two resource array pairs, chosen by a category passed in the
 * intent. Tapping a row parses the id at the same position in the matching values array and opens
 * PRCopyBookLetter with that language id.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectCBLang extends Activity {
    public static final String ITEM_KEY = "key";
    
    /**
     * Shared with the adapter; it is filled after the adapter is built but before setAdapter, so
     * all rows are present when the list is first shown.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    
    Context this_context = this;
    
    String [] languages = null;
    String [] lang_ids_string = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras =  getIntent().getExtras();
        int category_id = extras.getInt(PRCopyBookLang.SAVE_LANGUAGE_ID);
                        // Simple Adapter initialize.
        SimpleAdapter adapter = new SimpleAdapter(this, list,  android.R.layout.simple_list_item_1,  
                new String[]{ITEM_KEY}, 
                new int[]{ android.R.id.text1});

                    // ListView creation.
        ListView lview = new ListView(this);
        
        // Category 0 selects the general arrays and any other value selects the spec arrays; names
        // and values must be parallel, since one position indexes both.
        if (category_id == 0) {
            languages = getResources().getStringArray(R.array.languages_names);
            lang_ids_string = getResources().getStringArray(R.array.languages_values);
        } else {
            languages = getResources().getStringArray(R.array.spec_languages_names);
            lang_ids_string = getResources().getStringArray(R.array.spec_languages_values);
        }
        
        
        int languages_names_cnt = languages.length;
        
        for (int li = 0; li < languages_names_cnt; li++){
            // Each row map holds a single entry under ITEM_KEY, which the adapter binds to text1.
            HashMap<String, String> item = new HashMap<String, String>();
            item.put(ITEM_KEY, languages[li]);
            list.add(item);
        }
        
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                 
                // arg2 is the clicked position; a value string that is not an integer makes
                // parseInt throw.
                int lang_id = Integer.parseInt(lang_ids_string[arg2]); 

                    Intent CopyBook_letter = new Intent();
            CopyBook_letter.setClass(this_context, PRCopyBookLetter.class);
            CopyBook_letter.putExtra(PRCopyBookLetter.SAVE_LANGUAGE_ID, lang_id);
                    this_context.startActivity(CopyBook_letter);
            }
            
        });
        
        lview.setAdapter(adapter);
        setContentView(lview);
        
    }
    


}
