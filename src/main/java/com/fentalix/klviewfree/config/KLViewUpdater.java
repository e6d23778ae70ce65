/*
 * Checks a server version file for a newer build and, when asked, downloads the package file and
 * hands it to the system installer. isUpdating only compares versions; Updating records the
 * activity, shows a progress dialog and downloads on a worker thread. The thread reports each
 * chunk to mDataHandler to advance the dialog and ends by posting to mPdHandler: 0 opens the
 * installer, 1 shows a failure toast, and both close the activity.
 */
package com.fentalix.klviewfree.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fentalix.klviewfree.utils.Variables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class KLViewUpdater {
	private static Activity mActivity;

	private static final String _checkURL = Variables
			.getProductUpdateCheckURL();
	private static final String _rootURL = Variables
			.getProductUpdateRootURL();
	private static final String _updatePath = Variables
			.getProductUpdatePath();
	private static final String _versionFile = Variables
			.getProductVersionFile();
	private static final String _downloadPath = Variables
			.getProductDownloadPath();
	private static final String _apkFile = Variables.getProductApkFileName();

	private static ProgressDialog mProgressDialog = null;

	private static Handler mPdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before either branch because both end by finishing the
			// activity.
			mProgressDialog.dismiss();

			if (msg.what == 0) {
				InstallPackage();
			} else {
				// no whole package to install
				Toast.makeText(mActivity, "Update download failed",
						Toast.LENGTH_LONG).show();
				mActivity.finish();
			}
		}
	};

	private static Handler mDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				int readBuffer = (Integer) msg.obj;
				mProgressDialog.setProgress(mProgressDialog.getProgress()
						+ readBuffer);
			}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Reads only the second line of the file and splits it on '=', so a line such as 'version=12'
	 * gives 12; an update is reported only when that exceeds versionCode, and a read or parse
	 * error, or a line without '=', yields false.
	 */
	public static boolean isUpdating(int versionCode) {
		boolean bUpdate = true;

		try {
			String url = _checkURL + _updatePath + _versionFile;
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new URL(url).openStream()));

			br.readLine();
			String[] versions = br.readLine().split("\\=");
			br.close();
			Log.d("versions[1", versions[1]);
			
			if (versions.length > 1) {
				int version = Integer.valueOf(versions[1]);
				if (version <= versionCode) {
					bUpdate = false;
				}
			} else {
				bUpdate = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			bUpdate = false;
		}

		return bUpdate;
	}

	public static void Updating(Activity activity) {
		mActivity = activity;
		DownloadFile();
	}

	/**
	 * Opens the downloaded file through ACTION_VIEW with the package archive type; NEW_TASK is
	 * added and the calling activity is finished, so the app leaves the screen while the installer
	 * runs.
	 */
	private static void InstallPackage() {
		String fileName = _downloadPath + _apkFile;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
		mActivity.finish();
	}

	private static void DownloadFile() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage("Downloading file..");
		mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		new Thread(new Runnable() {

			public void run() {
				InputStream inputStream = null;
				File file = null;
				OutputStream out = null;
				try {
					String url = _rootURL + _updatePath + _apkFile;

					String downloadFile = _downloadPath + _apkFile;
					URLConnection urlc = new URL(url).openConnection();
					// The dialog maximum is the reported content length and each chunk message
					// adds its byte count, so a full download fills the bar.
					mProgressDialog.setMax(urlc.getContentLength());

					inputStream = urlc.getInputStream();
					file = new File(downloadFile);
					out = new FileOutputStream(file);

					byte[] buf = new byte[1024];
					while (true) {
						int c = inputStream.read(buf);
						if (c == -1)
							break;
						out.write(buf, 0, c);
						out.flush();

						mDataHandler.sendMessage(mDataHandler.obtainMessage(0,
								Integer.valueOf(c)));
					}
					out.close();
					inputStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						if (inputStream != null) inputStream.close();
						// A partly written file is deleted so the installer is never handed a
						// truncated package; returning here keeps the success message from being
						// sent.
						if (out != null) { out.close(); file.delete(); }
					} catch (IOException e) {
						e.printStackTrace();
					}
					mPdHandler.sendEmptyMessage(1);
					return;
				}

				mPdHandler.sendEmptyMessage(0);
			}
		}).start();
	}
}
