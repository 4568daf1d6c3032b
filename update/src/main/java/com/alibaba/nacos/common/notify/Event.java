/*
 * Stamps every event at construction with a number from a static counter, so events created later
 * in the same class loader get larger numbers.
 */
package com.alibaba.nacos.common.notify;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parent class of event objects.
 */
public abstract class Event implements Serializable {

    private static final long serialVersionUID = -3731383194964997493L;

    private static final AtomicLong SEQUENCE = new AtomicLong(0);

    private final long sequence = SEQUENCE.getAndIncrement();

    public long sequence() {
        return sequence;
    }
}
