/*
 * Sends a bitmap to a remote feature-detection endpoint over HTTP and maps the returned
 * coordinates back onto the bitmap's own pixel grid. featureDetect scales, JPEG-encodes, posts and
 * parses in one blocking call, so it waits on the network. getShared hands out one lazily created
 * instance.
 */
package com.selverel.libs.net;

import android.graphics.Bitmap;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the face-feature server.
 */
public class MFClient {
	static final String TAG = MFClient.class.getSimpleName();
	static final String FEATURE_DETECT_URL = "http://faces.example/featuredetect";
	static final int JPEG_QUALITY = 90;

	static MFClient sShared;

	/**
	 * The method is synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized MFClient getShared() {
		if (sShared == null) {
			sShared = new MFClient();
		}
		return sShared;
	}

	/**
	 * Sends bmp (scaled so its longer side is at most maxSide) as JPEG and returns the found
	 * points as x,y int pairs in bmp's pixels: 0-3 the face box, 4-11 and 12-19 the eyes, 20-31 the
	 * outer lip, 32-39 the inner lip. Null when the call fails or the answer is empty.
	 */
	public int[] featureDetect(Bitmap bmp, int maxSide) {
		// scale never exceeds 1, so small images are sent unchanged. Example: 2000x1000 with
		// maxSide 500 gives scale 0.25 and a 500x250 upload.
		float scale = Math.min(1f, (float)maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
		Bitmap sent = bmp;
		if (scale < 1f) {
			sent = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		sent.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
		// Only the temporary scaled copy is recycled; the caller's bitmap stays usable.
		if (sent != bmp) {
			sent.recycle();
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(FEATURE_DETECT_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/jpeg");
			// The JPEG is fully encoded before connecting, so its byte count can fix the request
			// length and the body is streamed without further buffering.
			conn.setFixedLengthStreamingMode(jpeg.size());
			OutputStream out = conn.getOutputStream();
			jpeg.writeTo(out);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Feature detection failed: HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			JSONArray arr = new JSONArray(IOUtils.toString(in, StandardCharsets.UTF_8));
			in.close();
			if (arr.length() == 0) {
				return null;
			}
			int[] points = new int[arr.length()];
			for (int i = 0; i < points.length; i++) {
				// Each value is divided by the scale to return to bmp's pixels: with scale 0.25 a
				// reported 120 becomes 480.
				points[i] = Math.round(arr.getInt(i) / scale);
			}
			return points;
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Feature detection failed", e);
			return null;
		} finally {
			// Disconnect runs on every exit, including the early returns for a bad status or an
			// empty answer.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
