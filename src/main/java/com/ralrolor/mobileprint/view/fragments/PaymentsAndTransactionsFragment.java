/*
 * Shows the account balance plus entry points for adding funds, managing a credit card and viewing
 * transaction history, each gated by the organization's settings. The MyOrganization comes from
 * the arguments that getInstance sets. attachFragmentViews uses it to decide which rows are shown
 * and clickable, and initFragmentViews shows the balance of the stored user. Adding funds either
 * starts PaymentWebViewActivity for a result or pushes AddFundsFragment. When that activity
 * returns, onActivityResult runs updateUser, which fetches the user again, shows the new balance
 * and stores it.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.MyOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.LocaleUtils;
import com.ralrolor.mobileprint.view.activity.PaymentWebViewActivity;

public class PaymentsAndTransactionsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Matched in onActivityResult; any result code, including a cancel, leads to a balance
     * refresh.
     */
    public static final int IPAY_REQUEST_CODE = 157;

    private View accountBalanceView;
    private TextView addFundsTextView;
    private TextView manageCreditCardTextView;
    private TextView accountTransactionHistoryTextView;
    private LinearLayout manageCreditCardLinearLayout;
    private LinearLayout accountTransactionHistoryLinearLayout;
    /**
     * Read from the arguments that getInstance sets, so a fragment the system recreates has it too.
     * attachFragmentViews reads it without a null check, so create the fragment through getInstance.
     */
    private MyOrganization myOrganization;
    private TextView tvBalance;

    /**
     * The system recreates fragments through a public no-argument constructor, so state travels in
     * the arguments instead.
     */
    public PaymentsAndTransactionsFragment() {
    }

    public static PaymentsAndTransactionsFragment getInstance(MyOrganization organization) {
        PaymentsAndTransactionsFragment fragment = new PaymentsAndTransactionsFragment();
        Bundle arguments = new Bundle();
        // Stored as Serializable so the organization survives the fragment being recreated.
        arguments.putSerializable("organization", organization);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_payments_and_transactions;
    }

    @Override
    protected void attachFragmentViews(View view, @Nullable Bundle savedInstanceState) {

        myOrganization = (MyOrganization) getArguments().getSerializable("organization");
        setHomeButtonEnabled(true);

        accountBalanceView = view.findViewById(R.id.account_balance_view);
        addFundsTextView = view.findViewById(R.id.add_funds_text_view);
        manageCreditCardTextView = view.findViewById(R.id.manage_credit_card_text_view);
        accountTransactionHistoryTextView = view.findViewById(R.id.account_transaction_history_text_view);
        manageCreditCardLinearLayout = view.findViewById(R.id.manage_credit_main_Layout);
        accountTransactionHistoryLinearLayout = view.findViewById(R.id.account_transaction_main_Layout);
        tvBalance = view.findViewById(R.id.account_balance_text_view);

        accountBalanceView.setOnClickListener(this);
        addFundsTextView.setOnClickListener(this);

        // INVISIBLE hides the add-funds link but keeps its space in the layout.
        addFundsTextView.setVisibility(myOrganization.allowAddFunds() ? View.VISIBLE : View.INVISIBLE);

        // The credit-card row needs both a required card and add-funds permission; otherwise the
        // row, its label, its "more" indicator and the bottom separator are all set to GONE, and
        // the row gets no listener.
        if (myOrganization.requiresCreditCardForPayments() && myOrganization.allowAddFunds()) {
            manageCreditCardLinearLayout.setOnClickListener(this);
        } else {
            manageCreditCardLinearLayout.setVisibility(View.GONE);
            manageCreditCardTextView.setVisibility(View.GONE);
            view.findViewById(R.id.manage_credit_card_more).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_separator).setVisibility(View.GONE);
        }
        accountTransactionHistoryLinearLayout.setOnClickListener(this);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        // Uses the locally stored user; if none is stored, the balance text keeps its layout
        // default.
        User user = StorageImpl.getInstance(getContext()).getUser();
        if(user != null) {
            tvBalance.setText(LocaleUtils.getInstance().formatCurrency(
                    user.getBalance()
            ));
        }
    }

    private void addFunds() {
        if (myOrganization != null) {
            // Server-side payments go through the web view and come back through onActivityResult;
            // otherwise the in-app AddFundsFragment is pushed.
            if (myOrganization.isPaymentServerSide()) {
                User user = StorageImpl.getInstance(getContext()).getUser();
                Intent launchIntent = PaymentWebViewActivity.getLaunchIntent(getContext(), user, 0);
                startActivityForResult(launchIntent, IPAY_REQUEST_CODE);
            } else {
                addFragment(new AddFundsFragment(), true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_funds_text_view:
                addFunds();
                break;
            case R.id.manage_credit_main_Layout:
                addFragment(ManagerCreditCardFragment.newInstance(myOrganization), true);
                break;
            case R.id.account_transaction_main_Layout:
                addFragment(TransactionHistoryFragment.newInstance(), true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code refreshes, and it does so whatever the result code was.
        if(requestCode == IPAY_REQUEST_CODE) {
            updateUser();
        }
    }

    private void updateUser(){
        // The dialog is closed in both callbacks, so a failed request never leaves it open.
        showProgressDialog(getResources().getString(R.string.wait));
        RepositoryImpl.getInstance(getContext()).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User data) {
                hideProgressDialog();
                if(data!=null) {
                    tvBalance.setText(LocaleUtils.getInstance().formatCurrency(
                            data.getBalance()
                    ));
                    // Stored so that initFragmentViews shows the new balance the next time the
                    // view is built.
                    StorageImpl.getInstance(getContext()).setUser(data);
                }
            }

            @Override
            public void onError(ErrorResult error) {
                // On failure only the dialog closes; the old balance stays and no message is
                // shown.
                hideProgressDialog();
            }
        });
    }
}
