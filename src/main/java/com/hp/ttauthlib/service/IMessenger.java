/*
 * Single-method sink for Messages; ConnectionTask sends all its progress and result messages
 * through it.
 */
package com.hp.ttauthlib.service;

import android.os.Message;
import android.os.RemoteException;

public interface IMessenger {
    void send(Message msg) throws RemoteException;
}
