/*
 * Extends Plugin with a DocumentAccount. The name, button, label, class and icon arguments go
 * unchanged to the Plugin constructor, and the account is kept in a field that the getter and
 * setter expose.
 */
package com.ralrolor.eprint.ppl.client.activities;

import core.primadesk.com.provider.DocumentAccount;

public class ProviderPlugin extends Plugin {

    private DocumentAccount provider;

    public ProviderPlugin(DocumentAccount provider,
                          String name,
                          String button,
                          String label,
                          Class<?> cls,
                          int icon) {
        super(name, button, label, cls, icon);
        this.provider = provider;
    }

    public DocumentAccount getProvider() {
        return provider;
    }

    public void setProvider(DocumentAccount provider) {
        this.provider = provider;
    }
}
