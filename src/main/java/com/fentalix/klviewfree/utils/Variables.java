/*
 * Holds fixed constants: integer codes for list modes and linked programs, plus string paths and
 * URLs exposed through getters. Some paths are absolute under /sdcard, while others start with a
 * slash and no storage root, so callers such as FileUtil put the external storage directory in
 * front. The font and texture paths end with a slash and the rest do not. Each update path and
 * file name starts with its own slash, so it can follow a root URL or path directly.
 */
package com.fentalix.klviewfree.utils;

public class Variables {
	/**
	 * The three list codes are distinct, 0 to 2, so callers can compare or switch on them.
	 */
	public static final int LISTTYPE_SHOW_FILES = 0;
	public static final int LISTTYPE_SHOW_FOLDERS = 1;
	public static final int LISTTYPE_SHOW_TREES = 2;
	
	/**
	 * The two link codes are 0 and 1.
	 */
	public static final int LINKPROGRAM_KLVIEW = 0;
	public static final int LINKPROGRAM_BASE = 1;
	
	private static final String _capturePath = "/klview/captures";
	private static final String _configDownloadPath = "/sdcard";		//android download dir
	private static final String _configProductPath = "/klview";
	private static final String _configUpdatePath = "/klview/android/configs";
	private static final String _configUpdateRootURL = "http://www.update-server.example:9091";
	private static final String _configVersionFile = "/klview_android_config_files.txt";
	private static final String _fontPath = "/sdcard/klview/fonts/";
	/**
	 * KLViewReceiver deletes this folder when none of the related packages remain installed.
	 */
	private static final String _initPath = "/sdcard/klview";
	private static final String _productApkFileName = "/klviewlite.apk";
	private static final String _productDownloadPath = "/sdcard/download";		//android download dir
	private static final String _productUpdateCheckURL = "http://www.product-site.example";
	private static final String _productUpdatePath = "/klview/android/v1.0/update/lite";
	private static final String _productUpdateRootURL = "http://www.update-server.example:9091";
	private static final String _productVersionFile = "/update.txt";
	/**
	 * This is relative to the external storage root; FileUtil.getTempFileDirectory appends it to
	 * that root and creates the folder if it is missing.
	 */
	private static final String _tempPath = "/klview/temp";
	private static final String _texturePath = "/sdcard/klview/textures/";
	
	public static String getProductUpdateCheckURL() {
		return _productUpdateCheckURL;
	}
	public static String getProductUpdateRootURL() {
		return _productUpdateRootURL;
	}
	public static String getProductUpdatePath() {
		return _productUpdatePath;
	}	
	public static String getProductVersionFile() {
		return _productVersionFile;
	}
	public static String getProductDownloadPath() {
		return _productDownloadPath;
	}
	public static String getProductApkFileName() {
		return _productApkFileName;
	}
	
	public static String getConfigUpdateRootURL() {
		return _configUpdateRootURL;
	}
	public static String getConfigUpdatePath() {
		return _configUpdatePath;
	}
	public static String getConfigProductPath() {
		return _configProductPath;
	}
	public static String getConfigDownloadPath() {
		return _configDownloadPath;
	}
	public static String getConfigVersionFile() {
		return _configVersionFile;
	}
	
	public static String getCapturePath() {
		return _capturePath;
	}		
	public static String getTempPath() {
		return _tempPath;
	}
	public static String getInitPath() {
		return _initPath;
	}
	public static String getFontPath() {
		return _fontPath;
	}
	public static String getTexturePath() {
		return _texturePath;
	}
}
