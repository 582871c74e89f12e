/*
 * Lists the user's saved email accounts and lets them open, edit, add or remove one. It only works
 * once the SeedManager key store is ready. onResume checks this on every return and, if it is not
 * ready, starts a credential storage activity with request code 9. onActivityResult closes the
 * screen if that step fails. Once the store is ready, fillEmails brings each account's crypto and
 * key store settings up to date, saves the list if any of them changed, and binds it to
 * EmailListAdapter. Rows feed the context menu through selectedAccountIndex, which a long press
 * sets before the menu opens.
 */
package com.ralrolor.eprint.ppl.client.activities.email;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccountList;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;

import java.util.ArrayList;

public class EmailDashboard  extends ActivityBase{
	
	private ListView mEmailAccountsList;
	private LinearLayout mEmailAccountContainer;
	private TextView mAddEmail;
	/**
	 * Position of the last long-pressed row. onContextItemSelected reads it because the menu is
	 * registered per row view and does not carry the position itself.
	 */
	private int selectedAccountIndex;

	public EmailDashboard() {
		super(R.layout.email_dashboard, true);
	
	}
	
	protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
		// 9 is the request code of the credential storage activity started in onResume
		if(requestCode == 9) {
			SeedManager keyHandle = SeedManager.getInstance();
			// Both a cancelled result and a store that is still not ready close the screen. On
			// success, the next onResume finds the store ready and fills the list.
			if(resultCode != RESULT_OK || !keyHandle.isKeyStoreReady() ) {
				finish();
			} 
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEmailAccountsList = (ListView) findViewById(R.id.email_dashboard_email_list);
		mEmailAccountContainer = (LinearLayout) findViewById(R.id.email_dashboard_emailaccounts_container); 
		mAddEmail = (TextView) findViewById(R.id.email_dashboard_add_new);
		
		// Opens the account editor in "new" mode: ACTION_EMAIL_NEWACCOUNT is 1 and the edit index
		// is -1. editEmail sends the reverse pair.
		mAddEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		    	intent.setClass(getApplicationContext(), EmailAccounts.class);
		    	intent.putExtra("ACTION_EMAIL_NEWACCOUNT", 1);
		    	intent.putExtra("ACTION_EMAIL_EDITACCOUNT", -1);

	    		startActivity(intent);				
			}
		});
		
		ApplicationData appData = ApplicationData.getInstance();
		// Accounts are loaded once per creation. onResume then refreshes the list from this loaded
		// data each time the screen returns.
		appData.loadEmailAccounts();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		SeedManager keyHandle = SeedManager.getInstance();
		// While the key store is not ready the list is never filled, so accounts are not shown
		// before credential storage succeeds.
		if(!keyHandle.isKeyStoreReady()) {		
			cleanUpKeyStore();
			
			String action;
			// The credential storage action string depends on the running package name. The
			// request code 9 must match the check in onActivityResult.
			if(getPackageName().equals("com.ralrolor.com.hpeprintservice.good")) {
	    		action = "com.ralrolor.eprint.ppl.client.action.CREDENTIAL_STORAGE_GOOD";
	    	} else {
	    		action = "com.ralrolor.eprint.ppl.client.action.CREDENTIAL_STORAGE";
	    	}
			Intent intent = new Intent(action);
			startActivityForResult(intent, 9);
			
		} else {
			ApplicationData.getInstance().fillEmailAccountList();
			fillEmails();
		}
	}
	
	protected void fillEmails() {
		Log.d(Constants.LOG_TAG, "EmailDashboard:fillEmails ");
		ApplicationData appData = ApplicationData.getInstance();
		if (appData != null) {
			EmailAccountList emailAccountList = appData.getEmailAccountList();
			
			
			SeedManager keyHandle = SeedManager.getInstance();
			ArrayList<EmailAccount> list = emailAccountList.getEmailAccountList();
			
			boolean isEmailAccountListChanged = false;
			// setCrypto and setKeyStore each report whether they changed the account. If two
			// accounts change, both are updated, but the list is persisted only once, after the
			// loop.
			if(keyHandle.isKeyStoreReady() && list.size() > 0) {
				for(EmailAccount emailAccount : list) {
					if(emailAccount.setCrypto() ) {
						isEmailAccountListChanged = true;
					}
					
					if(emailAccount.setKeyStore()) {
						isEmailAccountListChanged = true;
					}
				}
			}
			
			if(isEmailAccountListChanged){
				appData.persist(ApplicationData.PersistenceType.EMAIL_CONFLIST);
			}
			
			// With no accounts the whole container is hidden instead of showing an empty list. A
			// fresh adapter is built on each call, so removals and edits show up.
			if (emailAccountList != null && emailAccountList.size() > 0) {
				EmailListAdapter adapter = new EmailListAdapter(emailAccountList);
				mEmailAccountsList.setAdapter(adapter);
				mEmailAccountContainer.setVisibility(LinearLayout.VISIBLE);
			} else {
				mEmailAccountContainer.setVisibility(LinearLayout.GONE);
			}
		} else {
			Log.e(Constants.LOG_TAG, "EmailDashboard:onResume appData is null");
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		String[] menuItems = getResources().getStringArray(R.array.email_accounts_ctx_menu);
		// Each menu item's id equals its position in the string array. onContextItemSelected
		// relies on this: 0 opens, 1 edits, 2 removes.
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(0, i, i, menuItems[i]);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public void openEmailIntent(int accountIndex) {
		
		final int index = accountIndex;
		// The account is looked up right away, so accountIndex must be a valid position in the
		// current account list.
		final EmailAccount acc = ApplicationData.getInstance().getEmailAccountList().get(index);
		
		Runnable openIntent = new Runnable() {
			@Override
			public void run() {
			
				// The print source is set to EMAILAPP just before the Email activity starts, which
				// gets only the account index.
				ApplicationData.getInstance().getApplicationSettings().setPrintSource("EMAILAPP");		
				Intent intent = new Intent();
		    	intent.setClass(getApplicationContext(), Email.class);
		    	intent.putExtra("emailAccount_index", index);
	    		startActivity(intent);	
			}
		};
		
		// When the stored password is empty, the user is asked for one first. OK stores it on the
		// account, persists the list and then opens the inbox. Cancel leaves everything unchanged
		// and opens nothing.
		if(acc.getPassword().equals("") ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.email_password_dialog_title));
			builder.setMessage(getString(R.string.email_password_dialog_message)+" "+acc.getEmail() + "\n\n" + getString(R.string.email_password_security));

			LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View passwordEntryView = factory.inflate(R.layout.emailaccounts_password_dialog, null);
			builder.setView(passwordEntryView); 

			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable pw = ((EditText) passwordEntryView.findViewById(R.id.EmailAccountsDialogPassword)).getText();
					acc.setPassword(pw.toString());
					// save it
					ApplicationData appData = ApplicationData.getInstance();
					
					appData.persist(ApplicationData.PersistenceType.EMAIL_CONFLIST);
					
					openIntent.run();
				}
			});

			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
			});

			builder.show();
				
		} else {
			openIntent.run();
		}
		
		
		
		
	}
	
	private void editEmail(final int accountIndex) {
		Intent intent = new Intent();
    	intent.setClass(getApplicationContext(), EmailAccounts.class);
    	intent.putExtra("ACTION_EMAIL_NEWACCOUNT", -1);
    	intent.putExtra("ACTION_EMAIL_EDITACCOUNT", accountIndex);
		
    	startActivity(intent);		
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		final int itemId = item.getItemId();
	    final ApplicationData appData = ApplicationData.getInstance();
	    // The index is copied to a final local so the removal callback below deletes the account
	    // chosen now, even if a later long press changes selectedAccountIndex.
	    final int infoPosition = selectedAccountIndex;

	    
		switch (itemId) {
		case 0:	
			openEmailIntent(selectedAccountIndex);
			break;
		case 1:	     
			editEmail(selectedAccountIndex);
	    	
			break;	    	

		case 2: {	
    		EmailAccount account = appData.getEmailAccountList().get(infoPosition);
    		// Accounts flagged as Android accounts only get an explanatory message. Other accounts
    		// are removed, persisted and redisplayed only after the user confirms.
    		if(account != null && account.isAndroidAccount()){
    			new UserMessage(UserMessage.MessageCode.REMOVE_DEFAULTEMAIL, this);	    	    	
    		} else {
    			new UserMessage(UserMessage.MessageCode.ACCOUNT_REMOVE, this){
        			@Override
        			public void onClickOK() {
        				appData.getEmailAccountList().remove(infoPosition);
        				appData.persist(ApplicationData.PersistenceType.EMAIL_CONFLIST);
        		
        				fillEmails();
        			}
        		};			
        		
    		}
    		
    	}

		}
		return super.onContextItemSelected(item);
	}
	
	public class EmailListAdapter extends BaseAdapter{
	    private LayoutInflater mInflater;
	    private EmailAccountList mEmailAccountList;
	    
	    public EmailListAdapter(EmailAccountList emailAccountList) {
	       	this.mEmailAccountList = emailAccountList;
          	mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	    	return mEmailAccountList.size();
	    }

	    @Override
	    public Object getItem(int position) {
	    	if(mEmailAccountList.size() > 0) {
	    		return mEmailAccountList.get(position);
	    	}else {
	    		return null;
	    	}
	    }

	    @Override
	    public long getItemId(int position) {
	      // Row ids are just positions, matching the index the click handlers pass to
	      // openEmailIntent.
	      return ( position);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	    	// A recycled view without a ViewHolder tag is inflated again, so the holder cast below
	    	// never sees a missing tag.
	    	if (convertView == null || ((ViewHolder) convertView.getTag()) == null) {
	    		convertView = mInflater.inflate(R.layout.filebrowser_listelement, null);
		        holder = new ViewHolder();
		        holder.name = (TextView) convertView.findViewById(R.id.filebrowser_element_filename);
		        holder.path = (TextView) convertView.findViewById(R.id.filebrowser_element_filepath);
		        holder.image = (ImageView) convertView.findViewById(R.id.filebrowser_editimage);
		        holder.size = (TextView) convertView.findViewById(R.id.filebrowser_element_filesize);
		        holder.checkBox = (CheckBox) convertView.findViewById(R.id.filebrowser_element_checkbox);
		        holder.selected = (TextView) convertView.findViewById(R.id.filebrowser_element_selected);
		       
		        // The row reuses a file-browser layout, so the size, checkbox and selection fields
		        // are hidden and only name, address and icon are shown.
		        holder.size.setVisibility(LinearLayout.GONE);
		        holder.checkBox.setVisibility(LinearLayout.GONE);
		        holder.selected.setVisibility(LinearLayout.GONE);
		   
		        convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	    	

	    	EmailAccount emailAccount = mEmailAccountList.get(position);
	    	if (emailAccount != null) {
	    		holder.name.setText(emailAccount.getAccountName());
	    		holder.path.setText(emailAccount.getEmail());
	    		holder.image.setImageResource(R.drawable.files_ico_email);
	        } else {
	        	Log.e(Constants.LOG_TAG , "Fbook.Album_adapter::getView ");
	        }
	    	convertView.setClickable(true);
			// Listeners are set again on every bind so that a recycled row acts on its current
			// position, not the one it was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {			
	            public void onClick(View v) {
	            	openEmailIntent(position);
	            }
	          });   
			convertView.setOnLongClickListener(new  View.OnLongClickListener() {
		        public boolean onLongClick(View v) {
		        	selectedAccountIndex = position;
		        	registerForContextMenu(v);
		        	// Returning false leaves the long press unconsumed, so the context menu just
		        	// registered on this view can open with selectedAccountIndex already set.
		        	return false;
		        }
			});    	
	        
	        return convertView;
	    }
	 
	    /**
	     * Caches the row's child views in the view tag, so binding a recycled row skips the
	     * findViewById lookups.
	     */
	    private class ViewHolder {
	        public TextView name;
	        public TextView path;
	        public ImageView image;
	        public TextView size;
	        public CheckBox checkBox;
	        public TextView selected;
	    }
	}
}
