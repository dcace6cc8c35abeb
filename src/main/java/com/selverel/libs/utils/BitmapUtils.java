/*
 * Gives one decode path for raster and SVG sources. Both are reached through ReopenableStream, so
 * a source can be read once for its size and again for its pixels. decode picks the SVG branch by
 * file extension. Otherwise it reads the bounds via decodeBounds, picks a power-of-two sample size
 * from the cap computed by pixelCap, decodes, and then scales and copies as needed. saveBitmap and
 * crop are independent helpers for writing and cutting bitmaps.
 */
package com.selverel.libs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.selverel.libs.utils.svg.SVGUtils;
import com.selverel.utils.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOExceptionWithCause;
import org.apache.commons.io.IOUtils;

/**
 * Decoding (png, jpg, svg) from assets, files or URLs with a pixel cap, saving and cropping.
 * A pixel cap (maxPixels) is a limit on width * height: 0 means none, a negative -n means the
 * screen's pixel count / n.
 */
public class BitmapUtils {

	public static Bitmap createBitmap(int w, int h, Bitmap.Config c) {
		return Bitmap.createBitmap(w, h, c);
	}

	public static Bitmap decode(String pathOrUrl, Bitmap.Config c, boolean mutable, int maxPixels) throws IOException {
		return decode(ReopenableStream.createReopenable(pathOrUrl), c, mutable, maxPixels);
	}

