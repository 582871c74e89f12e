package com.hp.ttauthlib.service;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The app's connection manager service. Its HTTP clients come from the application's network
 * manager, the same ones the rest of the app uses for the HPAC server.
 * The manifest declares it with the ACTION_TTA_CONNECTION_MANAGER_SERVICE_GET_SERVICE action, the
 * only one onBind answers.
 */
public class ConnectionManagerService extends BaseConnectionManagerService {

    @Override
    protected DefaultHttpClient getDefaultHttpClient(int connectionTimeout, int socketTimeout) throws IOException {
        return ApplicationData.getInstance().getNetworkManager().getDefaultHttpClient(connectionTimeout, socketTimeout);
    }

    @Override
    protected DefaultHttpClient getTrustAllCertsDefaultHttpClient(int connectionTimeout, int socketTimeout) throws IOException {
        return ApplicationData.getInstance().getNetworkManager().getTrustAllCertsDefaultHttpClient(connectionTimeout, socketTimeout);
    }
}
