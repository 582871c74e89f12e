/*
 * Lets the user add a new email account or edit a stored one on two screens of a ViewFlipper: a
 * quick screen with address, account name and password, and an advanced screen that adds server,
 * port, protocol and security. onCreate loads the stored account list once and wires the
 * listeners. It then restores the saved screen and account, opens the quick screen with a blank
 * account, or opens the advanced screen with the account at the index given in the intent. The
 * quick Next button validates the input and looks up server settings by the address; on a match it
 * saves at once, and otherwise it moves to the advanced screen with the typed values. The advanced
 * Save button validates every field, copies the values that differ into the current account, and
 * saves only when something differed. Saving runs on a new thread through AsynchPersister, which
 * writes the list, raises a static success flag in AddEmailListActivity and finishes the activity
 * whether or not the write succeeded.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrolor.eprint.ppl.client.data.knownserver.KnownServer;
import com.ralrolor.eprint.ppl.client.data.knownserver.KnownServerList;
import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccount;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;

/**
*
* This is the activity class for email server configuration 
* allowing the user input its mail account and password
* 
*/

public class EmailAccountsActivity extends BaseActivity{
	
    /**
     * Indexes of the two ViewFlipper children; after setScreen runs, currentScreen holds one of
     * these two values.
     */
    private static final int SCREEN_ADD_EMAILPASSWORD = 0;
    private static final int SCREEN_ADVANCEDSETTINGS = 1;
    
    /**
     * These are not flipper indexes: setScreen maps both to SCREEN_ADVANCEDSETTINGS, so
     * setScreen(4) shows child 1 and stores 1 in currentScreen.
     */
    private static final int SCREEN_ADVANCEDSETTINGS_ADD = 4;
    private static final int SCREEN_ADVANCEDSETTINGS_EDIT = 5;
    
    /**
     * Holds child 0 (quick add) and child 1 (advanced settings); setScreen is the only code that
     * switches the shown child.
     */
    private ViewFlipper flipper;
    /**
     * Chooses which set of fields hasChanged compares, and is saved across recreation under
     * "currentScreen".
     */
    private int currentScreen;
    /**
     * Read through getCurrentEmailAccount, which creates a blank account when this is null, so
     * setting it to null means the next use starts over with a fresh account.
     */
    private EmailAccount currentEmailAccount = null;
    
    /**
     * Quick-screen fields; hasChanged reads them only while currentScreen is 0, and
     * userHasWrittenData reads only these.
     */
    private EditText emailAccountsEmailAddress;
    private EditText emailAccountsAccountName;
    private EditText emailAccountsPassword;
    
    /**
     * Advanced-screen fields; fillConfigurations fills all of them, and the two spinners'
     * positions are stored directly as the account's protocol and security numbers.
     */
    private EditText emailAccountsAdvancedAccountName;
    private EditText emailAccountsAdvancedEmailAddress;
    private EditText emailAccountsAdvancedPassword;
    private EditText emailAccountsAdvancedServer;
    private EditText emailAccountsAdvancedPort;
    private Spinner emailAccountsAdvancedProtocol;
    private Spinner emailAccountsAdvancedSecurity;
    