	/**
	 * Raster images are sampled down by powers of two while that keeps at least the cap, then
	 * scaled to the cap. An svg is rendered at the cap (keeping its aspect), or at its document
	 * size when there is no cap. A null config means the decoder's default.
	 */
	public static Bitmap decode(ReopenableStream s, Bitmap.Config c, boolean mutable, int maxPixels) throws IOException {
		long cap = pixelCap(maxPixels);
		if (isSvg(s.getPath())) {
			RectF size = svgSize(s);
			// f scales both sides by the same factor so that the area matches the cap. Example: a
			// 100x50 document with a cap of 20,000 gives f = sqrt(20000 / 5000) = 2 and a 200x100
			// render.
			float f = cap > 0 ? (float)Math.sqrt(cap / (size.width() * size.height())) : 1;
			// Each side is at least 1, so a tiny cap still yields a valid bitmap. The renderer is
			// given the path, not the stream.
			Bitmap bmp = SVGUtils.easyDecodeAsBitmap(s.getPath(), Math.max(1, (int)(size.width() * f)),
					Math.max(1, (int)(size.height() * f)), c == null ? Bitmap.Config.ARGB_8888 : c);
			if (bmp == null) {
				throw new IOException("could not render SVG " + s.getPath());
			}
			return bmp;
		}
		BitmapFactory.Options bounds = decodeBounds(s);
		int w = bounds.outWidth, h = bounds.outHeight;
		// decodeBounds reports -1 for unreadable sources, so unreadable and unrecognized data both
		// end here.
		if (w <= 0 || h <= 0) {
			throw new IOException("not an image: " + s.getPath());
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = c;
		o.inMutable = mutable;
		o.inSampleSize = 1;
		// The sample size doubles only while the next halving still keeps at least cap pixels, so
		// sampling alone never goes below the cap; the product is computed as a long. Example:
		// 4000x3000 with a cap of 1,000,000: 2000x1500 = 3,000,000 qualifies, but 1000x750 =
		// 750,000 does not, so the sample size stays 2.
		while (cap > 0 && (long)(w / (o.inSampleSize * 2)) * (h / (o.inSampleSize * 2)) >= cap) {
			o.inSampleSize *= 2;
		}
		// A fresh stream is needed because the bounds pass has consumed the earlier one.
		InputStream in = s.reopen();
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(in, null, o);
		} finally {
			IOUtils.closeQuietly(in);
		}
		if (bmp == null) {
			throw new IOException("could not decode " + s.getPath());
		}
		long pixels = (long)bmp.getWidth() * bmp.getHeight();
		// Continuing the example, 2000x1500 over a 1,000,000 cap gives f = sqrt(1/3) ≈ 0.577 and
		// about 1154x866.
		if (cap > 0 && pixels > cap) {
			double f = Math.sqrt((double)cap / pixels);
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, (int)(bmp.getWidth() * f)),
					Math.max(1, (int)(bmp.getHeight() * f)), true);
			// createScaledBitmap can return the same object when the size is unchanged, so the
			// source is recycled only when a new bitmap came back.
			if (scaled != bmp) {
				bmp.recycle();
			}
			bmp = scaled;
		}
		// A scaled result need not be mutable, so a mutable copy is made at the end and the other
		// bitmap is recycled.
		if (mutable && !bmp.isMutable()) {
			Bitmap copy = bmp.copy(bmp.getConfig(), true);
			bmp.recycle();
			bmp = copy;
		}
		return bmp;
	}

	/** outWidth / outHeight are -1 when the source cannot be read. */
	public static BitmapFactory.Options decodeBounds(String pathOrUrl) {
		return decodeBounds(ReopenableStream.createReopenable(pathOrUrl));
	}

	public static BitmapFactory.Options decodeBounds(ReopenableStream s) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Preset to -1, so a source the decoder cannot parse, or one that throws IOException,
		// reports -1 rather than 0.
		o.outWidth = o.outHeight = -1;
		try {
			if (isSvg(s.getPath())) {
				RectF size = svgSize(s);
				// SVG sizes are truncated to ints. The mime type is set by hand because
				// BitmapFactory never sees the SVG data.
				o.outWidth = (int)size.width();
				o.outHeight = (int)size.height();
				o.outMimeType = "image/svg+xml";
			} else {
				InputStream in = s.reopen();
				try {
					BitmapFactory.decodeStream(in, null, o);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} catch (IOException e) {
			o.outWidth = o.outHeight = -1;
		}
		return o;
	}

	/** PNG when the name ends in .png, JPEG otherwise. */
	public static boolean saveBitmap(Bitmap b, File f) {
		// Lower-casing makes ".PNG" count too. The quality of 90 matters only for JPEG, since PNG
		// is lossless.
		boolean png = f.getName().toLowerCase().endsWith(".png");
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			boolean ok = b.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			// Closing inside the try lets a failed close return false; out is then nulled so the
			// finally block does not close it a second time.
			out.close();
			out = null;
			return ok;
		} catch (IOException e) {
			return false;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/** A new bitmap of config c holding the part r of b. */
	public static Bitmap crop(Rect r, Bitmap b, Bitmap.Config c) {
		Bitmap out = createBitmap(r.width(), r.height(), c);
		// The region r of b is drawn over the whole new bitmap at the same size, with bitmap
		// filtering. r must have a positive width and height for createBitmap to succeed.
		new Canvas(out).drawBitmap(b, r, new Rect(0, 0, r.width(), r.height()), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	static long pixelCap(int maxPixels) {
		if (maxPixels < 0) {
			// A negative value divides the screen's pixel count. Example: on a 1080x1920 screen,
			// -4 gives 2,073,600 / 4 = 518,400 pixels.
			return (long)DeviceInfo.getScreenWidth() * DeviceInfo.getScreenHeight() / -maxPixels;
		}
		return maxPixels;
	}

	static boolean isSvg(String path) {
		// Only the lower-cased extension decides, so SVG data under another name goes down the
		// raster path.
		return path.toLowerCase().endsWith(".svg");
	}

	/** The document size of an svg, or its view box when the size is not given in pixels. */
	static RectF svgSize(ReopenableStream s) throws IOException {
		InputStream in = s.reopen();
		try {
			SVG svg = SVG.getFromInputStream(in);
			if (svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
				return new RectF(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
			}
			RectF box = svg.getDocumentViewBox();
			// A missing or empty view box becomes an IOException, as does a parse error below, so
			// callers handle a single exception type.
			if (box == null || box.width() <= 0 || box.height() <= 0) {
				throw new IOException("SVG without a size: " + s.getPath());
			}
			return box;
		} catch (SVGParseException e) {
			throw new IOExceptionWithCause("could not parse SVG " + s.getPath(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
