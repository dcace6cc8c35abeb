/*
 * Reports the seconds since construction, read from the monotonic nanosecond clock.
 */
package com.selverel.utils;

/** Measures the time since it was created. */
public class Timer {
	final long mStart = System.nanoTime();

	public double seconds() {
		return (System.nanoTime() - mStart) / 1e9;
	}
}
