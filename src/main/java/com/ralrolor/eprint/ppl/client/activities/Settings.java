package com.ralrolor.eprint.ppl.client.activities;

/**
 * The settings screen; AbstractSettings does all of its work.
 */
public class Settings extends AbstractSettings {
}
