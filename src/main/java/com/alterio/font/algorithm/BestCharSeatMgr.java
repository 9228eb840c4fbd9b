/*
 * Packs glyphs of any size into a texture band by free-rectangle packing. draw decodes a byte
 * buffer to text and skips characters already cached under their code-and-size key. For each other
 * character, findCharacterInfo measures it, and findSeat picks the best-fitting free rectangle and
 * splits what is left of it. The glyph is then drawn and cached with its pixel box and normalized
 * UVs. The free-rectangle set and the character map are shared state, and clear resets both to one
 * rectangle covering the band.
 */
package com.alterio.font.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.alterio.font.common.CharacterInfo;
import com.alterio.font.common.CommonFun;
import com.alterio.font.common.UV;
import com.alterio.font.common.Vert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BestCharSeatMgr extends CharSeatMgr {

	/** 字间隙 */
	private byte mFontSpacing = 2;
	/** 空余位置集合 */
	private Set<Vert> mFreeSeats = new HashSet<Vert>();
	/** 字符集合<index-size,CharacterInfo> */
	private Map<String, CharacterInfo> mCharacterMap = new HashMap<String, CharacterInfo>();

	public BestCharSeatMgr() {
	}

	/**
	 * No font size is fixed here, because each draw call brings its own.
	 */
	public BestCharSeatMgr(int id, String typeChar, int textureWidth,
			int textureHeight, int drawYMin, int drawYMax, Bitmap wBitmap,
			Canvas wCanvas, Paint wPaint) {
		mTextureId = id;
		mCharsetType = typeChar;
		mTextureWidth = textureWidth;
		mTextureHeight = textureHeight;
		mDrawYMin = drawYMin;
		mDrawYMax = drawYMax;
		mBitmap = wBitmap;
		mCanvas = wCanvas;
		mPaint = wPaint;
		// 初始化空余位置
		InitFreeSeats();
	}

	/**
	 * 初始化空余位置
	 */
	private void InitFreeSeats() {
		Vert freeSeat = new Vert();
		freeSeat.xMin = 0;
		freeSeat.yMin = mDrawYMin;
		freeSeat.width = mTextureWidth;
		freeSeat.height = mDrawYMax - mDrawYMin;
		mFreeSeats.add(freeSeat);
	}

	@Override
	public void clear() {
		super.clear();
		mCharacterMap.clear();
		mFreeSeats.clear();
		// Re-seeding restores the one band-wide rectangle; without it every later draw would find
		// no seat and return 1.
		InitFreeSeats();
	}

	@Override
	public CharacterInfo getCharacterInfo(int charIndex, int fontSize) {
		// Keys combine character code and size, so 'A' cached at 18 and at 24 gives two entries,
		// "65-18" and "65-24".
		String key = charIndex + "-" + fontSize;
		if (mCharacterMap.containsKey(key)) {
			return mCharacterMap.get(key);
		} else {
			return null;
		}
	}

	@Override
	public int draw(byte[] buffer, int fontSize) {
		if (fontSize <= 0) {
			return 0;
		}
		String charString = CommonFun.getString(buffer, mCharsetType);
		if (charString == null || "".equals(charString)) {
			return 0;
		}
		mCanvas.drawColor(0);
		mPaint.setTextSize(fontSize);
		char[] chs = charString.toCharArray();
		boolean hasNewChar = false;
		for (char ch : chs) {
			if (CommonFun.isUnDrawChar(ch)) {
				continue;
			}
			String key = (int) ch + "-" + fontSize;
			if (!mCharacterMap.containsKey(key)) {
				CharacterInfo chInfo = findCharacterInfo(ch, mPaint, fontSize);
				// 1 signals that no free seat is large enough for this glyph at this size. The
				// glyphs drawn before it are uploaded first.
				if (chInfo == null) { // 需要缩小字体
					if (hasNewChar) {
						bindToTexture();
					}
					return 1;
				}
				mCanvas.drawText(ch + "", chInfo.drawX, chInfo.drawY, mPaint);
				if (!mCharacterMap.containsKey(key)) {
					mCharacterMap.put(key, chInfo);
				}
				if (!hasNewChar) {
					hasNewChar = true;
				}
			}
		}
		if (hasNewChar) {
			bindToTexture();
		}
		return 0;
	}

	/**
	 * 查找字符信息
	 * 
	 * @param ch
	 * @param wPaint
	 * @param fontSize
	 * @return
	 */
	private CharacterInfo findCharacterInfo(char ch, Paint wPaint, int fontSize) {
		// Height comes from the font's ascent and descent, not from the glyph, so all glyphs of
		// one size share a height. Ascent is negative, so ascent -17 and descent 5 give 22.
		Paint.FontMetrics fontMetrics = wPaint.getFontMetrics();
		float width = wPaint.measureText(String.valueOf(ch));
		float height = fontMetrics.descent - fontMetrics.ascent;

		// Spacing is added to both dimensions of the request, so a 20 by 22 glyph reserves 22 by
		// 24 and leaves a 2-pixel gap to its neighbours. The box stored below records only the
		// glyph size.
		Vert freeSeat = findSeat(width + mFontSpacing, height + mFontSpacing);
		if (freeSeat != null) {
			CharacterInfo charInfo = new CharacterInfo();
			Vert charVert = new Vert();
			UV charUV = new UV();
			charVert.xMin = freeSeat.xMin;
			charVert.yMin = freeSeat.yMin;
			charVert.xMax = freeSeat.xMin + width;
			charVert.yMax = freeSeat.yMin + height;
			// UVs are pixel coordinates divided by the texture size, so xMin 22 in a 256-wide
			// texture gives 0.0859.
			charUV.xMin = charVert.xMin / mTextureWidth;
			charUV.yMin = charVert.yMin / mTextureHeight;
			charUV.xMax = charVert.xMax / mTextureWidth;
			charUV.yMax = charVert.yMax / mTextureHeight;
			charVert.width = width;
			charVert.height = height;
			charUV.width = width / mTextureWidth;
			charUV.height = height / mTextureHeight;

			// drawX is the box's right edge. drawY is the baseline, lifted from the box bottom by
			// the font's bottom metric so that descenders stay inside the box.
			charInfo.drawX = charVert.xMax; // 文字右下点X
			charInfo.drawY = charVert.yMax - fontMetrics.bottom; // 文字右下点Y
			charInfo.width = width;
			charInfo.vert = charVert;
			charInfo.uv = charUV;
			charInfo.symbol = ch;
			charInfo.index = ch;
			charInfo.size = fontSize;
			charInfo.height = height;
			return charInfo;
		}
		return null;
	}

	/**
	 * 查找空位
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	private Vert findSeat(float width, float height) {
		Vert bestSeat = getBestSeat(width, height);
		if (bestSeat != null) {
			Vert vert = new Vert(bestSeat.xMin, bestSeat.yMin, width, height);
			// 处理空余位置
			handleSeat(bestSeat, vert);
			return vert;
		} else {
			return null;
		}
	}

	/**
	 * 修改空余位置集合
	 * 
	 * @param freeSeat
	 * @param charVert
	 * @return
	 */
	private boolean handleSeat(Vert freeSeat, Vert charVert) {
		if (freeSeat == null || charVert == null) {
			return false;
		}
		if (charVert.xMin >= (freeSeat.xMin + freeSeat.width)
				|| (charVert.xMin + charVert.width) <= freeSeat.xMin
				|| charVert.yMin >= (freeSeat.yMin + freeSeat.height)
				|| (charVert.yMin + charVert.height) <= freeSeat.yMin) {
			return false;
		}

		// When the box overlaps the seat horizontally, full-width strips above and below it become
		// new free rectangles.
		if (charVert.xMin < (freeSeat.xMin + freeSeat.width)
				&& (charVert.xMin + charVert.width) > freeSeat.xMin) {
			if (charVert.yMin > freeSeat.yMin
					&& charVert.yMin < (freeSeat.yMin + freeSeat.height)) {
				Vert newFreeSeat = new Vert();
				newFreeSeat.xMin = freeSeat.xMin;
				newFreeSeat.yMin = freeSeat.yMin;
				newFreeSeat.width = freeSeat.width;
				newFreeSeat.height = charVert.yMin - freeSeat.yMin;
				if (!mFreeSeats.contains(newFreeSeat)) {
					mFreeSeats.add(newFreeSeat);
				}
			}
			if ((charVert.yMin + charVert.height) < (freeSeat.yMin + freeSeat.height)) {
				Vert newFreeSeat = new Vert();
				newFreeSeat.xMin = freeSeat.xMin;
				newFreeSeat.yMin = charVert.yMin + charVert.height;
				newFreeSeat.height = freeSeat.yMin + freeSeat.height
						- (charVert.yMin + charVert.height);
				newFreeSeat.width = freeSeat.width;
				if (!mFreeSeats.contains(newFreeSeat)) {
					mFreeSeats.add(newFreeSeat);
				}
			}
		}

		// The right-hand strip keeps only the box's height, so it does not overlap the strip
		// below. For a 256 by 256 seat at the origin and a 22 by 24 box at its corner, this leaves
		// 256 by 232 at (0,24) and 234 by 24 at (22,0).
		if (charVert.yMin < (freeSeat.yMin + freeSeat.height)
				&& (charVert.yMin + charVert.height) > freeSeat.yMin) {
			if (charVert.xMin > freeSeat.xMin
					&& charVert.xMin < (freeSeat.xMin + freeSeat.width)) {
				Vert newFreeSeat = new Vert();
				newFreeSeat.xMin = freeSeat.xMin;
				newFreeSeat.yMin = freeSeat.yMin;
				newFreeSeat.width = charVert.xMin - freeSeat.xMin;
				newFreeSeat.height = freeSeat.height;
				if (!mFreeSeats.contains(newFreeSeat)) {
					mFreeSeats.add(newFreeSeat);
				}
			}
			if ((charVert.xMin + charVert.width) < (freeSeat.xMin + freeSeat.width)) {
				Vert newFreeSeat = new Vert();
				newFreeSeat.xMin = charVert.xMin + charVert.width;
				newFreeSeat.yMin = freeSeat.yMin;
				newFreeSeat.width = freeSeat.xMin + freeSeat.width
						- (charVert.xMin + charVert.width);
				newFreeSeat.height = charVert.height;
				if (!mFreeSeats.contains(newFreeSeat)) {
					mFreeSeats.add(newFreeSeat);
				}
			}
		}
		if (mFreeSeats.contains(freeSeat)) {
			mFreeSeats.remove(freeSeat);
		}
		return true;
	}

	/**
	 * 获取空余位置最佳节点
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	private Vert getBestSeat(float width, float height) {
		Vert bestNode = null;
		// The maximum int is an unbeatable starting score, so the first seat that fits wins the
		// first comparison.
		float bestShortSideFit = Integer.MAX_VALUE;
		float bestLongSideFit = Integer.MAX_VALUE;
		for (Vert freeSeat : mFreeSeats) {
			// 条件1：大于等于所有
			if (freeSeat.width >= width && freeSeat.height >= height) {
				// A 100 by 40 seat for a 22 by 24 request leaves 78 and 16, giving a short-side
				// score of 16. Ties go to the smaller long side.
				float leftoverHoriz = Math.abs(freeSeat.width - width);
				float leftoverVert = Math.abs(freeSeat.height - height);
				float shortSideFit = Math.min(leftoverHoriz, leftoverVert);
				float longSideFit = Math.max(leftoverHoriz, leftoverVert);

				// 条件2：长短边优化最小
				if (shortSideFit < bestShortSideFit
						|| (shortSideFit == bestShortSideFit && longSideFit < bestLongSideFit)) {
					bestNode = freeSeat;
					bestShortSideFit = shortSideFit;
					bestLongSideFit = longSideFit;
				}
			}
		}
		return bestNode;
	}
}
