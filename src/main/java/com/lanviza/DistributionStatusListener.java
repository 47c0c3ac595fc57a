package com.lanviza;

import org.json.JSONObject;

/**
 * Answer of {@code checkForUpdates}.
 */
public interface DistributionStatusListener {

    /**
     * @param info the service's answer, with the newer build's {@code version} and download {@code url}
     */
    void onUpdateAvailable(JSONObject info);

    void onNoUpdateAvailable();

    void onError(String message);
}
