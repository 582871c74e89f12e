package com.ralrolor.eprint.ppl.client.data.job.model;

import org.simpleframework.xml.Root;

/**
 * Session element of a job. The client reads nothing from it, so any content is ignored.
 */
@Root(strict = false)
public class SessionId {
}
