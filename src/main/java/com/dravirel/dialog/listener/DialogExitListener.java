package com.dravirel.dialog.listener;

/**
 * Told how the privacy dialog was left: accepted or rejected.
 */
public interface DialogExitListener {
    void onAccept();

    void onReject();
}
