/*
 * Adapts an Android Messenger to IMessenger by forwarding each Message unchanged; RemoteException
 * propagates to the caller, which ConnectionTask catches.
 */
package com.hp.ttauthlib.service;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class ServiceMessenger implements IMessenger {
    Messenger mMessenger;

    public ServiceMessenger(Messenger messenger) {
        mMessenger = messenger;
    }

    @Override
    public void send(Message msg) throws RemoteException {
        mMessenger.send(msg);
    }
}
