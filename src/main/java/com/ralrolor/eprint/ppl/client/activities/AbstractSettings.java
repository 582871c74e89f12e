/*
 * Drives the settings screen. onCreate reads the ApplicationData singleton, binds the views, shows
 * the stored values and attaches click listeners that write each change into the in-memory
 * ApplicationSettings, and onPause persists them. The cloud-provider checkboxes mirror the
 * document accounts fetched over the network. Checking one opens UnifyleProviderActivity for that
 * provider, and unchecking one asks for confirmation, deletes the account remotely and fetches the
 * list again. A debug section with server, user-agent and flag controls is bound only when
 * Log.isLogging() is true.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.RoundedView;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;

import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;

public abstract class AbstractSettings extends ActivityBase {
    private CheckBox checkbox_enablePPL, checkbox_enable_HPAC, checkbox_enableEnterprise,
            checkbox_enableNotifications, checkbox_enableDefaultPrinter,
            checkbox_dropbox, checkbox_box, checkbox_google_drive, checkbox_office365,
            checkbox_onedrive, checkbox_receive_email;

    private RadioButton settings_rb_miles, settings_rb_kilometer;
    private TextView settings_about, contact_support,
            settings_title_activate_enterprise, settings_server_activate_enterprise,
            settings_text_details_more_enterprise, settings_btn_watingforcode_enterprise,
            settings_text_details_more_ppl, settings_title_activate_ppl,
            settings_text_details_more_hpac, settings_text_server_activate_enterprise,
            settings_hpac_first_auth;
    private LinearLayout settings_nfc_not_enabled_msg, settings_hpac_not_trusted;
    private View settings_ln_watingforcode_ppl, settings_ln_watingforcode_enterprise, unlinkSection;
    /**
     * Server record of type "PPL", looked up once in onCreate. An activation status of 1 is what
     * allows the account fetch in onResume and the provider checkbox actions. Any other status
     * makes those checkboxes go home instead.
     */
    private ServerInfo serverInfo_PPL;
    /**
     * Accounts from the latest successful fetch, one per provider. Null means the provider is not
     * linked, which unchecks its box and makes deleteProvider return without a dialog.
     */
    private DocumentAccount dropBox, box, googleDrive, office365, oneDrive;

    public AbstractSettings() {
        super(R.layout.settings, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Constants.LOG_TAG, "AbstractSettings::onResume");

        // This also runs when returning from UnifyleProviderActivity or Authentication, so the
        // provider boxes are re-synced with the server after a link attempt.
        if (serverInfo_PPL.getActivationStatus() == 1) {
            getUserDocumentsAccount();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // RESULT_CANCELED is set before leaving so an activity that started this one for a result
        // sees a cancellation. Returning true consumes the key so the default back handling does
        // not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            onClickHomeButton();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Listeners only change the in-memory settings (except the debug toggles, which persist
        // themselves), so this save is what keeps them whenever the screen leaves the foreground.
        ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Constants.LOG_TAG, "AbstractSettings::onCreate ");

        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity during super.onCreate; returning
        // here skips all view binding in that case.
        if (isFinishing()) {
            return;
        }
        final ApplicationData appData = ApplicationData.getInstance();
        // retrieve settings
        final ApplicationSettings appSettings = appData.getApplicationSettings();
        serverInfo_PPL = appData.getServerInfoByType("PPL");

        // assign resources to vars
        checkbox_enablePPL = (CheckBox) findViewById(R.id.checkbox_enableppl);
        checkbox_dropbox = (CheckBox) findViewById(R.id.checkbox_dropbox);
        checkbox_box = (CheckBox) findViewById(R.id.checkbox_box);
        checkbox_google_drive = (CheckBox) findViewById(R.id.checkbox_google_drive);
        checkbox_office365 = findViewById(R.id.checkbox_office365);
        checkbox_onedrive = findViewById(R.id.checkbox_onedrive);
        unlinkSection = findViewById(R.id.unlink_section);
        checkbox_enableNotifications = (CheckBox) findViewById(R.id.checkbox_enablenotifications);
        settings_rb_kilometer = (RadioButton) findViewById(R.id.settings_rb_kilometer);
        settings_rb_miles = (RadioButton) findViewById(R.id.settings_rb_miles);
        checkbox_receive_email = (CheckBox) findViewById(R.id.checkbox_receive_email);

        settings_about = (TextView) findViewById(R.id.settings_about);
        contact_support = (TextView) findViewById(R.id.contact_support);

        // Must run after checkbox_enablePPL, unlinkSection and serverInfo_PPL are assigned,
        // because it reads all three.
        checkVisibleFields();
        // distance unit: 2 = miles, 1 = kilometers
        int unit = appData.getDistanceUnit();
        // Any value other than 1 or 2 leaves both radio buttons in their layout state and only
        // logs an error.
        if (unit == 2) {
            settings_rb_miles.setChecked(true);
            settings_rb_kilometer.setChecked(false);
        } else if (unit == 1) {
            settings_rb_miles.setChecked(false);
            settings_rb_kilometer.setChecked(true);
        } else
            Log.e(Constants.LOG_TAG, "Settings::onCreate error on get distance unit");

        // The new unit is only written to settings here; it reaches storage through the persist in
        // onPause.
        settings_rb_miles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.setDistanceUnit(2);
            }
        });
        settings_rb_kilometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.setDistanceUnit(1);
            }
        });

        // By the time onClick runs the box has already toggled. Unchecking opens a confirmation:
        // OK clears all notifications, resets the PPL account and restarts authentication, which
        // finishes this screen. Cancel re-checks the box. Checking sets the enable flag and goes
        // straight to authentication.
        checkbox_enablePPL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!checkbox_enablePPL.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AbstractSettings.this);
                    builder.setMessage(R.string.do_you_want_to_unlink_account);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d(Constants.LOG_TAG, "Settings::onCreate Cancelling all notifications");
                                    NotificationManager nm = (NotificationManager) getSystemService(
                                            Context.NOTIFICATION_SERVICE);
                                    nm.cancelAll();
                                    serverInfo_PPL.resetAccount();
                                    startAuthentication();
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    checkbox_enablePPL.setChecked(true);
                                }
                            });
                    // With the dialog not cancelable it closes only through a button, so the box
                    // is never left unchecked without either the reset or the re-check.
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    appSettings.setButtonEnablePPL(true);
                    startAuthentication();
                }
            }
        });

        // Shared pattern for all five provider boxes. With activation status 1, checking launches
        // the linking activity for the provider id, and unchecking hands the cached account to
        // deleteProvider. A checked state that is not backed by an account is corrected by the
        // refresh in onResume. Without activation the click only goes home.
        checkbox_dropbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (serverInfo_PPL.getActivationStatus() == 1) {
                    if (checkbox_dropbox.isChecked()) {
                        startUnifyleProviderActivity(Provider.PROVIDER_DROPBOX_V2);
                    } else {
                        deleteProvider(dropBox);
                    }
                } else {
                    onClickHomeButton();
                }
            }
        });

        checkbox_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverInfo_PPL.getActivationStatus() == 1) {
                    if (checkbox_box.isChecked()) {
                        startUnifyleProviderActivity(Provider.PROVIDER_BOXNET);
                    } else {
                        deleteProvider(box);
                    }
                } else {
                    onClickHomeButton();
                }
            }
        });

        checkbox_google_drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverInfo_PPL.getActivationStatus() == 1) {
                    if (checkbox_google_drive.isChecked()) {
                        startUnifyleProviderActivity(Provider.PROVIDER_GOOGLE_DRIVE);
                    } else {
                        deleteProvider(googleDrive);
                    }
                } else {
                    onClickHomeButton();
                }
            }
        });

        checkbox_office365.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverInfo_PPL.getActivationStatus()
                        == 1) {
                    if (checkbox_office365.isChecked()) {
                        startUnifyleProviderActivity(Provider.PROVIDER_OFFICE365);
                    } else {
                        deleteProvider(office365);
                    }
                } else {
                    onClickHomeButton();
                }
            }
        });

        // The box labelled as onedrive maps to PROVIDER_SKYDRIVE, which matches the switch in
        // getUserDocumentsAccount that fills the oneDrive field.
        checkbox_onedrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverInfo_PPL.getActivationStatus()
                        == 1) {
                    if (checkbox_onedrive.isChecked()) {
                        startUnifyleProviderActivity(Provider.PROVIDER_SKYDRIVE);
                    } else {
                        deleteProvider(oneDrive);
                    }
                } else {
                    onClickHomeButton();
                }
            }
        });

        // The initial state comes from settings before the listener is attached, so later clicks
        // see the already-toggled value.
        checkbox_enableNotifications.setChecked(appSettings.getEnableNotifications());
        checkbox_enableNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // if currently checked, and we are switching to unchecked...
                if (!checkbox_enableNotifications.isChecked()) {
                    // then we want to make sure to clear all current messages
                    NotificationManager nm = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);

                    // getSystemService may return null; the guard skips clearing notifications in
                    // that case but still stores the new setting.
                    if (null != nm) {
                        Log.d(Constants.LOG_TAG, "Settings - Cancelling all notifications");
                        nm.cancelAll();
                    }
                }

                // Stores the post-click state, so unchecking saves false right after the
                // notifications are cleared.
                appSettings.setEnableNotifications(
                        checkbox_enableNotifications.isChecked());
            }
        });

        checkbox_receive_email.setChecked(appSettings.getEnableEmailConfirmation());
        checkbox_receive_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.setEnableEmailConfirmation(
                        checkbox_receive_email.isChecked());
            }
        });

        // The intent is built with the application context and an explicit class, so it always
        // opens the About screen in this app.
        settings_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent();
                myIntent.setClass(getApplicationContext(), About.class);
                startActivity(myIntent);
            }
        });

        contact_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends a plain-text message to the support address. The body is the support text,
                // a space, the version name from getVersionNumber ("?" if it cannot be read) and a
                // newline. FLAG_ACTIVITY_NEW_TASK starts the mail app in its own task.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                        getResources().getString(R.string.about_support_email_address)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.about_support_email_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getResources().getString(R.string.about_support_email_text) + " "
                                + getVersionNumber() + "\n");

                // ActivityNotFoundException is thrown when no installed app handles ACTION_SEND
                // for text/plain; a toast replaces the crash.
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AbstractSettings.this, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // check if the logging setting is on
        if (Log.isLogging()) {
            // The debug views are only looked up and wired when logging is on; otherwise the
            // container keeps its layout visibility.
            RoundedView linearLayout = findViewById(R.id.ppl_server_container);
            final TextView ppl_server_name = (TextView) findViewById(R.id.ppl_server_name);
            TextView ppl_server_button = (TextView) findViewById(R.id.ppl_server_button);
            final EditText ppl_server_edittext = (EditText) findViewById(R.id.ppl_server_edittext);
            TextView ppl_force_sync = (TextView) findViewById(R.id.ppl_force_sync);
            final CheckBox ppl_dump_operation_payloads = (CheckBox) findViewById(R.id.ppl_dump_operation_payloads);
            final CheckBox save_logs_file = findViewById(R.id.ppl_save_logs_file);
            TextView ppl_new_useragent = (TextView) findViewById(R.id.ppl_new_useragent);
            TextView ppl_clear_auth = (TextView) findViewById(R.id.ppl_clearauthentication);
            TextView ppl_showprivacyterm = (TextView) findViewById(R.id.ppl_showprivacyterms);
            TextView hpac_showintro = (TextView) findViewById(R.id.hpac_showhpacintro);

            // if so, then let's show the debug section and the current PPL base url
            linearLayout.setVisibility(View.VISIBLE);
            String serverURL = appSettings.getServerInfoByType("PPL").getBaseURL();
            ppl_server_name.setText(serverURL);
            ppl_server_edittext.setText(serverURL);
            ppl_server_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String serverURL = appSettings.getServerInfoByType("PPL").getBaseURL();
                    String newServerURL = ppl_server_edittext.getText().toString().trim();
                    if (!newServerURL.equalsIgnoreCase(serverURL)) {
                        // set the new PPL base url to the settings
                        appSettings.getServerInfoByType("PPL").setBaseURL(newServerURL);
                        String newURL = appSettings.getServerInfoByType("PPL").getBaseURL();
                        ppl_server_name.setText(newURL);
                        new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);
                    }
                }
            });

            // forceSync is invoked and success is reported at once; the message does not wait for
            // any sync result.
            ppl_force_sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appData.forceSync();
                    new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);
                }
            });


            // setChecked comes before the listener is attached, because OnCheckedChangeListener
            // also fires on programmatic changes and would otherwise persist and show a success
            // message on every screen open.
            ppl_dump_operation_payloads.setChecked(appSettings.getDumpPayloads());
            ppl_dump_operation_payloads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                                       @Override
                                                                       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                           appSettings.setDumpPayloads(isChecked);
                                                                           // Unlike the main settings, this toggle is saved
                                                                           // immediately instead of waiting for onPause.
                                                                           appData.persist(ApplicationData.PersistenceType.SETTINGS);
                                                                           new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);
                                                                       }
                                                                   }
            );

            // Same order as above: the stored value is applied before the listener exists, so only
            // user toggles are saved.
            save_logs_file.setChecked(appSettings.isSaveLogsFile());
            save_logs_file.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                          @Override
                                                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                              appSettings.setSaveLogsFile(isChecked);
                                                              appData.persist(ApplicationData.PersistenceType.SETTINGS);
                                                              new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);
                                                          }
                                                      }
            );

            // increment the digit at position 39 of the user agent, wrapping 9 to 0
            ppl_new_useragent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the single character at index 39 changes. For example, '4' becomes '5'
                    // and '9' wraps to '0'. A non-digit there throws NumberFormatException, which
                    // is logged and replaced by '0'. The result is characters 0 to 38, the new
                    // digit, then everything from index 40.
                    String useragent = appSettings.getUserAgent();
                    String number = useragent.substring(39, 40);
                    int iNumber;
                    try {
                        iNumber = Integer.parseInt(number);

                        if (iNumber != 9) {
                            iNumber++;
                        } else {
                            iNumber = 0;
                        }
                    } catch (NumberFormatException e) {
                        Log.e(Constants.LOG_TAG, "Settings.onCreate(...).new OnClickListener() {...}::onClick " + e.getMessage());
                        iNumber = 0;
                    }
                    //replace string with updated substring
                    String updatedUserAgent = useragent.substring(0, 39) + Integer.toString(iNumber) + useragent.substring(40, useragent.length());
                    appSettings.setUserAgent(updatedUserAgent);
                    appData.persist(ApplicationData.PersistenceType.SETTINGS);
                    new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);
                }
            });

            ppl_clear_auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the "ENTERPRISE" server record is removed. The PPL record and its
                    // account are untouched, and the change reaches storage through onPause.
                    appData.getApplicationSettings().removeServerInfoByType("ENTERPRISE");
                    new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);

                }
            });

            // Clearing the accepted flag is meant to make the privacy terms appear again;
            // elsewhere it is checked before the terms are shown.
            ppl_showprivacyterm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(Constants.LOG_TAG, "AbstractSettings.onCreate(...).new OnClickListener() {...}:onClick ");

                    // The settings are fetched again from the singleton rather than using the
                    // captured appSettings, so a null from ApplicationData is logged instead of
                    // throwing.
                    if (appData.getApplicationSettings() != null) {
                        appData.getApplicationSettings().setTermsOfUserAccepted(false);
                        new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);
                    } else {
                        Log.e(Constants.LOG_TAG, "AbstractSettings.onCreate(...).new OnClickListener() {...}:onClick appSettings is null");
                    }
                }
            });

            // Sets the flag that asks for the HPAC intro to be shown; it uses the same null check
            // as the privacy-terms handler.
            hpac_showintro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appData.getApplicationSettings() != null) {
                        appData.getApplicationSettings().setShowHPACIntro(true);
                        new UserMessage(UserMessage.MessageCode.SUCCESS, AbstractSettings.this);
                    } else {
                        Log.e(Constants.LOG_TAG, "AbstractSettings.onCreate(...).new OnClickListener() {...}:onClick appSettings is null");
                    }
                }
            });


        }
    }

    /**
     * Asynchronous: the result arrives in onResponse. On success all five account fields are
     * cleared first, so a provider missing from the new list reads as unlinked. If a provider
     * appears twice, the last entry wins, and unknown provider ids are ignored. On failure the
     * fields keep their previous values and the error is toasted. Either way setProvidersSettings
     * then syncs the checkboxes.
     */
    private void getUserDocumentsAccount() {
        PrimadeskNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false,
                new core.primadesk.com.network.ResponseListener<ArrayList<DocumentAccount>>(this) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> networkResult) {
                        if (networkResult.isSucces()) {
                            dropBox = null;
                            box = null;
                            googleDrive = null;
                            oneDrive = null;
                            office365 = null;
                            for (DocumentAccount documentAccount : networkResult.getResultObj()) {
                                switch (documentAccount.getUniqueProviderId()) {
                                    case Provider.PROVIDER_DROPBOX_V2:
                                        dropBox = documentAccount;
                                        break;
                                    case Provider.PROVIDER_BOXNET:
                                        box = documentAccount;
                                        break;
                                    case Provider.PROVIDER_GOOGLE_DRIVE:
                                        googleDrive = documentAccount;
                                        break;
                                    case Provider.PROVIDER_SKYDRIVE:
                                        oneDrive = documentAccount;
                                        break;
                                    case Provider.PROVIDER_OFFICE365:
                                        office365 = documentAccount;
                                        break;
                                    default:
                                }
                            }
                        } else {
                            Toast.makeText(AbstractSettings.this, networkResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                        setProvidersSettings();
                    }
                });
    }

    /**
     * Each box is checked exactly when the matching account field is non-null. This is the only
     * place the provider boxes are set from data.
     */
    private void setProvidersSettings() {
        checkbox_dropbox.setChecked(dropBox != null);
        checkbox_box.setChecked(box != null);
        checkbox_google_drive.setChecked(googleDrive != null);
        checkbox_office365.setChecked(office365 != null);
        checkbox_onedrive.setChecked(oneDrive != null);
    }

    /**
     * A null account returns without a dialog, so a box unchecked while no account is cached stays
     * unchecked until the next fetch. OK deletes by the account's provider id. Cancel refetches
     * the accounts, which re-checks the box because the account still exists.
     */
    public void deleteProvider(final DocumentAccount documentAccount) {
        if (documentAccount == null) {
            return;
        }
        documentAccount.getProviderId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.do_you_want_to_unlink, documentAccount.getDisplayName()));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteProviderById(documentAccount.getProviderId());
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getUserDocumentsAccount();
                    }
                });
        // The non-cancelable dialog closes only through OK or Cancel, and both paths lead to a
        // refetch of the accounts, which re-syncs the checkbox.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On success a toast is shown and the account list is refetched, so the cached field becomes
     * null and the box stays unchecked. On failure only the error is shown, and the box stays
     * unchecked until the next refresh in onResume.
     */
    private void deleteProviderById(int providerId) {
        PrimadeskNetworkManager.getInstanceSharedManager().deleteProviderById(providerId, new core.primadesk.com.network.ResponseListener(this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult networkResult) {
                if (networkResult.isSucces()) {
                    Toast.makeText(AbstractSettings.this, core.primadesk.com.R.string.deleted_account, Toast.LENGTH_SHORT).show();
                    getUserDocumentsAccount();
                } else {
                    Toast.makeText(AbstractSettings.this, networkResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * The provider id travels under the "UNIQUE_PROVIDER_ID_KEY" extra. The same Provider
     * constants are used when reading accounts back, so the box for a linked provider turns
     * checked on return.
     */
    private void startUnifyleProviderActivity(int providerId) {
        Intent intent = new Intent(getApplicationContext(), UnifyleProviderActivity.class);
        intent.putExtra("UNIQUE_PROVIDER_ID_KEY", providerId);
        startActivity(intent);
    }

    // Relaunch the PPL authorization and close the settings screen
    private void startAuthentication() {

        Intent myIntent = new Intent();
        // The "PPL" extra is set to true for the Authentication screen. finish() right after
        // startActivity keeps this settings screen off the back stack.
        myIntent.putExtra("PPL", true);
        myIntent.setClass(getApplicationContext(), Authentication.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * Takes a View visibility constant (VISIBLE or GONE) and applies it only to the unlink
     * section.
     */
    private void setViewPPL(int status) {
        unlinkSection.setVisibility(status);
    }

    /**
     * The label shows the PPL user email when the enable flag is set, and the default enable text
     * otherwise. The unlink section is visible only when the flag is set and the activation status
     * is 1. For example, a set flag with status 0 keeps the box checked with the email label but
     * hides the section.
     */
    private void checkVisibleFields() {
        Log.d(Constants.LOG_TAG, "AbstractSettings::checkVisibleFields");
        boolean isActivated = ApplicationData.getInstance().getApplicationSettings().isButtonEnablePPL();
        checkbox_enablePPL.setChecked(isActivated);
        checkbox_enablePPL.setText((isActivated) ? ApplicationData.getInstance().getServerInfoByType("PPL").getUserEmail() : getString(R.string.settings_enable_ppl));
        if (isActivated) {
            if (serverInfo_PPL.getActivationStatus() == 1)
                setViewPPL(View.VISIBLE);
            else
                setViewPPL(View.GONE);
        } else
            setViewPPL(View.GONE);
    }


    /**
     * Any exception from the package lookup, not just a missing package, is logged and yields "?"
     * so the support mail can always be built.
     */
    private String getVersionNumber() {
        String verName;
        try {
            verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "About::getVersionNumber() - Version not found", e);
            verName = "?";
        }
        return verName;
    }


}
