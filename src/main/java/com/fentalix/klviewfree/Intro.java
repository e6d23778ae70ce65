/*
 * Shows a splash screen, decides whether an app update or a configuration update comes first, then
 * forwards to the viewer or the file list. onCreate starts an AsyncTask whose background method
 * starts a thread that posts a decision back to mHandler on the main thread: an app update, a
 * confirmation dialog for a configuration update, or a one-second delay. Messages 1 and 2 lead to
 * goActivity, which opens KLViewActivity for a VIEW intent, copying a content URI to a file first,
 * or Main otherwise, and then finishes. Clearing or interrupting mThread makes the next message
 * finish the splash.
 */
package com.fentalix.klviewfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.Window;
import android.widget.Toast;

import com.fentalix.klviewfree.config.KLViewConfig;
import com.fentalix.klviewfree.config.KLViewUpdater;
import com.fentalix.klviewfree.utils.Variables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Intro extends Activity
{
    /**
     * Assigned on the AsyncTask worker thread in UpdateCheck and cleared by onBackPressed;
     * mHandler checks it on every message.
     */
    private Thread mThread = null;
    private AsyncTask<Void, Integer, Void> mTask;
    
   /**
    * Created with the activity on the main thread, so messages and posted runnables run there.
    * Message 0 only triggers the finish check; 1 and 2 both route to goActivity.
    */
   Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {       
            // Runs before the switch for every message, so after a back press has cleared mThread,
            // even message 1 or 2 first calls finish.
            if(mThread == null || mThread.isInterrupted()){                
                finish();
            }
            
            switch(msg.what) {
                case 1 :
                    goActivity();
                    break;
                case 2 :
                    goActivity();
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro); 
        
        // Only doInBackground does work; the other overrides just call the superclass.
        mTask = new AsyncTask<Void, Integer, Void>() {
            
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
            
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            
            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
            }
            
            @Override
            protected Void doInBackground(Void... params) {
                UpdateCheck();
                return null;
            }
            
        };
        mTask.execute();
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    private void UpdateCheck()
    {
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            int versionCode = pi.versionCode;
           
            // The thread only posts a runnable, so the checks below run on the main thread, where
            // the dialog in ConfigUpdateConfirm can be shown.
            mThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            if(KLViewUpdater.isUpdating(versionCode)){
                                // This branch sends no message, so the splash does not forward on
                                // its own from here.
                                KLViewUpdater.Updating(Intro.this);
                            }else if(KLViewConfig.isConfigCheck(Intro.this)){
                                // Message 0 only reaches the finish check before the dialog
                                // appears; forwarding waits for an answer in the dialog.
                                mHandler.sendEmptyMessage(0);
                                ConfigUpdateConfirm();
                            }else { 
                                // Neither update applies: after 1000 ms, message 2 opens the next
                                // screen.
                                mHandler.sendEmptyMessageDelayed(2, 1000);
                            }
                        }
                    });
                }   
            });
            mThread.start();
        }catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void ConfigUpdateConfirm(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this);
        builder.setMessage(getResources().getString(R.string.intro_1));
        // Not cancelable, so back cannot dismiss it; either button leads to message 1.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.yes) , new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)  {
                KLViewConfig.Updating(Intro.this);                
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // Spins on a separate thread until KLViewConfig.isUpdateComplete returns
                        // true, then forwards with message 1.
                        while(!KLViewConfig.isUpdateComplete()){}
                        
                        mHandler.sendEmptyMessage(1);
                    }
                }).start();
            }
        });
        
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHandler.sendEmptyMessage(1);
            }
        });
        
        AlertDialog d = builder.create();
        d.show(); 
    }
    
    // open application
    private void goActivity()
    {        
        if(getIntent().getAction().equals(Intent.ACTION_VIEW))
        {
            String file = "";
            String filename = "";
            String delgubun = "";
            String scheme = getIntent().getData().getScheme();
            
            // For a file URI the path is used directly, and the name is the part after the last
            // slash: /sdcard/plans/a.dwg gives a.dwg.
            if(scheme.equals("file")){
                file = getIntent().getData().getPath();
                
                filename = file.substring(file.lastIndexOf("/") + 1);
                // Read under the key "Del" and forwarded under "del"; for other schemes it stays
                // the empty string.
                delgubun = getIntent().getStringExtra("Del");
            }
            else{
                Cursor  c = getContentResolver().query(getIntent().getData(), null, null, null, null);
                // With no cursor or no row there is no name, as with no name column.
                int fileNameColumnId = (c != null && c.moveToFirst()) ? c.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
                if (fileNameColumnId >=0) {
                    filename = c.getString(fileNameColumnId);
                    // The cursor is closed before copying because only the name was needed from
                    // it.
                    c.close();
                    try (InputStream attachment = getContentResolver().openInputStream(getIntent().getData())) {
                        // only the last path segment of the provider's name is used for the temp file
                        file =  Environment.getExternalStorageDirectory().getAbsolutePath()+ Variables.getTempPath() + "/" + new File(filename).getName();
                        File savedFile = new File(file);
                        savedFile.getParentFile().mkdirs();
                        
                        FileOutputStream f = new FileOutputStream(savedFile);
                        try {
                            int size = 0;
                            byte[] buffer = new byte[1024];
                            
                            // Copies in 1024-byte chunks; read returns -1 at end of stream, which
                            // ends the loop.
                            while (( size = attachment.read(buffer)) > 0){
                                f.write(buffer, 0, size);
                            }
                        } finally {
                            f.close();
                        }
                        
                    }catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        // The copy is missing or partial: there is no drawing to open.
                        finish();
                        return;
                    }
                } else if (c != null) {
                    c.close();
                }
            }
            
            Intent  intent = new Intent(getApplicationContext(), KLViewActivity.class);
            intent.putExtra("file", file);
            intent.putExtra("filename", filename);
            intent.putExtra("del", delgubun);
            startActivity(intent);
            // Sets a result on this activity carrying the same extras before it finishes.
            setResult(RESULT_OK, intent); 
            
        }
        else{
            // Any other action opens the file list.
            Intent  intent = new Intent(this , Main.class);
            startActivity(intent);   
        }
        // Both branches end the splash, so back does not return to it.
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Back only acts while the check thread is alive: it interrupts and clears mThread, and
        // message 0 then finishes the activity. The default back handling is never called.
        if(mThread != null && mThread.isAlive()){
            mThread.interrupt();
            mThread = null;            
            mHandler.sendEmptyMessage(0);
        }
    }
    
}
