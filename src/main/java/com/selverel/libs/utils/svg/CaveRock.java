/*
 * Loads SVG documents with the AndroidSVG library and wraps them in a Drawable. decode parses the
 * source stream, and fixViewBox gives the document a view box and a 100% size so it scales to
 * whatever rectangle it is rendered into. The drawable renders straight onto the target canvas
 * unless alpha or a color filter is set. In that case it renders into an offscreen bitmap sized to
 * its bounds and draws that bitmap with its paint, which carries the alpha and filter.
 * tryOptimizeSize switches between the two modes.
 */
package com.selverel.libs.utils.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.selverel.libs.utils.ReopenableStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOExceptionWithCause;

public class CaveRock {

	/**
	 * A view box is built from the declared size only when none exists and both sides are
	 * positive, e.g. width 200 and height 100 give a view box of 0 0 200 100, so the 100% size
	 * still has a coordinate system to scale from.
	 */
	public static void fixViewBox(SVG svg) {
		if (svg.getDocumentViewBox() == null &&
			svg.getDocumentWidth() > 0 &&
			svg.getDocumentHeight() > 0) {
			svg.setDocumentViewBox(0,0,svg.getDocumentWidth(),svg.getDocumentHeight());
		}
		try {
			svg.setDocumentWidth("100%");
			svg.setDocumentHeight("100%");
		}
		catch (SVGParseException e) {
			//ignore the parse exception
		}
	}
	
	public static Drawable decode(String source) throws IOException {
		InputStream stream = ReopenableStream.createReopenable(source).reopen();
		SVG svg;
		
		try {
			svg = SVG.getFromInputStream(stream);
			//fix the view box
			fixViewBox(svg);
		} catch(SVGParseException e) {
			// Parse errors are rethrown as an IOException naming the source, so callers handle a
			// single exception type.
			throw new IOExceptionWithCause("could not load SVG "+source, e);
		}
		
		return new CaverockDrawable(svg);
	}
	
	public static class CaverockDrawable extends Drawable {
		private static final String TAG = "CaverockDrawable";
		Bitmap bitmap;
		SVG svg;
		Canvas mCanvas;
		RectF rect = new RectF();
		RectF bitmapRect = new RectF();
		boolean bitmapAccel = false;
		Paint paint = new Paint();
		
		public CaverockDrawable(SVG svg) {
			this.svg = svg;
		}
		
		/**
		 * Returns the same bitmap when its size already matches; otherwise it returns a new
		 * ARGB_8888 bitmap without recycling the old one, which updateForBounds does.
		 */
		public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
			if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return bmp;
		}
		
		/**
		 * Needs bitmap and mCanvas to be set up by updateForBounds, which draw calls first.
		 */
		public void updateBitmap() {
			// The bitmap holds only the bounds' area, so the SVG goes to its origin, on a clear bitmap
			bitmap.eraseColor(Color.TRANSPARENT);
			bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			svg.renderToCanvas(mCanvas, bitmapRect);
		}
		
		@Override
		public void draw(Canvas canvas) {
			Log.d(TAG, "Drawing caverock drawable");
			// Empty bounds have nothing to draw, and no bitmap can be made for them
			if (getBounds().isEmpty()) {
				return;
			}
			updateForBounds(getBounds());
			if (bitmapAccel) {
				updateBitmap();
				canvas.drawBitmap(bitmap, null, getBounds(), paint);
			} else {
				// Rendering straight to the canvas bypasses the paint, which is why alpha or a
				// filter forces bitmap mode.
				svg.renderToCanvas(canvas, rect);
			}
		}
		
		/**
		 * Fully opaque with no filter means direct rendering is used and any bitmap is released;
		 * otherwise the bitmap is created lazily on the next draw.
		 */
		public void tryOptimizeSize() {
			if (paint.getAlpha() == 255
				&& paint.getColorFilter() == null) {
				bitmapAccel = false;
				if (bitmap != null) bitmap.recycle();
				bitmap = null;
				mCanvas = null;
			} else {
				bitmapAccel = true;
			}
		}
		
		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			tryOptimizeSize();
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
			tryOptimizeSize();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Bounds are read at draw time instead, so nothing is done here.
		 */
		@Override
		public void onBoundsChange(Rect newBounds) {
		}
		
		public void updateForBounds(Rect newBounds) {
			rect.set(newBounds);

			if (bitmapAccel) {
				//render bitmap and draw that instead
				//calculate the bitmap resolution from bounds
				int width = newBounds.width();
				int height= newBounds.height();
				
				//update bitmap if necessary
				Bitmap newBitmap = resizeBitmap(bitmap, width, height);
				// A new canvas is made only when the bitmap was replaced; a same-sized bitmap
				// keeps its canvas.
				if (newBitmap != bitmap) {
					if (bitmap != null) bitmap.recycle();
					bitmap = newBitmap;
					mCanvas = new Canvas(bitmap);
				}
			}
		}
	}
	
}
