package com.hp.ttstarlib.common;

import com.hp.ttstarlib.network.ConnectionManagerResult;

/**
 * Told once how a connection attempt ended.
 */
public interface IConnectionListener {
    void onConnectionComplete(ConnectionManagerResult result);
}
