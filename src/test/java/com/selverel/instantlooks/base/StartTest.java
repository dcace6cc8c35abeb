/*
 * Checks the state right after startup and one SVG drawing case. The first test compares the
 * default model with asset files read straight from the source tree: face points from model3.dat,
 * read as float pairs and scaled by the decoded width over 480, and look ids from looks.json,
 * checked against the tags of the strip buttons. The second test draws a half-transparent decoded
 * star twice and requires matching output.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.instantlooks.base.data.LooksData;
import com.selverel.instantlooks.base.data.ModelData;
import com.selverel.libs.utils.svg.SVGUtils;
import com.selverel.math.Vector2D;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsDefaultModelWithItsPointsAndTheBundledLooks() throws Exception {
		startApp();
		assertTrue(activity.mGLView.isImageSet());
		ModelData model = activity.mCurrentModel;
		assertEquals(ModelData.Type.SELVEREL, model.getModelType());
		assertEquals("asset://libs/Models/model3.jpg", model.getBitmapPath());

		// the face points are model3.dat's, at the scale the photo was decoded at
		float scale = model.getOriginalBitmap().getWidth() / 480f;
		Vector2D[] points = model.getFacePoints().getAllFacePoints();
		// readFloat reads big-endian 4-byte floats, taken as x then y for each point in the
		// model's point order.
		try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/assets/libs/Models/model3.dat"))) {
			for (Vector2D p : points) {
				assertEquals(in.readFloat() * scale, p.x, 0.01);
				assertEquals(in.readFloat() * scale, p.y, 0.01);
			}
		}

		// one strip button per bundled look
		JSONArray bundled = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/assets/libs/Database/looks.json"))));
		Set<Integer> expected = new HashSet<Integer>();
		for (int i = 0; i < bundled.length(); i++) {
			expected.add(bundled.getJSONObject(i).getInt("LookId"));
		}
		ViewGroup strip = (ViewGroup)activity.findViewById(R.id.horizontal_scroll_container);
		Set<Integer> shown = new HashSet<Integer>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			shown.add(((LooksData)strip.getChildAt(i).getTag()).LookId);
		}
		// Comparing sets ignores button order and repeated ids.
		assertEquals(expected, shown);
		// the collapsed strip shows once the panel has settled
		View stripView = activity.findViewById(R.id.horizontal_scroll_view);
		waitFor(() -> stripView.getVisibility() == View.VISIBLE);
	}

	@Test
	public void translucentSvgIconDrawsTheSameInsideItsBoundsEachTime() throws Exception {
		startApp();
		Drawable star = SVGUtils.decode("asset://Layout/star.svg");
		star.setAlpha(128);
		// An empty-bounds draw happens first, so the later draws show it leaves the drawable
		// usable.
		star.setBounds(0, 0, 0, 0);
		star.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		// The 64-pixel bounds from 50 to 114 put the star's middle at (82, 82).
		star.setBounds(50, 50, 114, 114);
		Bitmap[] drawn = new Bitmap[2];
		for (int i = 0; i < 2; i++) {
			drawn[i] = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
			star.draw(new Canvas(drawn[i]));
		}
		// the star's middle, half opaque
		assertEquals(128, Color.alpha(drawn[0].getPixel(82, 82)), 2);
		// The second draw must match the first exactly.
		assertTrue(drawn[0].sameAs(drawn[1]));
	}
}
