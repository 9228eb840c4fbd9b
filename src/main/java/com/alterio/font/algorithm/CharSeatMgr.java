package com.alterio.font.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.alterio.font.common.CharacterInfo;

/**
 * Draws characters into one bitmap and keeps the Unity texture with id mTextureId in step with it.
 * The draw and clear calls come from Unity's render thread, where that texture's GL context is
 * current.
 */
public abstract class CharSeatMgr {

	/** Unity 纹理 id */
	protected int mTextureId;
	/** 字符集 */
	protected String mCharsetType;
	protected int mTextureWidth;
	protected int mTextureHeight;
	/** 可绘制的纵向范围 */
	protected int mDrawYMin;
	protected int mDrawYMax;
	protected Bitmap mBitmap;
	protected Canvas mCanvas;
	protected Paint mPaint;

	public CharSeatMgr() {
	}

	/**
	 * 绘制字符, 返回 0-OK、1-纹理已满
	 */
	public abstract int draw(byte[] buffer, int fontSize);

	public abstract CharacterInfo getCharacterInfo(int charIndex, int fontSize);

	/**
	 * 清除位图和纹理
	 */
	public void clear() {
		mBitmap.eraseColor(0);
		bindToTexture();
	}

	/**
	 * 上传位图到纹理
	 */
	protected void bindToTexture() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mBitmap);
	}
}
