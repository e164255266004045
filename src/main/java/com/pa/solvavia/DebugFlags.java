package com.pa.solvavia;

/**
 * Global debug flag.
 */
public final class DebugFlags {
    /**
     * A boxed Boolean, so reading it unboxes.
     */
    public static final Boolean debugEnabled = false;
}
