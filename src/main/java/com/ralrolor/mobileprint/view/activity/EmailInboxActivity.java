/*
 * Shows one mail account's inbox as a scrolling list, choosing a Gmail path or a repository path
 * from the "type" extra, with the "title" extra used as the account id for stored tokens. On the
 * repository path, the first batch of mail is shown, and when ten or fewer arrive, one more batch
 * is fetched from the Outlook service into the same lists. On the Gmail path, threads are
 * requested 50 at a time with a stored access token. A full page that carries a next-page token
 * arms a scroll listener that loads the following page once the list end is reached. When Gmail
 * fails, one refresh-token exchange stores a new bearer token and repeats the request; other
 * failures open the account setup screen.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.RetrofitClientInstance;
import com.ralrolor.mobileprint.data.network.ApiService;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.GetAllMailResponse;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.GetAllMailResults;
import com.ralrolor.mobileprint.data.network.response.models.gmail.GmailObject;
import com.ralrolor.mobileprint.data.network.response.models.gmail.GmailResults;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.view.adapter.EmailInboxAdapter;
import com.ralrolor.mobileprint.view.adapter.GmailMessageAdapter;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmailInboxActivity extends BaseActivity implements EmailInboxAdapter.InboxClickListener, GmailMessageAdapter.GmailClickListener {
    /**
     * Account id from the "title" extra; prefixed with "gmail" it keys the stored access and
     * refresh tokens, and it is passed on to the detail screens.
     */
    private String title;
    private String accountType;
    private ProgressBar bottomProgressBar;
    /**
     * Next-page token from the latest Gmail answer; getNextPageGmailMessageList sends it, and a
     * null value ends paging.
     */
    private String pageToken;
    /**
     * Bound to EmailInboxAdapter, so items added later show after notifyDataSetChanged; onClick
     * indexes into it by adapter position.
     */
    private ArrayList<GetAllMailResults> getAllMailResults = new ArrayList<>();
    /**
     * Filled in the same order as getAllMailResults; the filter watcher hands this copy to the
     * adapter on each keystroke.
     */
    private ArrayList<GetAllMailResults> mailResults = new ArrayList<>();
    /**
     * Bound to GmailMessageAdapter; onGmailClick indexes into it by position.
     */
    private ArrayList<GmailObject> getAllGmailResults = new ArrayList<>();
    private ArrayList<GmailObject> gmailResults = new ArrayList<>();
    private EmailInboxAdapter emailInboxAdapter;
    private GmailMessageAdapter gmailMessageAdapter;
    private RecyclerView inboxRecyclerView;
    private EditText mEmailListFilter;

    /**
     * Kept as a field because the scroll listener reads its child count and positions; it is set
     * only on the Gmail path.
     */
    private LinearLayoutManager mGmailLayoutManager;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Limits the token refresh to one try per screen, so a new token that is still rejected leads
     * to the setup screen rather than another exchange.
     */
    private boolean gmailTokenRefreshed;

    /**
     * Sent as client_id in the refresh-token form body, together with clientSecret.
     */
    private final String clientId = "YOUR_GOOGLE_CLIENT_ID";
    private final String clientSecret = "YOUR_GOOGLE_CLIENT_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_inbox);

        title = getIntent().getStringExtra("title");
        accountType = getIntent().getStringExtra("type");
        inboxRecyclerView = findViewById(R.id.inbox_recycler_view);
        mEmailListFilter = (EditText) findViewById(R.id.EmailListFilter);
        bottomProgressBar = findViewById(R.id.bottom_progress_bar);
        // Stays up until a load path hides it on success or on error.
        showProgressDialog("Please wait");

        // Any type other than "gmail" takes the repository path.
        if (accountType.equals("gmail")) {
            getGmailMessageList(title);
        } else {
            getMailInboxList(title);
        }
        setHomeButtonEnabled(true);

        // The watcher is added after the request starts; until the mail adapter exists, keystrokes
        // find no adapter and the watcher's catch absorbs that.
        mEmailListFilter = (EditText) findViewById(R.id.EmailListFilter);
        mEmailListFilter.setVisibility(View.VISIBLE);
        mEmailListFilter.addTextChangedListener(filterTextWatcher);

    }

    /**
     * Asks the repository for the account's mail; success binds the list and may fetch one more
     * batch, and an error opens the setup screen.
     */
    private void getMailInboxList(final String userid) {
        RepositoryImpl.getInstance(this).getAllMail(userid, new RepositoryCallback<GetAllMailResponse>() {
            @Override
            public void onSuccess(GetAllMailResponse response) {
                mailResults.addAll(response.getGetAllMailResults());
                getAllMailResults.addAll(response.getGetAllMailResults());

                // A new adapter and layout manager are bound on each success, over the list that
                // later batches append to.
                emailInboxAdapter = new EmailInboxAdapter(EmailInboxActivity.this, getAllMailResults, EmailInboxActivity.this, userid);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(EmailInboxActivity.this);
                inboxRecyclerView.setLayoutManager(mLayoutManager);
                inboxRecyclerView.setItemAnimator(new DefaultItemAnimator());
                inboxRecyclerView.setFocusable(false);
                inboxRecyclerView.setAdapter(emailInboxAdapter);
                emailInboxAdapter.notifyDataSetChanged();

                // With 10 or fewer results (for example 7), the dialog stays up until
                // getNexMailInboxList finishes; with 11 or more it is hidden here.
                if (getAllMailResults.size() <= 10) {
                    getNexMailInboxList();
                } else {
                    hideProgressDialog();
                }
            }

            @Override
            public void onError(ErrorResult error) {
                hideProgressDialog();
                // Opens the setup screen with new-account flag 1 and edit index -1, then finishes,
                // so Back does not return to the failed inbox.
                Intent mailaccountintent = new Intent();
                mailaccountintent.setClass(EmailInboxActivity.this, AddEmailListActivity.class);
                mailaccountintent.putExtra("ACTION_EMAIL_NEWACCOUNT", 1);
                mailaccountintent.putExtra("ACTION_EMAIL_EDITACCOUNT", -1);
                startActivity(mailaccountintent);
                finish();
            }
        });
    }

    /**
     * Requests the first 50 threads, authorised with the token stored under "gmail" plus the user
     * id.
     */
    private void getGmailMessageList(final String userid) {

        ApiService gmailService = RetrofitClientInstance.getGoogleRetrofitInstance().create(ApiService.class);
        Call<GmailResults> call = gmailService.getGoogleGmailMessageList("50", "application/json", AppDataUtils.getAccessToken(this, "gmail" + userid));
        call.enqueue(new Callback<GmailResults>() {
            @Override
            public void onResponse(Call<GmailResults> call, Response<GmailResults> response) {
                if (response.isSuccessful()) {
                    gmailResults.addAll(response.body().getThreads());
                    getAllGmailResults.addAll(response.body().getThreads());

                    gmailMessageAdapter = new GmailMessageAdapter(EmailInboxActivity.this, getAllGmailResults, EmailInboxActivity.this);
                    mGmailLayoutManager = new LinearLayoutManager(EmailInboxActivity.this);
                    inboxRecyclerView.setLayoutManager(mGmailLayoutManager);
                    inboxRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    inboxRecyclerView.setFocusable(false);
                    inboxRecyclerView.setAdapter(gmailMessageAdapter);
                    gmailMessageAdapter.notifyDataSetChanged();
                    hideProgressDialog();

                    // Paging is armed only when a token is present and the page is full: 50
                    // threads arm the listener, while 37 end paging even with a token.
                    pageToken = response.body().getNextPageToken();
                    if ((pageToken != null) && response.body().getThreads().size() == 50) {
                        getNextPageData();
                    }

                } else {
                    // On an unsuccessful response, a stored refresh token is exchanged for a new
                    // access token and the list is requested again. Without one, the user is sent
                    // to add the account. The exchange is tried only once.
                    if (gmailTokenRefreshed || AppDataUtils.getRefreshToken(EmailInboxActivity.this, "gmail" + userid) == null || AppDataUtils.getRefreshToken(EmailInboxActivity.this, "gmail" + userid).isEmpty()) {
                        startEmailListActivity();
                    } else {
                        gmailTokenRefreshed = true;
                        handleSignInResult(userid, AppDataUtils.getRefreshToken(EmailInboxActivity.this, "gmail" + userid));
                    }
                }
            }

            @Override
            public void onFailure(Call<GmailResults> call, Throwable t) {
                // A network failure is handled the same way as a rejected response: one refresh if
                // a refresh token is stored, otherwise the setup screen.
                if (gmailTokenRefreshed || AppDataUtils.getRefreshToken(EmailInboxActivity.this, "gmail" + userid) == null || AppDataUtils.getRefreshToken(EmailInboxActivity.this, "gmail" + userid).isEmpty()) {
                    startEmailListActivity();
                } else {
                    gmailTokenRefreshed = true;
                    handleSignInResult(userid, AppDataUtils.getRefreshToken(EmailInboxActivity.this, "gmail" + userid));
                }
            }
        });
    }

    /**
     * Shared exit for Gmail failures: hides the dialog, opens the setup screen in new-account mode
     * and finishes this screen.
     */
    public void startEmailListActivity() {
        hideProgressDialog();
        Intent mailaccountintent = new Intent();
        mailaccountintent.setClass(EmailInboxActivity.this, AddEmailListActivity.class);
        mailaccountintent.putExtra("ACTION_EMAIL_NEWACCOUNT", 1);
        mailaccountintent.putExtra("ACTION_EMAIL_EDITACCOUNT", -1);
        startActivity(mailaccountintent);
        finish();
    }

    /**
     * Posts a refresh_token grant to the token endpoint, stores the returned access_token with a
     * "Bearer " prefix under "gmail" plus the user name, then repeats the first-page request.
     */
    private void handleSignInResult(final String userName, String refreshToken) {

        OkHttpClient httpClient = new OkHttpClient();

        RequestBody requestBody = new FormEncodingBuilder()
                .add("grant_type", "refresh_token")
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("refresh_token", refreshToken)
                .build();

        Request request = new Request.Builder()
                .url(RetrofitClientInstance.getGoogleRetrofitInstance().baseUrl() + "oauth2/v4/token")
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                startEmailListActivity();
                Log.e("LOG_TAG", e.toString());
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // JSONObject.get throws JSONException when the key is absent, so an error
                    // reply without access_token goes to the setup screen.
                    String accessToken = jsonObject.get("access_token").toString();
                    AppDataUtils.storeAccessToken(EmailInboxActivity.this, "Bearer " + accessToken, "gmail" + userName);
                    // gmailTokenRefreshed is already true here, so if this second request fails,
                    // it goes straight to the setup screen.
                    getGmailMessageList(title);
                } catch (JSONException e) {
                    startEmailListActivity();
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Each call adds a scroll listener that asks for the next page once, when the end of the list
     * is reached; the answer adds the next listener while more pages follow.
     */
    public void getNextPageData() {
        inboxRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls are checked, so upward movement never starts a page load.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mGmailLayoutManager.getChildCount();
                    totalItemCount = mGmailLayoutManager.getItemCount();
                    pastVisiblesItems = mGmailLayoutManager.findFirstVisibleItemPosition();

                    // Example: 8 rows visible, first visible position 42, 50 items loaded; 8 + 42
                    // = 50 reaches the total and triggers the load.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                        // The listener removes itself before loading, so further scroll events
                        // during the request cannot start a second request for the same page.
                        recyclerView.removeOnScrollListener(this);
                        bottomProgressBar.setVisibility(View.VISIBLE);
                        getNextPageGmailMessageList();
                    }
                }

            }
        });
    }

    /**
     * Fetches one more batch from the Outlook service, appends it to both mail lists and refreshes
     * the existing adapter; every outcome hides the dialog.
     */
    private void getNexMailInboxList() {
        ApiService outlookService = RetrofitClientInstance.getOutlookRetrofitInstance().create(ApiService.class);
        Call<GetAllMailResponse> call = outlookService.getOutlookMessageList("application/json", AppDataUtils.getAccessToken(this, "gmail" + title));
        call.enqueue(new Callback<GetAllMailResponse>() {
            @Override
            public void onResponse(Call<GetAllMailResponse> call, Response<GetAllMailResponse> response) {

                if (response.isSuccessful()) {
                    mailResults.addAll(response.body().getGetAllMailResults());
                    getAllMailResults.addAll(response.body().getGetAllMailResults());
                    emailInboxAdapter.notifyDataSetChanged();
                    hideProgressDialog();
                } else {
                    hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<GetAllMailResponse> call, Throwable t) {
                hideProgressDialog();
            }
        });
    }

    /**
     * Sends the stored pageToken, so it must follow a response that set it; new threads are
     * appended to the lists already bound to the adapter.
     */
    public void getNextPageGmailMessageList() {
        ApiService gmailService = RetrofitClientInstance.getGoogleRetrofitInstance().create(ApiService.class);
        Call<GmailResults> call = gmailService.getNextGoogleGmailMessageList("50", pageToken, "application/json", AppDataUtils.getAccessToken(this, "gmail" + title));
        call.enqueue(new Callback<GmailResults>() {
            @Override
            public void onResponse(Call<GmailResults> call, Response<GmailResults> response) {
                if (response.isSuccessful()) {
                    gmailResults.addAll(response.body().getThreads());
                    getAllGmailResults.addAll(response.body().getThreads());
                    gmailMessageAdapter.notifyDataSetChanged();
                    bottomProgressBar.setVisibility(View.GONE);
                    // The token is replaced before the check, so the next scroll load asks for the
                    // page after this one.
                    pageToken = response.body().getNextPageToken();
                    if ((pageToken != null) && response.body().getThreads().size() == 50) {
                        getNextPageData();
                    }
                } else {
                    // No listener is re-armed after a failed page, so scrolling loads nothing more
                    // on this screen.
                    bottomProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<GmailResults> call, Throwable t) {
                bottomProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The message id comes from getAllMailResults at the clicked position, while the sender name
     * comes from the item the adapter passes; a null sender gives an empty name.
     */
    @Override
    public void onClick(int position, String name, boolean unread, GetAllMailResults filterInboxMails) {
        GetAllMailResults selectedInbox = getAllMailResults.get(position);
        Intent intent = new Intent(this, AttachmentActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("messageID", selectedInbox.getId());
        if (filterInboxMails.getFrom() != null)
            intent.putExtra("name", filterInboxMails.getFrom().getEmailAddress().getName());
        else
            intent.putExtra("name", "");
        startActivity(intent);
    }

    /**
     * The message id is taken from the adapter's argument, and the name extra is always empty for
     * Gmail.
     */
    @Override
    public void onGmailClick(int position, String messageID) {
        GmailObject gmailObject = getAllGmailResults.get(position);
        Intent intent = new Intent(this, GmailAttachmentActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("messageID", messageID);
        intent.putExtra("name", "");
        startActivity(intent);
    }

    /*
     * Filter list view items
     * */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Each change passes the full mailResults copy and the current text to the adapter, so the
        // filter is applied to the whole list and not to the previous result.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                emailInboxAdapter.setData(mailResults, s);
            } catch (Exception e) {
            }
        }
    };

}
