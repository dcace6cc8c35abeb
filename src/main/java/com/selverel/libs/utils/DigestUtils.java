/*
 * Computes a file's MD5 by streaming the file through MessageDigest in 8 KB chunks and formatting
 * the 16-byte result as 32 hex characters. Read errors and a missing algorithm both give null.
 */
package com.selverel.libs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

public class DigestUtils {

	/** The MD5 of the file's bytes as lower-case hex; null when the file cannot be read. */
	public static String digestMD5(File f) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(f);
			byte[] buf = new byte[8192];
			int n;
			// The loop ends when read returns -1 at the end of the file.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff turns a negative byte into 0 to 255, so %02x prints exactly
				// two digits; for example -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
