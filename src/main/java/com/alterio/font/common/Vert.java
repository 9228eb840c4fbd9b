package com.alterio.font.common;

/**
 * A rectangle in texture pixels. Two with the same corner and size are equal, so a set of free
 * seats holds each place once.
 */
public class Vert {
	public float xMin;
	public float yMin;
	public float xMax;
	public float yMax;
	public float width;
	public float height;

	public Vert() {
	}

	public Vert(float xMin, float yMin, float width, float height) {
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMin + width;
		this.yMax = yMin + height;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vert)) {
			return false;
		}
		Vert v = (Vert) o;
		return xMin == v.xMin && yMin == v.yMin && width == v.width
				&& height == v.height;
	}

	@Override
	public int hashCode() {
		int h = Float.floatToIntBits(xMin);
		h = 31 * h + Float.floatToIntBits(yMin);
		h = 31 * h + Float.floatToIntBits(width);
		return 31 * h + Float.floatToIntBits(height);
	}
}
