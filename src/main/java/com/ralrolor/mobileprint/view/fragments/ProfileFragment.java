/*
 * Shows the signed-in user's profile and lets them withdraw account consent, which signs them out.
 * getInstance stores a User in the arguments bundle, attachFragmentViews binds the views and the
 * Storage instance, and initFragmentViews reads the User back to fill the labels. The revoke
 * button opens a dialog: OK records consent as accepted, while Cancel records it as refused,
 * clears saved login emails and the Dropbox token, then calls logout. logout runs AsynchPersister
 * on its own thread, which saves an account list, clears the stored user and restarts at
 * OrganizationActivity.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.mobileprint.view.activity.OrganizationActivity;

public class ProfileFragment extends BaseFragment {

    /**
     * Bundle key shared by getInstance, which writes the User, and initFragmentViews, which reads
     * it back.
     */
    public static final String KEY_USER = "key_user";

    private TextView tvHeader;
    private TextView tvFirstName;
    private TextView tvLastName;
    private TextView tvEmail;
    private TextView tvUserName;
    private TextView tvOrganization;
    private TextView subOrganizationTextView;
    private Button btnRevokeConsent;
    private Storage storage;
    private ViewGroup blockSubOrganization;
    private View subOrganizationLine;

    public static ProfileFragment getInstance(User user) {
        ProfileFragment instance = new ProfileFragment();
        Bundle args = new Bundle();
        // The User travels as a Parcelable in the arguments, which the framework keeps when it
        // recreates the fragment, unlike plain fields.
        args.putParcelable(KEY_USER, user);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        tvHeader = view.findViewById(R.id.tvHeader);
        tvFirstName = view.findViewById(R.id.tvFirstName);
        tvLastName = view.findViewById(R.id.tvLastName);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvOrganization = view.findViewById(R.id.tvOrganization);
        subOrganizationTextView = view.findViewById(R.id.tvSubOrganization);
        blockSubOrganization = view.findViewById(R.id.blockSubOrganization);
        subOrganizationLine = view.findViewById(R.id.suborganizationLine);
        btnRevokeConsent = view.findViewById(R.id.revokeConsentBtn);

        // The click listener only opens the dialog; every consent change happens in the dialog's
        // own buttons.
        btnRevokeConsent.setOnClickListener( v -> {
            revokeConsentDialog();
        });

        // Kept in a field because the dialog button handlers write the consent flag through it.
        storage = StorageImpl.getInstance(requireContext());
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        setHomeButtonEnabled(true);
        // A missing arguments bundle or a missing User leaves every label at its layout text.
        if (getArguments() != null) {
            User user = getArguments().getParcelable(KEY_USER);
            if (user != null) {
                // The user_welcome string is a format pattern, and the username is its only
                // argument.
                tvHeader.setText(String.format(
                        getResources().getString(R.string.user_welcome),
                        user.getUsername()));
                tvFirstName.setText(user.getFirstName());
                tvLastName.setText(user.getLastName());
                tvEmail.setText(user.getEmail());
                tvUserName.setText(user.getUsername());
                tvOrganization.setText(user.getOrganizationName());
                // A null sub-organization hides the whole block together with its divider line.
                setupSubOrganizationBlock(user.getSubOrganizationName());
            }
        }
    }

    private void setupSubOrganizationBlock(String subOrganizationName) {
        // Only null hides the block: an empty string keeps the block and the line visible, with
        // blank text.
        boolean isVisible = subOrganizationName != null;
        blockSubOrganization.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        subOrganizationLine.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        subOrganizationTextView.setText(isVisible ? subOrganizationName : "");
    }

    private void revokeConsentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Inflated with a null parent because setView makes the dialog the view's container.
        View view = getLayoutInflater().inflate(R.layout.account_consent_disclosure_dialog, null);

        builder.setView(view);
        // The dialog is created before the listeners are set, so both handlers can dismiss this
        // same instance.
        final AlertDialog dialog = builder.create();


        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK keeps the user signed in: it only stores consent as accepted and closes the
                // dialog.
                storage.setAccountConsentAccepted(true);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing consent wipes saved account data first. Mail login emails are set to
                // null for two providers, cloud login emails are set to an empty string for six,
                // and the Dropbox token is set to empty. Then logout starts and the dialog closes.
                storage.setAccountConsentAccepted(false);
                AppDataUtils.storeLoginEmail(getActivity(), null, "gmail");
                AppDataUtils.storeLoginEmail(getActivity(), null, "outlook");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "dropbox");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "box");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "office365");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "onedrive");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "gmail");
                AppDataUtils.storeCloudLoginEmail(getActivity(), "", "gdrive");
                AppDataUtils.storeDropBoxAccessToken(getContext(), "");

                //forward logout service
                logout();
                //close dialog.
                dialog.dismiss();
            }
        });

        dialog.show(); // Show the dialog


    }

    // Logout service.
    public synchronized void logout() {
        // The lock only covers creating and starting the thread, and the method returns at once;
        // each call starts a separate persister thread.
        AsynchPersister asynchPersister = new AsynchPersister();
        Thread thread = new Thread(asynchPersister, "ePrintPersister");
        thread.start();
    }




    @Override
    protected int getContentView() {
        return R.layout.fragment_profile;
    }


    /**
     * Runs on the thread started by logout, so the save below happens off the UI thread.
     */
    private class AsynchPersister implements Runnable
    {
        @Override
        public synchronized void run()
        {
            try
            {
                PersistenceManager persist = new PersistenceManager(getContext());
                // Overwrites the saved account list with a freshly constructed EmailAccountList.
                persist.persistData(EmailAccountList.class, new EmailAccountList());
            }
            catch ( Exception ex )
            {
                Log.e(Constants.LOG_TAG, "ApplicationData::AsynchPersister " + ex.getMessage());
            }
            finally
            {
                // Because this is in finally, sign-out continues even when saving throws: the
                // stored user is cleared and navigation happens either way.
                StorageImpl.getInstance(getContext()).clearUser();
                Intent organizationIntent = new Intent(getContext(), OrganizationActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an OrganizationActivity
                // already in the task, instead of stacking a second one on top.
                organizationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(organizationIntent);
                // The activity may already be gone by the time this thread gets here, so it is
                // finished only while still attached.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }
}
