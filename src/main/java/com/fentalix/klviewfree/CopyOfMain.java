/*
 * Lists drawing and image files found on external storage and opens a tapped one in
 * KLViewActivity. onCreate deletes temp files and calls the adapter's rebuild, which shows a
 * progress dialog and walks the storage tree on a worker thread. Each matching file is posted as a
 * DWGFile to a main-thread handler that adds it to the adapter, and a final message dismisses the
 * dialog and shows the count. Each row asks the native library for a thumbnail, routing the path
 * through a temp copy when needed, and formats the size. Back must be pressed twice within two
 * seconds to leave.
 */
package com.fentalix.klviewfree;

import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalix.klview.KLViewJni;
import com.fentalix.klviewfree.utils.CommonUtil;
import com.fentalix.klviewfree.utils.FileUtil;
import com.fentalix.klviewfree.utils.Variables;

import java.io.File;
import java.io.FileFilter;

public class CopyOfMain extends ListActivity {
    /**
     * Set by the first back press and cleared by the activity's own mPdHandler two seconds later;
     * while true, the next back press exits.
     */
    private boolean mFlag = false;
    /**
     * Used by each DWGFile row to obtain a LayoutInflater.
     */
    private Application mApp = null;

    private DWGFileAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Clears leftover temp copies before listing; onDestroy repeats this on the way out.
        FileUtil.deleteTempFiles();
        mApp = (Application) getApplicationContext();

        mListAdapter = new DWGFileAdapter(this);
        ListView list = getListView();
        list.setAdapter(mListAdapter);

        // Starts the background scan, so the list fills in as files are found.
        mListAdapter.rebuild(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileUtil.deleteTempFiles();
    }

