package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Root;

/**
 * Segment under which a service is used. The client reads nothing from it, so any content is ignored.
 */
@Root(strict = false)
public class Segment {
}
