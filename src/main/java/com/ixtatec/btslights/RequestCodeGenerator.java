/*
 * A process-wide counter seeded from the clock's low 32 bits, which may be negative;
 * incrementAndGet wraps from Integer.MAX_VALUE to MIN_VALUE without error.
 */
package com.ixtatec.btslights;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call from any thread. The first code
 * comes from the clock, so codes of an earlier run of the process are unlikely to come back.
 */
public final class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

	private RequestCodeGenerator() {
	}

	public static int nextCode() {
		return lastCode.incrementAndGet();
	}
}
