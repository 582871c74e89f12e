package com.ralrolor.eprint.ppl.client.activities;

/**
 * The about screen; AbstractAbout does all of its work.
 */
public class About extends AbstractAbout {
}
