package com.mivorio.dev894708.app1061107;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The system tells two PendingIntents apart by their code, not
 * their extras, so each gets a new one; starting from the clock keeps them apart from those of an
 * earlier run that the system still holds.
 */
final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger((int)System.currentTimeMillis());

	static int next() {
		return last.incrementAndGet();
	}
}
