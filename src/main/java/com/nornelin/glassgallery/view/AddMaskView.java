package com.nornelin.glassgallery.view;

/**
 * Counterpart of EliminateView for adding to an area; only declared as a field of
 * EditImageActivity, never created.
 */
public class AddMaskView {
}