    /**
     * Saves only the screen index and the current account's name, and onCreate later looks that
     * name up in the reloaded list, so the account object itself is not carried over. Because
     * getCurrentEmailAccount never returns null, this stores the name of a blank account when none
     * was set, and the restore code skips the lookup when that name is null.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("currentScreen", currentScreen);
		outState.putString("currentEmail",getCurrentEmailAccount().getAccountName());
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.emailaccounts);
            setHomeButtonEnabled(true);

            // Loaded once. Every listener below checks duplicates against this same instance,
            // updates it, and passes it to persist. Before the first account nothing is stored,
            // and the list starts empty.
            EmailAccountList storedList = new PersistenceManager(getApplicationContext()).retrieveData(EmailAccountList.class);
            EmailAccountList emailAccountlist = storedList != null ? storedList : new EmailAccountList();

            //------Screen 0
            flipper = (ViewFlipper)findViewById(R.id.emailsettings_flipper);
            emailAccountsAccountName = (EditText)findViewById(R.id.EmailAccountsAccountName);
            emailAccountsEmailAddress = (EditText)findViewById(R.id.EmailAccountsEmailAddress);
            emailAccountsPassword = (EditText)findViewById(R.id.EmailAccountsPassword);

            
            //------Screen 1
            emailAccountsAdvancedAccountName = (EditText)findViewById(R.id.EmailAccountsAdvancedAccountName);
            emailAccountsAdvancedEmailAddress = (EditText)findViewById(R.id.EmailAccountsAdvancedEmailAddress);
            emailAccountsAdvancedPassword = (EditText)findViewById(R.id.EmailAccountsAdvancedPassword);
            emailAccountsAdvancedServer = (EditText)findViewById(R.id.EmailAccountsAdvancedServer);
            emailAccountsAdvancedPort = (EditText)findViewById(R.id.EmailAccountsAdvancedPort);
            emailAccountsAdvancedProtocol = (Spinner)findViewById(R.id.EmailAccountsAdvancedProtocol);
            emailAccountsAdvancedSecurity = (Spinner)findViewById(R.id.EmailAccountsAdvancedSecurity);
            
            //fill spinners with enums
            ArrayAdapter adapter1 = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, EmailAccount.getProtocolTypes());
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The selected spinner position is stored as the account's protocol number, so the
            // order of getProtocolTypes has to match the numbers kept in stored accounts.
            emailAccountsAdvancedProtocol.setAdapter(adapter1);
            
            ArrayAdapter adapter2 = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, EmailAccount.getSecurityTypes());
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Same position-as-number rule for security; Save refuses position 0, and the security
            // listener ignores it.
            emailAccountsAdvancedSecurity.setAdapter(adapter2);
            
            
            // This restore runs before the extras block at the end of onCreate, which sets the
            // current account, the fields and the screen only on a fresh creation.
            if(savedInstanceState != null)
            {
                    // This runs before any field is filled. Restoring screen 1 animates, because
                    // the flipper starts on child 0 and 0 < 1 picks the slide-in-from-right pair.
                    setScreen(savedInstanceState.getInt("currentScreen"));
                    
                    if(savedInstanceState.getString("currentEmail") != null)
                    {
                        // The account is looked up by name in the freshly loaded list and replaces
                        // the current account; if the lookup gives null, the getter later creates
                        // a blank one.
                        setCurrentEmailAccount(emailAccountlist.getByAccountName(savedInstanceState.getString("currentEmail")));
                    }
            }
            else
            {
                // Cleared so that the first getCurrentEmailAccount call on a fresh creation
                // creates a new blank account.
                setCurrentEmailAccount(null);
            }
            
            
            //Activates the alias account adding on email focus change
            emailAccountsEmailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    String accountName=  emailAccountsAccountName.getText().toString().trim();
                    String email=  emailAccountsEmailAddress.getText().toString().trim();
                    // This fires on both gaining and losing focus because hasFocus is not checked.
                    // It writes the name from Util.getAccountName only when the trimmed name field
                    // is empty and the trimmed address is not, so a name the user typed is never
                    // overwritten.
                    if(accountName.length()==0 && email.length()> 0)
                        emailAccountsAccountName.setText(Util.getAccountName(email));
                }
            });

            //Activates the alias account adding on the 2nd screen too
            emailAccountsAdvancedEmailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {             
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    String accountName=  emailAccountsAdvancedAccountName.getText().toString().trim();
                    String email=  emailAccountsAdvancedEmailAddress.getText().toString().trim();
                    // Same rule as on the quick screen: only an empty advanced name field gets the
                    // derived name.
                    if(accountName.length()==0 && email.length()> 0)
                        emailAccountsAdvancedAccountName.setText(Util.getAccountName(email));
                }
            });
            
            //--------------------------------btn_next
            TextView save = (TextView)findViewById(R.id.EmailAccountsNextButton);
            save.setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View v)
                    {
                            // Validate data
                        //full validation come on 2nd layout
                            String password = emailAccountsPassword.getText().toString().trim();
                            String accountName = emailAccountsAccountName.getText().toString().trim();
                            String email = emailAccountsEmailAddress.getText().toString().trim();

                            // The checks run in a fixed order and stop at the first failure:
                            // address format, non-empty name, address already stored, name already
                            // stored, then password. Field errors move focus to that field, while
                            // the two duplicate cases show a dialog instead.
                            if(!Util.isValidEmail(email))
                            {
                                    emailAccountsEmailAddress.setError(getString(R.string.email_error));
                                    emailAccountsEmailAddress.requestFocus();
                                    return;
                            }

                            if(accountName.length()<=0)
                            {
                                    emailAccountsAccountName.setError(getString(R.string.account_name_error));
                                    emailAccountsAccountName.requestFocus();
                                    return;
                            }


                            // Duplicates are checked against the list loaded in onCreate, the same
                            // instance that update and persist later receive.
                            if(emailAccountlist.getByEmail(email) != null)
                            {
                                    showMessage(getString(R.string.app_name), getString(R.string.email_alreadyexists));
                                    return;
                            }

                            if(emailAccountlist.getByAccountName(accountName) != null)
                            {
                                    showMessage(getString(R.string.app_name), getString(R.string.account_alreadyexists));
                                    return;
                            }


                            // The password only has to be non-empty after trimming, so one made
                            // only of spaces is rejected, and leading or trailing spaces are
                            // dropped before it is stored.
                            if(password.isEmpty())
                            {
                                    emailAccountsPassword.setError(getString(R.string.password_error));
                                    emailAccountsPassword.requestFocus();
                                    return;
                            }
                            
                            //----------show wait message
                            showProgressDialog(getString(R.string.wait));
                            
                            //fill the values on the already existing account
                            getCurrentEmailAccount().setEmail(email);
                            // The values are written onto the current account, which for a new
                            // account is the blank one from getCurrentEmailAccount; that same
                            // object later gets its server settings either here or on the advanced
                            // screen.
                            getCurrentEmailAccount().setPassword(password);
                            getCurrentEmailAccount().setAccountName(accountName);
                            
                            //Configure account based on known server properties
                            if(fillConfigurationsFromKnownServers(getCurrentEmailAccount()))
                            {
                                // On a known-server match the account is complete: it is updated
                                // in the list and persisted, and the persister thread finishes the
                                // activity, so the advanced screen never appears. The progress
                                // dialog is shown and hidden within this single click.
                                hideProgressDialog();
                                    emailAccountlist.update(getCurrentEmailAccount());
                                    persist(emailAccountlist);
                                    return;
                            }

                            //Else, asks the advanced configuration information from the user
                            hideProgressDialog();
                            // With no known server, the advanced screen opens, and
                            // fillConfigurations copies the typed name, address and password into
                            // its fields, plus whatever server values the account already holds.
                            setScreen(SCREEN_ADVANCEDSETTINGS_ADD);
                            emailAccountsAdvancedAccountName.requestFocus();
                            fillConfigurations(getCurrentEmailAccount());                          
                    }
            });
            
            emailAccountsAdvancedProtocol.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    //set the correct port for safe connections           
                    Log.d(Constants.LOG_TAG, "EmailAccounts ::protocol::position: " +position+"  id: " + id );
                    
                    // Passes the new protocol together with the current security and port text;
                    // setSuggestedPort rewrites the port only when that text is empty or one of
                    // its default values, so a custom port survives.
                    setSuggestedPort(position,emailAccountsAdvancedSecurity.getSelectedItemPosition(),emailAccountsAdvancedPort.getText().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    
                }
            });
            
            
            emailAccountsAdvancedProtocol.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    //Open the spinner as soon as it gains focus
                    Spinner view = (Spinner)v;
                    // On gaining focus this hides the soft keyboard and opens the dropdown through
                    // performClick; losing focus does nothing.
                    if(hasFocus)
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        view.performClick();
                    }
                    
                }
            });                 
            
            
            emailAccountsAdvancedSecurity.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    Log.d(Constants.LOG_TAG, "EmailAccounts ::security::position: " +position+"  id: " + id );
                    if (position!=0){//position==0  -> "none" is selected, we do not change the port
                        // The protocol comes from the other spinner's current position, so a
                        // change of security recomputes the port for the protocol already chosen.
                        setSuggestedPort(emailAccountsAdvancedProtocol.getSelectedItemPosition(),position,emailAccountsAdvancedPort.getText().toString());
                        }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    Log.d(Constants.LOG_TAG, "EmailAccounts::onNothingSelected");
                }
            });
            
            emailAccountsAdvancedSecurity.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    //Open the spinner as soon as it gains focus
                    Spinner view = (Spinner)v;
                    // Same behaviour as the protocol spinner: the keyboard is hidden and the
                    // dropdown opens on focus gain only.
                    if(hasFocus)
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        view.performClick();
                    }
                    
                }
            });
            
            // On a fresh creation, setScreen in the extras block below requests focus again, so this focus is replaced.
            emailAccountsAdvancedEmailAddress.requestFocus();
            //Validates and saves the advanced settings
            TextView emailAccountsAdvancedSaveButton = (TextView)findViewById(R.id.EmailAccountsAdvancedSaveButton);
            // Validation stops at the first failing field, in this order: name, name clash,
            // address, address clash, password, server, port, then security.
            emailAccountsAdvancedSaveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Validate data
                    String accountName = emailAccountsAdvancedAccountName.getText().toString().trim();
                    if(accountName.length()<=0)
                    {
                        emailAccountsAdvancedAccountName.setError(getString(R.string.account_adv_name_error));
                        emailAccountsAdvancedAccountName.requestFocus();
                        return;
                    }


                    // equalsIgnoreCase exempts the account's own name, so a case-only rename such
                    // as "Work" to "work" skips the duplicate lookup. The change check further
                    // down uses equals, so that rename still counts as a change and gets saved.
                    if(getCurrentEmailAccount().getAccountName().equalsIgnoreCase(accountName) == false && emailAccountlist.getByAccountName(accountName) != null)
                    {
                        emailAccountsAdvancedAccountName.setError(getString(R.string.account_alreadyexists));
                        emailAccountsAdvancedAccountName.requestFocus();
                        return;
                    }

                    String email = emailAccountsAdvancedEmailAddress.getText().toString().trim();
                    if(!Util.isValidEmail(email))
                    {
                        emailAccountsAdvancedEmailAddress.setError(getString(R.string.authentication_invalid_email));
                        emailAccountsAdvancedEmailAddress.requestFocus();
                        return;
                    }

                    // Same exemption for the address: keeping the account's own address, in any
                    // letter case, skips the lookup in the list.
                    if(getCurrentEmailAccount().getEmail().equalsIgnoreCase(email) == false && emailAccountlist.getByEmail(email) != null)
                    {
                        emailAccountsAdvancedEmailAddress.setError(getString(R.string.email_alreadyexists));
                        emailAccountsAdvancedEmailAddress.requestFocus();
                        return;
                    }

                    String password = emailAccountsAdvancedPassword.getText().toString().trim();
                    // Like the quick screen, the trimmed password only has to be non-empty.
                    if(password.length()<=0)
                    {
                        emailAccountsAdvancedPassword.setError(getString(R.string.password_error));
                        emailAccountsAdvancedPassword.requestFocus();
                        return;
                    }


                    // Unlike the other fields, the server text is not trimmed, so a value made
                    // only of spaces passes this check and is stored with its spaces.
                    String server = emailAccountsAdvancedServer.getText().toString();
                    if(server.length()<=0)
                    {
                        emailAccountsAdvancedServer.setError(getString(R.string.server_invalid));
                        emailAccountsAdvancedServer.requestFocus();
                        return;
                    }

                    int port;
                    try
                    {
                        // Any text that Integer.parseInt accepts passes, with no range check, so
                        // "0" or "-1" are stored as they are; empty or non-numeric text shows the
                        // port error.
                        port = Integer.parseInt(emailAccountsAdvancedPort.getText().toString().trim());
                    }
                    catch (NumberFormatException e)
                    {
                        emailAccountsAdvancedPort.setError(getString(R.string.port_invalid));
                        emailAccountsAdvancedPort.requestFocus();
                        return;
                    }

                    int security = emailAccountsAdvancedSecurity.getSelectedItemPosition();                
                    // Security position 0 stops the save with no message and no field error.
                    if(security == 0)
                    {
                       return;
                    }                    

                    //Save data
                    int protocol = emailAccountsAdvancedProtocol.getSelectedItemPosition();
                    // Each value is compared case-sensitively with the stored one and copied only
                    // if it differs, and hasChanged records whether any differed. The equals calls
                    // here need the account's name, email, password and server to be non-null.
                    boolean hasChanged = false;
                    if(getCurrentEmailAccount().getAccountName().equals(accountName) == false)
                    {
                        getCurrentEmailAccount().setAccountName(accountName);
                        hasChanged = true;
                    }

                    if(getCurrentEmailAccount().getEmail().equals(email) == false)
                    {
                        getCurrentEmailAccount().setEmail(email);
                        hasChanged = true;
                    }

                    if(getCurrentEmailAccount().getPassword().equals(password) == false)
                    {
                        getCurrentEmailAccount().setPassword(password);
                        hasChanged = true;
                    }

                    if(getCurrentEmailAccount().getServer().equals(server) == false)
                    {
                        getCurrentEmailAccount().setServer(server);
                        hasChanged = true;
                    }

                    if(getCurrentEmailAccount().getPort() != port)
                    {
                        getCurrentEmailAccount().setPort(port);
                        hasChanged = true;
                    }

                    if(getCurrentEmailAccount().getProtocol() != protocol)
                    {
                        getCurrentEmailAccount().setProtocol(protocol);
                        hasChanged = true;
                    }

                    if(getCurrentEmailAccount().getSecurity() != security)
                    {
                        getCurrentEmailAccount().setSecurity(security );
                        hasChanged = true;
                    }
                    
                    // Only a change is persisted, and the persister thread then finishes the
                    // activity. With no change, the success flag is raised and the activity
                    // finishes at once without any write.
                    if(hasChanged)
                    {
                        emailAccountlist.update(getCurrentEmailAccount());
                        persist(emailAccountlist);
                    }
                    else
                   {
                        AddEmailListActivity.getAddEmailSuccess=true;
                        finish();
                   }
                    
                    // This runs after both branches: persist only starts a thread and finish only
                    // requests the close, so this line always executes.
                    getCurrentEmailAccount().setSettingsChanged(hasChanged);
                }
            });

            //Get if it is a new account
            Bundle extras = getIntent().getExtras();
            // The extras are used only on a fresh creation. A positive ACTION_EMAIL_NEWACCOUNT
            // opens the quick screen; anything else edits the stored account at the index in
            // ACTION_EMAIL_EDITACCOUNT. Bundle.getInt returns 0 for a missing key, so an intent
            // with neither value edits index 0.
            if(savedInstanceState != null)
            {
                // State was restored above; the restored screen and account are kept.
            }
            else if(extras.getInt("ACTION_EMAIL_NEWACCOUNT") > 0)
            {
                setCurrentEmailAccount(null);
                // Passing null fills every field, on both screens, from a default account, which
                // replaces anything the layout held.
                fillConfigurations(null);
                setScreen(SCREEN_ADD_EMAILPASSWORD);            
            }
            else
            {
                EmailAccount emailAccount = emailAccountlist.get(extras.getInt("ACTION_EMAIL_EDITACCOUNT"));
                // A null result is only logged. The current account then becomes a blank one on
                // first use, and fillConfigurations shows the defaults, so the advanced screen
                // opens with empty values.
                if(emailAccount == null)
                    Log.e(Constants.LOG_TAG, "EmailAccounts:: getEmailAccount error");

                setCurrentEmailAccount(emailAccount);
                fillConfigurations(emailAccount);
                setScreen(SCREEN_ADVANCEDSETTINGS);
            }
    }

    /**
     * Returns at once, and the list is written on a new thread named ePrintPersister that finishes
     * the activity when done. The synchronized keyword here covers only starting the thread, not
     * the write itself.
     */
    public synchronized void persist(EmailAccountList emailAccountlist)
    {
        Runnable persisterTask = new AsynchPersister(emailAccountlist);
        Thread thread = new Thread(persisterTask, "ePrintPersister");
        thread.start();
    }

    
    /**
     * applies the ralrolor port scheme - default port depending on
     * protocol and security
     * we check only if default port is already set
     * this is to avoid removing custom user defined port
     * 
     * @param protocol
     * @param security
     * @param defaultPort
     */
    private void setSuggestedPort(int protocol,int security,String defaultPort){
        // Null counts as empty. The port is rewritten only when the trimmed text is empty or
        // exactly one of 143, 110, 993 or 995; any other number is treated as the user's own
        // choice and kept.
        if(defaultPort==null)
            defaultPort="";
        else
          defaultPort = defaultPort.trim();
        if(defaultPort.equals("") || defaultPort.equals("143")|| defaultPort.equals("110")|| defaultPort.equals("993")|| defaultPort.equals("995")){
            // Example: protocol 0 with security 1 or 2 gives "993", and protocol 1 gives "995".
            // Any other protocol leaves the text unchanged, and security 0 or an unknown value
            // only logs.
            switch (security) {
            case 0:
                //setSecurity none should notbe available
                Log.d(Constants.LOG_TAG, "EmailAccounts.setSuggestedPort: None is no longer an option!");
                break;
            case 1:
                //SSL
                if (protocol==0)
                    emailAccountsAdvancedPort.setText("993");
                if (protocol==1)
                    emailAccountsAdvancedPort.setText("995");                   
                break;
            case 2:
                //TLS - same as SSL in our case
                if (protocol==0)
                    emailAccountsAdvancedPort.setText("993");
                if (protocol==1)
                    emailAccountsAdvancedPort.setText("995");                   
                break;

            default:
                Log.e(Constants.LOG_TAG, "EmailAccounts.setSuggestedPort: Something very wrong happened!");
                break;
            }
            
            
        }
    }
    
