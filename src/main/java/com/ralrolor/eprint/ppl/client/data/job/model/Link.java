package com.ralrolor.eprint.ppl.client.data.job.model;

import org.simpleframework.xml.Root;

/**
 * Link of a job status to the job details. The client reads nothing from it, so any content is
 * ignored.
 */
@Root(strict = false)
public class Link {
}
