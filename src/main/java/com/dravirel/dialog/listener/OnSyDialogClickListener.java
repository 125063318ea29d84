package com.dravirel.dialog.listener;

import com.dravirel.dialog.SyDialog;

/**
 * Called when a dialog button is clicked, with the dialog it belongs to.
 */
public interface OnSyDialogClickListener {
    void onClick(SyDialog dialog);
}
