package com.ralrolor.epe.security.network;

import java.net.URL;
import java.util.concurrent.Callable;

class VerifySslCallable implements Callable<SslType> {

    private URL target;

    /**
     * Ssl verification callable.
     *
     * @param target for which the callable will check the status of the SSL.
     */
    public VerifySslCallable(URL target) {
        this.target = target;
    }

    @Override
    public SslType call() throws Exception {
        return target.getProtocol().equalsIgnoreCase("https")
                ? new SslAnalyzerImpl().tryHTTPSConnection(target, SslAnalyzer.DEFAULT_TIMEOUT, true)
                : new SslAnalyzerImpl().tryHTTPConnection(target);
    }
}
