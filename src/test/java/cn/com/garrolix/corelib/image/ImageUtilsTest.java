/*
 * Tests where each watermark helper draws a 100×20 logo on a 1000×500 photo. The arguments 300 and
 * 80, times the ratio 0.5, give a 150×40 logo, which is a scale of 1.5 by 2.0. The margins 20 and
 * 10, times 0.5, become 10 and 5. So the right edge gives 1000 − 150 − 10 = 840 and the bottom
 * gives 500 − 40 − 5 = 455. The center gives ((1000 − 150) / 2, (500 − 40) / 2) = (425, 230).
 */
package cn.com.garrolix.corelib.image;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmap;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	private static void assertDrawnAt(Bitmap marked, String where) {
		String drawing = ShadowBitmap.visualize(marked);
		// Robolectric's drawing description ends with the scale matrix and the point where the
		// bitmap was drawn, so one suffix checks both size and position.
		assertTrue(drawing, drawing.endsWith("[scale 1.5 2.0]] with filter at " + where));
	}

	@Test
	public void theScaledWatermarkKeepsItsMarginsInEachPlace() {
		Bitmap photo = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
		Bitmap logo = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		assertDrawnAt(ImageUtils.createWaterMaskLeftTop(photo, logo, 20, 10, 300, 80, 0.5), "(10,5)");
		assertDrawnAt(ImageUtils.createWaterMaskRightBottom(photo, logo, 20, 10, 300, 80, 0.5), "(840,455)");
		assertDrawnAt(ImageUtils.createWaterMaskLeftBottom(photo, logo, 20, 10, 300, 80, 0.5), "(10,455)");
		assertDrawnAt(ImageUtils.createWaterMaskRightTop(photo, logo, 20, 10, 300, 80, 0.5), "(840,5)");
		assertDrawnAt(ImageUtils.createWaterMaskCenter(photo, logo, 300, 80, 0.5), "(425,230)");
	}
}
