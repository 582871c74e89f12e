/*
 * Shows the messages of one configured email account, opens a message to list its body and
 * attachments, lets the user tick the parts to print or preview one, and passes the ticked files
 * on to the printer search screen. onCreate binds EmailService, and the connection callback runs
 * connect(), which fills the list and can reopen the message whose uid survived a restart.
 * connect, refresh, loadMore and both cancel paths all reload the shared emailList through
 * updateEmailList. A ViewFlipper switches between the list screen and the details screen. Service
 * work runs in AsyncTasks behind progress dialogs, bracketed by lockScreen/unlockScreen, and the
 * print and preview handlers share the dialog field with the progress broadcast receivers.
 */
package com.ralrolor.eprint.ppl.client.activities.email;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.mobileprint.view.activity.Preview;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.RoundedView;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.directory.model.Capability;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.data.email.EmailInfo;
import com.ralrolor.eprint.ppl.client.data.email.EmailPart;
import com.ralrolor.eprint.ppl.client.services.EmailService;
import com.ralrolor.eprint.ppl.client.services.EmailService.LocalBinder;
import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.mobileprint.utils.emailHandling.EmailExporter.ExportType;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.UserMessage.MessageCode;
import com.ralrolor.eprint.ppl.client.util.UserMessage.MessageCodePriorityLevel;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.android.commons.io.TransferMonitor;

public class Email extends ActivityBase {
  /**
   * Indexes of the ViewFlipper children: the message list is child 0 and the details screen child
   * 1. They are compared with getDisplayedChild and stored in the saved instance state.
   */
  private static int SCREEN_LIST = 0;
  private static int SCREEN_DETAILS = 1;

  /**
   * Set only in onServiceConnected, so it is null until the binding completes; every handler that
   * uses it runs after that callback or checks emailServiceBound first.
   */
  private EmailService emailService;
  /**
   * emailServiceBound is the flag the click handlers test before using the service.
   * emailServiceBindCalled controls only the unbind in onDestroy, so unbindService runs just once
   * and only after bindService.
   */
  private boolean emailServiceBound;
  private boolean emailServiceBindCalled;

  private ProgressDialog progressDialog;
  /**
   * Backing list handed to EmailAdapter. updateEmailList clears and refills this same object
   * rather than replacing it, so the adapter keeps seeing current data through its reference.
   */
  private List<EmailInfo> emailList;

  private EmailAccount emailAccount;
  private ArrayAdapter<EmailInfo> emailListViewAdapter;
  private ListView emailListView;
  private View emailListViewFooter;
  private ViewFlipper viewFlipper;
  /**
   * Number of ticked parts on the details screen, copied from
   * EmailAttachmentsAdapter.updateUIFields through setQtSelectedFiles. Any value above zero makes
   * back and home ask for confirmation before closing.
   */
  private int qtSelectedFiles;

    // E-Mail Details How To Print Fields
    private TextView mEmailDetailsNumberOfFiles;
    /**
     * mEmailDetailsPrintLL is the bar that blinkBottomBar flashes; mEmailDetails_print_ll is the
     * clickable print area, enabled only while at least one part is ticked; the three text views
     * show the count, total size and singular/plural label.
     */
    private TextView mEmailDetailsSizeOfFiles;
    private LinearLayout mEmailDetailsPrintLL;
    private LinearLayout mEmailDetails_print_ll;
    private TextView mPrintlayout_typeoffile;
    /**
     * Created with the activity on the main thread, so blinkBottomBar's delayed background reset
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();

  private LayoutInflater inflater;
  /**
   * Uid of the message whose details were last opened. It is saved in onSaveInstanceState so
   * connect() can reopen the same message after the activity is recreated.
   */
  private String currentEmailUid;

  /**
   * Lower-cased file extensions collected from the stored directory capabilities. setScreen
   * rebuilds this set on every call, and the attachment row click handler uses it to reject ticks
   * on unsupported files.
   */
  private HashSet<String> supportedFileTypes;

  public Email() {
    super(R.layout.email, true);
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The displayed child and the open message uid are the only two values restored in onCreate;
    // the details content itself is rebuilt later from the uid.
    savedInstanceState.putInt("currentScreen", viewFlipper.getDisplayedChild());
    savedInstanceState.putString("currentEmail", currentEmailUid);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Returns early if the base class onCreate has already decided to finish, so no views are
    // looked up and the service is not bound.
    if (isFinishing()) return;
    
    emailList = new ArrayList<EmailInfo>();

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    viewFlipper = (ViewFlipper) findViewById(R.id.EmailViewFlipper); 
       
    // E-Mail Details How To Print Fields
    mEmailDetailsPrintLL            = (LinearLayout) findViewById(R.id.printlayout_container);

    mEmailDetailsNumberOfFiles      = (TextView)findViewById(R.id.printlayout_numberoffiles);

    mEmailDetailsSizeOfFiles        = (TextView) findViewById(R.id.printlayout_sizeoffiles);
    mEmailDetails_print_ll          = (LinearLayout) findViewById(R.id.printlayout_printcontainer);
    mPrintlayout_typeoffile         = (TextView) findViewById(R.id.printlayout_typeoffile);
    
    // Restoring the screen here also builds supportedFileTypes through setScreen; the details
    // content stays empty until connect() finds the message with the restored uid.
    if (savedInstanceState != null){
      setScreen(savedInstanceState.getInt("currentScreen"));
      currentEmailUid = savedInstanceState.getString("currentEmail");      
    }
    
    // The launching intent must carry emailAccount_index. It selects an entry from
    // ApplicationData's account list, and the lookup in the try block below catches an index
    // outside that list.
    int emailIndex = getIntent().getExtras().getInt("emailAccount_index");
    
    Log.d(Constants.LOG_TAG, "Email::onCreate emailServiceBound: " + emailServiceBound);
    
    // A retained non-configuration instance marks the service as already bound; onServiceConnected
    // sets the flag to true again once the new binding arrives.
    if (getLastNonConfigurationInstance() == null){
      emailServiceBound = false;
    }else {
      emailServiceBound = true;
    }
    
    // BIND_AUTO_CREATE starts EmailService for as long as it is bound.
    // The connection callback starts the first load.
    bindService(new Intent(this, EmailService.class), emailServiceConnection, Context.BIND_AUTO_CREATE);
    // Recorded right after bindService so that onDestroy unbinds even when the account lookup
    // below fails and onCreate returns early.
    emailServiceBindCalled = true;
    
    
    // Any exception from the account lookup shows a connection error whose OK and cancel actions
    // both finish the activity, and the list view setup below is skipped.
    try {
      emailAccount = ApplicationData.getInstance().getEmailAccountList().get(emailIndex);
    }catch (Exception e) {
      Log.e(Constants.LOG_TAG, "Email::onCreate - Error while accessing email account.");
      new UserMessage(R.string.email_connection_error, this, MessageCodePriorityLevel.ERROR) {
        @Override
        public void onClickOK() {
          finish();
        }
        @Override
        public void onCancel() {
          finish();
        }
      };
      return;
    }
    

    emailListView = (ListView) findViewById(R.id.EmailList);
    // The list stays hidden until connect() succeeds and makes it visible, so no empty list shows
    // while the first load is running.
    emailListView.setVisibility(View.GONE);
    emailListViewAdapter = new EmailAdapter(this, R.layout.email_listitem, emailList);
    // The footer row works as a "load more" button through its own click listener. It is added
    // before setAdapter, which older ListView versions require for footers.
    emailListViewFooter = inflater.inflate(R.layout.email_listloadmoreitem, null, false);
    emailListViewFooter.setOnClickListener(new OnClickListener() {        
        @Override
        public void onClick(View v) {
          loadMore();
        }
      });
    emailListView.addFooterView(emailListViewFooter);
    emailListView.setAdapter(emailListViewAdapter);
    emailListView.setOnItemClickListener(new EmailListClickHandler());
  }
  
