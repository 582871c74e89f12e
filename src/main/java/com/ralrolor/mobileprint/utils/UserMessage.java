/*
 * Shows modal alert dialogs for user-facing messages, built either from a predefined MessageCode
 * or from caller-supplied text plus a priority level. Each constructor stores the activity and a
 * fresh AlertDialog.Builder, then calls setMessageLevel to add the OK button, the listeners, the
 * icon and the title. It then calls a setMessageText overload to set the body and shows a dialog
 * produced by the builder. The dialog on screen comes from the builder, not from this AlertDialog
 * instance. Callers react to the user's choice by overriding onClickOK, onCancel or onClickCancel
 * in a subclass.
 */
package com.ralrolor.mobileprint.utils;

import android.content.Context;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.view.activity.BaseActivity;

public class UserMessage extends AlertDialog
{
    /**
     * Predefined messages; the MessageCode constructor maps each constant to exactly one priority
     * level and one string resource.
     */
    public enum MessageCode
    {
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
        REQUEST_ACTIVATION_ERROR, EMAIL_PRINTER_INVALID,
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
     * Selects the dialog's icon, its title and whether a Cancel button is added, in
     * setMessageLevel.
     */
    public enum MessageCodePriorityLevel
    {
        ERROR, // Error Message
        WARNING, // Warning Message
        INFO, // Info Message
        WARNING_CHOOSE // Warning Message with "Cancel"
    }

    /**
     * Used to resolve the title and message string resources, so each constructor assigns it
     * before calling setMessageLevel or setMessageText.
     */
    private Context context;
    /**
     * Collects every dialog setting; each constructor creates its own builder, so settings never
     * carry over between messages.
     */
    private AlertDialog.Builder builder;

    /**
     * Empty hooks for subclasses to override; the button and cancel listeners call them only when
     * the user acts, not during construction.
     */
    public void onClickOK(){}
    public void onCancel(){}
    public void onClickCancel(){}

    /**
     * Looks up the level and text for the code, then shows the dialog, logging rather than
     * throwing if showing fails.
     */
    public UserMessage(MessageCode code, AppCompatActivity context){
        super(context);
        this.context = context;
        this.builder = new AlertDialog.Builder(context);

        // A null code throws NullPointerException here, because switching on an enum dereferences
        // it.
        switch ( code )
        {
            case EMAIL_PRINTER_INVALID:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.printer_email_invalid); break;

            case DONT_HAVE_GEOLOCATION:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.dont_have_geolocation); break;

            case REACHED_MAX_EMAILACCOUNTS:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.reached_max_accounts); break;