    @Override
    public void onBackPressed() {
        if(mFlag== false)
        {
            Toast.makeText(this, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            mFlag = true;
            // Message 0 reaches the activity-level handler below, not the adapter's handler of the
            // same name, and resets mFlag after 2000 ms.
            mPdHandler.sendEmptyMessageDelayed(0, 2000);

        }
        else 
        {
            // Second press within the window: the default handling finishes the activity.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bResult = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return bResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;
        switch (item.getItemId()) {
        case R.id.menu_infomation:
        {
            Intent intent = new Intent(this, Infomation.class);
            startActivity(intent);
            bResult = true;
            break;
        }
        default:
            break;
        }
        return bResult;
    }

    /**
     * Created during field initialisation on the main thread, so its messages run there; only what
     * 0 is acted on.
     */
    private Handler mPdHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what){
            case 0 :
                mFlag = false;
                break;
            default:
                break;
            }
        }
    };

    public class DWGFileAdapter extends ArrayAdapter<DWGFile> {
        private ProgressDialog mPd;

        /**
         * Runs after the worker thread finishes the scan. This handler and mDataHandler share the
         * main looper, and the worker sends every add message before this one, so all files are
         * already in the adapter when the count is shown.
         */
        private Handler mPdHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                mPd.dismiss();                
                DWGFileAdapter.this.notifyDataSetChanged();
                TextView tvFileCount = (TextView)findViewById(R.id.filecount);
                tvFileCount.setText("도면 (" + mListAdapter.getCount() + ")");
            }
        };

        /**
         * Receives one DWGFile per message from the worker thread, so the adapter is only modified
         * on the main thread.
         */
        private Handler mDataHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                DWGFile new_file = (DWGFile)msg.obj;
                DWGFileAdapter.this.add(new_file);
            }
        };

        public DWGFileAdapter(Context context) {
            super(context, R.layout.listrow);
        }

        /**
         * Depth-first recursive walk. The filter keeps directories and names ending in .dwg, .dwf,
         * .dxf or .tif, compared in lower case, so PLAN.DWG matches. listFiles returns null for an
         * unreadable directory, which is then skipped.
         */
        private void _readDir(File dir){
            File[] files = dir.listFiles(new FileFilter(){
                public boolean accept(File file){
                    return
                    file.getName().toLowerCase().endsWith(".dwg") ||
                    file.getName().toLowerCase().endsWith(".dwf") ||
                    file.getName().toLowerCase().endsWith(".dxf") ||
                    file.getName().toLowerCase().endsWith(".tif") ||
                    file.isDirectory();
                }
            });

            if (files != null){
                for (int i=0; i<files.length; i++){
                    if (files[i].isDirectory()){
                        _readDir(files[i]);
                    } else {
                        mDataHandler.sendMessage(mDataHandler.obtainMessage(0,
                                new DWGFile(
                                        files[i].getAbsolutePath(),
                                        files[i].getParent(),
                                        files[i].getName(),
                                        files[i].length()
                                        )));
                    }
                }
            }
        }

        /**
         * Runs on the worker thread; nothing is listed when the external storage root is not a
         * directory.
         */
        private void _rebuildSync(){
            File baseFolder = Environment.getExternalStorageDirectory();
            if (baseFolder.isDirectory()){
                _readDir(baseFolder);
            }
        }

        public void rebuild(final Context ctx){
            // Empties the list first so a repeated rebuild does not duplicate entries.
            clear();

            // Indeterminate and not cancelable, so the dialog stays until the scan's final message
            // dismisses it.
            mPd = ProgressDialog.show(ctx, "", "파일 검색 중...", true, false);
            new Thread(new Runnable() {
                public void run() {
                    _rebuildSync();
                    mPdHandler.sendEmptyMessage(0);
                }
            }).start();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;

            try {
                DWGFile item = getItem(position);
                view = item.getView(position, convertView, parent);
            } catch (Exception e) {
            }

            return view;
        }
    } 

    /**
     * Holds one found file: full path, parent directory, name and byte length as read during the
     * scan.
     */
    private class DWGFile {
        private String mFileFullPath;
        private String mPath;
        private String mFile;
        private long mSize;  

        public DWGFile(String filefullpath, String path, String file, long size) {
            mFileFullPath = filefullpath;
            mPath = path;
            mFile = file;
            mSize = size;
        }
        
        private class DWGFileOpen implements View.OnClickListener { 
            private String mFilePath;  
            private String mFileName;

            public DWGFileOpen(String filepath, String filename) { 
                mFilePath = filepath; 
                mFileName = filename; 
            } 

            /**
             * Opens the viewer with the path and name as extras; request code 0 returns to
             * onActivityResult, which only delegates to the superclass.
             */
            public void onClick(View v) { 
                Intent myIntent = new Intent(getApplicationContext(), KLViewActivity.class);
                myIntent.putExtra("file", mFilePath);
                myIntent.putExtra("filename", mFileName);
                
                startActivityForResult(myIntent, 0); 
            } 
        } 

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.listrow, parent, false);

            ImageView fileimage_img = (ImageView)view.findViewById(R.id.fileimage);

            // When CommonUtil.isKoreanCharacter reports true for the path, the native thumbnail
            // call gets a temp copy from FileUtil.writeTempFile instead; if that copy fails, the
            // original path is used anyway.
            String tempFile = null;
            if(!CommonUtil.isKoreanCharacter(mFileFullPath)) {
                tempFile = mFileFullPath;
            }             
            else if(FileUtil.writeTempFile(mFileFullPath))
            {
                tempFile = FileUtil.getTempFilePath();
            }
            else {
                tempFile = mFileFullPath;
            }

            byte[] bm = KLViewJni.getThumbnail(Variables.getInitPath(), tempFile);
            // The temp copy is removed right after the thumbnail is taken, whichever path was
            // used.
            FileUtil.deleteTempFiles();

            if(bm != null)
            {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDither    = true;
                // Sample size 2 halves width and height, so a 400x300 thumbnail decodes to
                // 200x150, and RGB_565 stores two bytes per pixel.
                opt.inSampleSize= 2;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;  

                Bitmap bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length, opt);

                LinearLayout ll = (LinearLayout)view.findViewById(R.id.fileimage_bound);
                ll.setBackgroundResource(R.drawable.file_list_img_bound);

                if(bmp != null)
                    fileimage_img.setImageBitmap(bmp);
                else
                    Log.d("BITMAP", "Bitmap is Null");
            } else if (mFile.toLowerCase().endsWith(".dwg")) {
                fileimage_img.setImageResource(R.drawable.icon_dwg);
            }

            TextView filepath_txt = (TextView)view.findViewById(R.id.filepath);
            filepath_txt.setText(mPath + "/");

            TextView filename_txt = (TextView)view.findViewById(R.id.filename);
            filename_txt.setText(mFile);
            
            TextView size_txt = (TextView)view.findViewById(R.id.filesize);
            long size = mSize;
            String metric = "";
            // Integer division truncates, and the next unit is used only above 1024 of the current
            // one. 1,572,864 bytes gives 1Mb, exactly 1,048,576 gives 1024kb, and 500 bytes gives
            // 0kb.
            if(size>(1024*1024*1024)) {                
                size /= (1024*1024*1024);
                metric = "Gb";
            } else if(size>(1024*1024)) {
                size /= (1024*1024);
                metric = "Mb";
            } else {
                size /= 1024;
                metric = "kb";
            }
            size_txt.setText(size + metric);

            view.setOnClickListener(new DWGFileOpen(mFileFullPath,mFile));

            return view;
        }

    }
}
