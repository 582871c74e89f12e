/*
 * Click listener that opens the security details screen with the given SslType, stored under the
 * extra key SecurityMoreInfoActivity reads.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.content.Intent;
import android.view.View;

import com.ralrolor.epe.security.network.SslType;

public class SecurityMoreInfoClickListener implements View.OnClickListener {
    private SslType mSslType;

    public SecurityMoreInfoClickListener(SslType mSslType) {
        this.mSslType = mSslType;
    }

    @Override
    public void onClick(View view) {
        // The action is built from the running package name, so an activity in that package must
        // declare a matching intent filter, or startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(view.getContext().getPackageName() + ".ACTION_LAUNCH_MORE_INFO_ACTIVITY");

        intent.putExtra("com.ralrolor.eprint.ppl.client.EXTRAS_SECURITY_STATUS", mSslType);
        view.getContext().startActivity(intent);
    }
}
