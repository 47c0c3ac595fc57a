package com.nornelin.glassgallery.utils;

import android.support.v4.content.FileProvider;

/**
 * GenericFileProvider
 * This is necessary for sharing files with in app
 */
public class GenericFileProvider extends FileProvider {

}