            case WRONG_LINK:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_wronglink); break;

            case REQUEST_ACTIVATION_INVALID_KEY:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_request_activation_invalid_code); break;

            case EMAIL_EXISTS:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.email_alreadyexists); break;

            case ACCOUNTNAME_EXISTS:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.account_alreadyexists); break;

            // WARNING_CHOOSE adds a Cancel button next to OK, so the caller can tell confirmation
            // (onClickOK) from refusal (onClickCancel).
            case ACCOUNT_REMOVE:
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.account_remove); break;

            case ACCOUNTNAME_INVALID:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.accountname_invalid); break;

            case SERVER_INVALID:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.server_invalid); break;

            case PORT_INVALID:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.port_invalid); break;

            case REACHED_MAXEMAIL_CONFS:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.settings_reachedmaxconfs); break;

            case USERTAG_ALREADY_ACTIVATED:
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.authentication_usertag_alreadyactivated); break;

            case REQUEST_ACTIVATION_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_request_activation_error); break;

            case ENTERPRISE_USER_DISABLED:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.user_not_authorized); break;

            case GENERIC_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_genericerror); break;

            case ENTERPRISE_DISABLED_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_enterprise_disabled_error); break;

            case PPL_DISABLED_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_ppl_disabled_error); break;

            case EMAIL_INVALID:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.authentication_invalid_email); break;

            case FIELD_CANT_BE_NULL:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.field_cant_be_null); break;

            case URL_INVALID:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.settings_invalid_url); break;

            case CODE_EMPTY:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.authentication_code_empty); break;

            case REQUEST_USERTAG_FAIL:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_requestusertag_fail); break;

            case REQUEST_USERTAG_FAIL_FROMTERMSOFUSE:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_requestusertag_fail_fromtermsofuse); break;

            case REQUEST_USERTAG_FAIL_ENTERPRISE:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_requestusertag_fail_enterprise); break;

            case EMAIL_CONNECTION_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.email_connection_error); break;

            case NO_DIRECTORY_AVAILABLE:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.directorysearch_no_directory_available); break;

            case DONT_WANT_PPL_TEXT:
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.dont_want_ppl_text); break;

            case REMIND_ME_LATER_TEXT:
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.remind_me_later_text); break;

            case REQUEST_ACTIVATION_NOT_CORRECT:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.authentication_request_activation_not_correct); break;

            case TERMS_OF_USE_DENY:
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.authentication_terms_of_use_deny); break;

            case JOBDETAILS_JOB_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.jobdetails_job_error); break;

            case PRINTERDETAILS_JOB_CREATION_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.printerdetails_job_creation_error); break;

            case EMAIL_CONNECTION_LOST:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.email_connection_lost); break;

            case EMAIL_LOADMORE_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.email_loadmore_error); break;

            case REMOVE_PPL:
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.remove_ppl); break;

            case REMOVE_ENTERPRISE:
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.remove_enterprise); break;

            case REMOVE_HPAC:
                setMessageLevel(MessageCodePriorityLevel.WARNING_CHOOSE);
                setMessageText(R.string.remove_hpac); break;

            // Only a WARNING, so the user just acknowledges with OK; no Cancel choice is offered
            // for this removal message.
            case REMOVE_DEFAULTEMAIL:
                setMessageLevel(MessageCodePriorityLevel.WARNING);
                setMessageText(R.string.email_cant_remove_android_account); break;

            case SUCCESS:
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.operation_success); break;

            case HIDE_JOB:
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.hide_job_message); break;

            case CONNECTION_ERROR:
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.job_details_connection_error); break;

            case PENDING_AUTHENTICATION:
                // Back-press and outside taps cannot dismiss this message, so onCancel is never
                // called for it; the user must press OK.
                this.builder.setCancelable(false);
                setMessageLevel(MessageCodePriorityLevel.ERROR);
                setMessageText(R.string.pending_authentication); break;

            case POLICIES_CHANGED:
                setMessageLevel(MessageCodePriorityLevel.INFO);
                setMessageText(R.string.policies_changed); break;

            // Reached only by a constant that has no case above; the dialog is still shown, but
            // without an icon, title, message or buttons.
            default:
                Log.e(Constants.LOG_TAG, "UserMessage::UserMessage not found");
                break;
        }

        this.builder.create();

        // A failure while showing is only logged, so the caller continues as though the message
        // appeared.
        try
        {
            this.builder.show();
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, "UserMessage::UserMessage - Could not open message. ex: " + e.getMessage());
        }
    }

    /**
     * Shows a message whose text is a string resource id, resolved through the activity; unlike
     * the MessageCode constructor, a failure in show() propagates to the caller.
     */
    public UserMessage(int messageText, BaseActivity context, MessageCodePriorityLevel messageCodePriorityLevel)
    {
        super(context);
        this.context = context;
        this.builder = new AlertDialog.Builder(context);

        setMessageLevel(messageCodePriorityLevel);
        setMessageText(messageText);

        AlertDialog m = builder.create();
        m.setOnDismissListener(dialog -> {});
        m.show();
    }
    /**
     * Same as the resource-id constructor but takes the message text directly, so the text is
     * shown as given without a resource lookup.
     */
    public UserMessage(String messageText, BaseActivity context, MessageCodePriorityLevel messageCodePriorityLevel)
    {
        super(context);
        this.context = context;
        this.builder = new AlertDialog.Builder(context);

        setMessageLevel(messageCodePriorityLevel);
        setMessageText(messageText);

        AlertDialog m = builder.create();
        m.setOnDismissListener(dialog -> {});
        m.show();
    }

    /**
     * Applies the settings shared by every level, then the level-specific icon and title, all on
     * the builder before the dialog is created.
     */
    private void setMessageLevel(MessageCodePriorityLevel messageCodePriorityLevel)
    {
        // Every level gets an OK button, so each dialog has at least one way to be closed, even
        // when it cannot be cancelled.
        this.builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> onClickOK());
        // Runs on back-press or outside taps, but only while the dialog is cancellable, so
        // PENDING_AUTHENTICATION never triggers it.
        this.builder.setOnCancelListener(dialogInterface -> onCancel());
        // Returning true consumes the search key so it has no effect while the dialog is open;
        // every other key returns false and gets default handling, including back.
        this.builder.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_SEARCH);

        switch (messageCodePriorityLevel)
        {
            case INFO:
                this.builder.setIcon(R.drawable.dialog_info);
                this.builder.setTitle(this.context.getResources().getString(R.string.level_info)); break;

            case WARNING:
                this.builder.setIcon(R.drawable.dialog_warning);
                this.builder.setTitle(this.context.getResources().getString(R.string.warning)); break;

            case ERROR:
                this.builder.setIcon(R.drawable.dialog_error);
                this.builder.setTitle(this.context.getResources().getString(R.string.level_error)); break;

            // Same icon and title as WARNING; the extra negative button is the only difference and
            // is what routes a refusal to onClickCancel.
            case WARNING_CHOOSE:
                this.builder.setIcon(R.drawable.dialog_warning);
                this.builder.setTitle(this.context.getResources().getString(R.string.warning));
                this.builder.setNegativeButton(R.string.cancel, (dialog, which) -> onClickCancel()); break;

            // No constant reaches this; a null level throws NullPointerException at the switch
            // instead.
            default: break;
        }
    }

    /**
     * Takes a string resource id, for example R.string.ok, and resolves it through the stored
     * context before setting it as the body.
     */
    private void setMessageText(int messageText)
    {
        this.builder.setMessage(this.context.getString(messageText));
    }

    /**
     * Sets the text as given, without any resource lookup.
     */
    private void setMessageText(String messageText)
    {
        this.builder.setMessage(messageText);
    }
}
