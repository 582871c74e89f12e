/*
 * Shows modal alert dialogs, either from the MessageCode catalogue, where each code maps to a
 * priority level and a string resource, or from caller-supplied text or a resource id with an
 * explicit level. Each constructor fills an AlertDialog.Builder through setMessageLevel (icon,
 * title, buttons, listeners) and setMessageText (body), then shows it at once, so constructing an
 * instance displays the message. The visible dialog comes from the builder, not from this
 * AlertDialog instance. While it is open the host ActivityBase screen is locked, and the exit
 * paths unlock it before calling the overridable hooks onClickOK, onCancel and onClickCancel.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.common.R;

public class UserMessage extends AlertDialog {

    /**
     * Codes accepted by the first constructor; each has its own case in that constructor's switch,
     * which fixes its level and message resource, and a code added here without a case falls to
     * the default branch.
     */
    public enum MessageCode {
        REMOVE_DEFAULTEMAIL,
        EMAIL_INVALID,
        CODE_EMPTY,
        REQUEST_USERTAG_FAIL,
        GENERIC_ERROR,
        URL_INVALID,
        USERTAG_ALREADY_ACTIVATED,
        FIELD_CANT_BE_NULL,
        REACHED_MAXEMAIL_CONFS,
        PORT_INVALID,
        SERVER_INVALID,
        ACCOUNTNAME_INVALID,
        ACCOUNT_REMOVE,
        ACCOUNTNAME_EXISTS,
        EMAIL_EXISTS,
        REQUEST_ACTIVATION_INVALID_KEY,
        EMAIL_CONNECTION_ERROR,
        NO_DIRECTORY_AVAILABLE,

        DONT_WANT_PPL_TEXT,
        REMIND_ME_LATER_TEXT,
        REQUEST_ACTIVATION_NOT_CORRECT,
        TERMS_OF_USE_DENY,
        JOBDETAILS_JOB_ERROR,
        PRINTERDETAILS_JOB_CREATION_ERROR,
        EMAIL_CONNECTION_LOST,
        EMAIL_LOADMORE_ERROR,
        REMOVE_PPL,
        REMOVE_ENTERPRISE,
        REQUEST_USERTAG_FAIL_ENTERPRISE,
        ENTERPRISE_DISABLED_ERROR,
        PPL_DISABLED_ERROR,
        WRONG_LINK,
        REACHED_MAX_EMAILACCOUNTS,
        DONT_HAVE_GEOLOCATION,
        REQUEST_ACTIVATION_ERROR,
        EMAIL_PRINTER_INVALID,
        REQUEST_USERTAG_FAIL_FROMTERMSOFUSE,
        SUCCESS,
        HIDE_JOB,
        CONNECTION_ERROR,
        PENDING_AUTHENTICATION,
        POLICIES_CHANGED,
        REMOVE_HPAC,
        ENTERPRISE_USER_DISABLED
    }

    /**
     * INFO, WARNING and ERROR differ only in icon and title and offer just OK, while
     * WARNING_CHOOSE uses the warning look and adds a Cancel button.
     */
    public enum MessageCodePriorityLevel {
        ERROR,
        WARNING,
        INFO,
        WARNING_CHOOSE
    }

    /**
     * Shared by the constructors and the two private setters, so it must be assigned before either
     * setter runs.
     */
    private AlertDialog.Builder builder;
    /**
     * Used to resolve strings and, when it is an ActivityBase, to lock and unlock the screen;
     * setMessageLevel reads it, so every constructor sets it first.
     */
    private Context context;

    /**
     * The screen is locked only when the activity is an ActivityBase; any other AppCompatActivity
     * gets the dialog with no locking. A null messageCode throws NullPointerException at the
     * switch, after the lock below has been taken.
     */
    public UserMessage(MessageCode messageCode, AppCompatActivity activity) {
        super(activity);
        this.context = activity;
        builder = new AlertDialog.Builder(this.context);

        boolean isActivityBase = this.context instanceof ActivityBase;

        if (isActivityBase) {
            ((ActivityBase) this.context).lockScreen();
        }

        switch (messageCode) {
            // The six WARNING_CHOOSE codes (this one, REMIND_ME_LATER_TEXT, REMOVE_ENTERPRISE,
            // REMOVE_PPL, REMOVE_HPAC, ACCOUNT_REMOVE) get OK and Cancel; for example REMOVE_PPL
            // shows the warning icon and title, remove_ppl text, and Cancel calls onClickCancel.
            case DONT_WANT_PPL_TEXT: {
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(com.ralrolor.eprint.ppl.client.common.R.string.dont_want_ppl_text);
                break;
            }
            case REMIND_ME_LATER_TEXT: {
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(com.ralrolor.eprint.ppl.client.common.R.string.remind_me_later_text);
                break;
            }
            case REQUEST_ACTIVATION_NOT_CORRECT: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_request_activation_not_correct);
                break;
            }
            case REMOVE_ENTERPRISE: {
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.remove_enterprise);
                break;
            }
            case TERMS_OF_USE_DENY: {
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.authentication_terms_of_use_deny);
                break;
            }
            case JOBDETAILS_JOB_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.jobdetails_job_error);
                break;
            }
            case PRINTERDETAILS_JOB_CREATION_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.printerdetails_job_creation_error);
                break;
            }
            case EMAIL_CONNECTION_LOST: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.email_connection_lost);
                break;
            }
            case EMAIL_LOADMORE_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.email_loadmore_error);
                break;
            }
            case REMOVE_PPL: {
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.remove_ppl);
                break;
            }
            case REMOVE_HPAC: {
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.remove_hpac);
                break;
            }
            case REQUEST_USERTAG_FAIL_ENTERPRISE: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_requestusertag_fail_enterprise);
                break;
            }
            case ENTERPRISE_DISABLED_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_enterprise_disabled_error);
                break;
            }
            case PPL_DISABLED_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_ppl_disabled_error);
                break;
            }
            case WRONG_LINK: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_wronglink);
                break;
            }
            case REACHED_MAX_EMAILACCOUNTS: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.reached_max_accounts);
                break;
            }
            case DONT_HAVE_GEOLOCATION: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.dont_have_geolocation);
                break;
            }
            case REQUEST_ACTIVATION_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_request_activation_error);
                break;
            }
            case REQUEST_ACTIVATION_INVALID_KEY: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_request_activation_invalid_code);
                break;
            }
            case REQUEST_USERTAG_FAIL: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_requestusertag_fail);
                break;
            }
            case REQUEST_USERTAG_FAIL_FROMTERMSOFUSE: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_requestusertag_fail_fromtermsofuse);
                break;
            }
            case REACHED_MAXEMAIL_CONFS: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.settings_reachedmaxconfs);
                break;
            }
            case PORT_INVALID: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.port_invalid);
                break;
            }
            case REMOVE_DEFAULTEMAIL: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.email_cant_remove_android_account);
                break;
            }
            case EMAIL_EXISTS: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.email_alreadyexists);
                break;
            }
            case EMAIL_PRINTER_INVALID: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.printer_email_invalid);
                break;
            }
            case ACCOUNTNAME_EXISTS: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.account_alreadyexists);
                break;
            }
            case EMAIL_CONNECTION_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.email_connection_error);
                break;
            }
            case SUCCESS: {
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.operation_success);
                break;
            }
            case NO_DIRECTORY_AVAILABLE: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.directorysearch_no_directory_available);
                break;
            }
            case HIDE_JOB: {
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.hide_job_message);
                break;
            }
            case CONNECTION_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.job_details_connection_error);
                break;
            }
            case PENDING_AUTHENTICATION: {
                // Set before show so the back key cannot cancel this dialog; the cancel listener
                // never fires and only OK unlocks the screen.
                builder.setCancelable(false);
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.pending_authentication);
                break;
            }
            case ENTERPRISE_USER_DISABLED: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.user_not_authorized);
                break;
            }

            case POLICIES_CHANGED: {
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.policies_changed);
                break;
            }
            case USERTAG_ALREADY_ACTIVATED: {
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.authentication_usertag_alreadyactivated);
                break;
            }
            case CODE_EMPTY: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.authentication_code_empty);
                break;
            }
            case URL_INVALID: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.settings_invalid_url);
                break;
            }
            case GENERIC_ERROR: {
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_genericerror);
                break;
            }
            case FIELD_CANT_BE_NULL: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.field_cant_be_null);
                break;
            }
            case EMAIL_INVALID: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.authentication_invalid_email);
                break;
            }
            case SERVER_INVALID: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.server_invalid);
                break;
            }
            case ACCOUNTNAME_INVALID: {
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.accountname_invalid);
                break;
            }
            case ACCOUNT_REMOVE: {
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.account_remove);
                break;
            }
            // Reached only by a MessageCode with no case above. No level was set, so no buttons or
            // listeners exist and nothing else would release the lock; the builder is still shown
            // below.
            default: {
                Log.e(Constants.LOG_TAG, "UserMessage::UserMessage not found");

                if (isActivityBase) {
                    ((ActivityBase) this.context).unlockScreen();
                }

                break;
            }
        }

        // The dialog returned here is discarded; builder.show() creates and shows its own dialog
        // from the same settings.
        builder.create();
        try {
            // If showing throws, the handler logs and releases the lock so the screen does not
            // stay locked with no dialog to close it.
            builder.show();
        }
        catch (Exception e) {
            Log.e(Constants.LOG_TAG, "UserMessage::UserMessage - Could not open message. ex: " + e.getMessage());

            if (isActivityBase) {
                ((ActivityBase) this.context).unlockScreen();
            }
        }
    }

    /**
     * Always locks, because the context is typed as ActivityBase. It unlocks through a dismiss
     * listener as well as the button listeners, so a button click, which also dismisses the
     * dialog, reaches unlockScreen twice. An exception from show is not caught here and propagates
     * to the caller after lockScreen has run.
     */
    public UserMessage(final String message, final ActivityBase context, final MessageCodePriorityLevel messageLevel) {
        super(context);

        final Context dismissContext = context;

        context.lockScreen();

        this.context = context;
        builder = new AlertDialog.Builder(context);

        setMessageLevel(messageLevel);
        setMessageText(message);

        // Created explicitly, unlike in the code-based constructor, so the dismiss listener is
        // attached to the very dialog that is shown.
        AlertDialog dialog = builder.create();

        // Runs whenever the dialog goes away, whether by button, back key or dismiss call, giving
        // one release point for the lock taken above.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((ActivityBase) dismissContext).unlockScreen();
            }
        });

        dialog.show();
    }

    /**
     * Same as the String constructor, except the body is resolved from messageResource through
     * context.getString, so the id must name a string resource.
     */
    public UserMessage(final int messageResource, final ActivityBase context, final MessageCodePriorityLevel messageLevel) {
        super(context);

        final Context dismissContext = context;

        context.lockScreen();

        this.context = context;
        builder = new AlertDialog.Builder(context);

        setMessageLevel(messageLevel);
        setMessageText(messageResource);

        AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((ActivityBase) dismissContext).unlockScreen();
            }
        });

        dialog.show();
    }

    /**
     * Every level gets an OK button, a cancel listener and a key listener, then its icon, title
     * and, for WARNING_CHOOSE, a Cancel button. Each listener unlocks first and then calls its
     * hook through UserMessage.this, so subclass overrides run. A null messageLevel throws
     * NullPointerException at the switch, after the listeners are already set.
     */
    private void setMessageLevel(MessageCodePriorityLevel messageLevel) {

        // Final so the anonymous listeners can capture it; read from the context field, which
        // every constructor assigns before calling this method.
        final boolean isActivityBase = context instanceof ActivityBase;

        // OK button
        builder.setPositiveButton(com.ralrolor.eprint.ppl.client.common.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (isActivityBase) {
                    ((ActivityBase) UserMessage.this.context).unlockScreen();
                }
                // Called after the unlock; the base hook is empty, so OK only closes the dialog
                // unless a subclass overrides onClickOK.
                UserMessage.this.onClickOK();
            }
        }
        );

        // When you click back
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Fires on the back key or another cancel, not on button clicks; it releases the lock
            // and then calls onCancel.
            public void onCancel(DialogInterface dialog) {
                if (isActivityBase) {
                    ((ActivityBase) UserMessage.this.context).unlockScreen();
                }

                UserMessage.this.onCancel();
            }
        }
        );

        // Disable search key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the search key so the dialog ignores it; returning false for all other
                // keys keeps the back key's normal cancel behaviour.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        // Based on priority level...
        switch (messageLevel) {
            // Info
            case INFO: {
                builder.setIcon(R.drawable.dialog_info);
                builder.setTitle(context.getResources().getString(com.ralrolor.eprint.ppl.client.common.R.string.level_info));
                break;
            }
            // Warning
            case WARNING: {
                builder.setIcon(R.drawable.dialog_warning);
                builder.setTitle(context.getResources().getString(com.ralrolor.eprint.ppl.client.common.R.string.warning));
                break;
            }
            case WARNING_CHOOSE: {
                builder.setIcon(R.drawable.dialog_warning);
                builder.setTitle(context.getResources().getString(com.ralrolor.eprint.ppl.client.common.R.string.warning));

                // Calls onClickCancel, a hook separate from onCancel, so a subclass can tell a
                // Cancel press from a back-key cancel.
                builder.setNegativeButton(com.ralrolor.eprint.ppl.client.common.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isActivityBase) {
                            ((ActivityBase) UserMessage.this.context).unlockScreen();
                        }
                        UserMessage.this.onClickCancel();
                    }
                }
                );

                break;
            }
            // Error
            case ERROR: {
                builder.setIcon(R.drawable.dialog_error);
                builder.setTitle(context.getResources().getString(com.ralrolor.eprint.ppl.client.common.R.string.level_error));
                break;
            }
        }
    }

    /**
     * Resolved at once through the stored context, so the text is fixed when the builder is
     * filled.
     */
    private void setMessageText(int messageResource) {
        builder.setMessage(this.context.getString(messageResource));
    }

    private void setMessageText(String message) {
        builder.setMessage(message);
    }

    /**
     * Runs after the screen is unlocked. The dialog is shown during the superclass constructor,
     * before any subclass fields are initialised, but this hook only runs later, when the user
     * presses OK.
     */
    public void onClickOK() {
    }

    /**
     * Runs on a back-key cancel with the screen already unlocked; never for
     * PENDING_AUTHENTICATION, which cannot be cancelled.
     */
    public void onCancel() {
    }

    /**
     * Called only by the Cancel button, which exists only for WARNING_CHOOSE messages.
     */
    public void onClickCancel() {
    }
}
