package com.dravirel.sdk;

/**
 * Handed to SySdkListener.onInitResult once SySdk.init has created the channel's plugins.
 */
public class InitResult {
}
