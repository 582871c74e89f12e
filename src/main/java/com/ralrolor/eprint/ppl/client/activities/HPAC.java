/*
 * Runs a screen flow for signing in to a print-release server, listing the user's held jobs and
 * sending a chosen job to a printer. A ViewFlipper holds four screens: login, job list, printer
 * list and print. Before a job-list fetch or a print, a VerifySSLAsyncTask checks the server and
 * reports through a State callback to storeAppSettingsAndSetupNextTask. That method stores the SSL
 * state and then starts GetFilesTask or PrintTask, depending on an action string carried in a
 * Bundle. Both tasks share the in-memory credentials, the stored settings and one progress dialog,
 * and printing uses the job saved in selectedFile when a job row was tapped.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.core.networking.VerifySSLAsyncTask;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.hpac.HPACFile;
import com.ralrolor.eprint.ppl.client.data.hpac.HPACPrinter;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.HPACParser;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.State;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;
import com.hp.ttstarlib.common.InetAddressHelper;
import com.hp.ttstarlib.handoverselect.HandoverSelectUtilities;
import com.hp.ttstarlib.handoverselect.PrinterConnectionInfo;
import com.hp.ttstarlib.nfc.NfcHandler;
import com.hp.ttstarlib.nfc.NfcResult;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * NFC activity built on a fixed flipper layout. NFC tags reach it through the handleNfcEvent and
 * onNfcTagParseSuccess overrides, and the rest of the flow is driven by view listeners, activity
 * results and the two AsyncTask inner classes.
 */
public class HPAC extends AbstractNfcActivityBase {

    /**
     * Outcome of GetFilesTask. onPostExecute maps each value to one reaction: OK shows the job
     * list, CONNECTION_ERROR shows a message, BAD_DATA also clears the logged-in flag, and
     * CANCELLED only logs.
     */
    enum HPACRequestResult {
        OK,
        CONNECTION_ERROR,
        CANCELLED,
        BAD_DATA
    }

    /**
     * Child indexes of the ViewFlipper, in layout order. showScreen, onBackPressed and
     * onNfcTagParseSuccess compare against them, while onCreateOptionsMenu uses the literals 1 and
     * 2 for the same two screens.
     */
    public static final int SCREEN_LOGIN = 0, SCREEN_JOBLIST = 1, SCREEN_PRINTERLIST = 2, SCREEN_PRINT = 3;
    private ApplicationData appData;
    private ViewFlipper view_flipper;
    /**
     * One context is used by every request this activity makes. The constructor sets its preferred
     * auth scheme list to "basic" only, so both tasks send basic credentials.
     */
    private HttpContext httpContext;
    private ProgressDialog mProgressDialog;
    private TextView settings_btn_hpac_activate;
    private ListView listview_printer_list;
    private EditText edittext_hpac_server_address,
            edittext_printer_ip,
            edittext_hpac_username,
            edittext_hpac_password;
    private View view_nfc_container, view_hpac_no_shortcuts, selected_file;
    private TextView print_btn, printer_desc;
    private ViewGroup hpac_done, hpac_delete_container;
    /**
     * Username and password held for the session. They come either from the login dialog or from
     * saved settings in chooseScreen, and both background tasks read them.
     */
    private String localUserName;
    private String localPassword;
    /**
     * Set by showPrintDone. onBackPressed reads it to send the user back to the job list instead
     * of the printer list, then resets it.
     */
    private boolean printedSomething = false;
    private Dialog loginDialog;
    private ApplicationSettings appSettings;
    private CheckBox delete_after;
    /**
     * Set after a successful print to the delete-after setting. When true, leaving the print
     * screen refetches the job list so the deleted job disappears.
     */
    private Boolean fileDeleted = false;
    /**
     * Job chosen on the job list. renderPrintScreen and PrintTask dereference it without a null
     * check, so a job must be selected before the print screen is reached.
     */
    HPACFile selectedFile;
    private SeedManager seedManager;

    public HPAC() {
        super(R.layout.hpac_flipper, false);
        Log.d(Constants.LOG_TAG, "HPAC::HPAC");
        // The context is built once per activity instance, so the basic-auth preference applies to
        // every later request.
        httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.AUTH_SCHEME_PREF, Arrays.asList("basic"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Constants.LOG_TAG, "HPAC::HPAC onCreate");
        appData = ApplicationData.getInstance();
        appSettings = appData.getApplicationSettings();
        view_flipper = (ViewFlipper) findViewById(R.id.hpac_flipper);
        setupFlipperChildren();
        // This single non-cancelable dialog is handed to VerifySSLAsyncTask and also shown and
        // dismissed by both tasks, so those steps share one spinner.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getText(R.string.loading));

        // The field starts null, so the first onCreate fetches the singleton.
        if (seedManager == null) {
            seedManager = SeedManager.getInstance();
        }
        // Screens are chosen only once the key store is usable. Otherwise the credential storage
        // activity is started with request code 9, and onActivityResult calls chooseScreen if it
        // returns OK with the store ready, or finishes this activity if not.
        if (seedManager.isKeyStoreReady()) {
            chooseScreen();
        } else {
            // keystore not ready: launch the credential storage prompt first
            cleanUpKeyStore();
            String action;
            // The action name depends on which package this app is installed as. Only the one
            // package id shown gets the variant action.
            if (getPackageName().equals("com.ralrolor.com.hpeprintservice.good"))
                action = "com.ralrolor.eprint.ppl.client.action.CREDENTIAL_STORAGE_GOOD";
            else
                action = "com.ralrolor.eprint.ppl.client.action.CREDENTIAL_STORAGE";


            Intent intentLaunchCredentialStoreActivity = new Intent(action);
            startActivityForResult(intentLaunchCredentialStoreActivity, 9);
        }
    }

