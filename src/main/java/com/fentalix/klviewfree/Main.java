/*
 * Main list screen. onCreate attaches a KLDWGFileAdapter to the ListView, and InitListLoad fills
 * it either by scanning files or by loading stored entries, then sorts it by name ascending. The
 * options menu drives the adapter through ListSort and fileScan, and mSort records the chosen
 * order so onPrepareOptionsMenu can check the matching item each time the menu opens. Returning
 * from the settings screen reruns InitListLoad, which rereads the list display type and resets the
 * order. Leaving takes two Back presses within two seconds, coordinated through mFlag and a
 * delayed message to mPdHandler.
 */
package com.fentalix.klviewfree;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.fentalix.klviewfree.adapters.KLDWGFileAdapter;
import com.fentalix.klviewfree.adapters.KLViewSettingDBAdapter;
import com.fentalix.klviewfree.utils.FileUtil;
import com.fentalix.klviewfree.utils.Variables;

public class Main extends ListActivity {

	/**
	 * Each value matches one sort menu item, which calls ListSort with key 0 (name), 1 (size) or 2
	 * (date) plus an ascending flag.
	 */
	private enum ListSortType {eNAME_ASC, eNAME_DESC, eSIZE_ASC, eSIZE_DESC, eDATE_ASC, eDATE_DESC};
	
	/**
	 * APP_EXIT is a Handler message code and SETTINGS is an activity request code, so sharing the
	 * value 0 causes no clash.
	 */
	private final int APP_EXIT = 0;
	private final int SETTINGS = 0;
	
	/**
	 * True while the two-second window after a first Back press is open.
	 */
	private boolean mFlag = false;

	private ProgressDialog mPd;
	/**
	 * InitListLoad sets this during onCreate, so it is non-null before the menu is first prepared.
	 */
	private ListSortType mSort;
	
	private KLDWGFileAdapter mListAdapter;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Temp files are deleted at startup as well as in onDestroy, which also clears leftovers
		// from a run that ended without onDestroy.
		FileUtil.deleteTempFiles();
		
		mListAdapter= new KLDWGFileAdapter(this);
		ListView list = getListView();
		list.setAdapter(mListAdapter);
		
