/*
 * Lets the user pick emails from a stored account and send the message body and chosen attachments
 * to be printed. onCreate binds EmailService, and the connection callback starts connect(), so no
 * mail is loaded until binding completes. The headers are then shown in a filterable list with a
 * load-more footer. Tapping a row runs FetchMessageTask, which downloads the message and flips the
 * ViewFlipper to a details screen whose EmailAttachmentsAdapter lists the body and attachments
 * with checkboxes. PrintButtonClickHandler exports the checked parts into a PrintableDataContext
 * and uploads their files through RepositoryImpl.filePrinting. The preview and print tasks share
 * the dialog field: progress broadcast receivers and initProgressDialog write into whichever
 * dialog was created last.
 */
package com.ralrolor.mobileprint.view.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.android.email.mail.MessagingException;
import com.ralrolor.eprint.ppl.client.components.RoundedView;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.RalrolorApplication;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.services.EmailService;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccount;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccountList;
import com.ralrolor.mobileprint.utils.emailHandling.EmailExporter;
import com.ralrolor.mobileprint.utils.emailHandling.EmailInfo;
import com.ralrolor.mobileprint.utils.emailHandling.EmailPart;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.android.commons.io.TransferMonitor;

public class EmailPrintActivity extends BaseActivity {
	/**
	 * Index of the details child in the ViewFlipper; setScreen slides in from the right only for
	 * this index, and it is restored from saved state in onCreate.
	 */
	private static int SCREEN_DETAILS = 1;

	private ViewFlipper viewFlipper;
	private ListView emailListView;
	private ArrayAdapter<EmailInfo> emailListViewAdapter;
	/**
	 * Backing list shared with EmailAdapter, which receives this same instance. updateEmailList
	 * therefore clears and refills it in place instead of replacing it.
	 */
	private List<EmailInfo> emailList;
	private LayoutInflater inflater;
	/**
	 * Horizontal progress dialog shared by the preview and print tasks, their progress receivers
	 * and initProgressDialog; each preview or print click replaces it with a new one.
	 */
	private ProgressDialog dialog;
	private LinearLayout mEmailDetailsPrintLL;
	private TextView mEmailDetailsNumberOfFiles, mEmailDetailsSizeOfFiles, mPrintlayout_typeoffile;
	private LinearLayout mEmailDetails_print_ll;
	private EmailService emailService;
	/**
	 * Spinner shown by connect, refresh and loadMore; each call overwrites the field, and both the
	 * cancel listener and onPostExecute dismiss the current one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Uid of the message last opened in the details screen; it is saved in onSaveInstanceState so
	 * that connect can reopen the same message after the activity is recreated.
	 */
	private String currentEmailUid;
	/**
	 * Handler used by blinkBottomBar to restore the bottom bar background after a short delay.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True while EmailService is connected; the list, preview and print click handlers check it
	 * before using emailService.
	 */
	private boolean emailServiceBound;
	/**
	 * Records that bindService was called, so onDestroy unbinds only in that case and only once.
	 */
	private boolean emailServiceBindRequested;
	/**
	 * Print contexts created by this activity; createPrintableDataContext empties it before adding
	 * a new one, so each print run starts from a clean list.
	 */
	private final List<PrintableDataContext> printableDataContextList = new ArrayList<PrintableDataContext>();
	private EmailAccount emailAccount;
	/**
	 * Result extra set to true when the home menu item closes the activity, so the caller can tell
	 * that exit apart from other RESULT_CANCELED exits.
	 */
	public static final String KEY_HOME = "key_home";