    /**
     * On screen 0 a field counts as changed only when its trimmed text is non-empty, the stored
     * value is non-null and the two differ, so clearing a field is not a change. On the advanced
     * screen any difference counts, including an emptied field, except for the port, where
     * unparsable text becomes 0 and port 0 never counts. Protocol and security compare spinner
     * positions with the stored numbers.
     */
    private boolean hasChanged()
    {
        Log.d(Constants.LOG_TAG, "EmailAccounts::hasChanged currentScreen:" + currentScreen);
        EmailAccount emailAccount = getCurrentEmailAccount();
        if(currentScreen == SCREEN_ADD_EMAILPASSWORD)
        {           
            String string = emailAccountsAccountName.getText().toString().trim();
            String current = emailAccount.getAccountName();
            // Example: a stored name "Home" with field text "Home " trims to "Home", so no change;
            // an empty field is skipped even though it differs from "Home".
            if(current != null && string.length() > 0 && string.compareTo(current) != 0)
                return true;

            string = emailAccountsEmailAddress.getText().toString().trim();
            current = emailAccount.getEmail();
            if(current != null && string.length() > 0 && string.compareTo(current) != 0)
                return true;
            
            string = emailAccountsPassword.getText().toString().trim();
            current = emailAccount.getPassword();
            if(current != null && string.length() > 0 && string.compareTo(current) != 0)
                return true;
        }
        else
        {

            String string = emailAccountsAdvancedEmailAddress.getText().toString().trim();
            String current = emailAccount.getEmail();
            if(current != null && string.compareTo(current) != 0)
                return true;

            string = emailAccountsAdvancedAccountName.getText().toString().trim();
            current = emailAccount.getAccountName();
            if(current != null && string.compareTo(current) != 0)
                return true;

            string = emailAccountsAdvancedPassword.getText().toString().trim();
            current = emailAccount.getPassword();
            if(current != null && string.compareTo(current) != 0)
                return true;

            string = emailAccountsAdvancedServer.getText().toString().trim();
            current = emailAccount.getServer();
            if(current != null && string.compareTo(current) != 0)
                return true;

            if(emailAccountsAdvancedProtocol.getSelectedItemPosition() != emailAccount.getProtocol())
                return true;

            int port;
            try
            {
                string = emailAccountsAdvancedPort.getText().toString().trim();
                port = Integer.parseInt(string);
            }
            catch (NumberFormatException e)
            {
                Log.e(Constants.LOG_TAG, "EmailAccounts::hasChanged " + e.getMessage());
                port = 0;
            }
            // Example: port text "abc" becomes 0 and is skipped, while "995" against a stored 993
            // returns true.
            if(port != 0 && port != emailAccount.getPort())
                return true;

            if(emailAccountsAdvancedSecurity.getSelectedItemPosition() != emailAccount.getSecurity())
                return true;
        }

        Log.d(Constants.LOG_TAG, "EmailAccounts::hasChanged no changes");
        return false;
    }

