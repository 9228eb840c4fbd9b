/*
 * Tests the font texture helper: initBitmap prepares a texture of a given id and size, drawTexture
 * draws UTF-8 text into it, and getCharacterInfo returns each drawn character's record for a size.
 * setClearFlag steers when the texture is wiped and whether drawing may go on. Two shadows take
 * the GL calls, recording the bound texture and whether each upload holds drawn pixels, and a full
 * texture is checked to send a clear request to Unity.
 */
package com.alterio.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.alterio.font.algorithm.BestCharSeatMgr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

/** Text is measured for real, so rows have their true height. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AlterioBitmapTest {

	private static byte[] utf8(String s) throws Exception {
		return s.getBytes("UTF-8");
	}

	@Test
	public void drawsCharactersAndReportsWhereTheyAre() throws Exception {
		// The third argument is the texture the uploads bind, as the later tests show with texture
		// 9 and 7; A and b are indexed for size 18 only.
		AlterioBitmap.initBitmap(true, "UTF-8", 7, 256, 256, 18);
		AlterioBitmap.drawTexture(utf8("Ab"), 18);

		// A record is 68 little-endian bytes: the character, the size and the character again as
		// ints, then floats, the left edge at offset 12 and yMax at offset 24.
		ByteBuffer a = ByteBuffer.wrap(AlterioBitmap.getCharacterInfo('A', 18))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(68, a.capacity());
		assertEquals('A', a.getInt());
		assertEquals(18, a.getInt());
		assertEquals('A', a.getInt());
		float xMin = a.getFloat();
		assertEquals(2f, xMin, 0.001f);
		ByteBuffer b = ByteBuffer.wrap(AlterioBitmap.getCharacterInfo('b', 18))
				.order(ByteOrder.LITTLE_ENDIAN);
		b.position(12);
		assertTrue("b is placed after A", b.getFloat() > xMin);

		// A character not drawn, or drawn at another size, gets a one-byte answer instead of a
		// record.
		assertEquals(1, AlterioBitmap.getCharacterInfo('z', 18).length);
		assertEquals("another size is not indexed", 1,
				AlterioBitmap.getCharacterInfo('A', 20).length);

		// Flag 2 clears the texture on the next draw: A is gone and only z is indexed.
		AlterioBitmap.setClearFlag(2);
		AlterioBitmap.drawTexture(utf8("z"), 18);
		assertEquals(1, AlterioBitmap.getCharacterInfo('A', 18).length);
		assertEquals(68, AlterioBitmap.getCharacterInfo('z', 18).length);
	}

	/** Unity's GL context, as far as the upload uses it: which texture is bound, what goes up. */
	@Implements(GLES20.class)
	public static class BoundTexture extends ShadowGLES20 {
		/**
		 * Last texture id passed to glBindTexture, read when an upload is recorded.
		 */
		static int bound;

		@Implementation
		protected static void glBindTexture(int target, int texture) {
			bound = texture;
		}
	}

	@Implements(GLUtils.class)
	public static class Uploads {
		static final List<String> seen = new ArrayList<>();

		@Implementation
		protected static void texSubImage2D(int target, int level, int x, int y, Bitmap bitmap) {
			// Counts pixels with any alpha, so each upload is logged as with glyphs or empty.
			int covered = 0;
			for (int i = 0; i < bitmap.getWidth(); i++) {
				for (int j = 0; j < bitmap.getHeight(); j++) {
					covered += Color.alpha(bitmap.getPixel(i, j)) > 0 ? 1 : 0;
				}
			}
			seen.add("texture " + BoundTexture.bound + (covered > 0 ? " with glyphs" : " empty"));
		}
	}

	@Test
	@Config(shadows = {BoundTexture.class, Uploads.class})
	public void newGlyphsAndClearsAreUploadedToTheGamesTexture() throws Exception {
		Uploads.seen.clear();
		AlterioBitmap.initBitmap(true, "UTF-8", 9, 64, 64, 18);
		AlterioBitmap.setClearFlag(0);
		AlterioBitmap.drawTexture(utf8("A"), 18);
		// Drawing A a second time uploads nothing more.
		AlterioBitmap.drawTexture(utf8("A"), 18);
		assertEquals(Arrays.asList("texture 9 with glyphs"), Uploads.seen);

		AlterioBitmap.setClearFlag(2);
		// A clear with no text still uploads the emptied texture.
		AlterioBitmap.drawTexture(new byte[0], 18);
		assertEquals(Arrays.asList("texture 9 with glyphs", "texture 9 empty"), Uploads.seen);
	}

	private static String letters() {
		StringBuilder many = new StringBuilder();
		for (char c = 'A'; c <= 'Z'; c++) {
			many.append(c);
		}
		return many.toString();
	}

	@Test
	@Config(shadows = {BoundTexture.class, Uploads.class})
	public void aFullTextureAsksUnityToClearAndWaits() throws Exception {
		Uploads.seen.clear();
		AlterioBitmap.setClearFlag(0);
		// A 64x40 texture holds only part of A to Z, so the draw asks Unity to clear with
		// OnClearFontTexture; A is indexed and what was drawn is uploaded once.
		AlterioBitmap.initBitmap(true, "UTF-8", 7, 64, 40, 18);
		AlterioBitmap.drawTexture(utf8(letters()), 18);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(
				l -> l.msg.equals("UnitySendMessage MainGame.OnClearFontTexture 0")));
		assertEquals(68, AlterioBitmap.getCharacterInfo('A', 18).length);
		assertEquals("the glyphs drawn before it filled are uploaded",
				Arrays.asList("texture 7 with glyphs"), Uploads.seen);

		Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ALPHA_8);
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.RIGHT);
		// A second packer on its own 64x40 bitmap draws the same letters to texture 5 and returns
		// 1; its upload is logged after texture 7's.
		BestCharSeatMgr best = new BestCharSeatMgr(5, "UTF-8", 64, 40, 0, 40, bitmap, new Canvas(bitmap), paint);
		assertEquals(1, best.draw(utf8(letters()), 18));
		assertTrue(best.getCharacterInfo('A', 18) != null);
		assertEquals(Arrays.asList("texture 7 with glyphs", "texture 5 with glyphs"), Uploads.seen);

		// After the clear request, draws index nothing, even with flag 0 set; only after flag 2 is
		// a indexed.
		AlterioBitmap.drawTexture(utf8("a"), 18);
		assertEquals("draws wait for the clear flag", 1,
				AlterioBitmap.getCharacterInfo('a', 18).length);
		AlterioBitmap.setClearFlag(0);
		AlterioBitmap.drawTexture(utf8("a"), 18);
		assertEquals(1, AlterioBitmap.getCharacterInfo('a', 18).length);
		AlterioBitmap.setClearFlag(2);
		AlterioBitmap.drawTexture(utf8("a"), 18);
		assertEquals(68, AlterioBitmap.getCharacterInfo('a', 18).length);
	}

	@Test
	public void noGlyphReachesPastTheTexturesBottom() throws Exception {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(18);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// One row is ascent to descent of the default font at size 18.
		float row = metrics.descent - metrics.ascent;
		// Two rows' baselines fit, the second row's descenders do not.
		int height = (int) Math.ceil(2 * row + metrics.bottom / 2);
		AlterioBitmap.setClearFlag(0);
		AlterioBitmap.initBitmap(true, "UTF-8", 7, 64, height, 18);
		AlterioBitmap.drawTexture(utf8(letters()), 18);
		AlterioBitmap.setClearFlag(0);
		int drawn = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			byte[] info = AlterioBitmap.getCharacterInfo(c, 18);
			if (info.length > 1) {
				drawn++;
				// yMax is the float at offset 24 of each record; every drawn letter must end
				// within the texture's height.
				float yMax = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN).getFloat(24);
				assertTrue(c + " ends at " + yMax + " of " + height, yMax <= height);
			}
		}
		// At least one letter must be drawn, or the loop checks nothing.
		assertTrue(drawn > 0);
	}
}
