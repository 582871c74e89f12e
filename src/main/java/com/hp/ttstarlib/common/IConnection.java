package com.hp.ttstarlib.common;

/**
 * One way of joining the network a handover select names. The outcome of connect() goes to the
 * connection's IConnectionListener.
 */
public interface IConnection {
    void connect();
    boolean isConnected();
    /**
     * Puts the device's network configuration back as it was before connect().
     */
    void restore();
    void unregisterReceivers();
}
