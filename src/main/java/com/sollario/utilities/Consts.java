/*
 * Holds the process-wide debug flag that PSUtils.isDebug() reads.
 */
package com.sollario.utilities;

public class Consts
{
    /**
     * Debug mode: extra logs and toasts. ReaderManager sets it from R.bool.psutils_isdebug.
     */
    public static boolean isDebug = false;
}
