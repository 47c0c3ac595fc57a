package com.lanviza.util;

/**
 * Parameter names of the service's requests and answers, preference keys and fixed texts.
 */
public final class Keys {

    public static final String APP_TOKEN = "appToken";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String SESSION_FORMAT = "sessionFormat";
    public static final String COLLECTORS = "collectors";
    public static final String STARTED_AT = "startedAt";
    public static final String DEVICE_DATA = "deviceData";
    public static final String DEVICE_ID = "deviceId";
    public static final String HARDWARE_ID = "hardwareId";
    public static final String WIFI = "wifi";
    public static final String IDENTITY = "identity";
    public static final String HAS_NETWORK_ACCESS = "hasNetworkAccess";
    public static final String SECONDS_SINCE_LAST_SESSION = "secondsSinceLastSession";
    public static final String USER_ID = "userId";
    public static final String ENCRYPTED = "encrypted";
    public static final String SCREEN_NAME = "screenName";

    /** Answer fields of a code 122 (moved) answer. */
    public static final String ENDPOINT_ADDRESS = "endpointAddress";
    public static final String ENDPOINT_EXPIRY_DATE = "endpointExpiryDate";

    /** Keys in the preferences "lanviza.endpoint". */
    public static final String ENDPOINT = "endpoint";
    public static final String ENDPOINT_EXPIRY = "endpointExpiry";

    public static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    public static final String SCREENSHOT_ERROR = "Could not send the screenshot";
    public static final String BLANK_SCREENSHOT = "Blank screenshot, not sent";
}
