package com.ralrolor.eprint.ppl.client.activities.email;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.ApplicationData.PersistenceType;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.data.knownserver.KnownServer;
import com.ralrolor.eprint.ppl.client.data.knownserver.KnownServerList;
import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.UserMessage.MessageCode;
import com.ralrolor.eprint.ppl.client.util.UserMessage.MessageCodePriorityLevel;
import com.ralrolor.eprint.ppl.client.util.Util;

/**
 * The Class EmailAccounts.
 */
public class EmailAccounts extends ActivityBase {
  
  /** The Constant SCREEN_ADD_EMAILPASSWORD. */
  private static final int SCREEN_ADD_EMAILPASSWORD = 0;
  
  /** The Constant SCREEN_ADVANCEDSETTINGS. */
  private static final int SCREEN_ADVANCEDSETTINGS = 1;
  
  /** The Constant SCREEN_ADVANCEDSETTINGS_ADD. */
  private static final int SCREEN_ADVANCEDSETTINGS_ADD = 4;
  
  /** The Constant SCREEN_ADVANCEDSETTINGS_EDIT. */
  private static final int SCREEN_ADVANCEDSETTINGS_EDIT = 5;
  
  /** The current email account. */
  private EmailAccount currentEmailAccount = null;
  
  /** The flipper. */
  private ViewFlipper flipper;
  
  /** The current screen. */
  private int currentScreen;
  
  /** The emailaccounts password. */
  private EditText emailAccountsPassword; 
  
  /** The emailaccounts account name. */
  private EditText emailAccountsAccountName;
  
  /** The emailaccounts email address. */
  private EditText emailAccountsEmailAddress;
  
  /** The emailaccounts advanced password. */
  private EditText emailAccountsAdvancedPassword;
  
  /** The emailaccounts advanced account name. */
  private EditText emailAccountsAdvancedAccountName;
  
  /** The emailaccounts advanced email address. */
  private EditText emailAccountsAdvancedEmailAddress;
  
  /** The emailaccounts advanced server. */
  private EditText emailAccountsAdvancedServer;
  
  /** The emailaccounts advanced port. */
  private EditText emailAccountsAdvancedPort;
  
  /** The emailaccounts advanced protocol. */
  private Spinner emailAccountsAdvancedProtocol;
  
  /** The emailaccounts advanced security. */
  private Spinner emailAccountsAdvancedSecurity;
  
  
  /**
   * Instantiates a new email accounts.
   */
  public EmailAccounts() {
    super(R.layout.emailaccounts, true);
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("currentScreen", currentScreen);
    // getCurrentEmailAccount never returns null and creates a blank account on demand, so this may
    // save that blank account's name. On restore the account is looked up again by this name.
    outState.putString("currentEmail", getCurrentEmailAccount().getAccountName());
  }
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// stop if the activity is already finishing
	if (isFinishing()) {
	  return;
	}
    final ApplicationData appData = ApplicationData.getInstance();

    flipper = (ViewFlipper) findViewById (R.id.emailsettings_flipper);
    // add emailpassword
    emailAccountsAccountName = (EditText)findViewById(R.id.EmailAccountsAccountName);
    emailAccountsEmailAddress = (EditText) findViewById(R.id.EmailAccountsEmailAddress);
    emailAccountsPassword = (EditText) findViewById(R.id.EmailAccountsPassword);
    // advanced settings
    emailAccountsAdvancedAccountName = (EditText)findViewById(R.id.EmailAccountsAdvancedAccountName);
    emailAccountsAdvancedEmailAddress = (EditText)findViewById(R.id.EmailAccountsAdvancedEmailAddress);
    emailAccountsAdvancedPassword = (EditText)findViewById(R.id.EmailAccountsAdvancedPassword);
    emailAccountsAdvancedServer = (EditText)findViewById(R.id.EmailAccountsAdvancedServer);
    emailAccountsAdvancedPort = (EditText)findViewById(R.id.EmailAccountsAdvancedPort);
    emailAccountsAdvancedProtocol = (Spinner)findViewById(R.id.EmailAccountsAdvancedProtocol);
    emailAccountsAdvancedSecurity = (Spinner)findViewById(R.id.EmailAccountsAdvancedSecurity);
    // The context is set before EmailAccount supplies the spinner entries below.
    EmailAccount.setGeneralContext(getApplicationContext());
  
