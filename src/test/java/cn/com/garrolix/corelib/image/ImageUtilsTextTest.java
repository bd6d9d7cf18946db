/*
 * Tests text drawn on a photo through ImageUtils. The test reads ImageUtils' private static canvas
 * to see what text was drawn last, with which paint and where. The size 40 and the margins 20 and
 * 10 are each multiplied by the ratio 0.5. Expected positions use the same Paint text bounds, so
 * they follow Robolectric's text metrics.
 */
package cn.com.garrolix.corelib.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;

import cn.com.garrolix.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageUtilsTextTest extends AppTestCase {

	private static ShadowCanvas.TextHistoryEvent lastText() throws Exception {
		// The text canvas is a private static field, so reflection is the only way to look at what
		// was drawn on it.
		Field canvas = ImageUtils.class.getDeclaredField("mTextCanvas");
		canvas.setAccessible(true);
		ShadowCanvas shadow = shadowOf((Canvas) canvas.get(null));
		// The newest text event is the one from the most recent call.
		return shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1);
	}

	private static Rect bounds(String text, int size) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	@Test
	public void textIsDrawnOnACopyAtItsCorner() throws Exception {
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

		// Size 40 × 0.5 gives 20, and margins 20 and 10 × 0.5 give a left margin of 10 and a top
		// margin of 5.
		Bitmap named = ImageUtils.drawTextToLeftTop(photo, "张三", 40, Color.RED, 20, 10, 0.5);
		ShadowCanvas.TextHistoryEvent name = lastText();
		assertNotSame(photo, named);
		assertTrue(named.isMutable());
		assertEquals(400, named.getWidth());
		assertEquals("张三", name.text);
		assertEquals(20f, name.paint.getTextSize(), 0);
		assertEquals(Color.RED, name.paint.getColor());
		assertEquals(10f, name.x, 0);
		// The baseline sits at the top margin plus the text height, so the top of the glyphs lies
		// 5 px below the edge.
		assertEquals(5f + bounds("张三", 20).height(), name.y, 0);

		ImageUtils.drawTextToRightBottom(named, "2020-01-01 12:30", 40, Color.WHITE, 20, 10, 0.5);
		ShadowCanvas.TextHistoryEvent time = lastText();
		assertEquals("2020-01-01 12:30", time.text);
		// Right alignment gives 400 − text width − 10 margin.
		assertEquals(400 - bounds("2020-01-01 12:30", 20).width() - 10f, time.x, 0);
		// The baseline sits at 300 − 5 = 295, which leaves the bottom margin under the text.
		assertEquals(295f, time.y, 0);
	}
}
