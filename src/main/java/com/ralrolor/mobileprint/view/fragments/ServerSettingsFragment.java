/*
 * Lets the user switch the app between production and staging servers, or type custom server
 * addresses, and signs them out once a change is confirmed. The switch fills both URL fields from
 * string resources. Apply either accepts a preset campus URL directly or, for a custom one, takes
 * an organization code from its host and asks the server whether that organization exists. In both
 * paths the Primadesk URL and the repository base URL are set before confirmation. The
 * confirmation dialog then either logs out through AsynchPersister or restores fixed URLs through
 * cancelChangeServerSettings.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.OrganizationRequest;
import com.ralrolor.mobileprint.data.network.response.OrganizationResponse;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.mobileprint.view.activity.OrganizationActivity;

import core.primadesk.com.network.PrimadeskNetworkManager;

public class ServerSettingsFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String PATH_CAMPUS = "/portal";
    private static final String PATH_PRIMADESK = "/unifyle";
    /**
     * When the screen opens, any base URL containing this substring anywhere is treated as
     * production.
     */
    private static final String SERVER_END_PROD = ".com";

    private Switch productionSwitchBtn;

    private EditText urlCampusServerEditText;
    private EditText urlUnifileServerEditText;

    private Button applyBtn;

    /**
     * Records which mode was active when the screen opened; cancelChangeServerSettings branches on
     * it.
     */
    private boolean isProdServer;

    /**
     * @return {@link ServerSettingsFragment} instance of the {@link ServerSettingsFragment}
     */
    public static ServerSettingsFragment getInstance() {
        return new ServerSettingsFragment();
    }

    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        super.attachFragmentViews(view, savedInstanceState);

        productionSwitchBtn = view.findViewById(R.id.productionSwitchBtn);
        urlCampusServerEditText = view.findViewById(R.id.urlCampusServerEditText);
        urlUnifileServerEditText = view.findViewById(R.id.urlUnifileServerEditText);
        applyBtn = view.findViewById(R.id.applyBtn);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        super.initFragmentViews(savedInstanceState);
        setHomeButtonEnabled(true);
        // The listener is registered before setChecked below so that a state change fills the URL
        // fields. If the switch already has the requested state, CompoundButton fires no callback
        // and the fields keep their layout text.
        productionSwitchBtn.setOnCheckedChangeListener(this);

        applyBtn.setOnClickListener(this);

        if (RepositoryImpl.getInstance(getContext()).getBaseUrl().contains(SERVER_END_PROD)) {
            productionSwitchBtn.setChecked(true);
            isProdServer = true;
        } else {
            productionSwitchBtn.setChecked(false);
            isProdServer = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching replaces whatever the user typed in both fields with the preset pair for that
        // mode.
        if (isChecked) {
            // ввімкнено продакш сервера
            urlCampusServerEditText.setText(R.string.edit_text_url_campus_server_prod);
            urlUnifileServerEditText.setText(R.string.edit_text_url_unifile_server_prod);
        } else {
            // ввімкнено стейдж сервер
            urlCampusServerEditText.setText(R.string.edit_text_url_campus_server_stage);
            urlUnifileServerEditText.setText(R.string.edit_text_url_unifile_server_stage);
        }
    }

    @Override
    public void onClick(View v) {
        // перевіряємо була змінена урл сервера унифайла і збереження нової урл в PrimadeskNetworkManager
        checkServerURL();

    }

    private void checkServerURL() {
        // A campus URL equal to either preset is accepted without asking the server. The unifile
        // field is applied as typed, with PATH_PRIMADESK appended.
        if (urlCampusServerEditText.getText().toString().equals(getString(R.string.edit_text_url_campus_server_prod))
                || urlCampusServerEditText.getText().toString().equals(getString(R.string.edit_text_url_campus_server_stage))) {
            // перевіряємо чи польз переключив прапорець і не змінив адрес сервера(порт і домен  мався на увазі)

            PrimadeskNetworkManager.setUrl(urlUnifileServerEditText.getText().toString() + PATH_PRIMADESK);
            RepositoryImpl.getInstance(getContext()).setBaseUrl(urlCampusServerEditText.getText().toString());

            FragmentActivity activity = getActivity();
            if (activity != null) {
                hideKeyboard((AppCompatActivity) activity);
            }

            showChangeServerUrlAlertDialog();
        } else {
            // Any other campus URL must pass the organization check first.
            checkAndChangeDomain();
        }
    }

    private void checkAndChangeDomain() {
        // беремо ссилку сервера кампуса
        String urlCampus = urlCampusServerEditText.getText().toString();

        // обрізаємо ссилку щоб залишився код організації
        String[] parts = urlCampus.split("//");
        if (parts.length < 2) {
            Toast.makeText(getContext(), getString(R.string.error_msg_server_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] finalPart = parts[1].split("\\.");
        final String organizationCode = finalPart[0];

        // Both URLs are applied before the request is made. cancelChangeServerSettings undoes them
        // on an error or when the dialog is cancelled.
        PrimadeskNetworkManager.setUrl(urlUnifileServerEditText.getText().toString() + PATH_PRIMADESK);
        RepositoryImpl.getInstance(getContext()).setBaseUrl(urlCampus);

        // Each callback below hides this progress dialog first.
        showProgressDialog(getString(R.string.dialog_text_message));

        RepositoryImpl.getInstance(getContext())
                .checkOrganization(new OrganizationRequest(organizationCode), new RepositoryCallback<OrganizationResponse>() {
                    @Override
                    public void onSuccess(OrganizationResponse data) {
                        hideProgressDialog();

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            hideKeyboard((AppCompatActivity) activity);
                        }

                        showChangeServerUrlAlertDialog();
                    }

                    @Override
                    public void onError(ErrorResult error) {
                        hideProgressDialog();

                        // A failed check restores the fixed URLs before showing the toast.
                        cancelChangeServerSettings();
                        Toast.makeText(getContext(), getString(R.string.error_msg_server_not_found), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showChangeServerUrlAlertDialog() {
        // Skipped when the fragment is detached, for example when the organization check answers
        // after the user has left the screen.
        if (getContext() != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

            alertDialog.setTitle(getString(R.string.dialog_title));
            alertDialog.setMessage(R.string.dialog_message);

            // кнопка ОК
            alertDialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                // виходимо із акаунта
                logout();
            });

            // кнопка Відміна
            alertDialog.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
                // скасовуємо зміни в налаштуваннях, повертаємо дифолтні адреса
                cancelChangeServerSettings();
            });

            alertDialog.show();
        }
    }

    private void cancelChangeServerSettings() {
        // Both modes restore the unifyle URL from a string resource and set the base URL to a
        // fixed portal address.
        if (isProdServer) {
            // ввімкнений продакш сервер
            PrimadeskNetworkManager.setUrl(getString(R.string.edit_text_url_unifyle_server));
            RepositoryImpl.getInstance(getContext()).setBaseUrl("https://printservice.example/portal");
        } else {
            // ввімкнений стейдж сервер
            PrimadeskNetworkManager.setUrl(getString(R.string.edit_text_url_unifyle_server));
            RepositoryImpl.getInstance(getContext()).setBaseUrl("https://printservice.example/portal");
        }
    }

    // Logout service.
    public synchronized void logout() {
        // Each call starts a new persister thread, and the lock only covers starting it.
        AsynchPersister asynchPersister = new AsynchPersister();
        Thread thread = new Thread(asynchPersister, "ePrintPersister");
        thread.start();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_server_settings;
    }

    /**
     * Saves a freshly constructed EmailAccountList, then in finally clears the stored user and
     * restarts at OrganizationActivity, so a failed save still signs the user out.
     */
    private class AsynchPersister implements Runnable {
        @Override
        public synchronized void run() {
            try {
                PersistenceManager persist = new PersistenceManager(getContext());
                persist.persistData(EmailAccountList.class, new EmailAccountList());
            } catch (Exception ex) {
                Log.e(Constants.LOG_TAG, "ApplicationData::AsynchPersister " + ex.getMessage());
            } finally {
                StorageImpl.getInstance(getContext()).clearUser();
                Intent organizationIntent = new Intent(getContext(), OrganizationActivity.class);
                organizationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(organizationIntent);

                // The activity is finished only while still attached, because this runs on a
                // background thread after the dialog has closed.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }
}
