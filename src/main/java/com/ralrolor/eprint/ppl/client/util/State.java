/*
 * Declares a single save method that receives a ServerSslState.
 */
package com.ralrolor.eprint.ppl.client.util;

import com.hp.ttauthlib.network.ServerSslState;

public interface State {

    public void save(ServerSslState serverSslState);
}
