package com.evronor.hiphop;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on every call, so PendingIntents never collide. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
