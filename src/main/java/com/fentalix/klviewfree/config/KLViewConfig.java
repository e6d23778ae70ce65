/*
 * Compares a server version list with a locally stored copy and downloads the config files that
 * are missing or newer, one at a time, under a progress dialog. isConfigCheck must run first: it
 * records the activity, fills the shared download queue and rewrites the local list; Updating then
 * starts the first download. Each download runs on its own thread and, whether it succeeds or
 * fails, posts to mPdHandler, which starts the next queued file or, after the last, dismisses the
 * dialog and sets the flag that callers poll through isUpdateComplete.
 */
package com.fentalix.klviewfree.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fentalix.klviewfree.utils.Variables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class KLViewConfig {
	private static Activity mActivity;

	private static final String _rootURL = Variables.getConfigUpdateRootURL();
	private static final String _updatePath = Variables
			.getConfigUpdatePath();
	private static final String _productPath = Variables
			.getConfigProductPath();
	private static final String _downloadPath = Variables
			.getConfigDownloadPath();
	private static final String _versionFile = Variables
			.getConfigVersionFile();

	/**
	 * Volatile because a handler sets it and isUpdateComplete reads it; it stays false from the
	 * start of UpdatingFiles until the last file's message is handled.
	 */
	private static volatile boolean _bUpdateComplete = false;

	/**
	 * Queue shared between isConfigCheck, which fills it, and the download chain, which walks it
	 * by index.
	 */
	private static ArrayList<KLViewConfigFiles> _downloadConfigs = new ArrayList<KLViewConfigFiles>();
	private static ProgressDialog mProgressDialog = null;

	private static Handler mPdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// download next file
				int curPos = msg.arg1 + 1;

				// arg1 is the index just finished and arg2 the queue size, so finishing index 0 of
				// 3 starts index 1; a failed file still moves the chain on.
				String path = _downloadConfigs.get(curPos).getPath();
				String svrFile = _downloadConfigs.get(curPos).getSvrFile();
				String locFile = _downloadConfigs.get(curPos).getLocFile();

				DownloadFile(path, svrFile, locFile, curPos, msg.arg2);
			}
				break;
			case 1:
				mProgressDialog.dismiss();
				_bUpdateComplete = true;
				break;
			default:
				break;
			}
		}
	};

	private static Handler mDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				int readBuffer = (Integer) msg.obj;
				// Each chunk message carries the byte count just written, so the progress adds up
				// to the content length set as the dialog maximum.
				mProgressDialog.setProgress(mProgressDialog.getProgress()
						+ readBuffer);
			}
				break;
			case 1: {
				String strMessage = (String) msg.obj;
				mProgressDialog.setMessage(strMessage);
			}
				break;
			case 2:
				Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}
	};

	public static boolean isConfigCheck(Activity activity) {
		boolean bTryDownload = false;

		try {
			mActivity = activity;

			BufferedReader br;
			StringBuffer sb = new StringBuffer();
			String svrVersionUrl = _rootURL + _updatePath + _versionFile;

			ArrayList<KLViewConfigFiles> svrFiles = new ArrayList<KLViewConfigFiles>();

			// Every server line is kept in sb, even ones that are not parsed, because the whole
			// text later becomes the local version list.
			br = new BufferedReader(new InputStreamReader(new URL(svrVersionUrl)
					.openStream()));

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
				String[] splits = line.split("\\:");
				// Lines split on ':' into path, server file, extension and version; for example
				// 'conf/:a.xml:cfg:1.2' gives version 1.2, while lines with fewer than four fields
				// are skipped.
				if (splits.length > 3) {
					// path file ext version
					svrFiles.add(new KLViewConfigFiles(splits[0], splits[1],
							splits[2], Float.valueOf(splits[3])));
				}
			}

			br.close();

			_downloadConfigs.clear();

			File locVersionFile = new File(_downloadPath + _productPath
					+ _versionFile);

			if (locVersionFile.exists()) {
				ArrayList<KLViewConfigFiles> locFiles = new ArrayList<KLViewConfigFiles>();
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(locVersionFile.getAbsolutePath())));
				while ((line = br.readLine()) != null) {
					String[] splits = line.split("\\:");
					if (splits.length > 3) {
						locFiles.add(new KLViewConfigFiles(splits[0],
								splits[1], splits[2], Float.valueOf(splits[3])));
					}
				}
				br.close();

				for (KLViewConfigFiles sf : svrFiles) {
					File f = new File(_downloadPath + _productPath
							+ sf.getPath() + sf.getLocFile());
					// A file absent on disk is queued whatever its version; a present one is
					// queued only when a local entry with the same path and server name has a
					// lower version, so a present file with no matching local entry is left alone.
					if (!f.exists()) {
						// need to download file
						_downloadConfigs.add(sf);
					} else {
						// check version against the local entry for the same file
						for (KLViewConfigFiles lf : locFiles) {
							if (sf.getPath().equals(lf.getPath())
									&& sf.getSvrFile().equals(lf.getSvrFile())
									&& sf.getVersion() > lf.getVersion()) {
								_downloadConfigs.add(sf);
							}
						}
					}
				}
			} else {
				// Without a local version list every server entry is queued.
				for (KLViewConfigFiles sf : svrFiles) {
					_downloadConfigs.add(sf);
				}
			}

			// store new version file
			File locVersionFilePath = new File(locVersionFile.getParent());
			if (!locVersionFilePath.exists()) {
				locVersionFilePath.mkdirs();
			}

			// The local list is overwritten before any download starts, which is why a failed
			// download deletes it again.
			FileOutputStream fos = new FileOutputStream(
					locVersionFile.getAbsolutePath());
			fos.write(sb.toString().getBytes());
			fos.close();

			bTryDownload = (_downloadConfigs.size() > 0);

		} catch (Exception ex) {
			ex.printStackTrace();
			bTryDownload = false;
		}

		return bTryDownload;
	}

	public static void Updating(Activity activity) {
		UpdatingFiles();
	}

	public static boolean isUpdateComplete() {
		return _bUpdateComplete;
	}

	private static void UpdatingFiles() {
		if (_downloadConfigs.size() >= 1) {
			_bUpdateComplete = false;
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setTitle("Environment File Download");
			mProgressDialog.setMessage("");
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			String path = _downloadConfigs.get(0).getPath();
			String svrFile = _downloadConfigs.get(0).getSvrFile();
			String locFile = _downloadConfigs.get(0).getLocFile();

			DownloadFile(path, svrFile, locFile, 0, _downloadConfigs.size());
		}
	}

	private static void DownloadFile(final String path,
			final String svrfile, final String locFile, final int curPos,
			final int fileCount) {
		new Thread(new Runnable() {
			public void run() {
				InputStream inputStream = null;
				File file = null;
				OutputStream out = null;
				try {
					// Both the URL and the local target put the entry path below the product path,
					// and the local name uses the entry's extension instead of the server one.
					String url = _rootURL + _updatePath + _productPath + path
							+ svrfile;
					String downloadFile = _downloadPath + _productPath + path
							+ locFile;

					// Rejects entries whose path or name would resolve outside the product
					// directory, for example through '..'; the thrown exception goes to the
					// failure branch below.
					if (!isInsideDirectory(new File(_downloadPath
							+ _productPath), new File(downloadFile))) {
						throw new IOException("Invalid download file path: "
								+ downloadFile);
					}

					URLConnection urlc = new URL(url).openConnection();
					mProgressDialog.setMax(urlc.getContentLength());
					// Progress restarts at zero for each file because chunk messages add to the
					// current value; the status text then names the total first, e.g. '3 / 1 file
					// downloading...' for the first of three.
					mProgressDialog.setProgress(0);

					// Download progress info
					mDataHandler.sendMessage(mDataHandler.obtainMessage(1,
							fileCount + " / " + (curPos + 1)
									+ " file downloading..."));

					// definition of read file, write file
					inputStream = urlc.getInputStream();
					file = new File(downloadFile);

					File dir = new File(file.getParent());
					if (!dir.exists()) {
						dir.mkdirs();
					}

					out = new FileOutputStream(file);

					byte[] buf = new byte[1024];

					while (true) {
						int c = inputStream.read(buf);

						if (c == -1) {
							break;
						}

						out.write(buf, 0, c);
						out.flush();

						// send data info
						mDataHandler.sendMessage(mDataHandler.obtainMessage(0,
								Integer.valueOf(c)));
					}
					out.close();
					inputStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						if (inputStream != null) inputStream.close();
						// a partly written file is no config file
						if (out != null) { out.close(); file.delete(); }
					} catch (IOException e) {
						e.printStackTrace();
					}
					// the version file already names the new versions: drop it,
					// so that the next check offers the files again
					new File(_downloadPath + _productPath + _versionFile).delete();
					mDataHandler.sendMessage(mDataHandler.obtainMessage(2,
							"Download failed: " + svrfile));
				}

				// check file count
				if (curPos == fileCount - 1) {
					// Reached after success and failure alike, so the last index ends the run and
					// any other index hands its position to mPdHandler.
					mPdHandler.sendEmptyMessage(1);
				} else {
					mPdHandler
							.sendMessage(mPdHandler.obtainMessage(0, curPos,
									fileCount));
				}
			}
		}).start();
	}

	private static boolean isInsideDirectory(File baseDir, File file)
			throws IOException {
		// Canonical paths resolve '..' and links before comparing; the trailing separator keeps
		// '/base2/x' from counting as inside '/base'.
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Config file entry: path, server file name, local extension and version
	 */
	private static class KLViewConfigFiles {
		String _path;
		String _file;
		String _ext;
		float _version;

		public KLViewConfigFiles(String path, String file, String ext,
				float version) {
			_path = path;
			_file = file;
			_ext = ext;
			_version = version;
		}

		public String getPath() {
			return _path;
		}

		public String getSvrFile() {
			return _file;
		}

		public String getLocFile() {
			// Drops the last three characters of the server name and appends the extension, so
			// 'a.xml' with 'cfg' becomes 'a.cfg'; the server name must be at least three
			// characters long.
			return _file.substring(0, _file.length() - 3) + _ext;
		}

		public float getVersion() {
			return _version;
		}
	}
}
