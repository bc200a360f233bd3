/*
 * Per-run counters held in atomic objects so concurrent threads can update them without locks; the
 * fields are final, so Lombok generates getters but no setters and the counter objects are never
 * swapped.
 */
package com.syvifen.builder.api.crawler.data;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

@Data
public class Stats {
    private final AtomicInteger queue = new AtomicInteger();
    private final AtomicInteger fetch = new AtomicInteger();
    private final AtomicInteger convert = new AtomicInteger();
    private final AtomicInteger failedConvert = new AtomicInteger();
    private final AtomicInteger failedFetch = new AtomicInteger();
    private final AtomicInteger error = new AtomicInteger();
    private final AtomicInteger robots = new AtomicInteger();
    private final AtomicInteger rows = new AtomicInteger();
    private final AtomicLong time = new AtomicLong();
}