    // fill spinners
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, EmailAccount.getProtocolTypes());
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	emailAccountsAdvancedProtocol.setAdapter(adapter);
	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, EmailAccount.getSecurityTypes());
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	emailAccountsAdvancedSecurity.setAdapter(adapter);
    
	if (savedInstanceState != null) {
    	int screen = savedInstanceState.getInt("currentScreen");
    	setScreen(screen);
    	String currentEmail = savedInstanceState.getString("currentEmail");
    	// If no account with the saved name exists, the lookup may yield null.
    	// getCurrentEmailAccount then creates a blank account on its next call.
    	if (!(currentEmail == null)) {
    		setCurrentEmailAccount(appData.getEmailAccountList().getByAccountName(currentEmail));
    	}
    } else {
    	setCurrentEmailAccount(null);
    }
    // handler to fill accounts fields
    emailAccountsEmailAddress.setOnFocusChangeListener(new OnFocusChangeListener() {
		public void onFocusChange(View view, boolean hasFocus) {
			String accountnamestr = emailAccountsAccountName.getText().toString().trim();
			String emailstr = emailAccountsEmailAddress.getText().toString().trim();
			
			//focus has changed, derive account name from the email and fill the empty account name field
			if ((accountnamestr != null) && (accountnamestr.length() == 0)&& (emailstr != null) && (emailstr.length()> 0)) {
				emailAccountsAccountName.setText(Util.getAccountName(emailstr));
			}
		}
    });
    emailAccountsAdvancedEmailAddress.setOnFocusChangeListener(new OnFocusChangeListener() {
		public void onFocusChange(View view, boolean hasFocus) {
			String accountnamestr = emailAccountsAdvancedAccountName.getText().toString().trim();
			String emailstr = emailAccountsAdvancedEmailAddress.getText().toString().trim();
				
			//focus has changed, get account name and fill text filed in advanced settings screen
			if ((accountnamestr != null) && (accountnamestr.length() == 0)&& (emailstr != null) && (emailstr.length()> 0)) {
				emailAccountsAdvancedAccountName.setText(Util.getAccountName(emailstr));
			}
		}
    });
   
    
    ((TextView)findViewById(R.id.EmailAccountsNextButton)).setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
    	String passwordstr = emailAccountsPassword.getText().toString();
        String accountnamestr = emailAccountsAccountName.getText().toString().trim();
        String emailstr = emailAccountsEmailAddress.getText().toString().trim();  
        if (!Util.isValidEmail(emailstr)) {
        	new UserMessage(MessageCode.EMAIL_INVALID, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsEmailAddress.requestFocus();
        			super.onClickOK();
        		}
        	};
        } else if (accountnamestr.length() <= 0) {
        	new UserMessage(MessageCode.ACCOUNTNAME_INVALID, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsAccountName.requestFocus();
        			super.onClickOK();
        		}
        	};
        } else if (appData.getEmailAccountList().getByEmail(emailstr) != null) {
        	new UserMessage(MessageCode.EMAIL_EXISTS, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsEmailAddress.requestFocus();
        			super.onClickOK();
        		}
        	};
        } else if (appData.getEmailAccountList().getByAccountName(accountnamestr) != null) {
        	new UserMessage(MessageCode.ACCOUNTNAME_EXISTS, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsAccountName.requestFocus();
        			super.onClickOK();
        		}
        	};
        } else {
        	// set email, password, account name and try to get advanced settings from known servers
        	getCurrentEmailAccount().setEmail(emailstr);
        	getCurrentEmailAccount().setPassword(passwordstr);
        	getCurrentEmailAccount().setAccountName(accountnamestr);
        	//try to get advanced settings from known servers
        	if (fillConfigurationsFromKnownServers(getCurrentEmailAccount()) == false) {
        		// The screen is switched before the fields are filled. The focus requested below
        		// therefore lands on the already visible advanced screen.
        		setScreen(SCREEN_ADVANCEDSETTINGS_ADD);
    			emailAccountsAdvancedAccountName.requestFocus();
        		fillConfigurations(getCurrentEmailAccount());
        	} else {
        		appData.getEmailAccountList().update(getCurrentEmailAccount());
	            appData.persist(PersistenceType.EMAIL_CONFLIST);
	            EmailAccounts.this.finish();
        	}
        }
      }
    });
    
    //handler for protocol Spinner
    emailAccountsAdvancedProtocol.setOnItemSelectedListener(new OnItemSelectedListener() {

    	// Programmatic selections (setSelection in fillConfigurations) can also land here.
    	// setSuggestedPort only overwrites an empty or standard port, so a custom stored port
    	// survives.
    	public void onItemSelected(AdapterView<?> parent, View label, int position, long id) {    		
        	Log.d(Constants.LOG_TAG,"EmailAccounts ::protocol::position: "+ position +"  id: " + id);
        	// set suggested port if possible
        	setSuggestedPort(position, emailAccountsAdvancedSecurity.getSelectedItemPosition(), emailAccountsAdvancedPort.getText().toString());
        }

        public void onNothingSelected(AdapterView<?> view) {
        }
      });
    
    //handler for protocol Spinner focus
    emailAccountsAdvancedProtocol.setOnFocusChangeListener(new OnFocusChangeListener() {

		public void onFocusChange(View view, boolean hasFocus) {
			Spinner spinner = (Spinner)view;
			if (hasFocus) {
				// The keyboard is hidden first so it does not cover the drop-down opened below.
				InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	
				// show drop down
				spinner.performClick();
			}
		}
    });
    
    //handler for security Spinner
    emailAccountsAdvancedSecurity.setOnItemSelectedListener(new OnItemSelectedListener() {

    	public void onItemSelected(AdapterView<?> parent, View label, int position, long id) {    		
    		Log.d(Constants.LOG_TAG,"EmailAccounts ::security::position: "+ position +"  id: " + id);
    		// Position 0 is the unsupported, unencrypted choice. It only warns here, and the
    		// dialog's OK moves the selection to position 1.
    		if (position == 0) { // UNSSUPORTED
    			new SecurityUserMessage(getString(R.string.select_secure_connection), EmailAccounts.this, MessageCodePriorityLevel.WARNING);
    		} else 	{
    			// set suggested port if possible
    			setSuggestedPort(emailAccountsAdvancedProtocol.getSelectedItemPosition(), position, emailAccountsAdvancedPort.getText().toString());
    		}
        }

        public void onNothingSelected(AdapterView<?> view) {
            Log.d(Constants.LOG_TAG,"EmailAccounts::onNothingSelected");
        }
      });
    
  //handler for security Spinner focus
    emailAccountsAdvancedSecurity.setOnFocusChangeListener(new OnFocusChangeListener() {

		public void onFocusChange(View view, boolean hasFocus) {
			Spinner spinner = (Spinner)view;
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	
				//show drop down
				spinner.performClick();
			}
		}
    });
    
    // set focus to email address in advanced settings
    emailAccountsAdvancedEmailAddress.requestFocus();

    // cliclListerner for SAVE Button
    ((TextView)findViewById (R.id.EmailAccountsAdvancedSaveButton)).setOnClickListener (new OnClickListener() {
      public void onClick(View view) {
        String accountname = null;
        String username = null;
        String password = null;
        String server = null;
        String portstr = null;
        int port;
        accountname = emailAccountsAdvancedAccountName.getText().toString().trim();
        if (accountname.length() <= 0) {
        	new UserMessage(MessageCode.ACCOUNTNAME_INVALID, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsAdvancedAccountName.requestFocus();
        			super.onClickOK();
            	}
        	};
        	return;
        } else if (!getCurrentEmailAccount().getAccountName().equalsIgnoreCase(accountname) && appData.getEmailAccountList().getByAccountName(accountname) != null) {
           	new UserMessage(MessageCode.ACCOUNTNAME_EXISTS, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsAdvancedAccountName.requestFocus();
        			super.onClickOK();
           		}
           	};
           	return;
        }
        username = emailAccountsAdvancedEmailAddress.getText().toString().trim();
        if (!Util.isValidEmail(username)) {
         	new UserMessage(MessageCode.EMAIL_INVALID, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
             		emailAccountsAdvancedEmailAddress.requestFocus();
             		super.onClickOK();
            	}
            };
           	return;
        } else if (!getCurrentEmailAccount().getEmail().equalsIgnoreCase(username) && appData.getEmailAccountList().getByEmail(username) != null) {
            new UserMessage(MessageCode.EMAIL_EXISTS, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsAdvancedEmailAddress.requestFocus();
        			super.onClickOK();
            	}
            };
           	return;
        }
        server = emailAccountsAdvancedServer.getText().toString();
        if (server.length() <= 0) {
    		new UserMessage(MessageCode.SERVER_INVALID, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
        			emailAccountsAdvancedServer.requestFocus();
        			super.onClickOK();
        		}
        	};
        	return;
        }
        try {
        	portstr = (emailAccountsAdvancedPort.getText().toString()).trim();
        	// Any integer is accepted here, including 0 or negative values. Only empty or
        	// non-numeric text such as "" or "abc" is rejected.
        	port = Integer.parseInt(portstr);
        } catch (NumberFormatException e) {
        	new UserMessage(MessageCode.PORT_INVALID, EmailAccounts.this) {
        		@Override
        		public void onClickOK() {
      		    		emailAccountsAdvancedPort.requestFocus();
      		            	super.onClickOK();
      		        	}
      		    	};
        	return;
        }
        int security =  emailAccountsAdvancedSecurity.getSelectedItemPosition(); 
        // Position 0 is the unencrypted option, and saving is refused until a secure one is
        // chosen.
        if (security == 0) { // check if security is UNSECURE!
        	//show notification and exit function
			new SecurityUserMessage(getString(R.string.select_secure_connection), EmailAccounts.this, MessageCodePriorityLevel.WARNING);
        	return;
    	}
        int protocol = emailAccountsAdvancedProtocol.getSelectedItemPosition();
        
        // check if something has changed
        boolean changed = false;
        // Change detection uses exact, case-sensitive equality, so a name differing only in case
        // counts as changed and is stored.
        if (!getCurrentEmailAccount().getAccountName().equals(accountname)) {
        	changed = true;
        	getCurrentEmailAccount().setAccountName(accountname);
        }
        if (!getCurrentEmailAccount().getEmail().equals(username)) {
        	changed = true;
        	getCurrentEmailAccount().setEmail(username);
        }
        password = emailAccountsAdvancedPassword.getText().toString();
        if (!getCurrentEmailAccount().getPassword().equals(password)) {
        	changed = true;
        	getCurrentEmailAccount().setPassword(password);
        }
        if (!getCurrentEmailAccount().getServer().equals(server)) {
        	changed = true;
        	getCurrentEmailAccount().setServer(server);
        }
        if (getCurrentEmailAccount().getPort() != port) {
        	changed = true;
        	getCurrentEmailAccount().setPort(port);
        }
        if (getCurrentEmailAccount().getProtocol() != protocol) {
        	changed = true;
        	getCurrentEmailAccount().setProtocol(protocol);
        }

        // check security last (to know if settings have changed)
        if (getCurrentEmailAccount().getSecurity() != security) {
        	changed = true;
        	getCurrentEmailAccount().setSecurity(security);
        }
        
        // if changed, save the account before finishing
        if (changed) {
        	appData.getEmailAccountList().update(getCurrentEmailAccount());
		    appData.persist(PersistenceType.EMAIL_CONFLIST);
		    EmailAccounts.this.finish();
        } else {
        	finish();
        }
        // update changes in emailaccount object
        getCurrentEmailAccount().setSettingsChanged(changed);
      }
    });
		
    // This runs after the saved-state restore above; only on a fresh creation does it set the
    // current account, the fields and the screen from the intent extras. The extras bundle must be
    // present.
    Bundle b = getIntent().getExtras();
    int actionAdd = b.getInt("ACTION_EMAIL_NEWACCOUNT");
    if (savedInstanceState != null) {
      // State was restored above; the restored screen and account are kept.
    } else if (actionAdd > 0) {
      // add account
      setCurrentEmailAccount(null);
      fillConfigurations(null);
      setScreen(SCREEN_ADD_EMAILPASSWORD);
    } else {
      // edit account
      int pos = (b.getInt("ACTION_EMAIL_EDITACCOUNT"));
      EmailAccount emailAccount = appData.getEmailAccountList().get(pos);
      // A missing account is only logged. fillConfigurations then shows defaults, and a blank
      // account is created on demand, so saving would add a new entry.
      if (emailAccount == null) {
    	  Log.e(Constants.LOG_TAG,"EmailAccounts:: getEmailAccount error");
      }
      setCurrentEmailAccount(emailAccount);
      fillConfigurations(emailAccount);
      setScreen(SCREEN_ADVANCEDSETTINGS);
    }
  }

  /**
   * Sets the suggested port according to protocol and security.
   * Only changes the port if the current one is empty or a standard port.
   * 
   * @param protocolPos The protocol position.
   * @param securityPos the security position.
   * @param currentPort The current port string.
   */
  private void setSuggestedPort(int protocolPos, int securityPos, String currentPort) {
	  String port = null;
	  if (currentPort == null) {
		  port = new String("");
	  } else {  
		  port = new String (currentPort);
		  port = port.trim();
	  }
	  // check if current port is or standard number or empty. If not exit.
	  boolean setport = false;
	  // The port is only replaced when it is empty or one of the standard IMAP/POP3 ports. For
	  // example, " 993 " trims to "993" and may be replaced, while "2525" is kept.
	  if (port.equals("")) { // empty
		  setport = true;
	  } else if ((port.equals("143")) || (port.equals("110")) || (port.equals("993")) || (port.equals("995"))) {
		  setport = true;
	  }
	  if (setport == true) {
		  // Both secure choices give the same ports. For example, protocol 1 with security 2 gives
		  // "995", and protocol 0 with security 1 gives "993".
		  switch (securityPos) { 
		  	// Position 0 never sets a port, so 143 and 110 are recognised as standard but never
		  	// suggested.
		  	case 0: // NONE
		  		Log.d(Constants.LOG_TAG,"EmailAccounts.setSuggestedPort: None is no longer an option!");
		  		break;
		  	case 1: // SSL
		  	case 2: // TLS
		  		// A protocol position other than 0 or 1 leaves the port field as it is.
		  		if (protocolPos == 0) { //IMAP4
		  			emailAccountsAdvancedPort.setText("993");
		  		}
		  		if (protocolPos == 1) { //POP3
		  			emailAccountsAdvancedPort.setText("995");
		  		}
		  		break;
		  	default:
		  		// something wrong happened.
		  		Log.e(Constants.LOG_TAG,"EmailAccounts.setSuggestedPort: Something very wrong happened!");
		  		break;
		  }
	  }
  }

  /**
   * Checks for changes.
   * 
   * @return true, if there are changes
   */
  private boolean hasChanged() {
	Log.d(Constants.LOG_TAG,"EmailAccounts::hasChanged currentScreen:" + currentScreen);  
	EmailAccount emailAccount = getCurrentEmailAccount();
    // On the first screen, a field counts as changed only when it is non-empty and differs from
    // the stored value. Clearing a field is therefore not a change.
    if (currentScreen == SCREEN_ADD_EMAILPASSWORD) {
		// check account name
    	String accountname = emailAccountsAccountName.getText().toString().trim();
      	String accountnameOld = emailAccount.getAccountName();
      	if ((accountnameOld != null) && (accountname.length() > 0) && (accountname.compareTo(accountnameOld) != 0)) {
      		return true;
      	}
		// check email address
      	String email = emailAccountsEmailAddress.getText().toString().trim();
      	String emailOld = emailAccount.getEmail();
      	if ((emailOld != null) && (email.length() > 0) && (email.compareTo(emailOld) != 0)) {
      		return true;
      	}
		// check if password has changed
      	String pass = emailAccountsPassword.getText().toString().trim();
      	String passOld = emailAccount.getPassword();
      	if ((passOld != null) && (pass.length() > 0) && (pass.compareTo(passOld) != 0)) {
      		return true;
      	}
    } else { // SCREEN_ADVANCEDSETTINGS_ADD or EDIT
    	// check in following order: email, accountname,
    	// password, server, protocol, port, security.
    	String email = emailAccountsAdvancedEmailAddress.getText().toString().trim();
      	String emailOld = emailAccount.getEmail();
      	// Unlike the first screen, an emptied field differs from a non-empty stored value here and
      	// counts as a change.
      	if ((emailOld != null) && (email.compareTo(emailOld) != 0)) {
      		return true;
      	}
    	// check accountname
    	String accountname = emailAccountsAdvancedAccountName.getText().toString().trim();
      	String accountnameOld = emailAccount.getAccountName();
      	if ((accountnameOld != null) && (accountname.compareTo(accountnameOld) != 0)) {
      		return true;
      	}
		// check if password has changed
      	String pass = emailAccountsAdvancedPassword.getText().toString().trim();
      	String passOld = emailAccount.getPassword();
      	if ((passOld != null) && (pass.compareTo(passOld) != 0)) {
      		return true;
      	}
		String servername = emailAccountsAdvancedServer.getText().toString().trim();
		String servernameOld = emailAccount.getServer();
		if ((servernameOld != null) && (servername.compareTo(servernameOld) != 0)) {
			return true;
		}
		// check protocol
		int prot = emailAccountsAdvancedProtocol.getSelectedItemPosition();
		int protOld = emailAccount.getProtocol();
		if (prot != protOld) {
			return true;
		}
		// check port
		String portstr = emailAccountsAdvancedPort.getText().toString().trim();
		int portOld = emailAccount.getPort();
		int port = 0;
		try {
	        	port = Integer.parseInt(portstr);
	    } catch (NumberFormatException e) {
	    	Log.e(Constants.LOG_TAG,"EmailAccounts::hasChanged " + e.getMessage());
	    }
	    // An unparseable or zero port leaves port at 0, which is treated as unchanged. For
	    // example, "abc" against a stored 993 is not reported.
	    if ((port != 0) && (port != portOld)) {
	    	return true;
	    }
		// check security
		int sec = emailAccountsAdvancedSecurity.getSelectedItemPosition();
		int secOld = emailAccount.getSecurity();
		if (sec != secOld) {
			return true;
		}
    }
    Log.d(Constants.LOG_TAG,"EmailAccounts::hasChanged no changes");
	return false;
  }

  /**
   * On back.
   */
  private void onBack() {
	  if (hasChanged() == true) {
		  new UserMessage(R.string.exit_email, EmailAccounts.this, MessageCodePriorityLevel.WARNING_CHOOSE) {
        		@Override
        		public void onClickOK() {
        			EmailAccounts.this.finish();
        		}
	        };
	  } else {
		  // There is no change for which user can be asked. 
		  finish();
	  }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
	  onBack();
	  return true;
    }
    // Other key events are passed on to the superclass.
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public void onClickHomeButton() {
	  // Only the first screen's three fields are checked here; text in the advanced fields alone
	  // does not trigger the confirmation.
	  if (userHasWrittenData()) {
		  new UserMessage(R.string.exit_email, EmailAccounts.this, MessageCodePriorityLevel.WARNING_CHOOSE) {
              @Override
              public void onClickOK() {
            	  EmailAccounts.super.onClickHomeButton();
              }
          };
	  }
	  else {
		  super.onClickHomeButton();
	  }
  }

  /**
   * User has written data.
   * 
   * @return true, if user wrote something
   */
  private boolean userHasWrittenData () {
	  // Any non-empty text counts, including whitespace, since the length is taken without
	  // trimming.
	  return emailAccountsAccountName.getText().length() != 0 ||
	  		emailAccountsEmailAddress.getText().length() != 0 ||
	  		emailAccountsPassword.getText().length() != 0;
  }
	
  /**
   * Fill configurations with default values or according
   * to account given as parameter. 
   * If account is null, default values are used.
   * 
   * @param account the account
   */
  private void fillConfigurations(EmailAccount account) {
  	// With no account, a default account is used so that every field below gets a non-null value.
  	if (account == null) {
     	// set default value for account
     	account = new EmailAccount("", "", "",
     		993, 0, 1, "");
  	}
  	//add account
  	emailAccountsAccountName.setText(account.getAccountName());
  	emailAccountsEmailAddress.setText(account.getEmail());
  	emailAccountsPassword.setText(account.getPassword());
  	//advanced account
  	emailAccountsAdvancedAccountName.setText(account.getAccountName());
  	emailAccountsAdvancedEmailAddress.setText(account.getEmail());
  	emailAccountsAdvancedPassword.setText(account.getPassword());
  	emailAccountsAdvancedServer.setText(account.getServer());
  	// A port of 0 is shown as an empty field, which setSuggestedPort treats as replaceable.
  	if (account.getPort() != 0) {
  		emailAccountsAdvancedPort.setText(Integer.toString(account.getPort()));
  	} else {
  		emailAccountsAdvancedPort.setText("");
  	}
  	emailAccountsAdvancedProtocol.setSelection(account.getProtocol());
  	emailAccountsAdvancedSecurity.setSelection(account.getSecurity());
  	// For accounts reported as Android accounts, only the account name and password stay editable.
  	if (account.isAndroidAccount()) {
  		//disallow changes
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
  	} else {
  		// allow changes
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
  		
  		// enable focus in touch mode
  		emailAccountsAdvancedAccountName.setFocusableInTouchMode(true);
  		emailAccountsAdvancedEmailAddress.setFocusableInTouchMode(true);
  		emailAccountsAdvancedPassword.setFocusableInTouchMode(true);
  		emailAccountsAdvancedServer.setFocusableInTouchMode(true);
  		emailAccountsAdvancedPort.setFocusableInTouchMode(true);
  		emailAccountsAdvancedSecurity.setFocusableInTouchMode(true);
  		emailAccountsAdvancedProtocol.setFocusableInTouchMode(true);
  	}
  }
   
  /**
   * Fill configurations according to known servers. 
   * If available, all the information is contained in the given account, but
   * account name, password and mail address.
   * 
   * @param account the account to fill
   * @return true, if available
   */
  private boolean fillConfigurationsFromKnownServers(EmailAccount account) {
  	// The known-server lookup is keyed by the account's email format. Only the server, port,
  	// protocol and security are overwritten; the name, email and password are kept.
  	KnownServer kServ = KnownServerList.getKnownServer(account.getEmailFormat());
  	if (kServ != null) {
    	account.setPort(kServ.getPort());
    	account.setProtocol(kServ.getProtocol());
    	account.setSecurity(kServ.getSecurity());
    	account.setServer(kServ.getServer());
    	return true;
  	} else {
  		return false;
  	}
  }
  
  /**
   * Gets the current email account.
   * 
   * @return the current email account
   */
  private EmailAccount getCurrentEmailAccount() {
  	// The account is created lazily, so callers never get null. The object is then kept as the
  	// current account.
  	if (currentEmailAccount == null) {
  		currentEmailAccount = new EmailAccount();
  	}
  	return currentEmailAccount;
  }

  /**
   * Sets the current email account.
   * 
   * @param currentEmailAccount the new current email account
   */
  private void setCurrentEmailAccount(EmailAccount currentEmailAccount) {
  	this.currentEmailAccount = currentEmailAccount;
  }
  
  /**
   * Sets the screen.
   * 
   * @param screen the new screen
   */
  private void setScreen(int screen) {
	  setScreen(screen, true);
  }
	
  /**
   * Sets the screen.
   * 
   * @param screen the screen
   * @param animate if true activates animations
   */
  private void setScreen(int screen, boolean animate) {
	  //check values SCREEN_ADVANCEDSETTINGS_ADD and SCREEN_ADVANCEDSETTINGS_EDIT
	  if (screen == SCREEN_ADVANCEDSETTINGS_ADD || screen == SCREEN_ADVANCEDSETTINGS_EDIT) {
		  screen = SCREEN_ADVANCEDSETTINGS;
	  }
	  // set focus
	  if (screen == SCREEN_ADD_EMAILPASSWORD){
		  Log.d(Constants.LOG_TAG,"EmailAccounts::emailsettings_accountname.requestFocus();");
		  emailAccountsEmailAddress.requestFocus();
	  } else if (screen == SCREEN_ADVANCEDSETTINGS) {
		  emailAccountsAdvancedEmailAddress.requestFocus();
		  Log.d(Constants.LOG_TAG,"EmailAccounts::ed_accountname.requestFocus();");
	  }
	  // Animations
	  if (animate == true) {
		  // The slide direction follows the index order: moving to a higher child slides in from
		  // the right, and any other move slides in from the left.
		  if (flipper.getDisplayedChild() < screen) {
			  flipper.setInAnimation(Animations.inFromRightAnimation(250));
			  flipper.setOutAnimation(Animations.outToLeftAnimation(250));
		  } else {
			  flipper.setInAnimation(Animations.inFromLeftAnimation(250));
			  flipper.setOutAnimation(Animations.outToRightAnimation(250));
		  }
	  }
	  // The mapped value is stored, so later checks compare against 0 or 1, never 4 or 5.
	  currentScreen = screen;;
	  flipper.setDisplayedChild(screen);
  }
  
  /**
   * Message shown when the unsecure option is selected. When the user
   * clicks ok, the security selection is set to the first secure option.
   */
  class SecurityUserMessage extends UserMessage {
	  	/**
  		 * Instantiates a new security user message.
  		 * 
  		 * @param msg the msg
  		 * @param activity the activity
  		 * @param level the level
  		 */
  		public SecurityUserMessage(String msg, ActivityBase activity, MessageCodePriorityLevel level)
  		{
  			super(msg, activity, level);
  		}
  		
  		@Override
  		public void onClickOK() {
  			// Position 1 is the first secure option (SSL in setSuggestedPort). Passing true
  			// animates the change, and the spinner's listener then suggests a port.
  			emailAccountsAdvancedSecurity.setSelection(1 , true);
  			emailAccountsAdvancedSecurity.requestFocus();
  			super.onClickOK();
  		}
	 }
  
}
