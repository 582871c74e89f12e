package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Root;

/**
 * How to connect to a service. The client reads nothing from it, so any content is ignored.
 */
@Root(strict = false)
public class Connection {
}
