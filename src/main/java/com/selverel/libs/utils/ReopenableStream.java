/*
 * Decides once, by the path's prefix, how a source is read, and returns an object whose reopen
 * gives a new stream from the beginning on every call. BitmapUtils relies on this to read bounds
 * and pixels in two passes. For URLs, each reopen makes a new network request.
 */
package com.selverel.libs.utils;

import com.selverel.utils.AppKeys;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A source that can be read from the start as many times as needed (bounds first, then pixels).
 * Sources: "asset://dir/file" (the app's assets), "http://" or "https://" URLs, or a file path.
 */
public abstract class ReopenableStream {
	static final String ASSET_PREFIX = "asset://";

	final String path;

	ReopenableStream(String path) {
		this.path = path;
	}

	/** The path or URL this stream was created from. */
	public String getPath() {
		return path;
	}

	/** Opens a new stream at the start of the source; the caller closes it. */
	public abstract InputStream reopen() throws IOException;

	/** Null when there is no path. */
	public static ReopenableStream createReopenable(String path) {
		if (path == null) {
			return null;
		}
		// Prefixes are checked in order: asset, then http or https. Anything else is treated as a
		// file path, so a path with any other scheme is opened as a file name.
		if (path.startsWith(ASSET_PREFIX)) {
			return new ReopenableStream(path) {
				@Override
				public InputStream reopen() throws IOException {
					return AppKeys.getContext().getAssets().open(this.path.substring(ASSET_PREFIX.length()));
				}
			};
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return new ReopenableStream(path) {
				@Override
				public InputStream reopen() throws IOException {
					// Every call opens a new connection, so the data is downloaded again for each
					// pass.
					return new URL(this.path).openStream();
				}
			};
		}
		return new ReopenableStream(path) {
			@Override
			public InputStream reopen() throws IOException {
				return new FileInputStream(this.path);
			}
		};
	}
}
