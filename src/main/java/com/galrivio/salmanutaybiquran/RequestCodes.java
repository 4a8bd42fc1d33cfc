package com.galrivio.salmanutaybiquran;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a code not handed out before in this process;
 * the count starts from the clock so that codes still held by the system from an earlier run are
 * unlikely to come again.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement() & 0x7FFFFFFF;
    }
}
