/*
 * Start menu of the app: a list of help, uninstall, purchase or serial-number and about entries.
 * HandleOnResume rebuilds the list on each onCreate and onResume, reading two string resources and
 * a stored serial number to decide whether the purchase row appears. Each *_ID field records the
 * list position given to an entry, or -1 when it is absent, and the click listener dispatches by
 * comparing the tapped position with these fields. Every entry opens another activity or a system
 * action.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class QuickStart extends Activity 
{  

	/**
	 * Request codes; nothing in this class uses them.
	 */
	public static final int SERIAL_ACTIVITY_REQUEST_CODE = 111;
	public static final int BUY_ACTIVITY_REQUEST_CODE = 112;
	
    private static final String ITEM_KEY = "key";
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();       
    private SimpleAdapter adapter;              
	private ListView lview;
    
    private Context this_context = this;        
    /**
     * Positions are compared with the *_ID fields in turn, so a tap matches only entries present
     * in the current list.
     */
    private AdapterView.OnItemClickListener click_listener = new AdapterView.OnItemClickListener() 
    {
    
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{					
			if (position==QSTART_ID)
			{
				launchQmanual();
			}
			else if (position==MANUAL_ID)
			{
				launchHelp();
			}
			else if (position==DELETE_ID)
			{
				uninstallSelf();
			}
			else if (position==BUY_ID)
			{
				if (SN_NEED_CHECK)
				{
					launchSNenter();
				}
				else
				{
					launchStandardLink();				
				}								
			}			
			else if (position==ABOUT_ID)
			{
				launchAbout();
			}
		}
	};	

	/**
	 * Row positions set by HandleOnResume; -1 never equals a tapped position, so an absent entry
	 * cannot be triggered.
	 */
	private int QSTART_ID = -1;
	private int MANUAL_ID = -1;
	private int DELETE_ID = -1;
	private int BUY_ID = -1;
	private int ABOUT_ID = -1;
	
	boolean IS_DEMO_VERSION = false;
	boolean SN_NEED_CHECK = false;
	
	/**
	 * Must run after the adapter exists, since it ends with notifyDataSetChanged; at launch it
	 * runs twice, once from onCreate and again from onResume.
	 */
	private void HandleOnResume()
	{
		QSTART_ID = -1;
		MANUAL_ID = -1;
		DELETE_ID = -1;
		BUY_ID = -1;
		ABOUT_ID = -1;
		
		list.clear();
		
		// Demo version?
		if (getResources().getString(R.string.is_demo_version_value).equals("1"))
		{
			IS_DEMO_VERSION = true;
		}
		else
		{
			IS_DEMO_VERSION = false;
		}
		
		// check SN on buy activity only for DEMO version
 		if (getResources().getString(R.string.sn_need_check_value).equals("1") && IS_DEMO_VERSION==true)
 		{
 			SN_NEED_CHECK = true;
 		}
 		else
 		{
 			SN_NEED_CHECK = false;
 		}
 		
 		if (IS_DEMO_VERSION)
 		{
 			// A serial number stored earlier that passes PenReader.CheckSN turns the demo into a
 			// full version for this screen, hiding the purchase row.
 			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
 			String sn_string = settings.getString("SN_STORED_VALUE","");
 			boolean is_good = PenReader.CheckSN(sn_string);
 			if (is_good)
 			{
 				IS_DEMO_VERSION = false;
 	 			SN_NEED_CHECK = false;
 			}
 		}
 		
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_KEY, getString(R.string.getting_started_name));
			list.add(item);
			QSTART_ID = 0;
		}

		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_KEY, getString(R.string.penreader_help_name));
			list.add(item);
			MANUAL_ID = 1;
		}
		
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_KEY, getString(R.string.uninstall_name));
			list.add(item);
			DELETE_ID = 2;
		}
		
		// Demo: five rows, 0 start, 1 help, 2 uninstall, 3 serial entry or store link, 4 about;
		// full version: four rows, with about at 3.
		if (IS_DEMO_VERSION)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			if (SN_NEED_CHECK)
			{
				item.put(ITEM_KEY, getString(R.string.enter_serial_number));
			}
			else
			{
				item.put(ITEM_KEY, getString(R.string.penreader_standard_link_name));				
			}
			list.add(item);		
			BUY_ID = 3;
		}
		
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_KEY, getString(R.string.about_name));
			list.add(item);
			if (IS_DEMO_VERSION)
			{
				ABOUT_ID = 4;
			}
			else
			{
				ABOUT_ID = 3;
			}			
		}

		adapter.notifyDataSetChanged();				
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		lview = new ListView(this);
		
        adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1,new String[]{ITEM_KEY}, new int[]{android.R.id.text1});

		HandleOnResume();		
        
        lview.setOnItemClickListener(click_listener);

		lview.setAdapter(adapter);

		setContentView(lview);	
    }

    private void launchSNenter()
    {
    	Intent enterSNActivity = new Intent(); 
    	enterSNActivity.setClass(this, EnterSNActivity.class); 
    	enterSNActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	this.startActivity(enterSNActivity);    	    	
    }

    private void launchAbout()
    {
    	Intent about_activity = new Intent(); 
		about_activity.setClass(this, AboutActivity.class); 
		about_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(about_activity);    	    	
    }
    
	private void launchQmanual()
    {
    	Intent qmanual_activity = new Intent(); 
		qmanual_activity.setClass(this, QuickManualActivity.class); 
		qmanual_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	this.startActivity(qmanual_activity);    	    	
    }
    
    private void launchHelp()
    {    
		Intent i = new Intent();
	    i.setClass(this, ViewHelp.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i);	    
    }
    
    private void launchStandardLink()
	{
		Intent intent_ = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:"+getString(R.string.penreader_standard_link_value)));
		intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
        	startActivity(intent_);		
        }
        catch (ActivityNotFoundException ane)
        {
		}
	}
   
   private void uninstallSelf()
   {
		// ACTION_DELETE on this app's own package URI asks the system to uninstall it.
		Uri packageURI = Uri.parse("package:" + getPackageName());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);

    }      
    
    @Override
	protected void onResume()
	{		
		super.onResume();
		// Rebuilding on resume picks up a serial number entered in the activity that launchSNenter
		// opened.
		HandleOnResume();
	}
    
}
