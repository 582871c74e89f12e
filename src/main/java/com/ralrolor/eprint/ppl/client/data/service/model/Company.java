package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Root;

/**
 * Company that owns a service. The client reads nothing from it, so any content is ignored.
 */
@Root(strict = false)
public class Company {
}
