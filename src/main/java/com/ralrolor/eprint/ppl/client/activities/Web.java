package com.ralrolor.eprint.ppl.client.activities;

/**
 * The web page screen of the dashboard's web tile; AbstractWeb does all of its work.
 */
public class Web extends AbstractWeb {
}
