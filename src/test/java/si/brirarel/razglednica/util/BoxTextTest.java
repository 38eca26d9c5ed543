/*
 * Checks BoxText.wrapTextInBox with a default Paint. A forty-word message with a newline after
 * word twenty must wrap into lines no wider than the box, none containing a newline, with the last
 * line ending on the last word. A last word that doesn't fit must move the end point down to the
 * second line.
 */
package si.brirarel.razglednica.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxTextTest {
	private final Paint paint = new Paint();

	@Test
	public void aLongMessageWrapsToTheEnd() {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 40; i++) text.append("beseda").append(i).append(i == 20 ? "\n" : " ");
		// The box is as wide as three mid-length words, which forces many wraps.
		float width = paint.measureText("beseda10 beseda11 beseda12");
		BoxText box = BoxText.wrapTextInBox(text.toString().trim(), width, 0, 0, paint);
		for (String line : box.getBoxxedText()) {
			// Lines are trimmed before measuring, so trailing spaces do not count against the
			// width.
			assertTrue(line, paint.measureText(line.trim()) <= width);
			assertTrue(line, line.indexOf('\n') < 0);
		}
		assertTrue(box.getBoxxedText().lastElement().endsWith("beseda40"));
	}

	@Test
	public void aLastWordThatWrapsEndsOneLineLower() {
		// The width is one letter short of the whole text, so the second word wraps onto a second
		// line.
		BoxText box = BoxText.wrapTextInBox("pozdrav morje", paint.measureText("pozdrav morj"), 0, 0, paint);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// One line height is the absolute bottom plus the absolute top of the font metrics,
		// truncated to int. With the text ending on the second line, the end point's y must equal
		// it.
		assertEquals((int) (Math.abs(metrics.bottom) + Math.abs(metrics.top)), box.getEndPoint().y);
	}
}
