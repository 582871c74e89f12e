/*
 * Lets the user view their balance and save, replace or remove the payment card on file. On start,
 * the stored user's balance is shown and the current card is fetched to label the remove action
 * with its last four digits. Saving turns the widget's input into a Stripe card token with the
 * organization's public key and sends the token id to the repository. Every network action shows a
 * progress dialog that both callbacks hide. tvCardUpdateOrRemoved reports the outcome of the last
 * save or removal.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.AddedCreateCardResponse;
import com.ralrolor.mobileprint.data.network.response.MyOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.utils.LocaleUtils;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

import java.net.UnknownHostException;

public class ManagerCreditCardFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ManagerCreditCardFragment.class.getSimpleName();

    private TextView tvBalance;
    private TextView tvCardUpdateOrRemoved;
    private View btnAddFunds;
    /**
     * Read from the arguments in attachFragmentViews and used for the add-funds visibility and the
     * Stripe public key.
     */
    private MyOrganization myOrganization;

    private CardMultilineWidget cardMultilineWidget;
    private TextView updateCardTextView;
    private TextView removeCardTextView;

    /**
     * The organization is kept in the arguments, so a fragment the system recreates has it too.
     * attachFragmentViews dereferences it, so it must be non-null.
     */
    public static ManagerCreditCardFragment newInstance(MyOrganization myOrganization) {
        ManagerCreditCardFragment fragment = new ManagerCreditCardFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("organization", myOrganization);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        // Uses the same key that newInstance writes.
        myOrganization = (MyOrganization) getArguments().getSerializable("organization");
        setHomeButtonEnabled(true);
        cardMultilineWidget = view.findViewById(R.id.card_multiline_widget);
        updateCardTextView = view.findViewById(R.id.update_card_text_view);
        removeCardTextView = view.findViewById(R.id.remove_cad_text_view);
        btnAddFunds = view.findViewById(R.id.btnAddFunds);
        tvBalance = view.findViewById(R.id.tvBalance);
        tvCardUpdateOrRemoved = view.findViewById(R.id.tvCardUpdateOrRemoved);
        btnAddFunds.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        btnAddFunds.setVisibility(myOrganization.allowAddFunds() ? View.VISIBLE : View.INVISIBLE);
        removeCardTextView.setOnClickListener(this);
        updateCardTextView.setOnClickListener(this);
    }
    /**
     * Holds the last toast, so showToast can cancel it before a new one appears.
     */
    private Toast toast;

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        StorageImpl storage = StorageImpl.getInstance(getContext());
        User user = storage.getUser();
        // With no stored user, the balance view keeps its layout text.
        if (user != null) {
            tvBalance.setText(LocaleUtils.getInstance().formatCurrency(user.getBalance()));
        }
        showProgressDialog(getResources().getString(R.string.wait));
        RepositoryImpl.getInstance(getContext()).getCard(new RepositoryCallback<AddedCreateCardResponse>() {
            @Override
            public void onSuccess(AddedCreateCardResponse result) {
                Log.i(TAG, "onSuccess: ");
                hideProgressDialog();
                // No card on file hides the remove action. Otherwise its label is filled with the
                // last four digits, for example "4242" in the remove_card format.
                if (result.getData() == null){
                    removeCardTextView.setVisibility(View.GONE);
                }else {
                    String last4 = result.getData().getLast4();
                    removeCardTextView.setVisibility(View.VISIBLE);
                    removeCardTextView.setText(String.format(getResources().getString(R.string.remove_card), last4));
                }

            }

            @Override
            public void onError(ErrorResult error) {
                // On failure only the dialog is hidden, and the remove action keeps its layout
                // visibility.
                hideProgressDialog();
            }

        });
    }

    private void saveCard() {
        // The widget returns null when its input is not a complete, valid card; nothing is sent
        // then, and no dialog is shown.
        CardParams cardToSave = cardMultilineWidget.getCardParams();
        if (cardToSave == null) {
            return;
        }

        showProgressDialog(getResources().getString(R.string.wait));
        if (getContext() != null) {
            // The client is built with the organization's payment provider public key, so tokens
            // are created for that organization's account.
            Stripe stripe = new Stripe(getContext(), myOrganization.getPaymentProviderPublicKey());
            stripe.createCardToken(cardToSave, new ApiResultCallback<Token>() {
                @Override
                public void onSuccess(Token token) {
                    // Quote characters are stripped from the token id before it is sent to the
                    // server.
                    RepositoryImpl.getInstance(getContext()).savedCard(token.getId().replace("\"",""),new RepositoryCallback<AddedCreateCardResponse>() {
                        @Override
                        public void onSuccess(AddedCreateCardResponse result) {
                            hideProgressDialog();
                            tvCardUpdateOrRemoved.setVisibility(View.VISIBLE);
                            tvCardUpdateOrRemoved.setText(getResources().getString(R.string.card_updated));
                            removeCardTextView.setVisibility(View.VISIBLE);
                            String last4 = result.getData().getLast4();
                            removeCardTextView.setText(String.format(getResources().getString(R.string.remove_card), last4));
                        }

                        @Override
                        public void onError(ErrorResult error) {
                            // A null error falls back to the generic error string.
                            String message = error != null ? error.getMessage() : getString(R.string.error);
                            hideProgressDialog();
                            tvCardUpdateOrRemoved.setVisibility(View.GONE);
                            showToast(message);
                        }

                    });
                    token.getId();
                }

                @Override
                public void onError(Exception error) {
                        // A failed host lookup shows a toast only when the device is offline; any
                        // other failure shows the exception's localized message.
                        if (error.getCause() instanceof UnknownHostException) {
                            showToast();
                        }else {
                            showToast(error.getLocalizedMessage());
                    }
                    hideProgressDialog();
                    tvCardUpdateOrRemoved.setVisibility(View.GONE);
                }
            });
        }
    }

    private void addFunds() {
        AddFundsFragment fragment = AddFundsFragment.newInstance();
        addFragment(fragment, false);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_manager_credit_card;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddFunds:
                addFunds();
                break;
            case R.id.remove_cad_text_view:
                removeCard();
                break;
            case R.id.update_card_text_view:
                saveCard();
                break;
        }
    }

    /**
     * The server deletes the card; on success the remove action is hidden and the status reads
     * card_deleted.
     */
    private void removeCard() {
        showProgressDialog(getResources().getString(R.string.wait));
        RepositoryImpl.getInstance(getContext()).deleteCard(new RepositoryCallback<AddedCreateCardResponse>() {
            @Override
            public void onSuccess(AddedCreateCardResponse result) {
                Log.i(TAG, "onSuccess: removeCard");
                hideProgressDialog();
                tvCardUpdateOrRemoved.setVisibility(View.VISIBLE);
                tvCardUpdateOrRemoved.setText(getResources().getString(R.string.card_deleted));
                removeCardTextView.setVisibility(View.GONE);
            }

            @Override
            public void onError(ErrorResult error) {
                Log.i(TAG, "onError: removeCard " + error.getError());
                hideProgressDialog();
                tvCardUpdateOrRemoved.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Shows the offline message only when AppDataUtils reports no connection, and otherwise shows
     * nothing.
     */
    private void showToast() {
        if (!AppDataUtils.isConnected()){
            showToast(getContext().getResources().getString(R.string.no_internet_error));
        }

    }

    /**
     * Cancels any earlier toast first, so rapid errors replace each other instead of queuing.
     */
    private void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
