package com.alterio.font.common;

/** A rectangle in texture coordinates, 0 to 1. */
public class UV {
	public float xMin;
	public float yMin;
	public float xMax;
	public float yMax;
	public float width;
	public float height;
}
