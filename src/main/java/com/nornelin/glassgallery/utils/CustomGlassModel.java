/*
 * Declares an empty class with no fields or methods.
 */
package com.nornelin.glassgallery.utils;

public class CustomGlassModel {

}
