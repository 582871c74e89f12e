package com.hp.ttstarlib.network;

/**
 * How a connection attempt ended. Travels in intents as a Serializable extra.
 */
public enum ConnectionManagerResult {
    OK,
    OK_NO_WIRELESS_INFO,
    SUCCESS,
    PROMPT_USER,
    WIFI_SWITCH_CANCELLED,
    NO_NETWORK_CONNECTIVITY,
    FAILURE_MISSING_PERMISSIONS,
    FAILURE_WIFI_DISABLED,
    FAILURE_NO_HP_WIRELESS_DIRECT_RECORD,
    FAILURE_TIMEOUT,
    FAILURE_NO_ROUTE_TO_PRINTER
}
