/*
 * Immutable outcome of one ping: whether the host answered and its time in milliseconds.
 */
package com.misalia;

public class PingResult {
    public final boolean reachable;
    public final long timeMs;

    public PingResult(boolean reachable, long timeMs) {
        this.reachable = reachable;
        this.timeMs = timeMs;
    }
}
