package com.lanviza.modules.capture;

/**
 * Undo handle for something added for one capture.
 */
public interface Removable {
    void remove();
}
