package com.dravirel.sdk.listener;

import org.json.JSONObject;

/**
 * Receives the privacy document of SySdk.getPrivacy, on the main thread.
 */
public interface PrivacyListener {
    void onSuccess(JSONObject resultJsonObject);

    void onFailure(String code, String message);
}
