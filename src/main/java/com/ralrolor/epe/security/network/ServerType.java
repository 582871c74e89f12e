package com.ralrolor.epe.security.network;

/** Enum for distinguishing between enterprise master, enterprise slave and HPAC servers */
public enum ServerType {
    enterprise_master,
    enterprise_slave,
    hpac
}
