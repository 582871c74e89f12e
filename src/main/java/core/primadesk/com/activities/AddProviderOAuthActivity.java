package core.primadesk.com.activities;

import android.os.Bundle;

import core.primadesk.com.fragments.AddProviderOAuthFragment;
import core.primadesk.com.fragments.BaseFragment;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;

/**
 * Links a cloud account: shows the provider's authorization page from the REDIRECT_URL extra in
 * AddProviderOAuthFragment and closes with RESULT_OK once the account is linked. The screen that
 * started it reloads its accounts when it is shown again.
 */
public class AddProviderOAuthActivity extends BaseActivity
        implements BaseFragment.GetDataFromActivity, AddProviderOAuthFragment.OAuthSuccesListener {

    public static final String REDIRECT_URL = "REDIRECT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AddProviderOAuthFragment())
                    .commit();
        }
    }

    @Override
    public void onSucces() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * An absolute authorization URL, or a path on the document cloud server that answers with one.
     */
    @Override
    public String getUrl() {
        return getIntent().getStringExtra(REDIRECT_URL);
    }

    // The launching screens pass only the URL.
    @Override
    public Provider getProvider() {
        return null;
    }

    @Override
    public DocumentAccount getDocumentAccount() {
        return null;
    }

    @Override
    public Document getFolder() {
        return null;
    }

    @Override
    public String getCrumb() {
        return null;
    }

    @Override
    public ArrayList<Document> getDocs() {
        return null;
    }
}