  /**
   * Chooses the slide direction from the target screen: details slides in from the right, and the
   * list slides back in from the left, both over 250 ms. It then flips the view and rebuilds the
   * supported file type set from persisted data.
   */
  private void setScreen(int screen) {
    if(screen == SCREEN_DETAILS){
    viewFlipper.setInAnimation(Animations.inFromRightAnimation(250));
    viewFlipper.setOutAnimation(Animations.outToLeftAnimation(250));
    }else{
    viewFlipper.setInAnimation(Animations.inFromLeftAnimation(250));
    viewFlipper.setOutAnimation(Animations.outToRightAnimation(250));     
    }
    viewFlipper.setDisplayedChild(screen);
    createSupportedFileTypesSet();
  }

  /**
   * Reads the stored DirectoryList. For each directory that has a FileTypesSupported capability,
   * it splits the content on commas, drops "*" entries and stores the rest in lower case. For
   * example, content "PDF,doc,*" adds "pdf" and "doc". When no list is stored, the set stays
   * empty. Entries are not trimmed.
   */
  private void createSupportedFileTypesSet() {
    PersistenceManager pm = new PersistenceManager(getApplicationContext());
    supportedFileTypes = new HashSet<String>();
    DirectoryList directoryList = pm.retrieveData(DirectoryList.class);
    if (directoryList != null) {
      for (Directory d : directoryList.getDirectories()) {
        Capability capability = d.getCapabilityByType("FileTypesSupported");
        if (capability != null) {
          String[] fileTypes = capability.getContent().split(",");
          for (String ft : fileTypes) {
            if (ft != null && !"*".equals(ft))
              supportedFileTypes.add(ft.toLowerCase());
          }
        }
      }
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) { 
      // On the details screen, the back key returns to the list and the event is consumed. On the
      // list screen, the key goes to the default handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK)){
    	  if(viewFlipper.getDisplayedChild()==SCREEN_DETAILS){
    		  setScreen(SCREEN_LIST);
    		  return true;
      	    }
      }
      return super.onKeyDown(keyCode, event);
    
  }
  
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(Constants.LOG_TAG, "Email::onDestroy emailServiceBound: " + emailServiceBound);
    // The service is unbound whenever bindService was called in onCreate.
    if (emailServiceBindCalled){
      // Releasing the binding lets a BIND_AUTO_CREATE service stop once no other client holds it.
      // The flags are cleared so that a second call does nothing.
      unbindService(emailServiceConnection);
      emailServiceBindCalled = false;
      emailServiceBound = false;
    }
  }

  /**
   * Asks the service to reload its messages in the background. On success, the list is refilled
   * from emailService.getEmailList(). On failure, an error message closes the activity. The dialog
   * can be cancelled, and cancelling also closes the activity.
   */
  private void refresh(){
    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
        @Override
        protected Boolean doInBackground(Void... params) {
          return emailService.refresh();
        }
        @Override
        protected void onPostExecute(Boolean result) {
          if (result) {      
            updateEmailList(emailService.getEmailList());
          }else{
            new UserMessage(R.string.email_connection_error, Email.this, MessageCodePriorityLevel.ERROR) {
              @Override
              public void onClickOK() {
                finish();
              }
              @Override
              public void onCancel() {
                finish();
              }
            };
          }
          // Dismissing and unlocking run after both outcomes, releasing the lock taken before the
          // task started.
          progressDialog.dismiss();
          unlockScreen();
        }
      };
      
      OnCancelListener listener = new OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog) {
          // cancel(true) stops onPostExecute from running, so this listener has to unlock the
          // screen and dismiss the dialog itself before finishing.
          task.cancel(true);
          unlockScreen();
          progressDialog.dismiss();
          finish();
        }
      };
      // Order matters: the screen is locked, then the cancellable dialog is shown, then the task
      // starts. Every exit path (onPostExecute or the cancel listener) undoes the first two.
      lockScreen();
      progressDialog = ProgressDialog.show(Email.this, "", getText(R.string.loading), true, true, listener);
      task.execute();
  }
  
  /**
   * Connects the service to emailAccount in the background. On success it fills and shows the
   * list, then reopens the details of the message whose uid was restored, if it is still in the
   * list. On failure, an error message closes the activity. In both cases, when the service
   * reports isCurrentAccount, refresh() runs afterwards.
   */
  private void connect(){
    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        Log.d(Constants.LOG_TAG, "Email::connect: connecting");
        return emailService.connectAccount(emailAccount);
      }
      @Override
      protected void onPostExecute(Boolean result) {
          if (result) {      
            updateEmailList(emailService.getEmailList());
            emailListView.setVisibility(View.VISIBLE);
            for(EmailInfo e : emailList){
              // On a fresh start currentEmailUid is null, so no uid matches and the details screen
              // is not filled. Each message's getMessage().getUid() is expected to be non-null.
              if (e.getMessage().getUid().equals(currentEmailUid)){
                updateEmailDetails(e);
                break;
              }
            }
          }else{
            new UserMessage(R.string.email_connection_error, Email.this, MessageCodePriorityLevel.ERROR) {
              @Override
              public void onClickOK() {
                finish();
              }
              @Override
              public void onCancel() {
                finish();
              }
            };
          }
          progressDialog.dismiss();
          unlockScreen();
          // Runs after this task's dialog is dismissed and the screen unlocked, because refresh()
          // opens its own dialog and takes its own lock.
          if (emailService.isCurrentAccount())
          refresh();
      }
    };
    
    OnCancelListener listener = new OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        unlockScreen();
        progressDialog.dismiss();
        finish();
      }
    };
    lockScreen();
    progressDialog = ProgressDialog.show(Email.this, "", getText(R.string.loading), true, true, listener);
    task.execute();
  }
  
  /**
   * Checks hasMoreMessagesToLoad first; when it returns false, only an information message appears
   * and no task starts. A failed load shows an error but keeps the activity open, while cancelling
   * the dialog closes it.
   */
  protected void loadMore() {
    if (!emailService.hasMoreMessagesToLoad()){
      new UserMessage(R.string.email_nomore_messages, this, MessageCodePriorityLevel.INFO) {
        @Override
        public void onClickOK() {}
      };
      return;
    }
        
    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        return emailService.loadMore();
      }
      @Override
      protected void onPostExecute(Boolean result) {
          if (result) {      
            updateEmailList(emailService.getEmailList());
          }else{
            new UserMessage(R.string.email_loadmore_error, Email.this, MessageCodePriorityLevel.ERROR) {
              @Override
              public void onClickOK() {}
            };
          }
          progressDialog.dismiss();
          unlockScreen();
      }
    };
    
    OnCancelListener listener = new OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        unlockScreen();
        progressDialog.dismiss();
        finish();
      }
    };
    lockScreen();
    progressDialog = ProgressDialog.show(Email.this, "", getText(R.string.loading), true, true, listener);
    task.execute();
  }
  
  /**
   * The binder is cast to EmailService.LocalBinder to get the service object directly.
   * onServiceConnected starts connect() and then marks the service as bound. onServiceDisconnected
   * clears only the flag and leaves the emailService reference in place.
   */
  private ServiceConnection emailServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      emailServiceBound = false;
      Log.d(Constants.LOG_TAG, "Email::onServiceDisconnected");
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      emailService = binder.getService();
      connect();
      emailServiceBound = true; 
      Log.d(Constants.LOG_TAG, "Email::emailServiceConnection: Connected");
    }
  };
  
  
  /**
   * Replaces the contents of emailList and notifies the adapter on the UI thread; callers already
   * run on the UI thread in onPostExecute. EmailAdapter.allEmails is this same list, so later
   * filter passes see the new messages. A list that is already filtered keeps its old results
   * until the filter text changes again.
   */
  private void updateEmailList(List<EmailInfo> data){
    emailList.clear();
    emailList.addAll(data);
    ((AppCompatActivity)emailListViewAdapter.getContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        emailListViewAdapter.notifyDataSetChanged();
      }
    });
  }
  
  /**
   * Progress dialog shared by the print and preview handlers, which create a new one for each
   * click. Background threads update it through initProgressDialog and the two progress receivers.
   */
  private ProgressDialog dialog;
  /**
   * Posts a reset of the shared dialog to the UI thread: progress back to 0, maximum set to the
   * expected byte size, and a message of the loading text plus the part name. The receivers then
   * report byte counts against that maximum.
   */
  private void initProgressDialog(final String name, final int size){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dialog.setProgress(0);
        dialog.setMax(size);
        dialog.setMessage(getText(R.string.loading).toString() + "\n\n" + name);
      }
    });
  }
  
  
  /**
   * Returns the lower-cased text after the last dot, for example "report.PDF" gives "pdf". A name
   * with no dot is returned whole, because lastIndexOf gives -1 and the substring starts at 0. A
   * null name ends in the catch and returns null.
   */
  public String getFileExtensionFromName(String fileUrl) {
    try {
      return fileUrl.substring(fileUrl.lastIndexOf(".") + 1).toLowerCase();
    }catch (Exception e) {
      return null;
    }
  }
  
    /**
     * Briefly paints the bottom bar in a fixed colour, then after 100 ms restores its selector
     * drawable, giving visible feedback when a part is ticked or unticked.
     */
    private void blinkBottomBar() {
        Runnable task = new Runnable() {
          @Override
          public void run() {
              mEmailDetailsPrintLL.setBackgroundDrawable(getResources().getDrawable(R.drawable.dashboardbottom_selector));
          }
      };
      mEmailDetailsPrintLL.setBackgroundColor(Color.parseColor("#41474A"));
      mHandler.removeCallbacks(task);
      mHandler.postDelayed(task, 100);
    }
    
    private void setQtSelectedFiles(int selectedFiles) {
        qtSelectedFiles = selectedFiles;
    }
    
    /**
     * When parts are ticked, back asks for confirmation and OK finishes the activity; dismissing
     * the message keeps the screen as it is.
     */
    @Override
    public void onBackPressed() {
        if (qtSelectedFiles > 0) {
          new UserMessage(R.string.exit_filebrowser_confirm, this, MessageCodePriorityLevel.WARNING_CHOOSE) {
              @Override
              public void onClickOK() {
                  Email.this.finish();
              }
          };
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Applies the same confirmation rule as onBackPressed to the home button provided by
     * ActivityBase.
     */
    @Override
    public void onClickHomeButton() {
        if (qtSelectedFiles > 0) {
          new UserMessage(R.string.exit_filebrowser_confirm, this, MessageCodePriorityLevel.WARNING_CHOOSE) {
              @Override
              public void onClickOK() {
                  Email.this.finish();
              }
          };
        } else {
        	super.onClickHomeButton();
        }
    }
  
  /**
   * Opens a tapped message. This requires a bound and connected service, otherwise a
   * connection-lost message closes the activity. The message is fetched with FetchMessageTask,
   * which flips to the details screen when it finishes.
   */
  private class EmailListClickHandler implements OnItemClickListener {
    private EmailInfo email;
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Log.d(Constants.LOG_TAG, "Email::EmailListClickHandler::onItemClick");
        if (emailServiceBound && emailService.isConnected()) {
          try {
            // Any failure here, including a failed cast of the row item, is only logged, and no
            // fetch starts.
            email = (EmailInfo) parent.getItemAtPosition(position);
        
            FetchMessageTask task = new FetchMessageTask();
            // Set before execute so that the cancel listener created in onPreExecute already has
            // the message, even if the user cancels before doInBackground assigns it.
            task.email = email;
            task.execute(email);
          }catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error while reading email. " + e.getMessage());
          }
        }else{
          new UserMessage(R.string.email_connection_lost, Email.this, MessageCodePriorityLevel.ERROR) {
            @Override
            public void onClickOK() {
              finish();
            }
            @Override
            public void onCancel() {
              finish();
            }
          };
        }
      }
  }  
  
  /**
   * Shared cancel behaviour for the print and preview dialogs. It shows a non-cancellable
   * "cancelling" dialog, then in the background stops the message fetch and reloads the service's
   * message list. Afterwards it refills the list and reopens the same message by uid, or shows an
   * error that closes the activity.
   */
  private class OnCancelEmailLoadingListener implements OnCancelListener {
    private EmailInfo email;
    
    
    
    public OnCancelEmailLoadingListener(EmailInfo email) {
      super();
      this.email = email;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      dialog.dismiss();
      // The cancelled task's onPostExecute no longer runs, so the lock and the unlock in
      // onPostExecute below form the pair that ends this path.
      lockScreen();
      final ProgressDialog dialogAux = ProgressDialog.show(Email.this, "", getText(R.string.cancelling), true);
      // The uid is read on the UI thread before the background work, so the details can be matched
      // again after emailList has been replaced by the refresh.
      final String id = email.getMessage().getUid();
      new AsyncTask<Void, Void, Boolean>(){
        @Override
        protected Boolean doInBackground(Void... params) {
          email.cancelFetch();
          if (emailService.refresh()) {      
            return true;
          }else{
            return false;
          }
        }
        @Override
        protected void onPostExecute(Boolean result) {
          if (result){
            updateEmailList(emailService.getEmailList());
            if (id != null){
              for(EmailInfo e : emailList){
                if (e.getMessage().getUid().equals(id)){
                  updateEmailDetails(e);
                  break;
                }
              }
            }
          }else{
            new UserMessage(R.string.email_connection_error, Email.this, MessageCodePriorityLevel.ERROR) {
              @Override
              public void onClickOK() {
                finish();
              }
              @Override
              public void onCancel() {
                finish();
              }
            };
          }
          unlockScreen();
          dialogAux.dismiss();
        }
      }.execute();
    }
  }
  
  /**
   * Downloads one message with a horizontal progress dialog driven by a TransferMonitor. On
   * success it fills the details, records the uid and switches to the details screen. A null
   * result, which is what a MessagingException produces, shows an error that closes the activity.
   */
  private class FetchMessageTask extends AsyncTask<EmailInfo, Void, EmailInfo>{
    EmailInfo email;
    ProgressDialog taskDialog;
    TransferMonitor monitor;
      
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      OnCancelListener listener = new OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the dialog cancels this task and hands cleanup to cancelAndRefresh, which
          // stops the fetch and reloads the list.
          cancel(true);
          cancelAndRefresh(email);
        }
      };
      final ProgressDialog transferDialog = new ProgressDialog(Email.this);
      transferDialog.setMessage(getText(R.string.loading));
      transferDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      transferDialog.setCancelable(true);
      transferDialog.setOnCancelListener(listener);
      transferDialog.show();
      taskDialog = transferDialog;
      
      // The monitor passes byte counts straight to the dialog: setMaxProgress sets the dialog
      // maximum, and progressChanged narrows the transferred count to int for setProgress.
      monitor = new TransferMonitor() {
        public void progressChanged(long transferredBytes) { transferDialog.setProgress((int)transferredBytes);}
        public void setMaxProgress(int maxBytes) {
          super.setMaxProgress(maxBytes);
          transferDialog.setMax(maxBytes);
        }
      };
    }
    
    @Override
    protected EmailInfo doInBackground(EmailInfo... params) {
      email = params[0];
      try {
        return emailService.fetchMessage(email, monitor);
      } catch (MessagingException e) {
        Log.e(Constants.LOG_TAG, "Email.FetchPop3MessageTask::doInBackground - Failed to fetch email message");
        return null;
      }
    }
    
    @Override
    protected void onPostExecute(EmailInfo result) {
      super.onPostExecute(result);
      
      if (isCancelled())
        return;
      
      taskDialog.dismiss();
      
      if (result == null) {
        new UserMessage(R.string.email_connection_error, Email.this, MessageCodePriorityLevel.ERROR) {
          @Override
          public void onClickOK() {
            finish();
          }
          @Override
          public void onCancel() {
            finish();
          }
        };
      }else{
        updateEmailDetails(result);
        // The uid is stored only after a successful fetch, so a recreated activity reopens only a
        // message that was actually shown.
        currentEmailUid = result.getMessage().getUid();
        setScreen(SCREEN_DETAILS);
      }
    }
  }
  
  /**
   * Receives part fetch progress broadcasts while a single attachment is being read. size is the
   * part's expected byte count. The percentage is computed only for the log, for example 500 of
   * 2000 bytes gives 25. The dialog receives the raw byte count, which matches the byte maximum
   * set by initProgressDialog.
   */
  private class PartProgressStatusChangedReceiver extends BroadcastReceiver {
    private int size;
    
    public PartProgressStatusChangedReceiver(int size) {
      super();
      this.size = size;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The action string repeats the registered IntentFilter. The title extra is a string
      // resource id resolved with getText, and a size of 0 is guarded so the log line never
      // divides by zero.
      if (intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED")) {
        final long sent = intent.getExtras().getLong("email_partSent");
        final String partName = intent.getExtras().getString("email_partName");
        final String actionTitle = getText(intent.getExtras().getInt("email_partActionTitle")).toString();
        final int progress = size > 0 ? (int)(100 * sent / size) : 0;
        
        Log.d(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::onReceive - Email part fetching progress changed: " + progress + "%, total sent: " + sent + " size: " + size);

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            dialog.setMessage(actionTitle + "\n\n" + partName);
            dialog.setProgress((int) sent);
          }
        });        
      }
    }
  }
  
  /**
   * Tracks progress of a message body that arrives as several named pieces, each reporting a
   * running byte count. When the name changes, the last count of the previous piece is added to
   * alreadySent. Example: piece A reports 300 then 700; piece B then reports 200, giving
   * alreadySent 700 and a total of 900.
   */
  private class EmailBodyProgressStatusChangedReceiver extends BroadcastReceiver {
    private String lastPartName;
    private long alreadySent, lastSent;
    private int size;
    
    public EmailBodyProgressStatusChangedReceiver(int size) {
      super();
      this.size = size;    	
      // Starting from an empty name means the first broadcast is treated as a new piece and adds
      // the initial lastSent of 0.
      lastPartName = "";
      alreadySent = lastSent = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED")) {
        final long sent = intent.getExtras().getLong("email_partSent");
        final String action = getText(intent.getExtras().getInt("email_partActionTitle")).toString();
        final String partName = intent.getExtras().getString("email_partName");        
        
        if (partName.equals(lastPartName))
        	lastSent = sent;
        else {
        	alreadySent += lastSent;
        	lastSent = sent;
        	lastPartName = partName;
        }
        
        final long totalSent = sent + alreadySent;
        
        final int progress = size > 0 ? (int)(100 * totalSent / size) : 0; 
        
        Log.d(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::onReceive - Email part fetching progress changed: " + progress + "%, total sent: " + totalSent + " size: " + size + " name: " + partName);
        
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
              dialog.setMessage(action + "\n\n" + partName);
              dialog.setProgress((int) totalSent);
          }
        });
      }
    }
  }
  
  /**
   * emails is the list currently displayed; allEmails is the unfiltered source, which is the
   * activity's emailList. Both start as the same list. getItem and getCount are overridden to read
   * emails, so filtering changes what ListView shows and what a tap resolves to.
   */
  private class EmailAdapter extends ArrayAdapter<EmailInfo>{ 
    List<EmailInfo> emails;
    List<EmailInfo> allEmails;

    public EmailAdapter(Context context, int textViewResourceId, List<EmailInfo> emailsParam) {
      super(context, textViewResourceId, emailsParam);
      emails = emailsParam;
      allEmails = emailsParam;
    }
    
    @Override
    public EmailInfo getItem(int position) {
      return emails.get(position);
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
    
    @Override
    public int getCount() {
      return emails.size();
    }
    
    /**
     * Filter that matches a case-insensitive substring in the subject, the sender or any part's
     * file name. For example, "inv" matches the subject "Invoice" or an attachment "INV-22.pdf".
     * An empty or null constraint restores the full list. Filtering runs on the Filter worker
     * thread, and publishResults runs on the UI thread.
     */
    private class EmailFilter extends Filter {

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
          // A null result becomes an empty list, so getCount and getView always have a list to
          // read.
          if (results.values == null){
            emails = new ArrayList<EmailInfo>();
          }else{
            emails = (ArrayList<EmailInfo>) results.values;
          }
          notifyDataSetChanged();
      }

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        ArrayList<EmailInfo> tempList = new ArrayList<EmailInfo>();
      
          if(constraint != null && constraint.toString().length() > 0) {
              String filterString = constraint.toString().toLowerCase();
              EmailInfo info = null;
              for(int i =0; i < allEmails.size(); i++) {
                  info = allEmails.get(i);
                  // The subject must be non-null; a null sender is skipped.
                  boolean result = info.getSubject().toLowerCase().contains(filterString);
                  if (info.getFrom() != null && info.getFrom().toLowerCase().contains(filterString))
                    result = true;
                  // A MessagingException while reading parts is logged, and the message is still
                  // kept if its subject or sender already matched.
                  try {
                    for (EmailPart p : info.getParts()) {
                      if (p.getFileName() != null && p.getFileName().toLowerCase().contains(filterString)) {
                        result = true;
                        break;
                      }
                    }
                  } catch (MessagingException e) {
                    Log.d(Constants.LOG_TAG, "Could not read attachment name." + e.getMessage());
                  }
                  if (result)
                    tempList.add(info);
              }
              
              filterResults.values = tempList;
              filterResults.count = tempList.size();
          } else {
              synchronized (emails) {
                  filterResults.values = allEmails;
                  filterResults.count = allEmails.size();
              }
          }
          return filterResults;
      }
  }
    

  /**
   * Created lazily on the first getFilter call and reused, so every text change goes through the
   * same Filter instance.
   */
  private EmailFilter filter;
  
    @Override
    public Filter getFilter() {
      if(filter == null) {
          filter = new EmailFilter();
      }
      return filter;
    }
    
    
    /**
     * Builds a message row and reuses the view holder for recycled views. Besides subject, sender
     * and date, it counts the message's attachments by type to fill four icon and number pairs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
      EmailInfo data = emails.get(position);
          
      ViewHolder holder;
       if (convertView == null) {
           convertView = inflater.inflate(R.layout.email_listitem, null);
           holder = new ViewHolder();
           holder.subject = (TextView) convertView.findViewById(R.id.EmailSubject);
           holder.from = (TextView) convertView.findViewById(R.id.EmailFrom);
           holder.date = (TextView) convertView.findViewById(R.id.EmailDate);
           
           holder.attDocs = (TextView) convertView.findViewById(R.id.EmailAttachmentsDocsText);
           holder.attImages = (TextView) convertView.findViewById(R.id.EmailAttachmentsImagesText);
           holder.attPdfs = (TextView) convertView.findViewById(R.id.EmailAttachmentsPdfsText);
           holder.attOthers = (TextView) convertView.findViewById(R.id.EmailAttachmentsOthersText);
           
           
           convertView.setTag(holder);
       } else {
           holder = (ViewHolder) convertView.getTag();
       }

       holder.subject.setText(data.getSubject());
               
       holder.from.setText(data.getFrom());
       
      String stringDate = data.getDate();
      if(stringDate != null){
        holder.date.setText(stringDate);                    
       }
       
       int pdfs = 0; 
       int docs = 0; 
       int images = 0; 
       int others = 0;
       
       // Starts at index 1 because part 0 is treated as the message body throughout this class.
       // Only parts marked getShowAsAttachment are counted, each sorted by
       // FileSystemTools.getFileType from its file name.
       for (int i=1; i < data.getParts().size(); i++) {
           
           if(data.getParts().get(i).getShowAsAttachment()){       
             try {
               // parts whose content type can't be read are not counted
               ((data.getParts().get(i)).getContentType()).toLowerCase();
               // A failed getContentType or getFileName jumps to the catch, so that part is logged
               // and not counted in any category.
               String filename = (data.getParts().get(i)).getFileName();
                 
                switch (FileSystemTools.getFileType(filename)){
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
       // Counts are written even when zero; whether they show depends on the visibility pass
       // below.
       holder.attDocs.setText(String.valueOf(docs));
       holder.attImages.setText(String.valueOf(images));
       holder.attPdfs.setText(String.valueOf(pdfs));
       holder.attOthers.setText(String.valueOf(others));
       
       // All eight icon and text views are hidden first, because a recycled row may still show
       // another message's attachments. Each pair with a count above zero is then shown again; for
       // example, two documents and no images shows only the documents pair with "2".
       convertView.findViewById(R.id.EmailAttachmentsDocsImage).setVisibility(View.GONE);
       convertView.findViewById(R.id.EmailAttachmentsDocsText).setVisibility(View.GONE);
       convertView.findViewById(R.id.EmailAttachmentsImagesImage).setVisibility(View.GONE);
       convertView.findViewById(R.id.EmailAttachmentsImagesText).setVisibility(View.GONE);
       convertView.findViewById(R.id.EmailAttachmentsPdfsImage).setVisibility(View.GONE);
       convertView.findViewById(R.id.EmailAttachmentsPdfsText).setVisibility(View.GONE);
       convertView.findViewById(R.id.EmailAttachmentsOthersImage).setVisibility(View.GONE);
       convertView.findViewById(R.id.EmailAttachmentsOthersText).setVisibility(View.GONE);
       
       if (docs > 0) {
    	   convertView.findViewById(R.id.EmailAttachmentsDocsImage).setVisibility(View.VISIBLE);
           convertView.findViewById(R.id.EmailAttachmentsDocsText).setVisibility(View.VISIBLE);
       }
       
       if (images > 0) {
    	   convertView.findViewById(R.id.EmailAttachmentsImagesImage).setVisibility(View.VISIBLE);
           convertView.findViewById(R.id.EmailAttachmentsImagesText).setVisibility(View.VISIBLE);
       }
       
       if (pdfs > 0) {
    	   convertView.findViewById(R.id.EmailAttachmentsPdfsImage).setVisibility(View.VISIBLE);
           convertView.findViewById(R.id.EmailAttachmentsPdfsText).setVisibility(View.VISIBLE);
       }
       
       if (others > 0) {
    	   convertView.findViewById(R.id.EmailAttachmentsOthersImage).setVisibility(View.VISIBLE);
           convertView.findViewById(R.id.EmailAttachmentsOthersText).setVisibility(View.VISIBLE);
       }

       return convertView;

      }
    }
  
  /**
   * Rebinds the details screen for one message: the print area gets a handler tied to the
   * attachments view, and the view gets a new adapter. Tick states live on the EmailPart objects,
   * so a new adapter shows the ticks already set on them.
   */
  private void updateEmailDetails(EmailInfo email) {
    RoundedView emailDetailsWhatPrintView = (RoundedView)findViewById(R.id.EmailDetailsWhatPrintView);
    mEmailDetails_print_ll.setOnClickListener(new PrintButtonClickHandler(emailDetailsWhatPrintView));
    emailDetailsWhatPrintView.setAdapter(new EmailAttachmentsAdapter(email));
    
  }
  
  /**
   * Adapter for the details screen. parts holds only the message's parts marked
   * getShowAsAttachment, in message order. The body-specific code keys on position 0, so it relies
   * on part 0 of the message passing that test. This field shadows the activity's count, and
   * updateUIFields copies the value out.
   */
  private class EmailAttachmentsAdapter extends BaseAdapter {

    private EmailInfo email;
    private List<EmailPart> parts;
    private int qtSelectedFiles;

        public EmailAttachmentsAdapter(EmailInfo email) {
          this.qtSelectedFiles = 0;
            this.email = email;
            parts = new ArrayList<EmailPart>();
            try {
              for(int i = 0; i<email.getParts().size(); i++){
                EmailPart part = email.getParts().get(i);
                  if (part.getShowAsAttachment()) {
                    parts.add(part);
                  }
                }
            }catch (Exception e) {
              Log.e(Constants.LOG_TAG, "Error while generating attachments list" + e.getMessage());
            }
        }
        
        public EmailInfo getEmailInfo() {
            return email;
        }
        
        @Override
        public int getCount() {
            return parts.size();
        }

        @Override
        public Object getItem(int position) {
            return parts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    
        /**
         * Recounts the ticked parts and their total size. The body in the first position is sized
         * from the message total, falling back to the length of the exported HTML body file. Other
         * parts use getSize, falling back to their part file. Example: a ticked body of 12000
         * bytes plus a ticked 48000-byte attachment gives 2 files and 60000 bytes.
         */
        private void updateUIFields() {
          qtSelectedFiles = 0;
          int totalSize = 0;
          boolean isAnyFileSelected = false;
          
          int i = 0;
          for (EmailPart p : parts) {
            
              if (p.isChecked()) {
                  qtSelectedFiles ++;
                try {
                    long size = 0;
                    if (i == 0){
                      size = email.getTotalSize();
                      if (size == 0)
                      size = email.getBodyFile(ExportType.HTML).length();
                    }else{
                      size = p.getSize();
                      if (size == 0){
                        try {
                          size = p.getPartFile().length();
                        } catch (Exception e) {
                          Log.e(Constants.LOG_TAG, "Email.EmailAttachmentsAdapter::updateUIFields " + e.getMessage());
                        }
                      }
                    }
                      // totalSize is an int, so each long size is narrowed when added; a failure
                      // while sizing a part still counts the part but adds nothing.
                      totalSize +=  size;
                  } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Email::updateUIFields error: " + e.getMessage());
                  }
                  isAnyFileSelected = true;
              }
              i++;
          }
          
          mEmailDetailsNumberOfFiles.setText(Integer.toString(qtSelectedFiles));
          mEmailDetailsSizeOfFiles.setText(Util.formatSize(totalSize));
          
      // Exactly one ticked part uses the singular label resource, and any other count, including
      // zero, uses the plural label.
      if (qtSelectedFiles == 1) {
          mPrintlayout_typeoffile.setText(getResources().getString(R.string.dashboard_icon_filebrowser));
      } else {
          mPrintlayout_typeoffile.setText(getResources().getString(R.string.main_button_files));
      }
  
          // at least one file is selected
          if (isAnyFileSelected){
              mEmailDetails_print_ll.setEnabled(true);
          } else {
              mEmailDetails_print_ll.setEnabled(false);
          }
          // Copies the local count to the activity so that back and home know whether to ask for
          // confirmation.
          setQtSelectedFiles(qtSelectedFiles);
      }
        
        class ViewHolder {
            public TextView name;
            public TextView size;
            public CheckBox check;
            public View preview;
        }

        /**
         * Fills an attachment row. The first position shows the message size and always offers a
         * preview of the body. Other parts show their size and offer a preview only if Util
         * reports a webview-previewable name and the size is above zero. Parts of size 0 beyond
         * the first are disabled and unticked.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.email_details_listitem, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.EmailDetailsListTitle);
                holder.size = (TextView) convertView.findViewById(R.id.EmailDetailsListTitleFileSize);
                holder.check = (CheckBox) convertView.findViewById(R.id.EmailDetailsListCheck);
                holder.preview = convertView.findViewById(R.id.EmailDetailsListPreviewImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            try {
                final EmailPart part = parts.get(position);
                
                holder.name.setText(part.getFileName());
                
                long partSize = part.getSize();
                
                if (partSize == 0){
                  try {
                    // A size of 0 falls back to the length of the part's temporary file. If that
                    // fails, the size stays 0, which disables the row below.
                    partSize = part.getPartTempFile().length();
                  } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Email.EmailAttachmentsAdapter::getView " + e.getMessage());
                  }
                }
                
                if (position == 0) {

                    float sizeAux = email.getTotalSize();
                    if (sizeAux == 0)
                      sizeAux = email.getBodyFile(ExportType.HTML).length();
                    
                    holder.size.setText(Util.formatSize(sizeAux));
                    holder.check.setChecked(part.isChecked());
                     
                } else {
                    holder.size.setText(Util.formatSize(partSize));
                }
                holder.preview.setVisibility(View.VISIBLE);
                if (position == 0) {
                    holder.preview.setOnClickListener(new ButtonPreviewClickHandler(email));
                } else if (Util.isWebviewPreviewableFile(part.getFileName()) && partSize > 0) { 
                    holder.preview.setOnClickListener(new ButtonPreviewClickHandler(email, part));
                } else {
                    holder.preview.setVisibility(View.GONE);
                }
                // The checkbox is not clickable itself, so the row click listener is the only way
                // to toggle it and keep part.isChecked in step with the UI.
                holder.check.setClickable(false);
                
                if (position > 0 && partSize == 0) {
                  holder.check.setChecked(false);
                  holder.check.setEnabled(false);
                  convertView.setEnabled(false);
                  // Forcing the part to unticked keeps an empty attachment out of the counts and
                  // out of the print list.
                  part.setChecked(false);
                } else {
                  holder.check.setEnabled(true);
                  holder.check.setChecked(part.isChecked());
                }
                
                // Toggles the tick. A newly ticked attachment whose extension is missing from
                // supportedFileTypes is unticked again with a toast, but only when the set holds
                // more than one type; with zero or one entry any file is accepted. Example: the
                // set {"pdf","doc"} rejects "photo.png". The result is stored on the part, then
                // the counters and flash update.
                convertView.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View listItem) {
                        ViewHolder holder = (ViewHolder) listItem.getTag();
    
                        holder.check.setChecked(!holder.check.isChecked());
      
                        if (holder.check.isChecked()) {
                          if (position > 0) {
                              if (supportedFileTypes.size() > 1) {
                                  try {
                                      if (!supportedFileTypes.contains(getFileExtensionFromName(part.getFileName()))) {
                                          holder.check.setChecked(holder.check.isChecked() ? false : true);
                                          Toast.makeText(Email.this, "This file could not be printed", Toast.LENGTH_SHORT).show();
                                      }
                                  } catch (MessagingException e) {
                                      e.printStackTrace();
                                  }
                              }
                          }
                        }
                        part.setChecked(holder.check.isChecked());
                        updateUIFields();
                        blinkBottomBar();
                    }
                });
                
            } catch (Exception e) {
              Log.e(Constants.LOG_TAG, "Error while creating attachment list." + e.getMessage()); 
            }
            // Recomputes the counters when the last row is drawn, so the bottom bar reflects ticks
            // that were already set before the list appeared. An empty parts list never reaches
            // this, so the counters keep their previous text.
            if (position == parts.size()-1)
              updateUIFields();
            return convertView;
        }

    }
  
  
  /**
   * Collects the ticked parts into a new PrintableDataContext in a background task, then starts
   * DirectorySearch with the context id. The context is deleted when the task is cancelled or
   * returns false. A disconnected service shows a message that closes the activity.
   */
  private class PrintButtonClickHandler implements OnClickListener {
    private RoundedView items;
    
    public PrintButtonClickHandler(RoundedView items) {
      this.items = items;
    }
      
    @Override
    public void onClick(View arg0) {      
      if (emailServiceBound && emailService.isConnected()) {
        EmailAttachmentsAdapter adapter = (EmailAttachmentsAdapter)items.getAdapter();
        final EmailInfo e = adapter.getEmailInfo();
        
        final ApplicationData appData = ApplicationData.getInstance();
        final PrintableDataContext printableDataContext = appData.createPrintableDataContext();
   
        final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
          @Override
          protected Boolean doInBackground(Void... params) {
            final ArrayList<PrintableData> printableList = new ArrayList<PrintableData>();
            
            // The body is added only when part 0 is ticked. It is exported as HTML, rendered on
            // the server and deleted after printing. When an ENTERPRISE server entry has
            // activation status 1, an MHT export is attached as the alternative file.
            if (!isCancelled() && e.getParts().get(0).isChecked()) {
              EmailBodyProgressStatusChangedReceiver partReceiver = null;
              try {
                // The dialog is reset and the receiver registered before getBodyFile, so progress
                // broadcasts sent during that call move the bar. The receiver is unregistered as
                // soon as the file is returned.
                initProgressDialog(getText(R.string.email_message_body).toString(), e.getTotalSize());
                partReceiver = new EmailBodyProgressStatusChangedReceiver(e.getTotalSize());
                registerReceiver(partReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));
                final File body = e.getBodyFile(ExportType.HTML);
                dialog.setProgress(dialog.getMax());
                unregisterReceiver(partReceiver);
                partReceiver = null;
                
                final PrintableData p = new PrintableData(body, "text/html");
                p.setRenderedOnServer(true);
                p.setDeleteAfterPrint(true);
                
                if ((appData.getServerInfoByType("ENTERPRISE") != null)) {
                  if(appData.getServerInfoByType("ENTERPRISE").getActivationStatus() == 1) {
                	final File alternativeFile = e.getAlternativeBodyFile(ExportType.MHT);
                    p.setHasAlternativeFileForEnterprise(true);
                    p.setAlternativeFileForEnterprise(alternativeFile);
                    Log.d(Constants.LOG_TAG, "Email::PrintButtonClickHandler - Creating alternative file for enterprise." + alternativeFile.getName());
                  }
                }
                
                printableList.add(p);
              }catch (Exception ex) {
                Log.e(Constants.LOG_TAG, "Error while reading email body. " + ex.getMessage());
                
                if (partReceiver != null)
                  unregisterReceiver(partReceiver);
              }            
            }
            
            PartProgressStatusChangedReceiver partReceiver = null;
            // Walks the message parts from index 1 and stops as soon as the task is cancelled.
            // Each ticked part gets its own dialog reset and receiver around getPartFile. The
            // part's lower-cased content type is used as its type, and the file is deleted after
            // printing.
            for (int i=1; i<e.getParts().size() && !isCancelled(); i++){
              EmailPart part = e.getParts().get(i);
              
              if (part.isChecked()) {                
                try {              
                  initProgressDialog(part.getFileName(), part.getSize());
                  partReceiver = new PartProgressStatusChangedReceiver(part.getSize());
                  registerReceiver(partReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));
                  PrintableData p = new PrintableData(part.getPartFile(), part.getContentType().toLowerCase());
                  dialog.setProgress(dialog.getMax());
                  unregisterReceiver(partReceiver);
                  partReceiver = null;
                  p.setDeleteAfterPrint(true);
                  printableList.add(p);
                }catch (Exception ex) {
                  Log.e(Constants.LOG_TAG, "Error while reading attachment. " + ex.getMessage());
                  
                  // A failed attachment is logged and skipped while the others are still
                  // collected.
                  if (partReceiver != null){
                    unregisterReceiver(partReceiver);
                    partReceiver = null;
                  }
                }
              }
            }
            
            // The list is attached to the context only when not cancelled. A non-cancelled run
            // returns true even if every read failed and the list is empty.
            if (!isCancelled()){
              printableDataContext.setPrintableDataList(printableList);
              return true;
            }
            
            return false;
          }
          @Override
          protected void onCancelled() {
            // Deleting the context here stops a cancelled print from leaving an unused entry in
            // ApplicationData.
            appData.deletePrintableDataContext(printableDataContext.getId());
          }
          @Override
          protected void onPostExecute(Boolean result) {
              if (result) {
                  Intent printIntent = new Intent();
                  printIntent.setClass(getApplicationContext(), DirectorySearch.class);
                  printIntent.putExtra("ePrint_PrintableDataContextId", printableDataContext.getId());
                  startActivity(printIntent);                  
              }else if(!isCancelled()) {
                new UserMessage(MessageCode.EMAIL_CONNECTION_LOST, Email.this) {
                  @Override
                  public void onClickOK() {
                    finish();
                  }
                  @Override
                  public void onCancel() {
                    finish();
                  }
                };
            appData.deletePrintableDataContext(printableDataContext.getId());
              }
              dialog.dismiss();
              unlockScreen();
          }
        };

        // A new dialog is stored in the shared field before execute, so the background code and
        // the receivers update this instance.
        dialog = new ProgressDialog(Email.this);
        dialog.setCancelable(true);
        dialog.setMessage(getText(R.string.loading));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        // The subclass cancels the print task before the shared cancel behaviour reloads the list
        // and restores the details screen.
        dialog.setOnCancelListener(new OnCancelEmailLoadingListener(e){
          @Override
          public void onCancel(DialogInterface dialog) {
            task.cancel(true);
            super.onCancel(dialog);
          }
        });
        lockScreen();
        dialog.show();
        task.execute();
        
      }else{
        new UserMessage(R.string.email_connection_lost, Email.this, MessageCodePriorityLevel.ERROR) {
          @Override
          public void onClickOK() {
            finish();
          }
          @Override
          public void onCancel() {
            finish();
          }
        };
      }
    } 
  }
  
  /**
   * Opens a local preview of either the message body (the single-argument constructor) or one
   * attachment. In the background it obtains the file path, with progress shown through the
   * matching receiver, and starts Preview with local_file_path unless the task has been cancelled.
   * Errors unregister any receiver and are only logged.
   */
  private class ButtonPreviewClickHandler implements OnClickListener {
    private EmailPart part;
    private EmailInfo email;
    private boolean isMessageBody;
    
    public ButtonPreviewClickHandler(EmailInfo email, EmailPart part) {
      this.part = part;
      this.email = email;
      isMessageBody = false;
    }
    
    public ButtonPreviewClickHandler(EmailInfo email) {
      this.email = email;
      isMessageBody = true;
    }
    
    @Override
    public void onClick(View arg0) {
      if (emailServiceBound && emailService.isConnected()) {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){           
          @Override
          protected Void doInBackground(Void... params) {
            
            PartProgressStatusChangedReceiver partReceiver = null;
            EmailBodyProgressStatusChangedReceiver emailReceiver = null;
            try { 
              String filePath;
              if (isMessageBody){
                 emailReceiver = new EmailBodyProgressStatusChangedReceiver(email.getTotalSize());
                 registerReceiver(emailReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));
                 initProgressDialog(getText(R.string.email_message_body).toString(), email.getTotalSize());
                 // The body is exported as HTML; its path is what Preview receives.
                 filePath = email.getBodyFile(ExportType.HTML).getPath();
                 dialog.setProgress(dialog.getMax());
                 unregisterReceiver(emailReceiver);
              }else{
                 partReceiver = new PartProgressStatusChangedReceiver(part.getSize());
                 registerReceiver(partReceiver, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.EMAIL_PART_FETCH_PROGRESS_CHANGED"));
                 initProgressDialog(part.getFileName(), part.getSize());
                 // For an attachment, getFilePath is read while the progress receiver is
                 // registered, so its broadcasts update the dialog.
                 filePath = part.getFilePath();
                 dialog.setProgress(dialog.getMax());
                 unregisterReceiver(partReceiver);
              }
              
              if (!isCancelled()){
                Log.d(Constants.LOG_TAG, "ButtonPreviewClickHandler::doInBackground - Calling preview for: " + filePath);
                Intent i = new Intent();
                i.putExtra("local_file_path", filePath);
                i.setClass(getApplicationContext(), Preview.class);
                startActivity(i);
              }
            }catch (Exception e) {
              // After an exception, the receiver that was registered may already be unregistered
              // or not registered at all, so each unregister is wrapped and any failure is only
              // logged.
              if (partReceiver != null){
                try{
                  unregisterReceiver(partReceiver);
                }catch (Exception ex) {
                  Log.e(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::doInBackground - Not able to unregister receiver. " + ex.getMessage());
                }
              }
              if (emailReceiver != null){
                try{
                  unregisterReceiver(emailReceiver);
                }catch (Exception ex) {
                  Log.e(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::doInBackground - Not able to unregister receiver. " + ex.getMessage());
                }
              }
              Log.e(Constants.LOG_TAG, "Email::ButtonPreviewClickHandler::doInBackground - Error while generating email preview. " + e.getMessage());
            }
            return null;
          }
          
          @Override
          public void onPostExecute(Void result) {
              // Runs whether or not Preview was started, closing the dialog and releasing the lock
              // taken in onClick.
              dialog.dismiss();
              unlockScreen();
              
          }
        };
        
        dialog = new ProgressDialog(Email.this);
        dialog.setCancelable(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getText(R.string.loading));
        dialog.setProgress(0);
        // The same cancel pattern as printing: the preview task is cancelled first, then the base
        // listener stops the fetch and refreshes.
        dialog.setOnCancelListener(new OnCancelEmailLoadingListener(email){
          @Override
          public void onCancel(DialogInterface dialog) {
            task.cancel(true);
            super.onCancel(dialog);
          }
        });
                
        lockScreen();
        dialog.show();
        task.execute();
                
      }else{
        new UserMessage(R.string.email_connection_lost, Email.this, MessageCodePriorityLevel.ERROR) {          
          @Override
          public void onClickOK() {
            finish();
          }          
          @Override
          public void onCancel() {
            finish();
          }
        };
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.email_list_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Returning false on the details screen keeps the list menu (search and refresh) from showing
    // there.
    return viewFlipper.getDisplayedChild() == SCREEN_LIST;
  }

  /**
   * Search shows the filter field, connects filterTextWatcher to it, shows the keyboard while the
   * field has focus and hides it when focus leaves, then forces the keyboard open. Refresh reloads
   * the list. Other items go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.email_list_menu_search) {
      EditText editText = (EditText)findViewById(R.id.EmailListFilter);
      editText.setVisibility(View.VISIBLE);
      editText.addTextChangedListener(filterTextWatcher);
      editText.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                mgr.showSoftInput(v, 0);
            } else {
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);  
            }
          }
      });
      editText.requestFocus();
      InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      
    } else if (id == R.id.email_list_menu_refresh) {
      refresh();
    } else {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }
  
  /**
   * Used when the message download dialog is cancelled. It stops the fetch, reloads the service's
   * list, and restores the details of the same message by uid. A failed reload shows an error that
   * closes the activity. The "cancelling" dialog cannot be cancelled, so the user waits for this
   * reload.
   */
  private void cancelAndRefresh(EmailInfo e){
    final ProgressDialog dialog = ProgressDialog.show(Email.this, "", getText(R.string.cancelling), true);
    final EmailInfo email = e;
    // The uid is taken before the reload, because emailList is replaced and only the uid can
    // identify the message in the new list.
    final String id = email.getMessage().getUid();
    new AsyncTask<Void, Void, Boolean>(){
      @Override
      protected Boolean doInBackground(Void... params) {
        email.cancelFetch();        
        if (emailService.refresh()) {      
          return true;
        }
        return false;
      }
      @Override
      protected void onPostExecute(Boolean result) {
        if (result){
          updateEmailList(emailService.getEmailList());
          if (id != null) {
            for (EmailInfo e : emailList) {
              if (e.getMessage().getUid().equals(id)) {
                updateEmailDetails(e);
                break;
              }
            }
          }
        } else {
          new UserMessage(R.string.email_connection_error, Email.this, MessageCodePriorityLevel.ERROR) {
            @Override
            public void onClickOK() {
              finish();
            }
            @Override
            public void onCancel() {
              finish();
            }
          };
        }
        unlockScreen();
        dialog.dismiss();        
      }
    }.execute();
  }
  
  /**
   * Every text change sends the full current text to the adapter's filter. Filter.filter runs
   * asynchronously, and a newer request replaces one still pending, so only the latest text
   * decides the list shown.
   */
  private TextWatcher filterTextWatcher = new TextWatcher() {
        
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count){
        emailListViewAdapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable arg0) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

    };
}
