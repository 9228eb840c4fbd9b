/*
 * Bridges a Unity game to an Android glyph atlas. initBitmap builds one alpha-only bitmap, its
 * canvas and a white paint, then hands them to a NormalCharSeatMgr that owns the whole texture
 * height. drawTexture and getCharacterInfo then delegate to that manager, so initBitmap must run
 * first. A static three-state flag throttles drawing once the atlas fills. A full result sends
 * OnClearFontTexture to MainGame and holds drawing at 1 until setClearFlag(2). The next
 * drawTexture then empties the atlas and draws.
 */
package com.alterio.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;

import com.alterio.font.algorithm.NormalCharSeatMgr;
import com.alterio.font.common.CharacterInfo;
import com.unity3d.player.UnityPlayer;

public class AlterioBitmap {

	private static NormalCharSeatMgr mNormalMgr = null;
	// 0-OK、1-Wait、2-Clear
	private static int mNeedClear = 0;

	/**
	 * 初始化字体配置
	 * 
	 * @param isDefaultAsset
	 * @param typeChar
	 * @param id
	 * @param textureWidth
	 * @param textureHeight
	 * @param fontSize
	 */
	public static void initBitmap(boolean isDefaultAsset, String typeChar,
			int id, int textureWidth, int textureHeight, int fontSize) {
		Bitmap wBitmap = Bitmap.createBitmap(textureWidth, textureHeight,
				Bitmap.Config.ALPHA_8);
		Canvas wCanvas = new Canvas(wBitmap);
		// 无锯齿
		wCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
						| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG));

		Paint wPaint = new Paint();

		// 获取字体
		if (!isDefaultAsset) {
			// A false flag loads the font file from the activity's assets, and true uses the
			// system default typeface.
			Typeface fromAsset = Typeface.createFromAsset(
					UnityPlayer.currentActivity.getAssets(), "fashionfont.ttf");
			wPaint.setTypeface(fromAsset);
		} else {
			wPaint.setTypeface(Typeface.DEFAULT);
		}

		wPaint.setAntiAlias(true); // 抗锯齿
		wPaint.setSubpixelText(true); // 次像素
		wPaint.setColor(0xFFFFFFFF);
		wPaint.setAlpha(255);
		// Right alignment makes each glyph's drawX its right edge, which is the value the seat
		// managers compute.
		wPaint.setTextAlign(Paint.Align.RIGHT);
		mNormalMgr = new NormalCharSeatMgr(id, typeChar, textureWidth,
				textureHeight, 0, textureHeight, wBitmap, wCanvas, wPaint,
				fontSize);
	}

	/**
	 * 绘制字符到纹理
	 * 
	 * @param buffer
	 * @param fontSize
	 */
	public static void drawTexture(byte[] buffer, int fontSize) {
		if (mNeedClear == 1) { // 等待清理纹理
			return;
		}
		if (mNeedClear == 2) { // 立即清理纹理
			clearTexture();
		}
		if (buffer.length > 0 && fontSize > 0) {
			int drawFlag = mNormalMgr.draw(buffer, fontSize);
			if (drawFlag == 1) {
				UnityPlayer.UnitySendMessage("MainGame", "OnClearFontTexture",
						"0");
				mNeedClear = 1; // 设置清理纹理标记
			}
		}
	}

	/**
	 * 获取字符信息
	 * 
	 * @param charIndex
	 * @param fontSize
	 * @return
	 */
	public static byte[] getCharacterInfo(int charIndex, int fontSize) {
		CharacterInfo charInfo = mNormalMgr
				.getCharacterInfo(charIndex, fontSize);
		if (charInfo != null) {
			return charInfo.getBytes();
		} else {
			// A one-byte array marks a character that is not cached, or a size other than the
			// manager's.
			return new byte[1];
		}
	}

	/**
	 * 设置清理标记, 0-OK、1-Wait、2-Clear
	 * 
	 * @param flag
	 */
	public static void setClearFlag(int flag) {
		mNeedClear = flag;
	}

	/**
	 * 清除纹理和索引
	 */
	private static void clearTexture() {
		mNormalMgr.clear();
		mNeedClear = 0;
	}
}
