/*
 * Tells whether two ints are equal by plain value comparison.
 */
package com.mivorio.dev894708.app1061107;

final class EqualityUtils {
	static boolean equal(int a, int b) {
		return a == b;
	}
}
