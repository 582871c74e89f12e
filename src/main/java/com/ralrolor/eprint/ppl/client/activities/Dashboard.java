package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ralrolor.eprint.ppl.client.activities.email.EmailDashboard;
import com.ralrolor.eprint.ppl.client.activities.job.JobHistory;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.Constants.TopBarButton;
import com.hp.ttstarlib.nfc.NfcResult;

import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The home screen of the print client: one tile for each source of documents to print, and one
 * for the print jobs. A cloud tile opens the provider's documents when an account is linked, and
 * its sign-in otherwise.
 */
public class Dashboard extends AbstractDashboard {

    /**
     * The ids under which the providers of the cloud tiles are linked, in the order of the tiles.
     */
    private static final int[] PROVIDER_IDS = {Provider.PROVIDER_DROPBOX_V2, Provider.PROVIDER_BOXNET,
            Provider.PROVIDER_GOOGLE_DRIVE, Provider.PROVIDER_SKYDRIVE, Provider.PROVIDER_OFFICE365};

    /**
     * Each tile with the provider id that startPlugin passes on; 0 for the tiles of no provider.
     */
    private final Map<Plugin, Integer> mTiles = new LinkedHashMap<>();
    private final SparseArray<DocumentAccount> mAccounts = new SparseArray<>();
    private GridView mGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        showTopBarButton(TopBarButton.SETTINGS);

        mGridView = (GridView) findViewById(R.id.dashboard_grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Plugin plugin = (Plugin) parent.getItemAtPosition(position);
                startPlugin(plugin, mTiles.get(plugin));
            }
        });

        fillPlugins();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Until skipped or cancelled, the introduction to Access Control shows over the dashboard;
        // onPause takes it down and keeps its page for this.
        if (getMAppSettings().getShowHPACIntro()) {
            mHPACIntroDialog = new HPACIntro(mHPACIntroDialogStartPageNum);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(mHPACIntroDialog, "hpac_intro");
            ft.commitAllowingStateLoss();
        }

        if (isInitedPrimadeskUser()) {
            getUserDocumentsAccount();
        }
    }

    @Override
    protected void fillPlugins() {
        mTiles.clear();
        mTiles.put(new Plugin(getString(R.string.dashboard_icon_filebrowser), TAG_FILES, "FILEBROWSER",
                FileBrowser.class, R.drawable.dashboard_eprint_filebrowser_selector), 0);
        mTiles.put(new Plugin(getString(R.string.dashboard_icon_picture), TAG_IMAGES, "PICTURESAPP",
                ImageGallery.class, R.drawable.dashboard_eprint_picture_selector), 0);
        mTiles.put(new Plugin(getString(R.string.dashboard_icon_email), "email", "EMAILAPP",
                EmailDashboard.class, R.drawable.files_ico_email), 0);
        mTiles.put(new Plugin(getString(R.string.dashboard_icon_web), "web", "BROWSER",
                Web.class, R.drawable.dashboard_eprint_web_selector), 0);
        // The user's print jobs; not a source of documents, so it gives no print source.
        mTiles.put(new Plugin(getString(R.string.mp_jobs), "jobs", null,
                JobHistory.class, R.drawable.icon_printout), 0);

        String[] names = {"Dropbox", "Box", "Google Drive", "OneDrive", "Office 365"};
        String[] tags = {"dropbox", "box", "googledrive", "onedrive", "office365"};
        String[] sources = {"DROPBOX", "BOXNET", "GOOGLEDRIVE", "ONEDRIVE", "OFFICE365"};
        int[] icons = {R.drawable.dashboard_eprint_dropbox_selector, R.drawable.dashboard_eprint_boxnet_selector,
                R.drawable.dashboard_eprint_googledrive_selector, R.drawable.dashboard_eprint_onedrive_selector,
                R.drawable.dashboard_eprint_office365_selector};
        for (int i = 0; i < PROVIDER_IDS.length; i++) {
            mTiles.put(new ProviderPlugin(mAccounts.get(PROVIDER_IDS[i]), names[i], tags[i], sources[i],
                    UnifyleProviderActivity.class, icons[i]), PROVIDER_IDS[i]);
        }

        mGridView.setAdapter(new ArrayAdapter<Plugin>(this, 0, new ArrayList<>(mTiles.keySet())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tile = (convertView != null) ? (TextView) convertView : new TextView(getContext());
                Plugin plugin = getItem(position);
                tile.setGravity(Gravity.CENTER_HORIZONTAL);
                tile.setCompoundDrawablesWithIntrinsicBounds(0, plugin.getDrawable(), 0, 0);
                tile.setText(plugin.getTitle());
                return tile;
            }
        });
    }

    /**
     * The accounts linked to the user's document cloud decide what the cloud tiles open.
     */
    private void getUserDocumentsAccount() {
        PrimadeskNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false,
                new ResponseListener<ArrayList<DocumentAccount>>(this) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> networkResult) {
                        if (networkResult.isSucces()) {
                            mAccounts.clear();
                            for (DocumentAccount documentAccount : networkResult.getResultObj()) {
                                mAccounts.put(documentAccount.getUniqueProviderId(), documentAccount);
                            }
                            fillPlugins();
                        }
                    }
                });
    }

    /**
     * A tag tapped while signed in to Access Control signs the user in at its printer; before
     * that, Access Control opens so the user can sign in.
     */
    @Override
    protected void onNfcTagParseSuccess(NfcResult nfcResult) {
        Intent intent = new Intent(getApplicationContext(), getMAppSettings().isHPACLogged() ? SignIn.class : HPAC.class);
        intent.putExtra("NFC_MESSAGE_BYTES", nfcResult.getNdefMessage().toByteArray());
        startActivity(intent);
    }
}
