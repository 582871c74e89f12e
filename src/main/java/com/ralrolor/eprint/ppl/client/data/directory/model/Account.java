package com.ralrolor.eprint.ppl.client.data.directory.model;

import org.simpleframework.xml.Root;

/**
 * An account entry of a directory. The client reads nothing from it, so any content is ignored.
 */
@Root(strict = false)
public class Account {
}
