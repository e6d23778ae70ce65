/*
 * Rebuilds a file index and removes app data in response to system broadcasts. When media is
 * mounted or the media scanner finishes, a background thread wipes the KLDrawFileDBAdapter data
 * and reloads it from the external storage root. When a package is removed, it counts which of
 * three related packages are still installed, and if none are, it recursively deletes the folder
 * from Variables.getInitPath().
 */
package com.fentalix.klviewfree.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.fentalix.klviewfree.adapters.KLDrawFileDBAdapter;

import java.io.File;
import java.util.List;

public class KLViewReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
        	drawFileScan(context);
        } else if (intent
                .getAction()
                .equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {        	
        	drawFileScan(context);
        } else if (intent
                .getAction()
                .equals(Intent.ACTION_PACKAGE_REMOVED)) {
        	final List<PackageInfo> packs = context.getPackageManager()
			        .getInstalledPackages(0);
        	// The weights 1, 2 and 3 only need to make the total non-zero whenever any of the
        	// three packages is present; only a total below 1 triggers deletion.
        	int PackageCount = 0;
        	for (int i=0; i < packs.size(); i++) {
		        if (packs.get(i).packageName.equals("com.fentalix.klviewfree")) {
		        	PackageCount ++;
		        } else if (packs.get(i).packageName.equals("com.fentalix.klviewlite")) {
		        	PackageCount += 2;
		        } else if (packs.get(i).packageName.equals("com.fentalix.klview")) {
		        	PackageCount += 3;
		        }
		    }
        	
        	if (PackageCount < 1)
        		DeleteDir(Variables.getInitPath());
        }
	}
	private void drawFileScan(final Context context) {
		// The scan runs on its own thread because onReceive runs on the main thread and loadData
		// is given the whole storage root; onReceive returns without waiting for it.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				File sdcard = Environment.getExternalStorageDirectory();
				if (sdcard.isDirectory()) {
					KLDrawFileDBAdapter db = new KLDrawFileDBAdapter(context);
	     			db.open();
	     			// Existing data is removed before loadData fills the database again from the
	     			// storage root.
	     			db.removeAllData();
	     			db.loadData(sdcard);
	     			db.close();
				}
			}
		});
		thread.start();
	}
	/**
	 * Works depth-first: children, including subfolders through recursion, are removed before the
	 * folder itself, because File.delete cannot remove a directory that still has entries.
	 */
	private void DeleteDir(String path)    {   
		File file = new File(path);   
		if(file.exists()) {   
			File[] childFilelist = file.listFiles();   
			for(File childFile : childFilelist) {   
				if(childFile.isDirectory()) {   
					DeleteDir(childFile.getAbsolutePath());	// 하위 디렉토리 루프   
	            } else {   
	            	childFile.delete();							// 하위 파일삭제   
	            }   
	        }   
	        file.delete();										// root 삭제      
	    }   
	}	
}
