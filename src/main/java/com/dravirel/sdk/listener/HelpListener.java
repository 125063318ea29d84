package com.dravirel.sdk.listener;

import com.dravirel.sdk.PayParams;

import org.json.JSONObject;

/**
 * Receives the SDK server's answers to SySdk.order and SySdk.account.
 */
public interface HelpListener<T> {
    void order(PayParams payParams, JSONObject jsObj);

    void account(T t);
}
