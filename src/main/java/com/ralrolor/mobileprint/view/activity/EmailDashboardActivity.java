/*
 * Shows the user's mail accounts in three lists and routes each tap to a print or inbox screen.
 * Outlook and Gmail logins from AppDataUtils fill two RecyclerViews. Stored accounts loaded
 * through PersistenceManager fill a ListView. On each resume the stored list is reloaded; only if
 * the SeedManager keystore is ready is the device Google account synced and each account's crypto
 * refreshed before binding, otherwise stored accounts are wiped and credential storage is
 * launched. Every change to the shared emailAccountlist is written back by persist() on a
 * background thread.
 */
package com.ralrolor.mobileprint.view.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccount;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;
import com.ralrolor.mobileprint.view.adapter.LoginEmailListAdapter;
import com.ralrolor.mobileprint.view.adapter.LoginGmailListAdapter;

import java.util.ArrayList;

public class EmailDashboardActivity extends BaseActivity implements LoginEmailListAdapter.ClickListener,
		LoginGmailListAdapter.GmailClickListener
{
	/**
	 * Shared account list, null until the first onResume calls loadEmailAccounts. The context
	 * menu, row clicks and the persister thread all read it, and positions in it are the indexes
	 * sent to other activities.
	 */
	private EmailAccountList emailAccountlist;
	/**
	 * Request code for EmailPrintActivity; its result is handled in onActivityResult.
	 */
	private static final int REQUEST_CODE_PRINT = 777;
	/**
	 * Set by a row's long press just before the context menu opens, so menu actions apply to the
	 * last long-pressed row.
	 */
	private int selectedAccountIndex;
	private ListView mEmailAccountsList;
	private RecyclerView recyclerEmailList;
	private LoginEmailListAdapter loginEmailListAdapter;
	private RecyclerView recyclerGmailList;
	private LoginGmailListAdapter loginGmailListAdapter;
	
	/**
	 * The accounts container is made visible once any list has content and is never hidden again
	 * here.
	 */
	private LinearLayout mEmailAccountContainer, mNewAddEmailLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_dashboard);
		mEmailAccountsList = (ListView) findViewById(R.id.email_dashboard_email_list);
		recyclerEmailList = (RecyclerView) findViewById(R.id.recyclerEmail);
		recyclerGmailList = (RecyclerView) findViewById(R.id.recyclerGmail);
		mEmailAccountContainer = (LinearLayout) findViewById(R.id.email_dashboard_emailaccounts_container);
		mNewAddEmailLayout = (LinearLayout) findViewById(R.id.new_add_email_layout);
		mNewAddEmailLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intentEmailAddActivity = new Intent();
				intentEmailAddActivity.setClass(EmailDashboardActivity.this.getApplicationContext(), AddEmailListActivity.class);
				startActivity(intentEmailAddActivity);
				// This activity finishes after launching the add screen, so coming back to the
				// dashboard builds a fresh instance that reloads every list.
				finish();
			}
		});
		setHomeButtonEnabled(true);
		// The Outlook list is rebuilt again in onResume, but the Gmail list only here.
		setEmailList();
		setGmailList();
	}
	private void setEmailList() {
		// When the Outlook login list is null or empty nothing is bound and the views keep their
		// layout visibility.
		if(AppDataUtils.getLoginEmail(this, "outlook")!=null && !AppDataUtils.getLoginEmail(this, "outlook").isEmpty()){
			loginEmailListAdapter = new LoginEmailListAdapter(this, AppDataUtils.getLoginEmail(this, "outlook"), this);
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
			recyclerEmailList.setLayoutManager(mLayoutManager);
			recyclerEmailList.setItemAnimator(new DefaultItemAnimator());
			recyclerEmailList.setFocusable(false);
			recyclerEmailList.setAdapter(loginEmailListAdapter);
			loginEmailListAdapter.notifyDataSetChanged();
			recyclerEmailList.setVisibility(View.VISIBLE);
			mEmailAccountContainer.setVisibility(View.VISIBLE);
		}
	}
	private void setGmailList() {
		if(AppDataUtils.getLoginEmail(this, "gmail")!=null && !AppDataUtils.getLoginEmail(this, "gmail").isEmpty()) {
			loginGmailListAdapter = new LoginGmailListAdapter(this, AppDataUtils.getLoginEmail(this, "gmail"), this);
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
			recyclerGmailList.setLayoutManager(mLayoutManager);
			recyclerGmailList.setItemAnimator(new DefaultItemAnimator());
			recyclerGmailList.setFocusable(false);
			recyclerGmailList.setAdapter(loginGmailListAdapter);
			loginGmailListAdapter.notifyDataSetChanged();
			recyclerGmailList.setVisibility(View.VISIBLE);
			mEmailAccountContainer.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Must run first: cleanUpKeyStore, fillEmailAccountList and fillEmails all work on
		// emailAccountlist, and fillEmails reads it without a null check.
		loadEmailAccounts();
		setEmailList();
		// Display the accounts list. The keystore must be unlocked...
		if (!(SeedManager.getInstance(this)).isKeyStoreReady())
		{
			// With the keystore locked, stored accounts are removed and saved before credential
			// storage starts. The package name picks which of two action strings is used, and
			// request code 0x09 is checked in onActivityResult.
			cleanUpKeyStore();
			String strIntent = getPackageName().equals("com.ralrolor.com.hpeprintservice.good")
					? "com.ralrolor.eprint.ppl.client.action.CREDENTIAL_STORAGE_GOOD"
					: "com.ralrolor.eprint.ppl.client.action.CREDENTIAL_STORAGE";
			Intent intentCredentialStorage = new Intent(strIntent);
			startActivityForResult(intentCredentialStorage, 0x09);
		}
		else
		{
			// The device account is synced before fillEmails builds the adapter, so it appears in
			// the list shown.
			fillEmailAccountList();
			fillEmails();
		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Credential storage activity
		if (requestCode == 0x09)
		{
			SeedManager seedManager = SeedManager.getInstance(this);
			// Closes the dashboard if the user cancelled or the keystore is still not ready. On
			// success nothing is done here, because onResume runs next and binds the lists.
			if (resultCode != RESULT_OK || !seedManager.isKeyStoreReady())
			{
				finish();
			}
		}
		else if (requestCode == REQUEST_CODE_PRINT)
		{
			// A successful print passes RESULT_OK back to this activity's caller. A cancel closes
			// the dashboard only when the key_home extra is true, and any other cancel leaves it
			// open.
			if (resultCode == RESULT_OK)
			{
				setResult(resultCode);
				finish();
			}
			else if (resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("key_home", false))
			{
				finish();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.unyfile_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.home)
		{
			// Only the home item closes the screen. The method returns true for every item, so no
			// selection reaches the superclass.
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}
	
	// ------------------------------------------------------------
	// Context menu
	// ------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Item ids are the array indexes 0, 1 and 2, which onContextItemSelected maps to open,
		// edit and delete. The array's order must therefore match those cases.
		String[] arrayMenuItem = getResources().getStringArray(R.array.email_accounts_ctx_menu);
		for (int i = 0; i < arrayMenuItem.length; i++)
		{
			menu.add(Menu.NONE, i, i, arrayMenuItem[i]);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int iCtxMenuID = item.getItemId();
		
		switch (iCtxMenuID)
		{
			case 0:// Open
				openEmailIntent(selectedAccountIndex);
				break;
			
			case 1:// Edit
				editEmail(selectedAccountIndex);
				break;
			
			case 2:// Delete
				// The index is copied into a final local so the delete confirmed later removes the
				// row chosen now, even if another long press changes selectedAccountIndex first.
				final int infoPosition = selectedAccountIndex;
				final EmailAccount account = emailAccountlist.get(infoPosition);
				
				// The device-synced Android account cannot be deleted here; only a message is
				// shown.
				if (account != null && account.isAndroidAccount())
				{
					// below statement just display a message box
					new UserMessage(UserMessage.MessageCode.REMOVE_DEFAULTEMAIL, EmailDashboardActivity.this);
				}
				else
				{
					new UserMessage(UserMessage.MessageCode.ACCOUNT_REMOVE, EmailDashboardActivity.this)
					{
						@Override
						public void onClickOK()
						{
							// After removal the positions of later rows shift by one. The adapter
							// is rebuilt by fillEmails so the clicks use the new positions.
							emailAccountlist.remove(infoPosition);
							persist();
							fillEmails();
						}
					};
				}
				
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	// ------------------------------------------------------------
	// End of Context menu
	// ------------------------------------------------------------
	
	private void openEmailIntent(final int accountIndex)
	{
		// The account object is resolved before the dialog opens, and the password typed into the
		// dialog is set on that object inside emailAccountlist, so persist() saves it.
		final EmailAccount acc = emailAccountlist.get(accountIndex);
		
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				Intent intentEmailPrintActivity = new Intent();
				intentEmailPrintActivity.setClass(EmailDashboardActivity.this.getApplicationContext(), EmailPrintActivity.class);
				// Only the list position is sent, not the account, so it must still match the
				// entry's place in the stored list.
				intentEmailPrintActivity.putExtra("emailAccount_index", accountIndex);
				startActivityForResult(intentEmailPrintActivity, REQUEST_CODE_PRINT);
			}
		};
		
		// ask password
		if (acc.getPassword().equals(""))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.email_password_dialog_title));
			alert.setMessage(getString(R.string.email_password_dialog_message) + " " + acc.getEmail() + "\n\n"
					+ getString(R.string.email_password_security));
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View passwordEntryView = inflater.inflate(R.layout.emailaccounts_password_dialog, null);
			alert.setView(passwordEntryView);
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					EditText editText = (EditText) passwordEntryView.findViewById(R.id.EmailAccountsDialogPassword);
					Editable value = editText.getText();
					acc.setPassword(value.toString());
					// persist() only starts a background save, so the print screen is opened
					// without waiting for that save to finish.
					persist();
					runnable.run();// open Emails list
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Nothing
				}
			});
			alert.show();
		}
		else
		{
			runnable.run();
		}
	}
	
	private void editEmail(int accountIndex)
	{
		Intent intentEmailAccountActivity = new Intent();
		intentEmailAccountActivity.setClass(this.getApplicationContext(), EmailAccountsActivity.class);
		// The new-account extra is set to -1 alongside the edit index.
		intentEmailAccountActivity.putExtra("ACTION_EMAIL_NEWACCOUNT", -1);
		intentEmailAccountActivity.putExtra("ACTION_EMAIL_EDITACCOUNT", accountIndex);
		
		startActivity(intentEmailAccountActivity);
	}
	
	// Adapter class for the list of accounts
	public class EmailListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private EmailAccountList mEmailAccountList = null;
		
		public EmailListAdapter(EmailAccountList itemsList)
		{
			mEmailAccountList = itemsList;
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount()
		{
			return mEmailAccountList.size();
		}
		
		public Object getItem(int position)
		{
			// On an empty list this returns null instead of indexing.
			if (mEmailAccountList.size() > 0)
			{
				return mEmailAccountList.get(position);
			}
			else
			{
				return null;
			}
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View vi = convertView;
			ViewHolder holder;
			// A view is reused only if it carries a ViewHolder tag. Otherwise a new row is
			// inflated, and its size, checkbox and selected views are hidden once at creation.
			if (convertView == null || convertView.getTag() == null)
			{
				vi = mInflater.inflate(R.layout.filebrowser_listelement, null);
				holder = new ViewHolder();
				holder.name = (TextView) vi.findViewById(R.id.filebrowser_element_filename);
				holder.path = (TextView) vi.findViewById(R.id.filebrowser_element_filepath);
				holder.image = (ImageView) vi.findViewById(R.id.filebrowser_editimage);
				holder.size = (TextView) vi.findViewById(R.id.filebrowser_element_filesize);
				holder.checkBox = (CheckBox) vi.findViewById(R.id.filebrowser_element_checkbox);
				holder.selected = (TextView) vi.findViewById(R.id.filebrowser_element_selected);
				
				// hide size
				holder.size.setVisibility(View.GONE);
				
				// hide checkbox
				holder.checkBox.setVisibility(View.GONE);
				
				// hide selected
				holder.selected.setVisibility(View.GONE);
				
				vi.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) vi.getTag();
			}
			
			EmailAccount emailAcc = mEmailAccountList.get(position);
			if (emailAcc != null)
			{
				holder.name.setText(emailAcc.getAccountName());
				holder.path.setText(emailAcc.getEmail());
				holder.image.setImageResource(R.drawable.files_ico_email);
				
			}
			else
			{
				Log.e(Constants.LOG_TAG, "Fbook.Album_adapter::getView ");
			}
			
			// Listeners are set on every bind because a recycled row may now show a different
			// position.
			vi.setClickable(true);
			vi.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					openEmailIntent(position);
				}
			});
			vi.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					// Fill the index for the menu selection
					selectedAccountIndex = position;
					// Don't open the context menu here. Just register the context menu
					registerForContextMenu(v);
					// Returning false lets the long press go on, so the context menu just
					// registered for the row opens.
					return false;
				}
			});
			
			return vi;
		}
		
		private class ViewHolder
		{
			public TextView name;
			public TextView path;
			public ImageView image;
			public TextView size;
			public CheckBox checkBox;
			public TextView selected;
		}
	}
	
	/**
	 * Syncs the first com.google device account into the list's Android slot, and is skipped when
	 * the list is null or the keystore is locked. If the stored Android account has the same
	 * email, nothing changes. Otherwise a new IMAP entry replaces it, e.g. device a@x versus
	 * stored b@x gives a fresh a@x entry with an empty password. With no device accounts the slot
	 * is cleared.
	 */
	public void fillEmailAccountList()
	{
		Log.d(Constants.LOG_TAG, "ApplicationData::fillEmailAccountList ");
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
		if (emailAccountlist != null && (SeedManager.getInstance(this)).isKeyStoreReady())
		{
			String emailAddress;
			if (accounts.length > 0)
			{
				emailAddress = accounts[0].name;
				EmailAccount account = emailAccountlist.getAndroidAccount();
				boolean bSave = true;
				if (account != null && account.getEmail().equals(emailAddress))
				{
					bSave = false;
				}
				else
				{
					bSave = true;
				}
				
				if (bSave)
				{
					account = new EmailAccount();
					account.setAccountName(Util.getAccountName(emailAddress));
					account.setAndroidAccount(true);
					account.setEmail(emailAddress);
					// The empty password makes openEmailIntent prompt for it on first open.
					account.setPassword("");
					account.setPort(993);
					account.setProtocol(0);
					account.setSecurity(1);
					account.setServer("imap.gmail.com");
					
					emailAccountlist.setAndroidAccount(account);
					persist();
				}
			}
			else
			{
				emailAccountlist.setAndroidAccount(null);
				persist();
			}
			
		}
	}
	
	// Removes all stored accounts when the keystore is not ready
	protected void cleanUpKeyStore()
	{
		// Nothing is saved when the list is null or already empty.
		if (emailAccountlist != null && emailAccountlist.size() > 0)
		{
			emailAccountlist.removeAll();
			persist();
		}
	}
	
	/**
	 * When the keystore is ready, setCrypto and setKeyStore are called on every account. A true
	 * result from either marks a change, and any number of changes triggers a single persist().
	 * The ListView is then bound to a new adapter, or cleared when there are no accounts.
	 */
	protected void fillEmails()
	{
		Log.d(Constants.LOG_TAG, "EmailDashboard:fillEmails ");
		boolean bChanged = false;
		SeedManager cloak = SeedManager.getInstance(this);
		ArrayList<EmailAccount> listEmailAccount = emailAccountlist.getEmailAccountList();
		if (cloak.isKeyStoreReady())
		{
			if (listEmailAccount.size() > 0)
			{
				for (EmailAccount account : listEmailAccount)
				{
					if (account.setCrypto())
					{
						bChanged = true;
					}
					
					// This is a separate if, so setKeyStore still runs when setCrypto has already
					// reported a change.
					if (account.setKeyStore())
					{
						bChanged = true;
					}
				}
			}
		}
		
		if (bChanged)
		{
			persist();
		}
		
		if (emailAccountlist != null && emailAccountlist.size() > 0)
		{
			EmailListAdapter listAdapter = new EmailListAdapter(emailAccountlist);
			mEmailAccountsList.setAdapter(listAdapter);
			mEmailAccountContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			// Clears the rows; the container's visibility is left as it was.
			mEmailAccountsList.setAdapter(null);
		}
	}
	
	public void loadEmailAccounts()
	{
		Log.d(Constants.LOG_TAG, "ApplicationData::loadEmailAccounts ");
		int totErrors = 0;
		PersistenceManager pManager = new PersistenceManager(getApplicationContext());
		
		// A missing saved list becomes a new empty one. A loaded list has its unsafe entries
		// stripped, and removeUnsafe returns how many were removed.
		emailAccountlist = pManager.retrieveData(EmailAccountList.class);
		if (emailAccountlist == null)
		{
			emailAccountlist = createBaseEmailAccountList();
			
		}
		else
		{
			totErrors = emailAccountlist.removeUnsafe();
		}
		
		// When entries were removed, the trimmed list is saved, and the removed count plus a
		// display flag are written to the default shared preferences; this class never reads them
		// back.
		if (totErrors > 0)// del unsafe exists
		{
			persist();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt("PREF_NUM_ACCOUNTS_DELETED", totErrors);
			editor.putBoolean("PREF_DISPLAY_MESSAGE", true);
			
			editor.apply();
		}
	}
	
	private EmailAccountList createBaseEmailAccountList()
	{
		return new EmailAccountList();
	}
	
	/**
	 * Each call starts a new thread. Saves from these threads run one at a time under the
	 * AsynchPersister class lock. Each save writes emailAccountlist as it is when the thread runs,
	 * not as it was when persist() was called.
	 */
	synchronized public void persist()
	{
		new Thread(new AsynchPersister(), "ePrintPersister").start();
	}
	
	private class AsynchPersister implements Runnable
	{
		public void run()
		{
			synchronized (AsynchPersister.class)
			{
				try
				{
					PersistenceManager pManager = new PersistenceManager(getApplicationContext());
					pManager.persistData(EmailAccountList.class, emailAccountlist);
				}
				catch (Exception e)
				{
					// A failed save is only logged, so the stored copy can lag behind the list in
					// memory.
					Log.e(Constants.LOG_TAG, "ApplicationData::AsynchPersister " + e.getMessage());
				}
			}
		}
		
	}
	
	@Override
	public void onClick(int position, String item) {
		// Outlook rows open EmailInboxActivity with the tapped item as title and type outlook; the
		// position is not used.
		Intent intent = new Intent(this, EmailInboxActivity.class);
		intent.putExtra("title", item);
		intent.putExtra("type", "outlook");
		startActivity(intent);
	}
	
	@Override
	public void onGmailClick(int position, String item) {
		// Same as onClick but with type gmail.
		Intent intent = new Intent(this, EmailInboxActivity.class);
		intent.putExtra("title", item);
		intent.putExtra("type", "gmail");
		startActivity(intent);
	}
}
