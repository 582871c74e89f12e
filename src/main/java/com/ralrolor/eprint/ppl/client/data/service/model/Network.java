/*
 * Holds a device's network details read from XML as the host, host status and content account
 * strings. All three elements are required by default, so the parser rejects XML that lacks any of
 * them, while strict = false still lets it skip unknown elements.
 */
package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(elements =  {"host", "hoststatus", "contentaccount"})
public class Network {

    @Element
    private String host;
    @Element
    private String hoststatus;
    @Element
    private String contentaccount;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHoststatus() {
        return hoststatus;
    }

    public void setHoststatus(String hoststatus) {
        this.hoststatus = hoststatus;
    }

    public String getContentaccount() {
        return contentaccount;
    }

    public void setContentaccount(String contentaccount) {
        this.contentaccount = contentaccount;
    }

}
