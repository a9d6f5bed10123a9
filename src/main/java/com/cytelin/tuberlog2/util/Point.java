/*
 * Mutable serializable holder for an x, y position and a long timestamp; the no-argument
 * constructor leaves all three at zero.
 */
package com.cytelin.tuberlog2.util;

import java.io.Serializable;

public final class Point implements Serializable {

	private float mX;
	private float mY;
	private long mTime;
	/**
	 * Default empty constructor
	 */
	public Point() { } 
	
	/**
	 * Constructor to create Point object
	 */
	public Point(float _x, float _y, long _time) {
		mX = _x;
		mY = _y;
		mTime = _time;
	}
	
	public float getX() { return mX; }
	public float getY() { return mY; }
	public void setX(float x) { mX = x; }
	public void setY(float y) { mY = y; }

	public long getTime() {
		return mTime;
	}

	public void setTime(long timeStamp) {
		this.mTime = timeStamp;
	}

}
