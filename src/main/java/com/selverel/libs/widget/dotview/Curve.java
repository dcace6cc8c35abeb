package com.selverel.libs.widget.dotview;

import android.graphics.Path;

import com.selverel.math.Vector2D;

/**
 * A smooth curve through a row of points (content coordinates), open or closed: cubic segments
 * whose control points follow Catmull-Rom tangents.
 */
public class Curve {

	/** Points as x,y pairs. */
	final float[] pts;
	/** Per point: the control before it (in) and after it (out), as x,y pairs. */
	final float[] in, out;
	final boolean closed;

	Curve(Vector2D[] points, boolean closed) {
		this.closed = closed;
		pts = new float[points.length * 2];
		in = new float[pts.length];
		out = new float[pts.length];
		for (int i = 0; i < points.length; i++) {
			pts[2 * i] = points[i].x;
			pts[2 * i + 1] = points[i].y;
		}
		computeControls();
	}

	int size() {
		return pts.length / 2;
	}

	/** Index of the point after (step 1) or before (step -1) i; open ends return i itself. */
	int neighbour(int i, int step) {
		int n = size(), j = i + step;
		if (j < 0 || j >= n) {
			return closed ? (j + n) % n : i;
		}
		return j;
	}

	/** Catmull-Rom controls: a sixth of the chord from the previous to the next point. */
	void computeControls() {
		for (int i = 0; i < size(); i++) {
			int a = neighbour(i, -1), b = neighbour(i, 1);
			for (int k = 0; k < 2; k++) {
				float t = (pts[2 * b + k] - pts[2 * a + k]) / 6;
				in[2 * i + k] = pts[2 * i + k] - t;
				out[2 * i + k] = pts[2 * i + k] + t;
			}
		}
	}

	/**
	 * Spaces the controls' x evenly along each segment (a third and two thirds of the way), so x
	 * moves steadily from point to point and the curve cannot loop back sideways; suits eye and
	 * lip outlines.
	 */
	public void xAvgControls() {
		int segments = closed ? size() : size() - 1;
		for (int i = 0; i < segments; i++) {
			int j = neighbour(i, 1);
			float dx = pts[2 * j] - pts[2 * i];
			out[2 * i] = pts[2 * i] + dx / 3;
			in[2 * j] = pts[2 * i] + 2 * dx / 3;
		}
	}

	void buildPath(Path p) {
		p.reset();
		p.moveTo(pts[0], pts[1]);
		int segments = closed ? size() : size() - 1;
		for (int i = 0; i < segments; i++) {
			int j = neighbour(i, 1);
			p.cubicTo(out[2 * i], out[2 * i + 1], in[2 * j], in[2 * j + 1], pts[2 * j], pts[2 * j + 1]);
		}
		if (closed) {
			p.close();
		}
	}
}
