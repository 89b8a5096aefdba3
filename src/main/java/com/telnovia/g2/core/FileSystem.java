package com.telnovia.g2.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's storage root, <external storage>/<data_base_directory_name>/, and one folder per
 * vehicle id below it.
 */
public class FileSystem {

	private final String rootPath;

	public FileSystem(Context context) {
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.data_base_directory_name) + "/";
	}

	public void initRootPath() {
		new File(rootPath).mkdirs();
	}

	/**
	 * Ends with a separator, so file names are appended directly.
	 */
	public String getRootPathTelnovia() {
		return rootPath;
	}

	public void setDirectoryForVin(String id) {
		new File(rootPath + id).mkdirs();
	}

	/**
	 * Creates the folder when missing; null when it cannot be made.
	 */
	public File getVINDirectory(String id) {
		File dir = new File(rootPath + id);
		return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
	}
}
