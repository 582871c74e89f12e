package com.hp.ttstarlib.common;

import android.content.Context;

import com.hp.ttstarlib.handoverselect.IHandoverSelectUtilities;

/**
 * Connects the device to the network that a handover select describes.
 */
public interface IConnectionManager {
    /**
     * With shouldConnect false the listener gets PROMPT_USER instead of a connection attempt.
     */
    void connectToHandoverSelect(Context context, IHandoverSelectUtilities handoverSelectUtilities,
                                 boolean shouldConnect, IConnectionListener listener);
    void restoreConnectionState();
    void unregisterReceivers();
    boolean hasConnectedNetworkInterface(Context context);
}
