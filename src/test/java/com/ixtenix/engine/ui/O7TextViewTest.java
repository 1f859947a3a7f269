/*
 * Renders an O7TextView in native graphics mode into a 200×100 bitmap and checks two things: every
 * non-transparent pixel lies inside the 40 px side padding and the 20 px top and bottom padding,
 * and at least one pixel was drawn. measure and layout run before draw so the view has its final
 * size.
 */
package com.ixtenix.engine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class O7TextViewTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void outlinedTextIsDrawnInsideThePadding() {
		O7TextView view = new O7TextView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
		view.setPadding(40, 20, 40, 20);
		view.setTextColor(Color.BLACK);
		view.setText("Loading the game");
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);

		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));

		int inside = 0;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				if (Color.alpha(bitmap.getPixel(x, y)) == 0) {
					continue;
				}
				// The area inside the padding is x 40–159 and y 20–79. For example, a drawn pixel
				// at (39,50) lies in the padding and fails the test.
				boolean inPadding = x < 40 || x >= 160 || y < 20 || y >= 80;
				assertEquals("pixel " + x + "," + y + " in the padding", false, inPadding);
				inside++;
			}
		}
		assertTrue(inside > 0);
	}
}
