/*
 * Uses the base chat socket for one fixed room, with that room's own broadcast actions, and adds
 * room and code to the connection URL.
 */
package com.obvevo.asiandatingsite;

import android.content.Context;

// The room CAYIR_ROOM on the chat socket, joined with the app's CAYIR_CODE.
public class CayirClientWrapper extends MelonClientWrapper {

    public CayirClientWrapper(Context context) {
        super(context, SimpleConstants.CAYIR_ROOM, SimpleConstants.CAYIR_MESSAGE_TO_SERVER, SimpleConstants.CAYIR_MESSAGE_TO_CLIENT);
    }

    @Override
    protected String url() {
        // The base URL already holds the token query, so the extra parameters start with &.
        return super.url() + "&room=" + SimpleConstants.CAYIR_ROOM + "&code=" + SimpleConstants.CAYIR_CODE;
    }
}
