/*
 * Holds one process-wide flag, shared through a public static field.
 */
package com.sollario.feedapp.metering;

/**
 * Whether the reader hit the user's metering limit; reported to the host when the reader closes.
 */
public class UserMetering {
    public static boolean hasExceded = false;
}
