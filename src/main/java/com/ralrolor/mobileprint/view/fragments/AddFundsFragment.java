/*
 * Lets the user top up an account balance, either by tapping one of up to four preset amounts or
 * by typing an amount. View binding starts a request for the organization settings, which supply
 * the minimum amount, the currency data and the preset amounts. If the organization requires a
 * credit card, a card request follows and chooses between the no-card layout and the funds layout.
 * A chosen amount passes through a confirmation dialog to the add-money request, after which the
 * user is reloaded to refresh the balance. The isFormClickable flag, set by these callbacks, gates
 * every click.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.AddedCreateCardResponse;
import com.ralrolor.mobileprint.data.network.response.MyOrganization;
import com.ralrolor.mobileprint.data.network.response.NewTransactionResponse;
import com.ralrolor.mobileprint.data.network.response.models.TransactionHistoryItem;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.utils.LocaleUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddFundsFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "AddFundsFragment";
    private MyOrganization myOrganization;
    private User user;

    private Button btnAddCard;
    private ViewGroup layoutAddFundsNoCard;
    private ViewGroup layoutAddFundsWithCard;
    private TextView tvDescription;
    private EditText etAmountMoney;
    private TextView tvBalance;
    private TextView addFundsTextView;

    private ArrayList<Button> moneyButtons = new ArrayList<>();
    private Button btnAddMoney;

    /**
     * Button ids in the same order as the organization's amount list; onClick maps a tapped id
     * back to its index in this array to pick the amount.
     */
    public static int [] moneyButtonsResIds = new int[]{
            R.id.btnMoney5,
            R.id.btnMoney10,
            R.id.btnMoney15,
            R.id.btnMoney50
    };

    public static int MIN_AMOUNT = 1;

    /**
     * Starts at MIN_AMOUNT and is replaced only by a positive minimum from the organization.
     */
    private int minimumAmount = MIN_AMOUNT;

    /**
     * Starts true. The card callback sets it to true, and updateUser sets it to whether a user
     * came back. While it is false, onClick shows a try-later toast instead of acting.
     */
    private boolean isFormClickable = true;

    /**
     * Accepts one to six integer digits with an optional dot and one or two decimals: "15" and
     * "12.50" match, while "12.", ".5", "1,5" and "1234567" do not.
     */
    static String amountRegex = "^\\d{1,6}(\\.\\d{1,2})?$";
    static Pattern amountPattern = Pattern.compile(amountRegex);

    public static AddFundsFragment newInstance() {
        return new AddFundsFragment();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_add_funds;
    }

    @Override
    protected void attachFragmentViews(View rootView, Bundle savedInstanceState) {
        setHomeButtonEnabled(true);
        btnAddCard = rootView.findViewById(R.id.btnAddCard);
        layoutAddFundsNoCard = rootView.findViewById(R.id.layoutAddFundsNoCard);
        layoutAddFundsWithCard = rootView.findViewById(R.id.layoutAddFundsWithCard);
        tvDescription = rootView.findViewById(R.id.tvDescription);
        btnAddMoney = rootView.findViewById(R.id.btnAddMoney);
        etAmountMoney = rootView.findViewById(R.id.etAmountMoney);
        tvBalance = rootView.findViewById(R.id.tvBalance);

        for (int btnResId:moneyButtonsResIds) {
            moneyButtons.add((Button) rootView.findViewById(btnResId));
        }
        addFundsTextView = rootView.findViewById(R.id.tvAddFunds);

        // The organization request starts here during view binding, while user is read from
        // storage only later in initFragmentViews. The callback writes the balance only if that
        // assignment has happened by the time it runs.
        getOrganization();
    }

    private void showFullCardScreen() {
        if (myOrganization != null) {
            String moneyDescription = String.format(
                    getResources().getString(R.string.add_funds_description_fmt),
                    LocaleUtils.getInstance().getCurrencySymbol());
            tvDescription.setText(moneyDescription);

            // Amounts are placed on buttons by position: with three amounts, the buttons at
            // indexes 0 to 2 get formatted labels and the loop below hides the fourth.
            int moneyAmountButtonTag = 0;
            for (int moneyAmount :
                    myOrganization.getAddFundsAmounts()) {
                moneyButtons.get(moneyAmountButtonTag).setText(LocaleUtils.getInstance().formatCurrency(moneyAmount));
                moneyAmountButtonTag++;
            }

            // Hide the buttons that have no amount assigned
            for (int i = moneyAmountButtonTag; i < moneyButtons.size(); i++) {
                moneyButtons.get(i).setVisibility(View.GONE);
            }
            etAmountMoney.setVisibility(myOrganization.allowAddFundsEntry() ? View.VISIBLE : View.GONE);
            // The add-money button follows the amount field's visibility, so a typed amount can be
            // submitted only when the organization allows entry.
            btnAddMoney.setVisibility(etAmountMoney.getVisibility());
        }
        // This layout is shown even when no organization has loaded; in that case the description
        // and button labels stay as the layout defines them.
        layoutAddFundsWithCard.setVisibility(View.VISIBLE);
    }

    private void showNoCardScreen() {
        layoutAddFundsNoCard.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        btnAddCard.setOnClickListener(this);
        btnAddMoney.setOnClickListener(this);
        for (Button button:
                moneyButtons) {
            button.setOnClickListener(this);
        }
        user = StorageImpl.getInstance(getContext()).getUser();
    }

    @Override
    public void onClick(View view) {
        if(!isFormClickable){
            Toast.makeText(getActivity(), R.string.try_later, Toast.LENGTH_SHORT).show();
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.btnAddCard:
                addCard();
                break;
            case R.id.btnAddMoney:
                if (validateAmount()) {
                    // validateAmount has already matched the text against amountPattern, so
                    // parseDouble receives only digits with an optional decimal part.
                    showConfirmDialog(Double.parseDouble(etAmountMoney.getText().toString()));
                }
                break;
            default:
                // Finds the tapped button's index in the id array and confirms the amount at the
                // same index of the organization list; buttons hidden for lacking an amount
                // receive no clicks.
                for (int i = 0; i < moneyButtonsResIds.length; i++) {
                    if (view.getId() == moneyButtonsResIds[i]) {
                        showConfirmDialog(myOrganization.getAddFundsAmounts().get(i));
                        return;
                    }
                }
                break;
        }
    }

    private void returnToSetCardScreen() {
        addFragment(ManagerCreditCardFragment.newInstance(myOrganization), false);
    }

    /**
     * Shows a wait dialog and sends the add-money request. On a successful response it reloads the
     * user and, when the response carries a transaction, shows that transaction's formatted amount
     * and number in a dialog whose OK button goes back. A response that is not successful shows an
     * error with the requested amount. A request error only closes the wait dialog.
     */
    private void addMoney(final double amount) {
        showProgressDialog(getResources().getString(R.string.wait));
        RepositoryImpl.getInstance(getContext()).addMoney(amount, new RepositoryCallback<NewTransactionResponse>() {
            @Override
            public void onSuccess(NewTransactionResponse newTransactionResponse) {
                Log.i(TAG, "addMoney onSuccess: ");
                if (newTransactionResponse.isSuccess()) {
                    // The user reload runs alongside the success dialog; its callback updates the
                    // balance text and the stored user when it returns.
                    updateUser();
                    hideProgressDialog();
                    TransactionHistoryItem transaction = newTransactionResponse.getData();
                    if (transaction != null) {
                        String transactionNumber = transaction.getTransactionNumber();
                        String message =String.format(getResources().getString(R.string.add_money_success_fmt), LocaleUtils.getInstance().formatCurrency(transaction.getAmount()), transactionNumber);
                        showMessage(getResources().getString(R.string.success), message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onClickListenerBackButton();
                            }
                        });
                    }
                } else {
                    hideProgressDialog();
                    String message = String.format(getResources().getString(R.string.add_money_error_fmt), LocaleUtils.getInstance().formatCurrency(amount));
                    showMessage(getResources().getString(R.string.failure), message);
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {
                Log.i(TAG, "addMoney onError: ");
                hideProgressDialog();
            }
        });
    }

    /**
     * Fetches the current user, shows its balance and saves it to storage. A null result makes the
     * form unclickable, so later clicks only show the try-later toast. On error, only the wait
     * dialog is closed and the flag stays as it was.
     */
    private void updateUser() {
        RepositoryImpl.getInstance(getContext()).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User user) {
                hideProgressDialog();
                if (user != null) {
                    AddFundsFragment.this.user = user;
                    tvBalance.setText(LocaleUtils.getInstance().formatCurrency(AddFundsFragment.this.user.getBalance()));
                    StorageImpl.getInstance(getContext()).setUser(user);
                }
                setFormClickable(user != null);
            }

            @Override
            public void onError(ErrorResult errorResult) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Checks the typed amount in three steps, each run only if the previous one passed: not empty,
     * matches the pattern, then at least minimumAmount. For example, with a minimum of 5, "3"
     * passes the first two checks and fails the third with the minimum-amount error. Any failure
     * also moves focus back to the field.
     */
    private boolean validateAmount() {
        String amountText = etAmountMoney.getText().toString();
        boolean isValid = !TextUtils.isEmpty(amountText);
        if (!isValid) {
            etAmountMoney.setError(getString(R.string.error_empty_amount));
        }
        if (isValid) {
            Matcher amountMatcher = amountPattern.matcher(amountText);
            isValid = amountMatcher.matches();
            if (!isValid) {
                etAmountMoney.setError(getString(R.string.error_invalid_amount));
            }
        }
        if (isValid) {
            double amount = Double.parseDouble(amountText);
            isValid = amount >= minimumAmount;
            if (!isValid) {
                String errorMinimumAmount = String.format(getResources().getString(R.string.error_minimum_amount_fmt), LocaleUtils.getInstance().formatCurrency(minimumAmount));
                etAmountMoney.setError(errorMinimumAmount);
            }
        }

        if (!isValid) {
            etAmountMoney.requestFocus();
        }

        return isValid;
    }

    private void addCard() {
        if (myOrganization != null) {
            addFragment(ManagerCreditCardFragment.newInstance(this.myOrganization), false);
        }
    }

    private void showConfirmDialog(final double amount) {
        if (getContext() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> addMoney(amount));
            alertDialogBuilder.setNegativeButton(R.string.no, null);
            alertDialogBuilder.setTitle(getResources().getString(R.string.add_money_confirm_title));
            String message = String.format(getResources().getString(R.string.add_money_confirm_message_fmt), LocaleUtils.getInstance().formatCurrency(amount));
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.show();
        }
    }

    /**
     * Builds text from a message followed by a card label and makes only the label clickable,
     * which opens the card screen. With a 20-character message and a 15-character label, the span
     * covers positions 20 to 35.
     */
    private void setupFundsTitleTextView(TextView textView, String defaultMessage, String cardLabel) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(defaultMessage);
        text.append(cardLabel);

        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                returnToSetCardScreen();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(textView.getContext().getResources().getColor(R.color.text_link_color));
                ds.setUnderlineText(false);
            }
        }, text.length() - cardLabel.length(), text.length(), 0);
        // The ClickableSpan receives taps only with LinkMovementMethod set on the view.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setVisibility(View.VISIBLE);
    }

    private void getOrganization() {
        showProgressDialog(getResources().getString(R.string.wait));

        RepositoryImpl.getInstance(getActivity()).getOrganization(new RepositoryCallback<MyOrganization>() {
            @Override
            public void onSuccess(MyOrganization myOrganization) {
                // A zero or negative minimum from the organization keeps the current value, which
                // starts at MIN_AMOUNT.
                if (myOrganization.getMinimumAmount() > 0) {
                    minimumAmount = myOrganization.getMinimumAmount();
                }
                // LocaleUtils receives the organization before the balance and the preset amounts
                // are formatted below.
                LocaleUtils.getInstance().setOrganization(myOrganization);
                if (user != null) {
                    double balance = user.getBalance();
                    tvBalance.setText(LocaleUtils.getInstance().formatCurrency(balance));
                }
                AddFundsFragment.this.myOrganization = myOrganization;
                // When a card is required, the layout choice waits for the card request; otherwise
                // the funds layout is shown at once.
                if (myOrganization.requiresCreditCardForPayments()) {
                    getCard();
                } else {
                    showFullCardScreen();
                }
                hideProgressDialog();
            }

            @Override
            public void onError(ErrorResult errorResult) {
                hideProgressDialog();
                // An unknown-host failure shows the no-internet toast only when the device is
                // offline, and otherwise shows nothing. Other failures show the server's error
                // text in a dialog if there is any, and otherwise fall back to the same offline
                // check.
                if (errorResult.getCause() instanceof UnknownHostException) {
                    if (!AppDataUtils.isConnected()) {
                        Toast.makeText(getActivity(), R.string.no_internet_error, Toast.LENGTH_SHORT).show();
                    }
                } else if (errorResult.getError() != null && errorResult.getError().length() > 0) {
                    showMessage(getString(R.string.app_name), errorResult.getError());
                } else if (!AppDataUtils.isConnected()) {
                    Toast.makeText(getActivity(), R.string.no_internet_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getCard() {
        showProgressDialog(getResources().getString(R.string.wait));
        RepositoryImpl.getInstance(getContext()).getCard(new RepositoryCallback<AddedCreateCardResponse>() {
            @Override
            public void onSuccess(AddedCreateCardResponse addedCreateCardResponse) {
                Log.i(TAG, "onSuccess: ");
                hideProgressDialog();
                // A response without card data is treated as having no card, the same as a failed
                // request in onError.
                if (addedCreateCardResponse.getData() == null) {
                    showNoCardScreen();
                } else {
                    String cardNumber = addedCreateCardResponse.getData().getLast4();
                    String endingText = getString(R.string.card_ending_text, cardNumber);
                    setupFundsTitleTextView(addFundsTextView, getString(R.string.add_funds_text), endingText);
                    showFullCardScreen();
                    setFormClickable(true);
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {
                Log.i(TAG, "onError: ");
                hideProgressDialog();
                showNoCardScreen();
            }
        });
    }

    private void setFormClickable(boolean isFormClickable) {
        this.isFormClickable = isFormClickable;
    }
}
