/*
 * Lays out glyphs of one fixed size in rows across a texture band. The constructor fixes the size
 * and derives the row height from the font metrics. draw decodes a byte buffer and skips
 * characters already cached under their code. For each other character, it asks findCharacterInfo
 * for the next slot after the last placed glyph, then draws and caches the result. mLastCharInfo
 * is the cursor shared between calls, and clear resets it along with the cache, so layout restarts
 * at the band's top-left.
 */
package com.alterio.font.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.alterio.font.common.CharacterInfo;
import com.alterio.font.common.CommonFun;
import com.alterio.font.common.UV;
import com.alterio.font.common.Vert;

import java.util.HashMap;
import java.util.Map;

public class NormalCharSeatMgr extends CharSeatMgr {

	/** 顺序横向添加 */
	private byte mFontSpacingX = 2;
	/** 字体大小 */
	private int mFontSize = 18;
	/** 字行高 -- 默认最大行32 */
	private float mHeight = 32;
	/** 字体度量 */
	private Paint.FontMetrics mFontMetrics = null;
	/** 最后一个字符信息 */
	private CharacterInfo mLastCharInfo = null;
	/** 字符集合<index,CharacterInfo> */
	private Map<Integer, CharacterInfo> mCharacterMap = new HashMap<Integer, CharacterInfo>();

	public NormalCharSeatMgr() {

	}

	public NormalCharSeatMgr(int id, String typeChar, int textureWidth,
			int textureHeight, int drawYMin, int drawYMax, Bitmap wBitmap,
			Canvas wCanvas, Paint wPaint, int fontSize) {
		mTextureId = id;
		mCharsetType = typeChar;
		mTextureWidth = textureWidth;
		mTextureHeight = textureHeight;
		mFontSize = fontSize;
		mDrawYMin = drawYMin;
		mDrawYMax = drawYMax;
		mBitmap = wBitmap;
		mCanvas = wCanvas;
		mPaint = wPaint;
		mPaint.setTextSize(fontSize);
		mFontMetrics = mPaint.getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full line height. It serves as the
		// row pitch and as every glyph box's height.
		mHeight = (mFontMetrics.descent - mFontMetrics.ascent);
	}

	@Override
	public void clear() {
		super.clear();
		mLastCharInfo = null;
		mCharacterMap.clear();
	}

	@Override
	public CharacterInfo getCharacterInfo(int charIndex, int fontSize) {
		// Only the size fixed at construction is cached, so any other size finds nothing.
		if (fontSize != mFontSize) {
			return null;
		}
		if (mCharacterMap.containsKey(charIndex)) {
			return mCharacterMap.get(charIndex);
		} else {
			return null;
		}
	}

	@Override
	public int draw(byte[] buffer, int fontSize) {
		int flag = 0;
		// A mismatched size is logged and returns 0, so it never reaches the texture-full result.
		if (fontSize != mFontSize) {
			Log.e("Unity", "字体大小不匹配." + fontSize);
			return flag;
		}
		String charString = CommonFun.getString(buffer, mCharsetType);
		if (charString == null || "".equals(charString)) {
			return flag;
		}
		mCanvas.drawColor(0);
		mPaint.setTextSize(mFontSize);
		char[] chs = charString.toCharArray();
		boolean hasNewChar = false;
		for (char ch : chs) {
			if (CommonFun.isUnDrawChar(ch)) {
				continue;
			}
			int key = ch;
			if (!mCharacterMap.containsKey(key)) {
				CharacterInfo chInfo = findCharacterInfo(ch, mPaint);
				// The texture is full once a glyph box's bottom (baseline plus font bottom) passes
				// mDrawYMax. With row height 20, bottom 5 and band 0..256, the 13th row's box
				// bottom of 265 ends it. The glyphs drawn before it are uploaded first.
				if (chInfo.vert.yMax > mDrawYMax) { // 纹理已满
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
		return flag;
	}
	
	/**
	 * 获取字体大小
	 */
	public int getFontSize(){
		return mFontSize;
	}
	
	/**
	 * 查找字符信息
	 * @param ch
	 * @param wPaint
	 * @return
	 */
	private CharacterInfo findCharacterInfo(char ch, Paint wPaint) {
		CharacterInfo charInfo = new CharacterInfo();
		Vert charVert = new Vert();
		UV charUV = new UV();
		float width = wPaint.measureText(String.valueOf(ch));
		
		// The first glyph sits 2 pixels from the left, with its baseline one row height below
		// drawYMin. Later glyphs follow the previous right edge plus their own width and the gap.
		if (mLastCharInfo == null) {
			charInfo.drawX = mFontSpacingX + width;
			charInfo.drawY = mDrawYMin + mHeight;
		} else {
			charInfo.drawX = mLastCharInfo.drawX + width + mFontSpacingX;
			charInfo.drawY = mLastCharInfo.drawY;
			// In a 256-wide texture, a previous drawX of 250 and a width of 10 give 262. The glyph
			// therefore moves to drawX 12 on the next baseline, one row height lower.
			if(charInfo.drawX > mTextureWidth){// 换行
				charInfo.drawX = mFontSpacingX + width;
				charInfo.drawY = mLastCharInfo.drawY + mHeight;
			}
		}

		// The box spans one row height and ends at the baseline plus the font's bottom metric, so
		// it includes descenders.
		charVert.xMin = charInfo.drawX - width;
		charVert.yMin = charInfo.drawY - mHeight + mFontMetrics.bottom;
		charVert.xMax = charInfo.drawX;
		charVert.yMax = charInfo.drawY + mFontMetrics.bottom;
		charUV.xMin = charVert.xMin / mTextureWidth;
		charUV.yMin = charVert.yMin / mTextureHeight;
		charUV.xMax = charVert.xMax / mTextureWidth;
		charUV.yMax = charVert.yMax / mTextureHeight;
		charVert.width = width;
		charVert.height = mHeight;
		charUV.width = width / mTextureWidth;
		charUV.height = mHeight / mTextureHeight;

		charInfo.width = width;
		charInfo.vert = charVert;
		charInfo.uv = charUV;
		charInfo.symbol = ch;
		charInfo.size = mFontSize;
		charInfo.index = ch;
		mLastCharInfo = charInfo;
		return charInfo;
	}
}
