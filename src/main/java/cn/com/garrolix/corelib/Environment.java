/*
 * Resolves a folder named after the package under external storage, plus its temp and .Attachment
 * subfolders, creating each on first request. Each subfolder getter calls getRootDirectory first,
 * so the parent exists before mkdir runs.
 */
package cn.com.garrolix.corelib;

import android.content.Context;

import java.io.File;

public class Environment {

	public static File getRootDirectory(Context context) {
		String sdPath = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String appName = context.getPackageName();
		File result = new File(sdPath, appName);
		if (!result.exists())
			result.mkdir();
		return result;
	}

	public static File getTempDirectory(Context context) {
		File root = getRootDirectory(context);
		File result = new File(root, "temp");
		if (!result.exists()) {
			result.mkdir();
		}
		return result;
	}

	public static File getAttachmentDirectory(Context context) {
		File root = getRootDirectory(context);
		File result = new File(root, ".Attachment");
		if (!result.exists()) {
			result.mkdir();
		}
		return result;
	}
}
