package com.sollario.reader_sdk.util;

/**
 * Shares its fields with com.sollario.utilities.Consts, so both names read the same debug flag.
 */
public class Consts extends com.sollario.utilities.Consts
{
}