	/**
	 * The binder is cast to EmailService.LocalBinder, so the service must be bound in-process.
	 * connect() is started here because account loading needs the service instance.
	 */
	private ServiceConnection emailServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			EmailService.LocalBinder binder = (EmailService.LocalBinder) service;
			emailService = binder.getService();
			connect();
			emailServiceBound = true; 
			Log.d(Constants.LOG_TAG, "Email::emailServiceConnection: Connected");
		}

		// Only the flag is cleared; emailService keeps its old reference, which is why the click
		// handlers test emailServiceBound before touching the service.
		public void onServiceDisconnected(ComponentName className) {
			emailServiceBound = false;
			Log.d(Constants.LOG_TAG, "Email::onServiceDisconnected");
		}
	};



	/**
	 * Sets up the views, reads the selected account and saved state, and binds EmailService; the
	 * mail list stays hidden until connect() succeeds after binding.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email); 
		emailList = new ArrayList<EmailInfo>();
		viewFlipper = (ViewFlipper) findViewById(R.id.EmailViewFlipper);

		mEmailDetailsPrintLL = (LinearLayout) findViewById(R.id.printlayout_container);
		mEmailDetailsNumberOfFiles = (TextView) findViewById(R.id.printlayout_numberoffiles);
		mEmailDetailsSizeOfFiles = (TextView) findViewById(R.id.printlayout_sizeoffiles);
		mEmailDetails_print_ll = (LinearLayout) findViewById(R.id.printlayout_printcontainer);
		mPrintlayout_typeoffile = (TextView) findViewById(R.id.printlayout_typeoffile);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);



		PersistenceManager manager = new PersistenceManager(getApplicationContext());
		// Account list persisted earlier; the intent's index selects one entry from it below.
		EmailAccountList accountList = manager.retrieveData(EmailAccountList.class);


		// restore screen state
		if (savedInstanceState != null) {
			// The screen and message uid are restored before the service connects; the details
			// content is filled later, when connect finds a message with currentEmailUid.
			setScreen(savedInstanceState.getInt("currentScreen"));
			this.currentEmailUid = savedInstanceState.getString("currentEmail");
		}

		// get selected account
		int index = this.getIntent().getExtras().getInt("emailAccount_index");
		Log.d(Constants.LOG_TAG, "Email::onCreate emailServiceBound: " + emailServiceBound);
		// Overwrites the flag with whether a non-configuration instance was retained;
		// onServiceConnected sets it to true once the binding is established.
		this.emailServiceBound = getLastNonConfigurationInstance() != null;
		// Bind the EmailService
		Intent intent = new Intent(this, EmailService.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection callback then starts
		// connect().
		bindService(intent, this.emailServiceConnection, Context.BIND_AUTO_CREATE);
		this.emailServiceBindRequested = true;

		// get current Email account from the stored account list
		try {
			// A null list or an index outside its range lands in the catch. finish() does not
			// return from onCreate, so the list setup below still runs.
			this.emailAccount = accountList.get(index);
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "Email::onCreate - Error while accessing email account.");
			this.showToast(R.string.email_connection_lost);
			this.setResult(RESULT_CANCELED);
			this.finish();
		}

		// set email list
		this.emailListView = (ListView) this.findViewById(R.id.EmailList);
		// Hidden until connect's onPostExecute makes it visible after a successful load.
		this.emailListView.setVisibility(View.GONE);
		emailListViewAdapter = new EmailAdapter(this, R.layout.email_listitem, this.emailList);
		// Footer row that fetches further headers; it has its own click listener, so taps on it
		// are handled by loadMore rather than by EmailListClickHandler.
		View footer = inflater.inflate(R.layout.email_listloadmoreitem, null, false);
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		this.emailListView.addFooterView(footer);
		this.emailListView.setAdapter(emailListViewAdapter);
		this.emailListView.setOnItemClickListener(new EmailListClickHandler());

		// The filter field narrows the list as the user types, through the adapter's filter.
		EditText filter = (EditText) findViewById(R.id.EmailListFilter);
		filter.setVisibility(View.VISIBLE);
		filter.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke restarts EmailFilter, which filters on a worker thread and
				// publishes the result on the UI thread.
				emailListViewAdapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		setHomeButtonEnabled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(Constants.LOG_TAG, "EmailPrintActivity::onDestroy emailServiceBound: " + emailServiceBound);
		
		// The service is unbound only if bindService was called, so an unbound connection is never
		// released twice.
		if(this.emailServiceBindRequested) {
			// Unbind the EmailService
			unbindService(this.emailServiceConnection);
			// Both flags are reset so the connection is never released twice.
			this.emailServiceBindRequested = false;
			this.emailServiceBound = false;
		}
	}

	/**
	 * Picks the slide direction from the target index and shows that child. For example, index 1
	 * slides in from the right over 250 ms and index 0 slides in from the left.
	 */
	private void setScreen(int index) {
		if (index == SCREEN_DETAILS) {
			this.viewFlipper.setInAnimation(Animations.inFromRightAnimation(250));
			this.viewFlipper.setOutAnimation(Animations.outToLeftAnimation(250));
		} else {
			this.viewFlipper.setInAnimation(Animations.inFromLeftAnimation(250));
			this.viewFlipper.setOutAnimation(Animations.outToRightAnimation(250));
		}
		this.viewFlipper.setDisplayedChild(index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.unyfile_menu, menu);
		return true;
	}

	/**
	 * Only the home item is handled. true is returned for every item, so no selection is passed on
	 * to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.home) {
				Intent result = new Intent();
				result.putExtra(KEY_HOME, true);
				setResult(RESULT_CANCELED, result);
				finish();
			
		} 
		return true;
	}

	/**
	 * Fetches the next batch of headers in the background behind a cancelable spinner. Cancelling,
	 * a failed load or having nothing more to load all end the activity with RESULT_CANCELED.
	 */
	protected void loadMore() {
		if(!this.emailService.hasMoreMessagesToLoad()) {
			// There are no more messages to load.
			this.showToast(R.string.email_nomore_messages);
			this.setResult(RESULT_CANCELED);
			this.finish();
			return;
		}
		
		// Create the asynctask to load more email headers
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// emailService.loadMore runs on the AsyncTask worker thread.
				return emailService.loadMore();
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				if(loaded) {
					// On success the whole list is replaced by the service's current list, which
					// includes the newly loaded headers.
					updateEmailList(emailService.getEmailList());	
				} else {
					showToast(R.string.email_loadmore_error);
					setResult(RESULT_CANCELED);
					finish();
				}
				progressDialog.dismiss();
				unlockScreen();
			}
		};

		OnCancelListener onCancelListener = new OnCancelListener() {

			// Cancelling the spinner interrupts the task and closes the activity instead of
			// keeping a partial list.
			public void onCancel(DialogInterface dialogInterface) {
				task.cancel(true);
				unlockScreen();
				progressDialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}

		};

		lockScreen();

		// Indeterminate, cancelable spinner; the assignment must happen before execute so that
		// onPostExecute dismisses this dialog.
		this.progressDialog = ProgressDialog.show(this, "", this.getText(R.string.loading), true, true, onCancelListener);

		task.execute();
	}

	/**
	 * Used when the user cancels a message download. Stops that email's fetch, reloads the list
	 * from the server and reopens the details of the same uid behind a non-cancelable dialog.
	 */
	private void cancelAndRefresh(EmailInfo info) {
		final EmailInfo email = info;
		final ProgressDialog dialog = ProgressDialog.show(this, "", this.getText(R.string.cancelling), true);

		// The uid is read before the task runs, so the same message can be found again in the
		// refreshed list.
		final String id = email.getMessage().getUid();
		
		// Create the asynctask to cancel current fetch and load the emails again
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				email.cancelFetch();
				if(emailService.refresh()) {
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
					updateEmailList(emailService.getEmailList());
					if(id != null) {
						// Searches the refreshed list by uid. If no entry matches, the details
						// screen keeps its previous content.
						for(EmailInfo info : emailList) {
							if(info.getMessage().getUid().equals(id)) {
								updateEmailDetails(info);
								break;
							}
						}
					}
				} else {
					showToast(R.string.email_connection_error);
					setResult(RESULT_CANCELED);
					finish();
				}
				unlockScreen();
				dialog.dismiss();
			}

		};

		task.execute();
	}

	/**
	 * Sorts the given list in place, newest first, then copies it into the shared backing list. A
	 * later original date sorts before an earlier one because the comparator compares the second
	 * item to the first.
	 */
	private void updateEmailList(List<EmailInfo> emailList) {
		this.emailList.clear();

		Collections.sort(emailList,
				(emailInfo1, emailInfo2) -> emailInfo2.getOriginalDate().compareTo(emailInfo1.getOriginalDate()));

		this.emailList.addAll(emailList);
		((AppCompatActivity) this.emailListViewAdapter.getContext()).runOnUiThread(new Runnable() {

			public void run() {
				// notifyDataSetChanged redraws from the adapter's current emails list, which after
				// a filter is the filtered list rather than this one.
				emailListViewAdapter.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Points the print button at the RoundedView and gives the view a new attachments adapter for
	 * this email. It does not change the displayed screen; FetchMessageTask calls setScreen
	 * afterwards.
	 */
	private void updateEmailDetails(EmailInfo info) {
		final EmailInfo email = info;
		RoundedView rounded = ((RoundedView) findViewById(R.id.EmailDetailsWhatPrintView));

		mEmailDetails_print_ll.setOnClickListener(new PrintButtonClickHandler(rounded));
		rounded.setAdapter(new EmailAttachmentsAdapter(email));
		
	}

	/**
	 * Connects the selected account in the background behind a cancelable spinner. On success it
	 * shows the list and reopens the saved message; on failure or cancel it finishes the activity.
	 */
	private void connect() {
		// Create the asynctask to connect to the account and load the emails
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Log.d(Constants.LOG_TAG, "Email::connect: connecting");
				return emailService.connectAccount(emailAccount);
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				if(loaded) {
					updateEmailList(emailService.getEmailList());	
					emailListView.setVisibility(View.VISIBLE);
					// currentEmailUid is null on a fresh start, so equals never matches and the
					// list screen stays as it is.
					for(EmailInfo emailInfo : emailList) {
						if(emailInfo.getMessage().getUid().equals(currentEmailUid)) {
							updateEmailDetails(emailInfo);
							break;
						}
					}
				} else {
					showToast(R.string.email_connection_error);
					setResult(RESULT_CANCELED);
					finish();
				}
				progressDialog.dismiss();
				unlockScreen();
				// When the service reports this as its current account, a second load through
				// refresh() reloads the list after the first one.
				if(emailService.isCurrentAccount()) {
					// Reload the email list of the current account
					refresh();					
				}
			}
		};

		OnCancelListener onCancelListener = new OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				task.cancel(true);
				unlockScreen();
				progressDialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}

		};

		lockScreen();

		this.progressDialog = ProgressDialog.show(this, "", this.getText(R.string.loading), true, true, onCancelListener);

		task.execute();
	}

	/**
	 * Same background, spinner and cancel pattern as connect, but it calls emailService.refresh
	 * and reports a lost connection on failure.
	 */
	private void refresh() {
		// Create the asynctask to refresh the emails of the account
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return emailService.refresh();
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				if(loaded) {
					updateEmailList(emailService.getEmailList());	
				} else {
					showToast(R.string.email_connection_lost);
					setResult(RESULT_CANCELED);
					finish();
				}
				progressDialog.dismiss();
				unlockScreen();
			}
		};

		OnCancelListener onCancelListener = new OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				task.cancel(true);
				unlockScreen();
				progressDialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}

		};

		lockScreen();

		this.progressDialog = ProgressDialog.show(this, "", this.getText(R.string.loading), true, true, onCancelListener);

		task.execute();
	}


	/**
	 * Gives the bottom bar a short flash when a row is toggled: a solid colour now, then the
	 * selector drawable is restored 100 ms later on mHandler.
	 */
	private void blinkBottomBar() {
		mEmailDetailsPrintLL.setBackgroundColor(Color.parseColor("#41474A"));
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mEmailDetailsPrintLL.setBackgroundDrawable(getResources().getDrawable(R.drawable.dashboardbottom_selector));
			}
		};
		mHandler.removeCallbacks(runnable);
		mHandler.postDelayed(runnable, 100);
	}

	/**
	 * Shows the header rows and filters them. allEmails stays the unfiltered source, while emails
	 * is the list actually displayed and is swapped by EmailFilter.
	 */
	private class EmailAdapter extends ArrayAdapter<EmailInfo> {

		private List<EmailInfo> emails;
		private List<EmailInfo> allEmails;

		// Filter Variable
		private EmailFilter filter;

		/**
		 * Both fields start as the activity's emailList, so changes made by updateEmailList are
		 * seen until a filter result replaces emails.
		 */
		public EmailAdapter(Context context, int textViewResourceId, List<EmailInfo> emails) {
			super(context, textViewResourceId, emails);
			this.emails = emails;
			this.allEmails = emails;
		}

		/**
		 * getItem and getCount are overridden so that positions index the displayed emails list
		 * rather than ArrayAdapter's own list.
		 */
		@Override
		public EmailInfo getItem(int position) {
			return this.emails.get(position);
		}

		@Override
		public int getCount() {
			return this.emails.size();
		}

		/**
		 * It return the filter which is being used by the adapter.
		 */
		public Filter getFilter() {
			// If null create instance.
			if (filter == null) {
				filter = new EmailFilter();
			}

			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EmailInfo email = this.emails.get(position);

			View row;
			ViewHolder holder;
			if (convertView == null) {
				row = inflater.inflate(R.layout.email_listitem, null);
				holder = new ViewHolder();
				holder.subject = (TextView) row.findViewById(R.id.EmailSubject);
				holder.from = (TextView) row.findViewById(R.id.EmailFrom);
				holder.date = (TextView) row.findViewById(R.id.EmailDate);
				holder.attDocs = (TextView) row.findViewById(R.id.EmailAttachmentsDocsText);
				holder.attImages = (TextView) row.findViewById(R.id.EmailAttachmentsImagesText);
				holder.attPdfs = (TextView) row.findViewById(R.id.EmailAttachmentsPdfsText);
				holder.attOthers = (TextView) row.findViewById(R.id.EmailAttachmentsOthersText);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}
			holder.subject.setText(email.getSubject());
			holder.from.setText(email.getFrom());
			String date = email.getDate();
			if (date != null) {
				holder.date.setText(date);
			}

			int docs = 0;
			int images = 0;
			int pdfs = 0;
			int others = 0;
			// Starts at index 1, skipping part 0, which EmailAttachmentsAdapter and the print
			// handler treat as the message body. Only parts flagged showAsAttachment are counted,
			// classified by file name. For example, parts [body, a.pdf, b.jpg, c.jpg] give pdfs 1
			// and images 2.
			for (int i = 1; i < email.getParts().size(); i++) {
				if(email.getParts().get(i).getShowAsAttachment()) {
					try {
						String mimeType = email.getParts().get(i).getContentType().toLowerCase();
						String fileName = email.getParts().get(i).getFileName();

						switch (FileSystemTools.getFileType(fileName)) {
						case IMAGE:
							images++;
							break;
						case OFFICE:
							docs++;
							break;
						case PDF:
							pdfs++;
							break;
						case OTHER:
							others++;
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG, "Could not get the file name. " + e.getMessage());
					}
				}
			}

			holder.attDocs.setText(String.valueOf(docs));
			holder.attImages.setText(String.valueOf(images));
			holder.attPdfs.setText(String.valueOf(pdfs));
			holder.attOthers.setText(String.valueOf(others));

			// Every badge is hidden first because recycled rows keep the visibility from their
			// previous email; only non-zero counts are shown again below.
			row.findViewById(R.id.EmailAttachmentsDocsImage).setVisibility(View.GONE);
			row.findViewById(R.id.EmailAttachmentsDocsText).setVisibility(View.GONE);
			row.findViewById(R.id.EmailAttachmentsImagesImage).setVisibility(View.GONE);
			row.findViewById(R.id.EmailAttachmentsImagesText).setVisibility(View.GONE);
			row.findViewById(R.id.EmailAttachmentsPdfsImage).setVisibility(View.GONE);
			row.findViewById(R.id.EmailAttachmentsPdfsText).setVisibility(View.GONE);
			row.findViewById(R.id.EmailAttachmentsOthersImage).setVisibility(View.GONE);
			row.findViewById(R.id.EmailAttachmentsOthersText).setVisibility(View.GONE);

			if (docs > 0) {
				row.findViewById(R.id.EmailAttachmentsDocsImage).setVisibility(View.VISIBLE);
				row.findViewById(R.id.EmailAttachmentsDocsText).setVisibility(View.VISIBLE);
			}
			if (images > 0) {
				row.findViewById(R.id.EmailAttachmentsImagesImage).setVisibility(View.VISIBLE);
				row.findViewById(R.id.EmailAttachmentsImagesText).setVisibility(View.VISIBLE);
			}
			if (pdfs > 0) {
				row.findViewById(R.id.EmailAttachmentsPdfsImage).setVisibility(View.VISIBLE);
				row.findViewById(R.id.EmailAttachmentsPdfsText).setVisibility(View.VISIBLE);
			}
			if (others > 0) {
				row.findViewById(R.id.EmailAttachmentsOthersImage).setVisibility(View.VISIBLE);
				row.findViewById(R.id.EmailAttachmentsOthersText).setVisibility(View.VISIBLE);
			}
			return row;
		}

		private class EmailFilter extends Filter {
			/**
			 * Notify about filtered list to ui
			 * 
			 * @param constraint
			 * 		text
			 * @param results
			 * 		filtered result
			 */
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results.values == null) {
					emails = new ArrayList<EmailInfo>();
				} else {
					emails = (ArrayList<EmailInfo>) results.values;
				}
				notifyDataSetChanged();
			}

			/**
			 * Keeps the emails whose subject, sender or attachment names contain the constraint.
			 */
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<EmailInfo> filtered = new ArrayList<EmailInfo>();
				// An empty constraint returns allEmails itself, not a copy, so clearing the field
				// shows the full backing list again.
				if (constraint == null || constraint.toString().length() <= 0) {
					synchronized (emails) {
						filterResults.values = allEmails;
						filterResults.count = allEmails.size();
					}
				} else {
					// Filtering
					String filterConstraint = constraint.toString().toLowerCase();

					for (int i = 0; i < allEmails.size(); i++) {
						boolean addIt;
						EmailInfo email = allEmails.get(i);

						// The subject must be present, because it is lowercased without a null
						// check, unlike the sender below.
						addIt = email.getSubject().toLowerCase().contains(filterConstraint);

						if (email.getFrom() != null) {
							addIt = addIt || email.getFrom().toLowerCase().contains(filterConstraint);
						}

						try {
							for(EmailPart part : email.getParts()) {
								if(part.getFileName() != null) {
									addIt = addIt || part.getFileName().toLowerCase().contains(filterConstraint);
									// Stops scanning parts once the email has matched on any
									// field.
									if(addIt) {
										break;
									}
								}
							}
						} catch (MessagingException e) {
							Log.d(Constants.LOG_TAG, "Could not read attachment name." + e.getMessage());
						}
						if (addIt) {
							filtered.add(email);
						}
					}

					filterResults.values = filtered;
					filterResults.count = filtered.size();
				}
				return filterResults;
			}
		}

		class ViewHolder {
			public TextView subject;
			public TextView from;
			public TextView date;
			public TextView attDocs;
			public TextView attImages;
			public TextView attPdfs;
			public TextView attOthers;
		}

	}

	private class EmailListClickHandler implements OnItemClickListener {

		/**
		 * A lost binding or connection closes the activity. Otherwise the tapped email is
		 * downloaded by FetchMessageTask.
		 */
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
			Log.d(Constants.LOG_TAG, "Email::EmailListClickHandler::onItemClick");
			if(!emailServiceBound || !emailService.isConnected()) {
				showToast(R.string.email_connection_lost);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			try {
				EmailInfo selectedEmail = (EmailInfo) av.getItemAtPosition(position);
				FetchMessageTask task = new FetchMessageTask();
				// The field is set before execute because onPreExecute runs first, and its cancel
				// listener passes this email to cancelAndRefresh.
				task.email = selectedEmail;
				task.execute(selectedEmail);
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG, "Error while reading email. " + e.getMessage());
			}
		}

	}

	/**
	 * Opens a preview of either the message body, exported as HTML, or one attachment. The
	 * one-argument constructor selects the body and the two-argument one selects the attachment.
	 */
	private class ButtonPreviewClickHandler implements OnClickListener {

		private EmailPart part;
		private EmailInfo email;
		private boolean isMessageBody;

		public ButtonPreviewClickHandler(EmailInfo email) {
			this.email = email;
			this.isMessageBody = true;
		}

		public ButtonPreviewClickHandler(EmailInfo email, EmailPart part) {
			this.part = part;
			this.email = email;
			this.isMessageBody = false;
		}

		/**
		 * Downloads the chosen content behind the shared horizontal dialog, with a broadcast
		 * receiver feeding progress, then starts FilePreviewActivity with the local file path.
		 * Cancelling interrupts the task and runs the refresh logic of
		 * OnCancelEmailLoadingListener.
		 */
		public void onClick(View v) {
			if (emailServiceBound && emailService.isConnected()) {
				// Create the asynctask to fetch the attachments
				final AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						String pInfoPath = "";

						EmailPartProgressStatusChangedReceiver partProgressReceiver = null;
						EmailBodyProgressStatusChangedReceiver bodyProgressReceiver = null;

						try {
							if(isMessageBody) {
								bodyProgressReceiver = new EmailBodyProgressStatusChangedReceiver(email.getTotalSize());
							} else {
								partProgressReceiver = new EmailPartProgressStatusChangedReceiver(part.getSize());
							}
							if(isMessageBody) {
								// The receiver is registered before the download starts so that
								// progress broadcasts sent during getBodyFile update the dialog.
								registerReceiver(bodyProgressReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));

								initProgressDialog(getText(R.string.email_message_body).toString(), email.getTotalSize());

								File pInfo = email.getBodyFile(EmailExporter.ExportType.HTML);
								pInfoPath = pInfo.getPath();
								// The bar is set to full after the download returns, whether or
								// not the broadcasts reached the maximum.
								dialog.setProgress(dialog.getMax());
								unregisterReceiver(bodyProgressReceiver);
							} else {
								registerReceiver(partProgressReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));

								initProgressDialog(part.getFileName(), part.getSize());

								pInfoPath = part.getFilePath();
								dialog.setProgress(dialog.getMax());
								unregisterReceiver(partProgressReceiver);
							}

							// A task cancelled during the download does not open the preview.
							if(!isCancelled()) {
								Log.d(Constants.LOG_TAG, "ButtonPreviewClickHandler::doInBackground - Calling preview for: " + pInfoPath);
								Intent intent = new Intent();
								intent.putExtra("local_file_path", pInfoPath);
								intent.setClass(getApplicationContext(), FilePreviewActivity.class);
								startActivity(intent);
							}
						} catch (Exception e) {
							if (bodyProgressReceiver != null) {
								try {
									unregisterReceiver(bodyProgressReceiver);
								} catch(Exception ex) {
									Log.e(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::doInBackground - Not able to unregister receiver. " + ex.getMessage());
								}
							}
							if(partProgressReceiver != null) {
								try {
									unregisterReceiver(partProgressReceiver);
								} catch(Exception ex) {
									Log.e(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::doInBackground - Not able to unregister receiver. " + ex.getMessage());
								}
							}							
							
							Log.e(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::doInBackground - Error while generating email preview. " + e.getMessage());
						}
						return null;
					}

					@Override
					public void onPostExecute(Void result) {
						dialog.dismiss();
						unlockScreen();
					}
				};

				// Replaces the shared dialog, so the receivers and initProgressDialog calls made
				// by this task write into the new one.
				EmailPrintActivity.this.dialog = new ProgressDialog(EmailPrintActivity.this);
				EmailPrintActivity.this.dialog.setCancelable(true);
				EmailPrintActivity.this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				EmailPrintActivity.this.dialog.setMessage(EmailPrintActivity.this.getText(R.string.loading));
				EmailPrintActivity.this.dialog.setProgress(0);
				EmailPrintActivity.this.dialog.setOnCancelListener(new OnCancelEmailLoadingListener(email) {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The task is interrupted first, then the parent listener dismisses the
						// dialog and refreshes the list.
						task.cancel(true);
						super.onCancel(dialog);
					}
				});
				EmailPrintActivity.this.lockScreen();
				EmailPrintActivity.this.dialog.show();
				task.execute();

			} else {
				showToast(R.string.email_connection_lost);
				setResult(RESULT_CANCELED);
				finish();				
			}				
		}
	}
	
	/**
	 * Shows the download progress of a single attachment. The dialog receives raw byte counts,
	 * matching the maximum set by initProgressDialog from the same size.
	 */
	private class EmailPartProgressStatusChangedReceiver extends BroadcastReceiver {

		private int size;

		public EmailPartProgressStatusChangedReceiver(int size) {
			super();
			this.size = size;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED")) {
				final long totalSent = intent.getExtras().getLong("email_partSent");
				final String name = intent.getExtras().getString("email_partName");
				// The title extra carries a string resource id, which is resolved to text here.
				final String action = EmailPrintActivity.this.getText(intent.getExtras().getInt("email_partActionTitle")).toString();

				// Percentage used only for the log line; a size of 0 yields 0 instead of dividing
				// by zero. For example, 500 of 2000 bytes logs 25 and moves the bar to 500.
				int p = this.size > 0 ? (int) ((totalSent * 100) / this.size) : 0;

				Log.d(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::onReceive - Email part fetching progress changed: " + p + "%, total sent: " + totalSent + " size: " + size);

				EmailPrintActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setMessage(action + "\n\n" + name);
						dialog.setProgress((int)totalSent);
					}
				});
			}
		}

	}
	
	/**
	 * Progress for a message body that arrives as several parts, each broadcasting its own running
	 * byte count under its own name. The counts are summed into one total for the dialog.
	 */
	private class EmailBodyProgressStatusChangedReceiver extends BroadcastReceiver {
		
		private int size;
		private String lastPartName = "";
		private long alreadySent = 0;
		private long lastSent = 0;
		
		public EmailBodyProgressStatusChangedReceiver(int size) {
			super();
			this.size = size;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED")) {
				final long partSent = intent.getExtras().getLong("email_partSent");
				final String action = EmailPrintActivity.this.getText(intent.getExtras().getInt("email_partActionTitle")).toString();
				final String name = intent.getExtras().getString("email_partName");
				
				// The same name means the same part, so only its latest count is kept. A new name
				// adds the previous part's final count to alreadySent. For example, part A ends at
				// 600 and part B reports 100: alreadySent becomes 600 and the total becomes 700.
				if(name.equals(this.lastPartName)) {
					this.lastSent = partSent;
				} else {
					this.alreadySent += this.lastSent;
					this.lastPartName = name;
					this.lastSent = partSent;
				}
				
				final long totalSent = partSent + this.alreadySent;
				
				// Percentage only for the log; the bar takes totalSent against the maximum set
				// from the email's total size.
				int p = this.size > 0 ? (int) ((totalSent * 100) / this.size) : 0;

				Log.d(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::onReceive - Email part fetching progress changed: " + p + "%, total sent: " + totalSent + " size: " + size + " name: " + name);
				
				EmailPrintActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setMessage(action + "\n\n" + name);
						dialog.setProgress((int)totalSent);
					}
				});
			}
		}

	}

	/**
	 * Handles a cancelled download: dismisses the progress dialog, shows a non-cancelable
	 * "cancelling" dialog, stops the email's fetch and refreshes the list, then reopens the same
	 * message's details. The preview and print handlers subclass it to cancel their own task
	 * first.
	 */
	private class OnCancelEmailLoadingListener implements OnCancelListener {

		private EmailInfo email;

		public OnCancelEmailLoadingListener(EmailInfo email) {
			this.email = email;
		}

		public void onCancel(final DialogInterface dialog) {
			dialog.dismiss();
			// Create the asynctask to cancel current fetch and load the emails again
			lockScreen();
			final DialogInterface dialogAux = ProgressDialog.show(EmailPrintActivity.this, "", EmailPrintActivity.this.getText(R.string.cancelling), true);

			// The uid is captured before the refresh so the message can be found again in the new
			// list.
			final String id = email.getMessage().getUid();

			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					// cancelFetch runs on the worker thread before refresh, so the service reloads
					// only after the fetch of this email has been stopped.
					email.cancelFetch();
					if(emailService.refresh()) {
						return true;
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if(result) {
						updateEmailList(emailService.getEmailList());
						if(id != null) {
							for(EmailInfo info : emailList) {
								if(info.getMessage().getUid().equals(id)) {
									updateEmailDetails(info);
									break;
								}
							}
						}
					} else {
						showToast(R.string.email_connection_error);
						setResult(RESULT_CANCELED);
						finish();
					}
					unlockScreen();
					dialogAux.dismiss();
				}

			};

			task.execute();
		}
	}

	/**
	 * Downloads a full message for the details screen. onPreExecute builds a cancelable horizontal
	 * dialog and a TransferMonitor that moves it. doInBackground calls fetchMessage, and
	 * onPostExecute either opens the details or closes the activity.
	 */
	private class FetchMessageTask extends AsyncTask<EmailInfo, Void, EmailInfo> {
		EmailInfo email;
		ProgressDialog taskDialog;
		TransferMonitor monitor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			OnCancelListener onCancelListener = new OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the dialog interrupts this task and hands over to
					// cancelAndRefresh, which reloads the list.
					cancel(true);
					cancelAndRefresh(email);
				}
			};

			final ProgressDialog loadProgress = new ProgressDialog(EmailPrintActivity.this);
			loadProgress.setMessage(EmailPrintActivity.this.getText(R.string.loading));
			loadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadProgress.setCancelable(true);
			loadProgress.setOnCancelListener(onCancelListener);
			loadProgress.show();

			this.taskDialog = loadProgress;

			// The monitor passed to fetchMessage sets the dialog's maximum and progress from the
			// transfer's own figures.
			monitor = new TransferMonitor() {
				@Override
				public void progressChanged(long progress) {
					loadProgress.setProgress((int)progress);
				}

				@Override
				public void setMaxProgress(int max) {
					super.setMaxProgress(max);
					loadProgress.setMax(max);
				}
			};

		}

		@Override
		protected EmailInfo doInBackground(EmailInfo... emails) {
			// The field is set from the execute argument; the local variable below shadows it and
			// holds the fetched result.
			email = emails[0];

			EmailInfo email = null;

			try {
				email = emailService.fetchMessage(this.email, this.monitor);
			} catch (MessagingException e) {
				Log.e(Constants.LOG_TAG, "Email.FetchPop3MessageTask::doInBackground - Failed to fetch email message");
				return null;
			}

			return email;
		}

		@Override
		protected void onPostExecute(EmailInfo email) {
			super.onPostExecute(email);
			// After cancel, cancelAndRefresh owns the screen, so nothing here touches the UI.
			if(this.isCancelled()) {
				return;
			}
			this.taskDialog.dismiss();

			if(email == null) {
				EmailPrintActivity.this.showToast(R.string.email_connection_error);
				EmailPrintActivity.this.setResult(RESULT_CANCELED);
				EmailPrintActivity.this.finish();
			} else {
				updateEmailDetails(email);
				// Stored so that a recreated activity can reopen this message through
				// onSaveInstanceState and connect.
				currentEmailUid = email.getMessage().getUid();
				EmailPrintActivity.this.setScreen(SCREEN_DETAILS);
			}
		}

	}

	/**
	 * Lists the parts flagged showAsAttachment with checkboxes and previews, and keeps the bottom
	 * bar's count, size and enabled state in step with the checked parts. Position 0 is handled as
	 * the message body, while the print handler reads the body as getParts().get(0).
	 */
	private class EmailAttachmentsAdapter extends BaseAdapter {

		/**
		 * Number of checked parts, recomputed from scratch by each updateUIFields call.
		 */
		private int qtSelectedFiles;
		private List<EmailPart> parts;
		private EmailInfo email;

		class ViewHolder {
			public TextView name;
			public TextView size;
			public CheckBox check;
			public View preview;
		}

		public EmailAttachmentsAdapter(EmailInfo email) {
			this.email = email;
			this.qtSelectedFiles = 0;

			this.parts = new ArrayList<EmailPart>();
			// If reading the parts fails partway, the adapter keeps the parts added before the
			// failure.
			try {
				for (int i = 0; i < email.getParts().size(); i++) {
					if(email.getParts().get(i).getShowAsAttachment()) {
						this.parts.add(email.getParts().get(i));
					}
				}
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG , "Error while generating attachments list" + e.getMessage());
			}
		}

		public EmailInfo getEmailInfo() {
			return this.email;
		}

		public int getCount() {
			return this.parts.size();
		}

		public Object getItem(int position) {
			return this.parts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Counts the checked parts and sums their sizes for the bottom bar. The body uses the
		 * email's total size, or the HTML body file's length when that is 0. Other parts use
		 * getSize, or their file's length when that is 0. For example, a 3000-byte body and a
		 * 2000-byte attachment give 2 files, 5000 formatted by Util.formatSize, and an enabled
		 * print bar.
		 */
		private void updateUIFields() {

			this.qtSelectedFiles = 0;
			int size = 0;
			boolean isAnyFileSelected = false;
			int i = 0;
			for(EmailPart part : this.parts) {
				if(part.isChecked()) {
					this.qtSelectedFiles++;
					try {
						if(i == 0) {
							size += email.getTotalSize() == 0 ? email.getBodyFile(EmailExporter.ExportType.HTML).length()
									: email.getTotalSize();
						} else {
							long sizeAux = part.getSize() == 0 ? 0 : part.getSize();
							if(sizeAux == 0) {
								try {
									sizeAux = part.getPartFile().length();
								} catch (Exception e) {
									Log.e(Constants.LOG_TAG, "Email.EmailAttachmentsAdapter::updateUIFields " + e.getMessage());
								}
							}
							// Each part's long size is narrowed to int before being added to the
							// running total.
							size += (int)(sizeAux);
						}
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG, "Email::updateUIFields error: " + e.getMessage());
					}
					isAnyFileSelected = true;
				}
				i++;
			}

			mEmailDetailsNumberOfFiles.setText(Integer.toString(qtSelectedFiles));

			mEmailDetailsSizeOfFiles.setText(Util.formatSize(size));

			// A different label resource is used for exactly one selected file than for zero or
			// several.
			if(this.qtSelectedFiles != 1) {
				mPrintlayout_typeoffile.setText(getResources().getString(R.string.main_button_files));
			} else {
				mPrintlayout_typeoffile.setText(getResources().getString(R.string.dashboard_icon_filebrowser));
			}			

			// The print container can only be tapped while at least one part is checked.
			if(isAnyFileSelected) {
				mEmailDetails_print_ll.setEnabled(true);
			} else {
				mEmailDetails_print_ll.setEnabled(false);
			}			
		}

		/**
		 * Fills a part row with its name and size, shows a preview button for the body and for
		 * previewable attachments, and makes the whole row toggle the checkbox.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			ViewHolder holder;


			if (convertView == null) {
				row = inflater.inflate(R.layout.email_details_listitem, null);
				holder = new ViewHolder();
				holder.name = (TextView) row.findViewById(R.id.EmailDetailsListTitle);
				holder.size = (TextView) row.findViewById(R.id.EmailDetailsListTitleFileSize);
				holder.check = (CheckBox) row.findViewById(R.id.EmailDetailsListCheck);
				holder.preview = row.findViewById(R.id.EmailDetailsListPreviewImage);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}

			try {
				final EmailPart part = this.parts.get(position);

				holder.name.setText(part.getFileName());
				long size = part.getSize();
				// A reported size of 0 falls back to the length of the part's temporary file; if
				// that fails too, size stays 0.
				if(size == 0) {
					try {
						size = part.getPartTempFile().length();
					} catch(Exception e) {
						Log.e(Constants.LOG_TAG, "Email.EmailAttachmentsAdapter::getView " + e.getMessage());
					}
				}

				if(position == 0) {
					float sizeAux = email.getTotalSize(); 
					sizeAux = sizeAux == 0 ? email.getBodyFile(EmailExporter.ExportType.HTML).length() : sizeAux;
					holder.size.setText(Util.formatSize(sizeAux));
					holder.check.setChecked(part.isChecked());
				} else {
					holder.size.setText(Util.formatSize(size));
				}

				holder.preview.setVisibility(View.VISIBLE);

				if(position == 0) {
					holder.preview.setOnClickListener(new ButtonPreviewClickHandler(email));
				} else {
					// An attachment gets a preview only when Util accepts its file name for a
					// WebView and its size is non-zero; otherwise the button is hidden.
					if(Util.isWebviewPreviewableFile(part.getFileName()) && size > 0) {
						holder.preview.setOnClickListener(new ButtonPreviewClickHandler(email, part));
					} else {
						holder.preview.setVisibility(View.GONE);
					}
				}

				// The checkbox itself does not react to taps; the row click listener below toggles
				// it, so the part's checked flag and the UI change together.
				holder.check.setClickable(false);


				if(position == 0) {
					holder.check.setEnabled(true);
					holder.check.setChecked(part.isChecked());
				} else {
					// An attachment of size 0 is disabled and forced unchecked in the model as
					// well, so it never counts toward printing.
					if(size == 0) {
						holder.check.setChecked(false);
						holder.check.setEnabled(false);
						row.setEnabled(false);
						part.setChecked(false);
					} else {
						holder.check.setEnabled(true);
						holder.check.setChecked(part.isChecked());
					}                    
				}  


				row.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// The holder is read from the tapped row, so the toggle works on recycled
						// rows too.
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.check.setChecked(!holder.check.isChecked());

						part.setChecked(holder.check.isChecked());
						updateUIFields();

						blinkBottomBar();
					}
				});
			} catch(Exception e) {
				Log.e(Constants.LOG_TAG, "Error while creating attachment list." + e.getMessage());
			}

			// Drawing the last row recomputes the bottom bar, so the totals reflect the initial
			// checked flags once the list has rendered.
			if(position == this.parts.size() - 1) {
				updateUIFields();
			}

			return row;
		}
	}

	/**
	 * Builds the print job from the checked parts of the email shown in the RoundedView and
	 * uploads it. A lost connection closes the activity instead.
	 */
	private class PrintButtonClickHandler implements OnClickListener {

		private RoundedView items;

		public PrintButtonClickHandler(RoundedView items) {
			this.items = items;
		}

		public void onClick(View v) {
			if(!emailServiceBound || !emailService.isConnected()) {
				showToast(R.string.email_connection_lost);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			// The cast relies on updateEmailDetails having installed an EmailAttachmentsAdapter on
			// this view.
			final EmailInfo e = ((EmailAttachmentsAdapter) items.getAdapter()).getEmailInfo();
			// Creates new Printable data context.
			PrintableDataContext printableDataContext = EmailPrintActivity.this.createPrintableDataContext();

			// Create the asynctask to fetch the attachments
			final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {

				// Will generate printable items list.
				@Override
				protected Boolean doInBackground(Void... params) {
					// Runs on the worker thread. The body, if checked, is exported as HTML and
					// marked for rendering on the server, and each checked attachment becomes its
					// own item. A part that fails is logged and skipped.
					ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();

					EmailBodyProgressStatusChangedReceiver bodyProgressReceiver = null;
					
					// Part 0 is read as the message body, matching position 0 in
					// EmailAttachmentsAdapter.
					if (!isCancelled() && e.getParts().get(0).isChecked()) {
						try {
							initProgressDialog(getText(R.string.email_message_body).toString(), e.getTotalSize());
							bodyProgressReceiver = new EmailBodyProgressStatusChangedReceiver(e.getTotalSize());
							registerReceiver(bodyProgressReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));

							File pInfo = e.getBodyFile(EmailExporter.ExportType.HTML);
							dialog.setProgress(dialog.getMax());
							unregisterReceiver(bodyProgressReceiver);
							bodyProgressReceiver = null;

							PrintableData printableData = new PrintableData(pInfo, "text/html");
							printableData.setRenderedOnServer(true);
							printableData.setDeleteAfterPrint(true);

							// When an ENTERPRISE server exists with activation status 1, an MHT
							// export of the body is attached as its alternative file.
							if (EmailPrintActivity.this.getServerInfoByType("ENTERPRISE") != null
									&& EmailPrintActivity.this.getServerInfoByType("ENTERPRISE").getActivationStatus() == 1) {
								File mhtFile = e.getAlternativeBodyFile(EmailExporter.ExportType.MHT);
								printableData.setHasAlternativeFileForEnterprise(true);
								printableData.setAlternativeFileForEnterprise(mhtFile);
								Log.d(Constants.LOG_TAG, "Email::PrintButtonClickHandler - Creating alternative file for enterprise." + mhtFile.getName());
							}

							printableDataList.add(printableData);
						} catch (Exception ex) {
							Log.e(Constants.LOG_TAG, "Error while reading email body. " + ex.getMessage());
							if (bodyProgressReceiver != null) {
								unregisterReceiver(bodyProgressReceiver);
							}
						}
					}

					// isCancelled is checked on each iteration, so cancelling stops further
					// attachments from being added.
					for(int i = 1; i < e.getParts().size() && !isCancelled(); i++) {
						EmailPart part = e.getParts().get(i);
						if(part.isChecked()) {
							EmailPartProgressStatusChangedReceiver partProgressReceiver = null;
							try {
								initProgressDialog(part.getFileName(), part.getSize());
								partProgressReceiver = new EmailPartProgressStatusChangedReceiver(part.getSize());
								registerReceiver(partProgressReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));

								// The content type is lowercased before being handed to
								// PrintableData.
								PrintableData printableData = new PrintableData(part.getPartFile(), part.getContentType().toLowerCase());
								dialog.setProgress(dialog.getMax());
								unregisterReceiver(partProgressReceiver);
								printableData.setDeleteAfterPrint(true);
								
								printableDataList.add(printableData);
							} catch (Exception ex) {
								Log.e(Constants.LOG_TAG, "Error while reading attachment. " + ex.getMessage());
								if (partProgressReceiver != null) {
									unregisterReceiver(partProgressReceiver);
								}
							}
						}
					} 

					// The collected list is stored in the context only when the task has not been
					// cancelled.
					if(!isCancelled()) {
						printableDataContext.setPrintableDataList(printableDataList);
						return true;
					}

					return false;
				}

				@Override
				protected void onCancelled() {
					// A cancelled task discards its context so that no partially built job is left
					// behind.
					EmailPrintActivity.this.deletePrintableDataContext(printableDataContext.getId());
				}

				// Receive the printable data list and calls the upload to server
				@Override
				public void onPostExecute(Boolean result) {
					if(result) {
						Vector<File> files = printableDataContext.getFiles();
						// With no files, nothing is uploaded and the activity stays open.
						if(files.size() > 0) {
							showProgressDialog(getString(R.string.wait));
							RepositoryImpl.getInstance(EmailPrintActivity.this)
									.filePrinting(files, new RepositoryCallback<PrintingFileResponse>() {
									@Override public void onSuccess(PrintingFileResponse response) {
										hideProgressDialog();
										showToast(R.string.success_upload_file_for_printing);
										EmailPrintActivity.this.setResult(RESULT_OK);
										EmailPrintActivity.this.finish();
									}
	
									// An upload error keeps the activity open with RESULT_CANCELED
									// set, so the user can try again.
									@Override public void onError(ErrorResult errorResult) {
										hideProgressDialog();
										showToast(errorResult.getMessage() + getString(R.string.error_upload_file_for_printing));
										EmailPrintActivity.this.setResult(RESULT_CANCELED);
									}
								});
						}
					} else {
						if(!isCancelled()) {
							showToast(R.string.email_connection_lost);
							EmailPrintActivity.this.deletePrintableDataContext(printableDataContext.getId());
							EmailPrintActivity.this.setResult(RESULT_CANCELED);
							EmailPrintActivity.this.finish();
						}
					}
					// The horizontal dialog is closed whatever the outcome; the upload shows its
					// own dialog from showProgressDialog.
					dialog.dismiss();
					unlockScreen();
				}
			};

			EmailPrintActivity.this.dialog = new ProgressDialog(EmailPrintActivity.this);
			EmailPrintActivity.this.dialog.setCancelable(true);
			EmailPrintActivity.this.dialog.setMessage(EmailPrintActivity.this.getText(R.string.loading));
			EmailPrintActivity.this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			EmailPrintActivity.this.dialog.setProgress(0);
			// Cancelling interrupts the build task, which triggers onCancelled, and then refreshes
			// the list through the parent listener.
			EmailPrintActivity.this.dialog.setOnCancelListener(new OnCancelEmailLoadingListener(e) {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
					super.onCancel(dialog);
				}
			});
			EmailPrintActivity.this.lockScreen();
			EmailPrintActivity.this.dialog.show();
			task.execute();
		}
	}

	/**
	 * Called from worker threads, so the reset is posted to the UI thread. The maximum is set to
	 * the expected byte count, which lets the receivers feed raw byte counts straight into the
	 * bar.
	 */
	private void initProgressDialog(final String name, final int size) {
		EmailPrintActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				dialog.setProgress(0);
				dialog.setMax(size);
				dialog.setMessage(getText(R.string.loading).toString() + "\n\n" + name);
			}
		});
	}

	private void lockScreen() {
	}
	
	private void unlockScreen() {
	}

	/**
	 * Stores the displayed child index and message uid that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentScreen", this.viewFlipper.getDisplayedChild());
		outState.putString("currentEmail", this.currentEmailUid);
	}

	/**
	 * Clears every non-null context and then empties the list.
	 */
	public void deleteAllPrintableDataContext() {
		for(PrintableDataContext context : this.printableDataContextList) {
			if(context != null) {
				context.clear();
			}
		}
		this.printableDataContextList.clear();
		// Ask the garbage collector to clean possible not referenced variables.
		System.gc();
	}

	/**
	 * Removes and clears the first context with the given id; an unknown id leaves the list
	 * unchanged. The loop breaks right after remove, because continuing a for-each over a modified
	 * ArrayList throws ConcurrentModificationException.
	 */
	public void deletePrintableDataContext(String id) {
		for(PrintableDataContext context : this.printableDataContextList) {
			if(context.getId().equals(id)) {
				this.printableDataContextList.remove(context);
				context.clear();
				break;
			}
		}
	}

	/**
	 * Adds a new context next to the existing ones.
	 */
	public PrintableDataContext createPrintableDataContextWithoutClearing() {
		PrintableDataContext printableDataContext = new PrintableDataContext();
		this.printableDataContextList.add(printableDataContext);
		return printableDataContext;
	}

	public PrintableDataContext createPrintableDataContext() {
		this.deleteAllPrintableDataContext();
		PrintableDataContext printableDataContext = new PrintableDataContext();
		this.printableDataContextList.add(printableDataContext);
		return printableDataContext;
	}

	/**
	 * Returns the first context whose id matches, or null if none does.
	 */
	public PrintableDataContext getPrintableDataContext(String id) {
		for(PrintableDataContext context : this.printableDataContextList) {
			if(context.getId().equals(id)) {
				return context;
			}
		}
		return null;
	}

	/**
	 * Delegates to the application singleton; the print handler checks the result for null before
	 * use.
	 */
	public ServerInfo getServerInfoByType(String type) {
		return RalrolorApplication.getInstance().getServerInfoByType(type);
	}

	/**
	 * Both overloads show a short toast on the application context, one from a string resource and
	 * one from literal text.
	 */
	private void showToast(int resId) {
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
	}

	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
