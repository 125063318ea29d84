package com.dravirel.sdk;

/**
 * The type of SySdkListener.onPayResult.
 */
public class PayResult {
}
