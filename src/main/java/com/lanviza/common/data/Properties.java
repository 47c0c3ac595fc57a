package com.lanviza.common.data;

import java.util.HashMap;

/**
 * The properties of one event.
 */
public class Properties extends HashMap<String, Object> {
}