    //When back is pressed, finish if nothing has been changed
    private void onBack()
    {
        // Finishes only when hasChanged reports no edits; otherwise it returns without any prompt.
        if(hasChanged() == false)
        {
                finish();
        }
    }   

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
            // Every key, back included, is still passed to super.onKeyDown afterwards, so onBack
            // runs in addition to the default key handling, not instead of it.
            switch(keyCode)
            {
                    case KeyEvent.KEYCODE_BACK:
                    {
                            onBack();
                    }
            }

            return super.onKeyDown(keyCode, event);
    }
    
    private boolean userHasWrittenData()
    {
        // This checks raw, untrimmed lengths of the three quick-screen fields, so a field holding
        // only spaces counts as written.
        if(emailAccountsAccountName.getText().length() != 0
        || emailAccountsEmailAddress.getText().length() != 0
        || emailAccountsPassword.getText().length() != 0)
            return true;

        return false;
    }

    //Fill the fields from the given account
    private void fillConfigurations(EmailAccount emailAccount)
    {
        // A null account is replaced by a default built from empty strings and the numbers 993, 0
        // and 1, so every field is still set.
        if(emailAccount == null)
            emailAccount = new EmailAccount("", "", "",  993, 0, 1 , "");

        emailAccountsAccountName.setText(emailAccount.getAccountName());
        emailAccountsEmailAddress.setText(emailAccount.getEmail());
        emailAccountsPassword.setText(emailAccount.getPassword());
        
        emailAccountsAdvancedAccountName.setText(emailAccount.getAccountName());
        emailAccountsAdvancedEmailAddress.setText(emailAccount.getEmail());
        emailAccountsAdvancedPassword.setText(emailAccount.getPassword());
        emailAccountsAdvancedServer.setText(emailAccount.getServer());
        // Port 0 is shown as an empty field rather than "0"; hasChanged treats empty or 0 port
        // text as unchanged, so leaving it empty does not count as an edit.
        if(emailAccount.getPort() != 0)
            emailAccountsAdvancedPort.setText(Integer.toString(emailAccount.getPort()));
        else
            emailAccountsAdvancedPort.setText("");
        // Stored numbers are used as spinner positions; setSelection may fire the spinners'
        // listeners, which then run setSuggestedPort on the port text set just above.
        emailAccountsAdvancedProtocol.setSelection(emailAccount.getProtocol());
        emailAccountsAdvancedSecurity.setSelection(emailAccount.getSecurity());

        // If is android account, disable email address and server settings
        if(emailAccount.isAndroidAccount() == true)
        {
                // For an Android account only the name and password stay editable; the address and
                // all server settings are locked.
                emailAccountsAdvancedEmailAddress.setFocusable(false);
                emailAccountsAdvancedEmailAddress.setEnabled(false);
                
                emailAccountsAdvancedAccountName.setFocusable(true);
                emailAccountsAdvancedAccountName.setEnabled(true);
             
                emailAccountsAdvancedPassword.setFocusable(true);
                emailAccountsAdvancedPassword.setEnabled(true);

                emailAccountsAdvancedServer.setFocusable(false);
                emailAccountsAdvancedServer.setEnabled(false);

                emailAccountsAdvancedPort.setFocusable(false);
                emailAccountsAdvancedPort.setEnabled(false);

                emailAccountsAdvancedProtocol.setFocusable(false);
                emailAccountsAdvancedProtocol.setEnabled(false);

                emailAccountsAdvancedSecurity.setFocusable(false);
                emailAccountsAdvancedSecurity.setEnabled(false);
       }
       //Else set all fields as editable
       else
       {
               emailAccountsAdvancedEmailAddress.setFocusable(true);
               emailAccountsAdvancedEmailAddress.setEnabled(true);
               
               emailAccountsAdvancedAccountName.setFocusable(true);
               emailAccountsAdvancedAccountName.setEnabled(true);

               emailAccountsAdvancedPassword.setFocusable(true);
               emailAccountsAdvancedPassword.setEnabled(true);

               emailAccountsAdvancedServer.setFocusable(true);
               emailAccountsAdvancedServer.setEnabled(true);

               emailAccountsAdvancedPort.setFocusable(true);
               emailAccountsAdvancedPort.setEnabled(true);

               emailAccountsAdvancedProtocol.setFocusable(true);
               emailAccountsAdvancedProtocol.setEnabled(true);

               emailAccountsAdvancedSecurity.setFocusable(true);
               emailAccountsAdvancedSecurity.setEnabled(true);

               // setFocusable(false) also turns off focus in touch mode, so touch-mode focus is
               // restored here for fields that an earlier Android account locked.
               emailAccountsAdvancedAccountName.setFocusableInTouchMode(true);
               emailAccountsAdvancedEmailAddress.setFocusableInTouchMode(true);
               emailAccountsAdvancedPassword.setFocusableInTouchMode(true);
               emailAccountsAdvancedServer.setFocusableInTouchMode(true);
               emailAccountsAdvancedPort.setFocusableInTouchMode(true);
               emailAccountsAdvancedSecurity.setFocusableInTouchMode(true);
               emailAccountsAdvancedProtocol.setFocusableInTouchMode(true);
       }
    }

    private boolean fillConfigurationsFromKnownServers(EmailAccount emailAccount)
    {
            // The lookup key is the account's email format, so the address must already be set. On
            // a match, server, port, protocol and security are all overwritten, whatever the
            // account held before.
            KnownServer knownServer = KnownServerList.getKnownServer(emailAccount.getEmailFormat());

            if(knownServer != null)
            {
                    emailAccount.setPort(knownServer.getPort());
                    emailAccount.setProtocol(knownServer.getProtocol());
                    emailAccount.setSecurity(knownServer.getSecurity());
                    emailAccount.setServer(knownServer.getServer());
                    return true;
            }

            return false;
    }

    /**
     * Never returns null: a missing account is created on first call and kept, so callers can
     * chain setters on it, and even onSaveInstanceState creates one.
     */
    private EmailAccount getCurrentEmailAccount()
    {
        if(currentEmailAccount == null)
            currentEmailAccount = new EmailAccount();

        return currentEmailAccount;
    }
    
    private void setCurrentEmailAccount(EmailAccount currentEmailAccount)
    {
        this.currentEmailAccount = currentEmailAccount;
    }

    
    
    private void setScreen(int screen)
    {
        setScreen(screen, true);
    }

    private void setScreen(int screen, boolean useAnimation)
    {
        // Both alias constants map to child 1, so they decide nothing beyond showing the advanced
        // screen.
        if(screen == SCREEN_ADVANCEDSETTINGS_ADD || screen == SCREEN_ADVANCEDSETTINGS_EDIT)
            screen = SCREEN_ADVANCEDSETTINGS;
        
        if(screen == SCREEN_ADD_EMAILPASSWORD)
        {
            Log.d(Constants.LOG_TAG, "EmailAccounts::emailsettings_accountname.requestFocus();");
            emailAccountsEmailAddress.requestFocus();
        }
        else if(screen == SCREEN_ADVANCEDSETTINGS)
        {
            emailAccountsAdvancedEmailAddress.requestFocus();
            Log.d(Constants.LOG_TAG, "EmailAccounts::ed_accountname.requestFocus();");
        }

        if(useAnimation)
        {
            // The direction comes from comparing the shown child with the target. Going from 0 to
            // 1 slides in from the right and out to the left; any other move, including one to the
            // same screen, uses the opposite pair, all with the argument 250.
            if(flipper.getDisplayedChild() < screen)
            {
                flipper.setInAnimation(Animations.inFromRightAnimation(250));
                flipper.setOutAnimation(Animations.outToLeftAnimation(250));
            }
            else
            {
                flipper.setInAnimation(Animations.inFromLeftAnimation(250));
                flipper.setOutAnimation(Animations.outToRightAnimation(250));
            }
        }

        // currentScreen is set before the flipper switches, so hasChanged and onSaveInstanceState
        // see only the mapped value 0 or 1.
        currentScreen = screen;
        flipper.setDisplayedChild(screen);
    }
    
    /**
     * Keeps a reference to the list, not a copy, so changes made to it on the UI thread before the
     * write runs are included in that write.
     */
    private class AsynchPersister implements Runnable
    {
        EmailAccountList emailAccountlist;

        public AsynchPersister(EmailAccountList emailAccountlist)
        {
                this.emailAccountlist = emailAccountlist;
        }

        @Override
        public synchronized void run()
        {
                try
                {
                        // A failed write is only logged and leaves the success flag unchanged, but
                        // the finally block still finishes the activity, so the user leaves this
                        // screen either way.
                        new PersistenceManager(getApplicationContext()).persistData(EmailAccountList.class, emailAccountlist);
                        AddEmailListActivity.getAddEmailSuccess=true;
                }
                catch (Exception e)
                {
                        Log.e(Constants.LOG_TAG, "ApplicationData::AsynchPersister " + e.getMessage());
                }finally{
                    finish();
                }
        }
    }
    
}
