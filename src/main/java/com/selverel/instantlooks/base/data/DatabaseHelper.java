/*
 * Gets look-database JSON as text from a file, an asset or the server, counts the records in a
 * JSON array text, and writes text to a file. Every reader returns null on failure, and both the
 * counter and the writer accept null. A fetch result can therefore be passed straight on: a failed
 * fetch counts as 0 records and is not saved.
 */
package com.selverel.instantlooks.base.data;

import android.util.Log;

import com.selverel.utils.AppKeys;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads and writes the look database's JSON (files, assets, the database server).
 */
public class DatabaseHelper {
	static final String TAG = DatabaseHelper.class.getSimpleName();
	static final String SERVER_URL = "http://looks.example/database/";

	/** What the server can send; the name in lower case is the URL's last part. */
	public enum SyncItem { LOOKS, HAIRSTYLES, PRODUCTS }

	/** The file's text, null when it cannot be read. */
	public static String getJsonStringFromFile(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + file, e);
			return null;
		}
	}

	/** The asset's text (path inside the assets), null when it cannot be read. */
	public static String getJsonStringFromAsset(String assetPath) {
		InputStream in = null;
		try {
			in = AppKeys.getContext().getAssets().open(assetPath);
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "Cannot read asset " + assetPath, e);
			return null;
		} finally {
			// closeQuietly ignores null, so a failed open needs no check.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * The server's records of that kind modified after token, as a JSON array string; null when
	 * the server cannot be reached or answers with an error.
	 */
	public static String getJSONStringFor(SyncItem item, int token) {
		InputStream in = null;
		try {
			// For example, PRODUCTS with token 42 ends the URL in products?token=42; Locale.US
			// keeps the lower-casing independent of the device language.
			URL url = new URL(SERVER_URL + item.name().toLowerCase(Locale.US) + "?token=" + token);
			in = url.openStream();
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "Cannot get " + item + " from the server", e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** The length of the JSON array in str; 0 for null or bad JSON. */
	public static int getNumberOfJsonObjects(String str) {
		if (str == null) {
			return 0;
		}
		try {
			// Only a top-level array counts; a JSON object text throws and gives 0.
			return new JSONArray(str).length();
		} catch (JSONException e) {
			return 0;
		}
	}

	/** Writes str to file; false when str is null or the file cannot be written. */
	public static boolean saveJsonStrToFile(String str, File file) {
		if (str == null) {
			return false;
		}
		try {
			// writeStringToFile creates missing parent folders and replaces any existing contents.
			FileUtils.writeStringToFile(file, str, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + file, e);
			return false;
		}
	}
}
