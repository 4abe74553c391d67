/*
 * Renames a thread for the length of a try-with-resources block and restores the saved name on
 * close.
 */
package com.taldanix.winch.services;

public class TemporaryThreadName implements AutoCloseable {
    private final Thread thread;
    private final String savedThreadName;

    public TemporaryThreadName(Thread thread, String tempName) {
        this.thread = Val.notNull(thread, "thread");
        this.savedThreadName = thread.getName();
        // Any Throwable from the tempName check or the rename is swallowed, which leaves the old
        // name in place.
        try {
            thread.setName(Val.notNull(tempName, "tempName"));
        } catch (Throwable th) {
        }
    }

    public TemporaryThreadName(String tempName) {
        this(Thread.currentThread(), tempName);
    }

    @Override
    public void close() {
        try {
            thread.setName(this.savedThreadName);
        } catch (Throwable th) {
        }
    }
}
