/*
 * Shows eight fixed mail providers and routes the tapped one. icloud, Yahoo, aol and Other open
 * the account form; google opens LoadMailUrlActivity with "gmail"; outlook, office and hotmail
 * open it with "outlook". The list finishes after each choice. It also closes on resume when the
 * static success flag was set elsewhere.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.EmailList;
import com.ralrolor.mobileprint.view.adapter.EmailListAdapter;

import java.util.ArrayList;

public class AddEmailListActivity extends BaseActivity implements EmailListAdapter.ClickListener {

    private EmailListAdapter emailListAdapter;
    private ArrayList<EmailList> emailLists = new ArrayList<>();
    /**
     * Static, so it is shared with every instance; it is cleared on create and when onResume acts
     * on it.
     */
    public static boolean getAddEmailSuccess;

    private RecyclerView mEmailListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_email_list);
        setHomeButtonEnabled(true);
        // Every list closes at its choice, so a success left by the form of an earlier list is
        // not this one's to close on.
        getAddEmailSuccess = false;

        mEmailListView = (RecyclerView) findViewById(R.id.recyclerEmail);
        prepareData();

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (getAddEmailSuccess){
            // Cleared before finishing so the next list does not close on the same success.
            getAddEmailSuccess=false;
            finish();
        }
    }

    /**
     * Clears first, so a second call does not duplicate rows. The labels must match the exact,
     * case-sensitive strings tested in onClick; renaming one changes its routing.
     */
    public void prepareData(){

        emailLists.clear();
        EmailList list_country = new EmailList("icloud",R.drawable.icloud_logo);
        emailLists.add(list_country);
        list_country = new EmailList("google",R.drawable.google_logo);
        emailLists.add(list_country);
        list_country = new EmailList("Yahoo",R.drawable.yahoo_logo);
        emailLists.add(list_country);
        list_country = new EmailList("aol",R.drawable.aol_logo);
        emailLists.add(list_country);

        list_country = new EmailList("outlook",R.drawable.outlook_logo);
        emailLists.add(list_country);

        list_country = new EmailList("office",R.drawable.office_logo);
        emailLists.add(list_country);

        list_country = new EmailList("hotmail",R.drawable.hotmail_logo);
        emailLists.add(list_country);

        list_country = new EmailList("Other",R.drawable.ic_mail);
        emailLists.add(list_country);

        emailListAdapter = new EmailListAdapter(this,emailLists,this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mEmailListView.setLayoutManager(mLayoutManager);
        mEmailListView.setItemAnimator(new DefaultItemAnimator());
        mEmailListView.setFocusable(false);
        mEmailListView.setAdapter(emailListAdapter);
        emailListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(int position, String email) {

        // Any label not caught here or by the google branch falls to the last branch, which
        // currently covers outlook, office and hotmail.
        if (email.equals("Yahoo") || email.equals("icloud") || email.equals("aol")|| email.equals("Other")){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),  EmailAccountsActivity.class);
            // Passes 1 as the new-account extra and -1 as the edit-account extra.
            intent.putExtra("ACTION_EMAIL_NEWACCOUNT",1);
            intent.putExtra("ACTION_EMAIL_EDITACCOUNT",-1);
            startActivity(intent);
        }else if (email.equals("google")){

            startActivity(LoadMailUrlActivity.getLaunchIntent(AddEmailListActivity.this,"gmail"));
        }else {
            startActivity(LoadMailUrlActivity.getLaunchIntent(AddEmailListActivity.this,"outlook"));
        }
        // Runs after every branch, so this list never stays under the screen it opened.
        finish();
    }
}