		// The adapter must be attached before this call so that loaded entries appear in the list.
		InitListLoad();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		FileUtil.deleteTempFiles();
	}
	
	@Override
	public void onBackPressed()
	{
		// Example: a press at t=0 shows the toast and queues APP_EXIT for t=2000 ms. A second
		// press at t=1500 reaches super and closes the screen. A press at t=2500 finds the flag
		// reset and shows the toast again.
		if (mFlag == false)
		{
			Toast.makeText(this, this.getResources().getString(R.string.BackPressed), Toast.LENGTH_SHORT).show();
			mFlag = true;
			mPdHandler.sendEmptyMessageDelayed(APP_EXIT, 2000);
		}
		else 
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Titles are taken by position every time the menu opens, so the entry order in
		// R.array.menu and R.array.sort must match these indexes.
		String []menuTitles = this.getResources().getStringArray(R.array.menu);
		
		menu.findItem(R.id.menu_infomation).setTitle(menuTitles[0]);
		menu.findItem(R.id.menu_sorting).setTitle(menuTitles[1]);
		menu.findItem(R.id.menu_filesearch).setTitle(menuTitles[2]);
		menu.findItem(R.id.menu_settings).setTitle(menuTitles[3]);

		String []sortTitles = this.getResources().getStringArray(R.array.sort);
		menu.findItem(R.id.menu_nameasc).setTitle(sortTitles[0]);
		menu.findItem(R.id.menu_namedesc).setTitle(sortTitles[1]);
		menu.findItem(R.id.menu_sizeasc).setTitle(sortTitles[2]);
		menu.findItem(R.id.menu_sizedesc).setTitle(sortTitles[3]);
		menu.findItem(R.id.menu_dateasc).setTitle(sortTitles[4]);
		menu.findItem(R.id.menu_datedesc).setTitle(sortTitles[5]);
		
        switch(mSort)
  		{
  			case eNAME_ASC:
  				menu.findItem(R.id.menu_nameasc).setChecked(true);
  				break;
  			case eNAME_DESC:
  				menu.findItem(R.id.menu_namedesc).setChecked(true);
  				break;
  			case eSIZE_ASC:
  				menu.findItem(R.id.menu_sizeasc).setChecked(true);
  				break;
  			case eSIZE_DESC:
  				menu.findItem(R.id.menu_sizedesc).setChecked(true);
  				break;
  			case eDATE_ASC:
  				menu.findItem(R.id.menu_dateasc).setChecked(true);
  				break;
  			case eDATE_DESC:
  				menu.findItem(R.id.menu_datedesc).setChecked(true);
  				break;
  			default:
  				menu.findItem(R.id.menu_nameasc).setChecked(true);
  				break;
  		}
        
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Unhandled ids return false, so the framework continues its normal menu processing.
		boolean bResult = false;
		
	    switch (item.getItemId()) 
	    {
	        case R.id.menu_infomation:
	        {
	        	Intent intent = new Intent(this, Infomation.class);
	    		startActivity(intent); 
	    		
	    		bResult = true;
	        }
	            break;
	            
	        case R.id.menu_nameasc:
	        	mListAdapter.ListSort(0, true);
	        	// mSort is updated alongside each sort so that onPrepareOptionsMenu checks the
	        	// right item.
	        	mSort = ListSortType.eNAME_ASC;

	        	bResult = true;
	        	break;
	        	
	        case R.id.menu_namedesc:
	        	mListAdapter.ListSort(0, false);
	        	mSort = ListSortType.eNAME_DESC;
	        	
	    		bResult = true;
	    		break;
	        	
	        case R.id.menu_sizeasc:
	        	mListAdapter.ListSort(1, true);
	        	mSort = ListSortType.eSIZE_ASC;
	        	
	    		bResult = true;	
	    		break;
	    		
	        case R.id.menu_sizedesc:
	        	mListAdapter.ListSort(1, false);
	        	mSort = ListSortType.eSIZE_DESC;
	        	
	    		bResult = true;	    	
	    		break;
	    		
	        case R.id.menu_dateasc:
	        	mListAdapter.ListSort(2, true);
	        	mSort = ListSortType.eDATE_ASC;
	        	
	    		bResult = true;	
	    		break;
	    		
	        case R.id.menu_datedesc:
	        	mListAdapter.ListSort(2, false);
	        	mSort = ListSortType.eDATE_DESC;
	        	
	    		bResult = true;	    		
	    		break;
	    		
	        case R.id.menu_filesearch:
	        	// A rescan leaves mSort unchanged, so the checked sort item stays as it was.
	        	mListAdapter.fileScan();
	        	
	        	bResult = true;
	        	break;
	        	
	        case R.id.menu_settings:
	        {
	        	Intent intentSetting = new Intent(this, KLViewSetting.class);
	    		// Passing the SETTINGS request code routes the return through onActivityResult.
	    		startActivityForResult(intentSetting, SETTINGS); 
	    		
	    		bResult = true;	    		
	        }
	        	break;
	    }
	    
		return bResult;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case SETTINGS:
				// The reload runs whatever the resultCode is, so cancelling settings still reloads
				// the list and resets the sort.
				InitListLoad();
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//DB에 데이터가 없을경우 파일 검색
	private void InitListLoad()
	{
		// The settings DB is opened only to read the display type, and it is closed before the
		// list loads.
		KLViewSettingDBAdapter db = new KLViewSettingDBAdapter(getApplicationContext());
		db.open();
		mListAdapter.setListType(db.getListShowType());
		mListAdapter.setLinkProgram(Variables.LINKPROGRAM_KLVIEW);
		db.close();
		
		// A store with no entries triggers a file scan instead.
		if (mListAdapter.getDBDataCount() < 1)
		{
			mListAdapter.fileScan();
		}
		else
		{
			mListAdapter.ListLoad();
		}
		
		// Every load ends in name ascending order, which overrides any order chosen earlier.
		mListAdapter.ListSort(0, true);
		mSort = ListSortType.eNAME_ASC;
	}
	
	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread
	 * alongside onBackPressed when it clears mFlag.
	 */
	private Handler mPdHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case APP_EXIT:
					mFlag = false;
					break;
			}
		}
	};
}
