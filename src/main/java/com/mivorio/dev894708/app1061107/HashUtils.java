/*
 * Combines a seed with a value as seed times 31 plus value; seed 1 and value 2 give 33, and an
 * array enters by its Arrays.hashCode.
 */
package com.mivorio.dev894708.app1061107;

import java.util.Arrays;

final class HashUtils {
	static int hash(int seed, int value) {
		return seed * 31 + value;
	}

	static int hash(int seed, Object[] values) {
		return hash(seed, Arrays.hashCode(values));
	}
}
