/*
 * Naming and copying helpers for files on disk and in the APK assets. getNextAvailableFilename and
 * removeExtension work together to pick a free numbered name. The copy methods recurse through
 * directory trees and share copy(), which always closes its input. Failures come back as false
 * instead of exceptions, and files copied before a failure stay in place.
 */
package com.selverel.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * File names, the app's save directory, and copying / deleting directory trees.
 */
public class FilePaths {

	/** Accepts png and jpeg files. */
	public static class ImageFilter implements FileFilter {
		@Override
		public boolean accept(File f) {
			// The name is lower-cased, so ".PNG" and ".JPG" match too; directories are rejected
			// even when their names end in an image extension.
			String name = f.getName().toLowerCase();
			return f.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"));
		}
	}

	/** The app's external files directory. */
	public static File getDefaultSaveDirectory() {
		return AppKeys.getContext().getExternalFilesDir(null);
	}

	/** keyword + the smallest number (from 0) that no file in dir has as its name without extension. */
	public static String getNextAvailableFilename(File dir, String keyword) {
		// list() gives null when dir is missing or is not a directory, and then keyword + "0" is
		// returned.
		String[] names = dir.list();
		java.util.HashSet<String> used = new java.util.HashSet<String>();
		if (names != null) {
			for (String name : names) {
				used.add(removeExtension(name));
			}
		}
		int n = 0;
		// Example: "look0.png", "look1.jpg" and "look3.png" give the set {look0, look1, look3}, so
		// "look2" comes back. Extensions are ignored, so "look0.png" and "look0.jpg" block the
		// same name.
		while (used.contains(keyword + n)) {
			n++;
		}
		return keyword + n;
	}

	/** The name after the last '/'. */
	public static String getBaseName(String path) {
		// With no '/', lastIndexOf gives -1 and the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The path without the extension of its last name ("a/b.png" -> "a/b"). */
	public static String removeExtension(String path) {
		int dot = path.lastIndexOf('.');
		// A dot only counts when it lies after the last '/', so "a.b/c" stays as it is.
		return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
	}

	/** Copies the contents of an asset directory (recursively) into dest. */
	public static boolean copyAssetDirToDir(String assetDir, File dest) {
		AssetManager assets = AppKeys.getContext().getAssets();
		try {
			dest.mkdirs();
			for (String name : assets.list(assetDir)) {
				String child = assetDir + "/" + name;
				File target = new File(dest, name);
				// An entry counts as a directory when listing it gives anything; an empty asset
				// directory is handled like a file.
				if (assets.list(child).length > 0) {
					if (!copyAssetDirToDir(child, target)) {
						return false;
					}
				} else {
					// Robolectric's asset list names the files of subdirectories by path ("hairstyles/a.jpg").
					target.getParentFile().mkdirs();
					copy(assets.open(child), target);
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies the contents of src (recursively) into dest. */
	public static boolean copyDirToDir(File src, File dest) {
		File[] files = src.listFiles();
		// Fails when src cannot be listed or dest neither exists as a directory nor can be
		// created.
		if (files == null || !(dest.isDirectory() || dest.mkdirs())) {
			return false;
		}
		try {
			for (File f : files) {
				File target = new File(dest, f.getName());
				if (f.isDirectory()) {
					// The first failure stops the copy; files already copied are left in dest.
					if (!copyDirToDir(f, target)) {
						return false;
					}
				} else {
					copy(new FileInputStream(f), target);
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes the directory with everything in it; true when it is gone. */
	public static boolean deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Results for nested entries are ignored; the final delete of dir decides the
					// result.
					deleteDir(f);
				} else {
					f.delete();
				}
			}
		}
		// Also true when dir did not exist in the first place.
		return dir.delete() || !dir.exists();
	}

	/** Copies in to the file and closes in. */
	static void copy(InputStream in, File target) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			IOUtils.copy(in, out);
			// Closing inside try lets a failed final write surface as IOException; nulling out
			// keeps finally from closing it twice.
			out.close();
			out = null;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
}
