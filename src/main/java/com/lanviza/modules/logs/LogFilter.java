package com.lanviza.modules.logs;

import com.lanviza.Constants;

/**
 * The built-in log filter: drops the SDK's own lines (they would feed back into the session) and
 * empty messages.
 */
public class LogFilter {

    public boolean accept(String level, String tag, String message) {
        return !Constants.LANVIZA_FILTER_TAG.equals(tag) && message != null && message.trim().length() > 0;
    }
}
