package com.lanviza;

/**
 * The SDK's log tag. Both names are in use; they carry the same value.
 */
public final class Constants {

    public static final String TAG = "LanviZa";

    public static final String LANVIZA_FILTER_TAG = TAG;
}