    /**
     * Picks the first screen from stored settings. If the user is logged in with remember-me on,
     * the saved credentials are restored and the jobs are fetched straight away. If not, the login
     * screen is shown, together with the login dialog once the feature is enabled, or an offer to
     * open NFC settings when NFC is switched off.
     */
    private void chooseScreen() {
        Log.d(Constants.LOG_TAG, "HPAC::chooseScreen::data::hpacUsername=" + appSettings.getHPACUsername() + "::remember=" + appSettings.isHpacRememberMe() + "::hpacLogged=" + appSettings.isHPACLogged() + "::hpacUrl=" + appSettings.getHPACServer());
        if (appSettings.isHPACLogged() && appSettings.isHpacRememberMe()) {
            localUserName = appSettings.getHPACUsername();
            localPassword = appSettings.getHPACPassword();
            showScreen(SCREEN_JOBLIST);
            getFiles();
        } else {
            showScreen(SCREEN_LOGIN);
            if (appSettings.isHPACEnabled()) {
                // setupLoginDialog has already built this dialog during onCreate, through
                // setupFlipperChildren, so it is non-null here.
                loginDialog.show();
            } else if (NfcHandler.checkNfcStatus(this) == NfcHandler.NfcStatus.nfc_disabled) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View content = getCenteredMessageDialogView(R.string.nfc_not_enabled,
                        Integer.valueOf(R.string.hpac_nfc_not_desc), Integer.valueOf(R.drawable.icon_nfc));

                builder.setView(content);
                builder.setPositiveButton(R.string.settings,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(NfcHandler
                                        .getIntentToLaunchNfcSettings());
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Fills the print screen for one printer and the job in selectedFile. Views are looked up
     * again on every call, and the print button's listener is replaced each time, so it always
     * prints to the most recently rendered printer.
     */
    public void renderPrintScreen(HPACPrinter printer) {
        print_btn = (TextView) findViewById(R.id.hpac_print_button);
        printer_desc = (TextView) findViewById(R.id.hpac_selected_printer_name);
        selected_file = findViewById(R.id.hpac_selected_file);
        delete_after = (CheckBox) findViewById(R.id.hpac_delete_checkbox);
        hpac_done = (ViewGroup) findViewById(R.id.hpac_done);
        hpac_delete_container = (ViewGroup) findViewById(R.id.hpac_delete_container);
        // The checkbox is set from settings before this call's listener is attached. Each toggle
        // is written straight to settings, where PrintTask reads it for the "delete" form field.
        delete_after.setChecked(appSettings.isHpacDeleteAfter());

        delete_after.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean isChecked) {
                appSettings.setHpacDeleteAfter(isChecked);
            }
        });

        TextView jobName = (TextView) selected_file.findViewById(R.id.first_line);
        TextView submittedDate = (TextView) selected_file.findViewById(R.id.hpac_senton);
        jobName.setText(selectedFile.getJobName());
        submittedDate.setText(selectedFile.getSubmittedDate());

        printer_desc.setText(printer.getName());
        print_btn.setVisibility(View.VISIBLE);
        hpac_done.setVisibility(View.GONE);

        print_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the SSL check followed by PrintTask, using this printer's address as the
                // target.
                print(printer.getIp());
            }
        });
    }

    /**
     * Closes a login dialog that is still showing, for example after sign-in has started a fetch,
     * so that it does not stay on top of the newly shown screen.
     */
    private void showScreen(Integer screen) {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        view_flipper.setDisplayedChild(screen);
    }

    private void setupFlipperChildren() {
        // The authentication screen must be set up first because it builds loginDialog, which
        // chooseScreen and later steps use.
        setupAuthenticationScreen();
        setupPrinterBrowserScreen();
    }

    /**
     * Builds the sign-in dialog once. It has no title and uses a tiled background, and its
     * listeners write the credentials into the session fields and optionally into settings before
     * a job fetch starts.
     */
    private void setupLoginDialog() {
        loginDialog = new Dialog(HPAC.this);
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setContentView(R.layout.hpac_login_dialog);
        loginDialog.getWindow().setBackgroundDrawableResource(R.drawable.background_tiled);

        edittext_hpac_username = (EditText) loginDialog.findViewById(R.id.hpac_username);
        edittext_hpac_password = (EditText) loginDialog.findViewById(R.id.hpac_password);
        final TextView textview_sign_in_btn = (TextView) loginDialog.findViewById(R.id.hpac_sign_in_btn);
        TextView skipButton = (TextView) loginDialog.findViewById(R.id.hpac_skip_btn);
        final CheckBox remember = (CheckBox) loginDialog.findViewById(R.id.hpac_remember);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Sign-in is enabled only while both fields hold at least one character. Until the
                // first edit, the button keeps whatever enabled state the layout gives it.
                textview_sign_in_btn.setEnabled(hasUserAndPass());
            }
        };

        edittext_hpac_username.addTextChangedListener(watcher);
        edittext_hpac_password.addTextChangedListener(watcher);

        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Pressing Done on the password field clicks sign-in only when that field is
                // non-empty. Returning false lets the framework still apply its default handling
                // of the action.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Editable userName = (Editable) textView.getText();
                    if (userName != null && userName.length() > 0) {
                        textview_sign_in_btn.performClick();
                    }
                }
                return false;
            }
        };

        edittext_hpac_password.setOnEditorActionListener(editorListener);

        textview_sign_in_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the typed credentials into the session fields and saves the remember-me
                // choice first, because the following check reads it back from settings.
                localUserName = edittext_hpac_username.getText().toString();
                localPassword = edittext_hpac_password.getText().toString();
                appSettings.setHpacRememberMe(remember.isChecked());
                Log.d(Constants.LOG_TAG, "HPAC::remember.isChecked::" + remember.isChecked());
                // The username and password go into settings only when remember-me is on. They
                // reach storage only when a later persist call runs, such as on GetFilesTask's OK
                // or BAD_DATA result.
                if (appSettings.isHpacRememberMe()) {
                    appSettings.setHPACUsername(localUserName);
                    appSettings.setHPACPassword(localPassword);
                }
                Log.d(Constants.LOG_TAG, "HPAC::onclick login::data::hpacUsername" + appSettings.getHPACUsername() + "::remember" + appSettings.isHpacRememberMe() + "::hpacLogged" + appSettings.isHPACLogged() + "::hpacUrl" + appSettings.getHPACServer());
                getFiles();
            }
        });

        // The skip button appears only while the feature is still disabled. Skipping enables the
        // feature, persists it, hides the keyboard for both fields and opens Dashboard with the
        // SIGN_IN_FIRST_ENABLED extra. Because of CLEAR_TOP, any activities above an existing
        // Dashboard instance are removed.
        if (appSettings.isHPACEnabled()) {                  // hide skip button
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appSettings.setHPACEnabled(true);
                    appData.persist(ApplicationData.PersistenceType.SETTINGS);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(edittext_hpac_username
                                .getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(edittext_hpac_password
                                .getWindowToken(), 0);
                    }
                    loginDialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), Dashboard.class);
                    intent.putExtra("SIGN_IN_FIRST_ENABLED", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A login dialog still showing is dismissed so it does not outlive the activity's window.
        if (loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    private boolean hasUserAndPass() {
        return edittext_hpac_username.getText().length() > 0 && edittext_hpac_password.getText().length() > 0;
    }

    @Override
    public void onBackPressed() {
        // Back steps from the print screen to the job list after a print, or to the printer list
        // if nothing was printed, refetching the jobs first when a file was deleted. From the
        // printer list it returns to the job list, and from the login or job list screens it
        // closes the activity.
        switch (view_flipper.getDisplayedChild()) {
            case SCREEN_PRINT:
                if (fileDeleted) {
                    getFiles();
                    fileDeleted = false;
                }
                // showPrintDone hid the print button and the delete option, so they are restored
                // before the print screen is used again.
                showPrintButton();
                showScreen(printedSomething ? SCREEN_JOBLIST : SCREEN_PRINTERLIST);
                printedSomething = false;
                break;
            case SCREEN_PRINTERLIST:
                showScreen(SCREEN_JOBLIST);
                break;
            default:
                finish();
        }
    }

    /**
     * Restores the print screen to its ready state: print button and delete option visible, done
     * marker hidden.
     */
    public void showPrintButton() {
        hpac_done.setVisibility(View.GONE);
        print_btn.setVisibility(View.VISIBLE);
        hpac_delete_container.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the print screen to its finished state and records that a print happened, which
     * onBackPressed uses.
     */
    public void showPrintDone() {
        printedSomething = true;
        print_btn.setVisibility(View.GONE);
        hpac_delete_container.setVisibility(View.GONE);
        hpac_done.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the job list in two stages. The Bundle's action key tells
     * storeAppSettingsAndSetupNextTask to start GetFilesTask once VerifySSLAsyncTask has checked
     * the stored server URL against its saved SSL state. The State.save callback may receive null,
     * and it passes that value on unchanged.
     */
    public void getFiles() {
        final Bundle actionFollowingSslCheck = new Bundle();
        actionFollowingSslCheck.putString("key_AFTER_SSL_ACTION",
                "ACTION_GET_FILES");

        VerifySSLAsyncTask verifySslTask = new VerifySSLAsyncTask<>(
                this, mProgressDialog, appData.getNetworkManager(),
                appSettings.getHPACServer(), 5000, actionFollowingSslCheck,
                appSettings.getHpacServerSslState(), new State() {

            @Override
            public void save(ServerSslState serverSslState) {

                Log.d(Constants.LOG_TAG, "HPAC::getFiles()::InnerVerify::save::"
                        + (serverSslState == null ? "serverSslState is null" :
                        serverSslState.getSavedSslState())
                );

                storeAppSettingsAndSetupNextTask(actionFollowingSslCheck,
                        serverSslState);
            }
        });
        // The screen is locked before the check runs. storeAppSettingsAndSetupNextTask calls
        // unlockScreen when the callback arrives.
        lockScreen();

        Util.executeTask(verifySslTask);
    }

    /**
     * Same two-stage flow as getFiles, but the Bundle also carries the printer address under
     * key_PRINTER_IP_ADDRESS, so that PrintTask receives it after the SSL check.
     */
    public void print(final String printerIP) {
        final Bundle actionFollowingSSLCheck = new Bundle();
        actionFollowingSSLCheck.putString("key_AFTER_SSL_ACTION",
                "ACTION_PRINT");
        actionFollowingSSLCheck.putString("key_PRINTER_IP_ADDRESS",
                printerIP);

        Util.executeTask(
                new VerifySSLAsyncTask<>(
                        this, mProgressDialog, appData.getNetworkManager(),
                        appSettings.getHPACServer(),
                        5000, actionFollowingSSLCheck, appSettings.getHpacServerSslState(),
                        new State() {
                            @Override
                            public void save(ServerSslState serverSslState) {
                                Log.d(Constants.LOG_TAG, "HPAC::print("
                                                + printerIP + ")::InnerVerify::save::"
                                                + (serverSslState == null ? "serverSslState is null" :
                                                serverSslState.getSavedSslState())
                                );
                                storeAppSettingsAndSetupNextTask(
                                        actionFollowingSSLCheck, serverSslState);
                            }
                        }
                )
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        switch (view_flipper.getDisplayedChild()) {
            case 1: // JobList
                menuInflater.inflate(R.menu.hpac_refresh_jobs, menu);
                break;
            case 2:
                menuInflater.inflate(R.menu.hpac_clear_list, menu);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Invalidating after close makes onCreateOptionsMenu run again, so the next menu matches
        // whichever screen is then displayed.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.hpac_refresh_menu) {
            getFiles();
        } else if (id == R.id.hpac_clear_printers) {
            clearPrinterList();
        }
        // Every item is reported as handled, including ids matched by neither branch.
        return true;
    }

    /**
     * Empties the stored printer list, writes it back and persists it. It then clears the list
     * view's adapter and shows the empty placeholder through renderPrinterList.
     */
    public void clearPrinterList() {
        ArrayList<HPACPrinter> printers = appSettings.getHPACPrinterList();
        printers.clear();
        appSettings.setHPACPrinterList(printers);
        appData.persist(ApplicationData.PersistenceType.SETTINGS);
        PrinterAdapter adapter = (PrinterAdapter) listview_printer_list.getAdapter();
        adapter.clear();
        renderPrinterList(adapter);
    }

    /**
     * Wires the server address field and builds the login dialog. Entering a valid address stores
     * it as the server and opens the login dialog.
     */
    public void setupAuthenticationScreen() {
        settings_btn_hpac_activate = (TextView) findViewById(R.id.settings_btn_hpac_activate);
        edittext_hpac_server_address = (EditText) findViewById(R.id.hpac_server_address_input);
        setupLoginDialog();

        edittext_hpac_server_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,
                                          int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    settings_btn_hpac_activate.performClick();
                }
                return false;
            }
        });
        // Prefills the field with the stored server. This happens before the text watcher is
        // added, so the watcher does not fire for it.
        URL currentURL = appSettings.getHPACServer();
        if (currentURL != null) {
            edittext_hpac_server_address.setText(currentURL.toString());
        }
        edittext_hpac_server_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (edittext_hpac_server_address.getText().length() > 0) {
                    settings_btn_hpac_activate.setEnabled(true);
                } else {
                    settings_btn_hpac_activate.setEnabled(false);
                }
            }
        });
        // Sets the initial enabled state of the activate button, since the watcher only reacts to
        // later edits.
        Editable text = edittext_hpac_server_address.getText();
        if (text != null) {
            settings_btn_hpac_activate.setEnabled(text.toString().length() > 0);
        }
        settings_btn_hpac_activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = edittext_hpac_server_address.getText().toString().trim();
                if (!URLUtil.isHttpsUrl(address)) {
                    address = "https://" + address;
                }
                // A null result means the address was rejected. A valid one replaces the field
                // text with its normalized form and is stored as the server, but this step does
                // not persist it.
                URL serverURL = InetAddressHelper.getValidatedServerAddress(address);

                if (serverURL != null) {
                    edittext_hpac_server_address.setText(serverURL.toString());
                    appSettings.setHPACServer(serverURL);
                    loginDialog.show();
                } else {
                    showErrorMessage(getString(R.string.server_invalid));
                }
            }
        });
    }

    /**
     * Sets up the printer list screen. A printer can come from the saved shortcut list, from an
     * address typed into the field, or from a scanned code, and each of these leads to
     * renderPrintScreen followed by the print screen.
     */
    public void setupPrinterBrowserScreen() {
        ImageView scannerButton = (ImageView) findViewById(R.id.scanner);
        edittext_printer_ip = (EditText) findViewById(R.id.printer_ip);
        view_nfc_container = findViewById(R.id.hpac_nfc_text);
        view_hpac_no_shortcuts = findViewById(R.id.hpac_no_shortcuts);

        // The NFC hint is hidden only when the device has no NFC hardware. Switched-off NFC still
        // shows it.
        if (NfcHandler.checkNfcStatus(getApplicationContext()) == NfcHandler.NfcStatus.nfc_not_available) {
            view_nfc_container.setVisibility(View.GONE);
        }
        edittext_printer_ip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // IME_NULL also covers the Enter key on a hardware keyboard. Only the host of the
                // validated URL is kept, so a typed port or path does not reach the printer
                // address.
                if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_NULL) {
                    URL serverURL = InetAddressHelper.getValidatedServerAddress(edittext_printer_ip.getText()
                            .toString().trim());
                    if (serverURL != null) {
                        renderPrintScreen(new HPACPrinter(serverURL.getHost()));
                        showScreen(SCREEN_PRINT);
                    } else {
                        showErrorMessage(getString(R.string.invalid_ip));
                    }
                }
                return false;
            }
        });
        scannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a QR scan with request code 0, which onActivityResult handles as a
                // scanned printer address.
                Intent intent = new Intent("com.hp.hpac.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, 0);
            }
        });
        ArrayList<HPACPrinter> printerList = appSettings.getHPACPrinterList();
        // A missing stored list is replaced by an empty one so the adapter always has a list. This
        // new list is not written back to settings.
        if (printerList == null) {
            printerList = new ArrayList<HPACPrinter>();
        }
        PrinterAdapter printerAdapter = new PrinterAdapter(this, printerList);
        // With this flag on, the adapter's own add, clear and sort calls refresh the list view.
        printerAdapter.setNotifyOnChange(true);
        listview_printer_list = (ListView) view_flipper.findViewById(R.id.hpac_printer_list);
        listview_printer_list.setAdapter(printerAdapter);
        renderPrinterList(printerAdapter);

        listview_printer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                HPACPrinter pressed = (HPACPrinter) listview_printer_list.getItemAtPosition(i);
                if (pressed != null) {
                    renderPrintScreen(pressed);
                    showScreen(SCREEN_PRINT);
                }
            }
        });
    }

    /**
     * Shows the list when the adapter has entries and the "no shortcuts" placeholder when it is
     * empty.
     */
    private void renderPrinterList(ArrayAdapter<HPACPrinter> printerAdapter) {
        if (printerAdapter.getCount() > 0) {
            listview_printer_list.setVisibility(View.VISIBLE);
            view_hpac_no_shortcuts.setVisibility(View.GONE);
        } else {
            listview_printer_list.setVisibility(View.GONE);
            view_hpac_no_shortcuts.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adapter for the job rows. It inflates a new row on every call instead of reusing the
     * convertView, and reads from mJobList by position. Since ArrayAdapter.sort sorts the list it
     * was given, those positions follow the sorted order.
     */
    private class JobAdapter extends ArrayAdapter<HPACFile> {
        private Context mContext;
        private List<HPACFile> mJobList;

        public JobAdapter(Context context, List<HPACFile> jobList) {
            super(context, R.layout.hpac_list_item, jobList);
            this.mContext = context;
            this.mJobList = jobList;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.hpac_list_item, null);
            TextView jobName = (TextView) rowView.findViewById(R.id.first_line);
            TextView jobDate = (TextView) rowView.findViewById(R.id.hpac_submittedDate);
            jobDate.setText(mJobList.get(position).getSubmittedDate());
            jobName.setText(mJobList.get(position).getJobName());
            return rowView;
        }
    }

    /**
     * Adapter for the saved printers. Each row shows the printer name and its last-used time,
     * formatted with the default locale's date-time format.
     */
    private class PrinterAdapter extends ArrayAdapter<HPACPrinter> {
        private final Context mContext;
        private final List<HPACPrinter> mPrinterList;

        public PrinterAdapter(Context context, List<HPACPrinter> printerList) {
            super(context, R.layout.hpac_list_item, printerList);
            this.mContext = context;
            this.mPrinterList = printerList;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.hpac_list_item, null);
            TextView textView = (TextView) rowView.findViewById(R.id.first_line);
            TextView submittedDate = (TextView) rowView.findViewById(R.id.hpac_submittedDate);
            HPACPrinter thisPrinter = this.mPrinterList.get(position);
            textView.setText(thisPrinter.getName());
            submittedDate.setText(DateFormat.getDateTimeInstance().format(thisPrinter.getLastUsed()));
            return rowView;
        }
    }

    /**
     * Posts to the server's GetFiles endpoint off the UI thread and builds a sorted JobAdapter
     * from the XML reply. The adapter is attached only in onPostExecute, and only for an OK
     * result. errorMessage is set for every failure except CANCELLED.
     */
    private class GetFilesTask extends AsyncTask<Void, Void, HPACRequestResult> {
        private JobAdapter adapter;
        private String errorMessage;
        private ListView listView;

        @Override
        protected HPACRequestResult doInBackground(Void... params) {
            Log.d(Constants.LOG_TAG, "HPAC.GetFilesTask:doInBackground ");
            HttpResponse httpResponse;
            String response = "";
            String hpacServer;
            String postRequestURL;
            // The result starts as OK, and each failure branch overwrites it, so reaching the
            // parse step means no branch reported an error.
            HPACRequestResult requestResult = HPACRequestResult.OK; // optimistic!
            ServerSslState serverState = appSettings.getHpacServerSslState();
            // The client depends on the stored SSL state. It is cast so that the credentials
            // provider can be reached below.
            DefaultHttpClient httpClient = (DefaultHttpClient) appData.getNetworkManager().getHttpClientForSSLState(serverState);

            // A missing SSL state or a hostname mismatch cancels the fetch without any message.
            // onPostExecute only logs this case.
            if (serverState == null
                    || serverState.getSavedSslState() == SavedSslState.server_hostname_mismatch) {
                Log.e(Constants.LOG_TAG, "HPAC::GetFilesTask no HttpClient available due server's state::"
                        + (serverState == null ? " hpacServerSslState is null" :
                        serverState.getSavedSslState())
                        + "::returns HPACRequestResult.CANCELLED");
                requestResult = HPACRequestResult.CANCELLED;
            } else {
                // No client for a usable state is reported as a connection error with the
                // authentication failure text.
                if (httpClient == null) {
                    Log.e(Constants.LOG_TAG, "HPAC::GetFilesTask no HttpClient available and savedSslState is::"
                            + serverState.getSavedSslState()
                    );
                    errorMessage = getString(R.string.authentication_requestusertag_fail);
                    requestResult = HPACRequestResult.CONNECTION_ERROR;
                } else {
                    hpacServer = appSettings.getHPACServer().getAuthority();
                    Credentials creds = new UsernamePasswordCredentials(localUserName, localPassword);
                    // The credentials apply to any host and realm. Together with the basic-scheme
                    // preference in httpContext, they are sent as basic auth.
                    httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
                    postRequestURL = "https://" + hpacServer + "/dpr/dpr.asmx/GetFiles";
                    HttpPost httpPost = new HttpPost(postRequestURL);

                    try {
                        httpResponse = httpClient.execute(httpPost, httpContext);
                        // The body is read before the status check, so the entity is consumed on
                        // every reply.
                        response = EntityUtils.toString(httpResponse.getEntity());
                        int responseCode = httpResponse.getStatusLine().getStatusCode();
                        // 404 is treated as a bad server address and a connection error. 401 and
                        // every other non-200 code count as a bad login, and the BAD_DATA result
                        // clears the logged-in flag.
                        if (responseCode != 200) {
                            switch (responseCode) {
                                case 404:
                                    errorMessage = getString(R.string.server_invalid);
                                    requestResult = HPACRequestResult.CONNECTION_ERROR;
                                    break;
                                case 401:
                                default:
                                    errorMessage = getString(R.string.bad_login);
                                    requestResult = HPACRequestResult.BAD_DATA;
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        Log.d(Constants.LOG_TAG, "HPAC::IllegalArgumentException during connection with HPAC::GetFilesTask::" + e.getMessage());
                        errorMessage = getString(R.string.server_invalid);
                        requestResult = HPACRequestResult.BAD_DATA;
                    } catch (ClientProtocolException e) {
                        Log.d(Constants.LOG_TAG, "HPAC::ClientProtocolException during connection with HPAC::GetFilesTask::" + e.getMessage());
                        errorMessage = getString(R.string.connection_failed);
                        requestResult = HPACRequestResult.CONNECTION_ERROR;
                    } catch (IOException e) {
                        Log.d(Constants.LOG_TAG, "HPAC::IOException during connection with HPAC::GetFilesTask::" + e.getMessage());
                        errorMessage = getString(R.string.connection_failed);
                        requestResult = HPACRequestResult.CONNECTION_ERROR;
                    }

                    // On failure the method returns before any adapter is built. This is fine
                    // because onPostExecute only uses the adapter for OK.
                    if (requestResult != HPACRequestResult.OK) {
                        return requestResult;
                    }
                    // Jobs are sorted by name with String.compareTo, which is case-sensitive, so
                    // "Zeta" sorts before "alpha".
                    ArrayList<HPACFile> jobList = parseHPACResponse(response);
                    adapter = new JobAdapter(appData.getApplicationContext(), jobList);
                    adapter.sort(new Comparator<HPACFile>() {
                        @Override
                        public int compare(HPACFile lhs, HPACFile rhs) {
                            return lhs.getJobName().compareTo(rhs.getJobName());
                        }
                    });
                }
            }
            return requestResult;
        }

        @Override
        protected void onPreExecute() {
            Log.d(Constants.LOG_TAG, "HPAC.GetFilesTask:onPreExecute ");
            // VerifySSLAsyncTask received the same dialog and may still be showing it, so the
            // dialog is shown only if it is not already visible.
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(HPACRequestResult requestResult) {
            Log.d(Constants.LOG_TAG, "HPAC.GetFilesTask:onPostExecute result=" + requestResult.name());
            switch (requestResult) {
                // On success the user is marked logged in and the feature enabled, and both are
                // persisted. Tapping a job stores it in selectedFile and moves on to the printer
                // list, and the listener is replaced on each fetch.
                case OK:
                    appSettings.setHPACLogged(true);
                    appSettings.setHPACEnabled(true);
                    appData.persist(ApplicationData.PersistenceType.SETTINGS);
                    listView = (ListView) findViewById(R.id.hpac_joblist);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            Log.d(Constants.LOG_TAG, "HPAC Job selected");
                            selectedFile = (HPACFile) listView.getItemAtPosition(i);
                            showScreen(SCREEN_PRINTERLIST);
                        }
                    });
                    listView.setItemsCanFocus(false);
                    // A cache color hint of 0 is transparent, so the list is drawn over the window
                    // background while scrolling.
                    listView.setCacheColorHint(0);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setAdapter(adapter);
                    renderJobListScreen(adapter);
                    showScreen(SCREEN_JOBLIST);
                    break;
                case CONNECTION_ERROR:

                    // For a user who is already logged in, the error dialog's OK button goes home
                    // through onClickHomeButton. Otherwise the dialog just closes and the login
                    // screen stays.
                    if (appSettings.isHPACLogged()) {
                        DialogInterface.OnClickListener returnHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onClickHomeButton();
                            }
                        };
                        showErrorMessage(errorMessage, returnHandler);
                    } else {
                        showErrorMessage(errorMessage);
                    }
                    break;
                case BAD_DATA:
                    // Clearing the flag makes the next chooseScreen show the login screen instead
                    // of fetching with the saved credentials.
                    appSettings.setHPACLogged(false);
                    appData.persist(ApplicationData.PersistenceType.SETTINGS);
                    showErrorMessage(errorMessage);
                    break;
                case CANCELLED:
                    Log.d(Constants.LOG_TAG, "HPAC.GetFilesTask:onPostExecute cancelled:: verify serverSSLState flag it's likely to be hostname_mismatch");
                    break;
                default:
                    Log.e(Constants.LOG_TAG, "HPAC.GetFilesTask:onPostExecute default");
                    break;
            }
            // The dialog is dismissed for every result, including CANCELLED.
            mProgressDialog.dismiss();
        }

        /**
         * Parses the reply with a namespace-aware SAX reader that feeds an HPACParser. Any
         * exception is logged and the parser's job list is still returned, so a malformed body
         * yields whatever getJobList holds at that point.
         */
        private ArrayList<HPACFile> parseHPACResponse(String body) {
            XMLReader xr;
            HPACParser hpacParser = new HPACParser();
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                xr = sp.getXMLReader();
                xr.setContentHandler(hpacParser);
                xr.parse(new InputSource(new StringReader(body)));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(Constants.LOG_TAG, "HPAC can't create parser.");
            }
            return hpacParser.getJobList();
        }

        private void renderJobListScreen(JobAdapter jobAdapter) {
            // With no jobs, the "no jobs" text is shown in place of the list.
            if (jobAdapter.getCount() < 1) { // No jobs
                hideJobList();
            } else {
                showJobList();
            }
        }

        private void showJobList() {
            ((TextView) view_flipper.findViewById(R.id.hpac_no_jobs)).setVisibility(View.GONE);
            view_flipper.findViewById(R.id.hpac_joblist).setVisibility(View.VISIBLE);
        }

        private void hideJobList() {
            ((TextView) view_flipper.findViewById(R.id.hpac_no_jobs)).setVisibility(View.VISIBLE);
            view_flipper.findViewById(R.id.hpac_joblist).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the selected job to one printer through the SendFile endpoint. It returns the printer
     * address on success and null on failure, with errorMessage holding the text to show.
     */
    private class PrintTask extends AsyncTask<String, Void, String> {
        private String errorMessage;

        @Override
        protected void onPreExecute() {

            Log.d(Constants.LOG_TAG, "HPAC.PrintTask:onPreExecute ");
            // Unlike GetFilesTask, this task shows the dialog without first checking whether it is
            // already visible.
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.d(Constants.LOG_TAG, "HPAC.PrintTask:doInBackground ");
            String ip = strings[0];
            ServerSslState serverState = appSettings.getHpacServerSslState();
            HttpClient httpClient = appData.getNetworkManager().getHttpClientForSSLState(serverState);
            // Without a client for the stored SSL state, printing stops with the authentication
            // failure text.
            if (httpClient == null) {
                errorMessage = getString(R.string.authentication_requestusertag_fail);
                return null;
            }
            DefaultHttpClient client = (DefaultHttpClient) httpClient;
            CredentialsProvider credProvider = client.getCredentialsProvider();
            // A scope of null host and port -1 matches any host and port, the same as the scope
            // GetFilesTask uses.
            credProvider.setCredentials(
                    new AuthScope(null, -1),
                    new UsernamePasswordCredentials(localUserName, localPassword));

            // Uses the same authority-only rule as GetFilesTask, with the SendFile path instead.
            String postRequestURL = "https://" + appSettings.getHPACServer().getAuthority() + "/dpr/dpr.asmx/SendFile";
            HttpPost httpPost = new HttpPost(postRequestURL);

            // The form carries the target printer address, the selected job's guid, and "1" or "0"
            // for the current delete-after setting.
            List<NameValuePair> values = new ArrayList<NameValuePair>();
            values.add(new BasicNameValuePair("ipaddress", ip));
            values.add(new BasicNameValuePair("guid", selectedFile.getGuid()));
            values.add(new BasicNameValuePair("delete", appSettings.isHpacDeleteAfter() ? "1" : "0"));
            String response;
            try {
                UrlEncodedFormEntity form = new UrlEncodedFormEntity(values);
                httpPost.setEntity(form);
                HttpResponse resp = httpClient.execute(httpPost, httpContext);
                response = EntityUtils.toString(resp.getEntity());
                // any reply other than the 192-character one fails, unless it reports an offline target printer
                if (response.length() != 192 && (
                        !(errorMessage = response.substring(76, response.length() - 9)).contains("Target printer")
                                || !errorMessage.contains("is offline"))) {
                    return null;
                }

            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "HPAC PrintTask HTTP Post error.");
                e.printStackTrace();
                errorMessage = e.getLocalizedMessage();
                return null;
            }

            return ip;
        }

        @Override
        protected void onPostExecute(String printerIP) {
            Log.d(Constants.LOG_TAG, "HPAC.PrintTask:onPostExecute ");
            mProgressDialog.dismiss();
            if (printerIP == null) {
                showErrorMessage(errorMessage);
            } else {
                showPrintDone();
                fileDeleted = appSettings.isHpacDeleteAfter();
                HPACPrinter usedPrinter = new HPACPrinter(printerIP);
                usedPrinter.setLastUsed(new Date());
                addUsedPrinter(usedPrinter);
            }
        }

        /**
         * Adds the printer to the saved shortcuts, or only refreshes its last-used time if it is
         * already there. Finding it relies on HPACPrinter's equals. The list is then saved,
         * persisted and shown newest first.
         */
        private void addUsedPrinter(HPACPrinter usedPrinter) {
            Log.d(Constants.LOG_TAG, "HPAC.PrintTask:addUsedPrinter ");
            ArrayList<HPACPrinter> printerList = appSettings.getHPACPrinterList();
            if (!printerList.contains(usedPrinter)) {
                printerList.add(usedPrinter);
            } else {
                int index = printerList.lastIndexOf(usedPrinter);
                HPACPrinter stored = printerList.get(index);
                stored.setLastUsed(usedPrinter.getLastUsed());
            }

            appSettings.setHPACPrinterList(printerList);
            appData.persist(ApplicationData.PersistenceType.SETTINGS);
            PrinterAdapter adapter = (PrinterAdapter) listview_printer_list.getAdapter();
            adapter.sort(new Comparator<HPACPrinter>() {
                @Override
                public int compare(HPACPrinter lhs, HPACPrinter rhs) {
                    // Orders printers newest first. If lhs was used at 10:00 and rhs at 11:00, the
                    // result is 1, so lhs goes after rhs, and equal times give 0.
                    int result = rhs.getLastUsed().compareTo(lhs.getLastUsed());
                    if (lhs.getLastUsed().before(rhs.getLastUsed())) {
                        result = 1;
                    }
                    return result;
                }
            });
            // After sorting, the list view is refreshed, the typed address is cleared and the
            // empty placeholder is updated.
            adapter.notifyDataSetChanged();
            edittext_printer_ip.setText("");
            renderPrinterList(adapter);

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the scanner request from setupPrinterBrowserScreen. A successful scan's
        // trimmed text is used directly as the printer address, without the URL validation applied
        // to typed addresses.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Log.d(Constants.LOG_TAG, getLocalClassName() + "::onActivityResult Scanned: " + data.getStringExtra("SCAN_RESULT"));
                edittext_printer_ip.setText(data.getStringExtra("SCAN_RESULT").trim());
                if (edittext_printer_ip.getText() != null) {
                    String ip = edittext_printer_ip.getText().toString();
                    HPACPrinter scannedPrinter = new HPACPrinter(ip);
                    renderPrintScreen(scannedPrinter);
                    showScreen(SCREEN_PRINT);


                } else {
                    Log.e(Constants.LOG_TAG, getLocalClassName() + "::onActivityResult Activity result was OK, but no ip was retrieved");
                }
            } else {
                Log.e(Constants.LOG_TAG, getLocalClassName() + "::onActivityResult Scanner result was not OK");
            }
        } else if (requestCode == 7) {
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 9) {
            Log.d(Constants.LOG_TAG, getLocalClassName() + "::onActivityResult for CredentialStorage Prompt");
            SeedManager seedHPACManager = SeedManager.getInstance();
            if (resultCode == RESULT_OK && seedHPACManager.isKeyStoreReady()) {
                chooseScreen();
            } else {
                finish();
            }
        } else {
            Log.e(Constants.LOG_TAG, getLocalClassName() + "::onActivityResult requestCode unknown: " + requestCode);
        }
    }

    @Override
    protected void handleNfcEvent(Intent nfcEvent) {
        if (!appSettings.isHPACLogged() && appSettings.isHPACEnabled()) {
            showHowToTTA(nfcEvent);
        } else {
            super.handleNfcEvent(nfcEvent);
        }
    }

    /**
     * A tag selects a printer only while the printer list is displayed. The IPv4 address is
     * preferred over IPv6, and a tag with no usable address does nothing.
     */
    @Override
    protected void onNfcTagParseSuccess(NfcResult result) {
        if (view_flipper.getDisplayedChild() != SCREEN_PRINTERLIST) {
            Log.d(Constants.LOG_TAG, "NFC Detected, but not at PrinterList screen");
        } else {
            HandoverSelectUtilities h = new HandoverSelectUtilities(result.getHandoverSelect());
            PrinterConnectionInfo info = h.getPrinterConnectionInfo();
            if (info != null) {
                InetAddress ip1 = info.getIpv4Address();
                InetAddress ip2 = info.getIpv6Address();
                String ipAddress = null;
                if (ip1 != null) {
                    ipAddress = ip1.getHostAddress();
                } else if (ip2 != null) {
                    ipAddress = ip2.getHostAddress();
                }
                if (!TextUtils.isEmpty(ipAddress)) {
                    HPACPrinter scannedPrinter = new HPACPrinter(ipAddress);
                    renderPrintScreen(scannedPrinter);
                    showScreen(SCREEN_PRINT);
                    Toast.makeText(this, getString(R.string.printer_selected),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Final step of both SSL checks. It stores the SSL state, even null, and records the
     * saved-state value only when the state is non-null, without persisting either. It then closes
     * the login dialog, unlocks the screen and starts the task named by the Bundle's action key.
     */
    private void storeAppSettingsAndSetupNextTask(Bundle afterSSLCheckBundle,
                                                  ServerSslState serverSslState) {
        appSettings.setHpacServerSSLState(serverSslState);
        if (serverSslState != null) {
            appData.getApplicationSettings().setHPACSavedSslState(
                    serverSslState.getSavedSslState());
        }

        if (loginDialog.isShowing()) {
            loginDialog.dismiss();
        }

        unlockScreen();
        String action = afterSSLCheckBundle.getString("key_AFTER_SSL_ACTION");
        Log.d(Constants.LOG_TAG, getLocalClassName() + "::storeAppSettingsAndSetupNextTask - action: " + action);

        // GetFilesTask is started through Util.executeTask, while PrintTask is started with
        // execute. An unknown action only logs a warning.
        if ("ACTION_GET_FILES".equals(action)) {
            Util.executeTask(new GetFilesTask());
        } else if ("ACTION_PRINT".equals(action)) {
            new PrintTask().execute(afterSSLCheckBundle
                    .getString("key_PRINTER_IP_ADDRESS"));
        } else {
            Log.w(Constants.LOG_TAG, getLocalClassName() + "::storeAppSettingsAndSetupNextTask::Unknown action: " + action);
        }
    }

    /**
     * Shows an error whose OK button just closes the dialog.
     */
    private void showErrorMessage(String message) {
        Log.d(Constants.LOG_TAG, "HPAC:showErrorMessage ");
        showErrorMessage(message, null);
    }

    /**
     * A null handler leaves OK with no action beyond closing. The dialog is skipped while the
     * activity is finishing, so it is never attached to a window that is going away.
     */
    private void showErrorMessage(String message, DialogInterface.OnClickListener returnHandler) {
        Log.d(Constants.LOG_TAG, "HPAC:showErrorMessage ");
        AlertDialog.Builder builder = new AlertDialog.Builder(HPAC.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, returnHandler);
        if (!isFinishing()) {
            builder.create().show();
        }
    }

}
