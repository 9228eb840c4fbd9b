package com.alterio.font.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Where one character was drawn in the font texture. */
public class CharacterInfo {
	/** 绘制位置 (右对齐: drawX 是右边缘, drawY 是基线) */
	public float drawX;
	public float drawY;
	public float width;
	public float height;
	public Vert vert;
	public UV uv;
	public char symbol;
	public int index;
	public int size;

	/**
	 * For Unity, little-endian: index, size and symbol as int32, then the vert's xMin, yMin,
	 * xMax, yMax, width, height and the uv's xMin, yMin, xMax, yMax as float32 (68 bytes).
	 */
	public byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(index).putInt(size).putInt(symbol);
		buffer.putFloat(vert.xMin).putFloat(vert.yMin).putFloat(vert.xMax)
				.putFloat(vert.yMax).putFloat(vert.width).putFloat(vert.height);
		buffer.putFloat(uv.xMin).putFloat(uv.yMin).putFloat(uv.xMax)
				.putFloat(uv.yMax);
		return buffer.array();
	}
}
