/*
 * Runs as a bound Android service that connects to one mail account over IMAP or POP3, opens its
 * INBOX read-only and loads messages newest-first, in pages, into an in-memory list of EmailInfo.
 * connectAccount and refresh build a store URI from the account settings through connect and then
 * call processMessages. processMessages reads a window counted back from the newest message, using
 * OFFSET_MESSAGES as a pivot that each page advances, and loadMore reads the next window. Every
 * retrieved message goes through processMessage, which fills in date, addresses, subject and
 * parts. Clients bind through LocalBinder and read getEmailList, and fetchMessage downloads a POP3
 * body on demand.
 */
package com.ralrolor.mobileprint.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.android.email.Utility;
import com.android.email.mail.Address;
import com.android.email.mail.FetchProfile;
import com.android.email.mail.Folder;
import com.android.email.mail.Message;
import com.android.email.mail.MessagingException;
import com.android.email.mail.Part;
import com.android.email.mail.Store;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.utils.emailHandling.EmailAccount;
import com.ralrolor.mobileprint.utils.emailHandling.EmailInfo;
import com.ralrolor.mobileprint.utils.emailHandling.EmailPart;
import com.android.email.mail.store.ImapStore;
import com.android.email.mail.internet.MimeUtility;
import com.android.email.mail.store.Pop3Store;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.android.commons.io.TransferMonitor;

public class EmailService extends Service {
	/**
	 * Account whose inbox is currently open; connectAccount compares it by reference, and any
	 * connect or read failure sets it back to null.
	 */
	private EmailAccount emailAccount; 
	private Store store;	
	/**
	 * Replaced on every successful connect; refresh and onDestroy close it.
	 */
	private Folder inbox;	
	
	/**
	 * True only after connectAccount found the same account still open with unchanged settings;
	 * every new connection resets it to false.
	 */
	private boolean isCurrentAccount = false;
	
	/**
	 * processMessage formats today's dates with mTimeFormat (time only) and all other dates with
	 * this date-and-time format.
	 */
	private DateFormat mDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		
	/**
	 * Page size; connect sets it to 20 for both protocols. It is static, so every instance shares
	 * it.
	 */
	private static int TOTAL_MESSAGES;
	/**
	 * Number of messages already read, counted back from the newest; connect resets it to 0 and
	 * processMessages advances it.
	 */
	private static int OFFSET_MESSAGES;
	/**
	 * Index in emailList where the messages of the page being fetched are inserted; set to the
	 * list size before each fetch.
	 */
	private static int OFFSET_LIST;
	private List<EmailInfo> emailList; 
	
	private final IBinder mBinder = new LocalBinder();
	
	
	
	public List<EmailInfo> getEmailList(){
		
		return emailList;
	}
	
	
	/**
	 * Returned from onBind so a client in the same process gets a direct reference to this
	 * service.
	 */
	public class LocalBinder extends Binder {
	        public EmailService getService() {
	            return EmailService.this;
	        }
	    }  
	  
	@Override
	public void onCreate(){
		super.onCreate();

		// The notification channel and the foreground notification are created only on Android 8.0
		// and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "my_channel_01";
			String channelName = "Job processor and Email";

			NotificationChannel chan = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
			Notification notification = notificationBuilder
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle("")
					.setContentText("")
					.build();
			startForeground(1, notification);
		}
	}
	
	  @Override
	  public IBinder onBind(Intent intent) {
	      Log.d(Constants.LOG_TAG,"EmailService::onBind" );
	      return mBinder;
	  }
	  
	  public boolean isCurrentAccount(){
			return isCurrentAccount;
	  }
	  
	  @Override
	  public boolean onUnbind(Intent intent) {
	        return super.onUnbind(intent);
	  }

	  /**
	   * Reuses the open connection when nothing changed; otherwise it starts a new list, connects
	   * and loads the first page. It returns false on any failure, including an unexpected
	   * NullPointerException.
	   */
	  public boolean connectAccount(EmailAccount emailAccount){
		try{
			//if emailAccount is the same and it is open
			if(this.emailAccount == emailAccount && inbox!=null && inbox.isOpen() && !this.emailAccount.isSettingsChanged()){
				isCurrentAccount = true;
				return true;
			}
			
			this.emailAccount = emailAccount;
			// The flag is cleared before connecting so that a later call with this same account
			// can reuse the connection.
			emailAccount.setSettingsChanged(false);
			emailList = new ArrayList<EmailInfo>();
			isCurrentAccount = false;
			
			if(connect()) {
				try{
					processMessages(TOTAL_MESSAGES);
					return true;
				}
				catch(Exception e){
					Log.e(Constants.LOG_TAG,"EmailService::connect - Error while accessing email acount 01. " + e.getMessage());
					this.emailAccount = null;
					inbox = null;
					return false;
				}
			}
			return false;
		}
		catch(NullPointerException e){
			Log.e(Constants.LOG_TAG,"EmailService::connect - unplanned nullpointer. " + e.getMessage());
			Log.e(Constants.LOG_TAG,"EmailService::connectAccount return: false" );
			return false;
		}
	}
	
	/**
	 * Reloads at least one page, or as many messages as are already shown: with 45 loaded it
	 * reloads 45, with 10 loaded it reloads 20.
	 */
	public boolean refresh(){
		int messageToRefresh = TOTAL_MESSAGES;
		//If there is more than pages loaded
		if(emailList.size() > messageToRefresh){
			messageToRefresh = emailList.size();
		}
		
		emailList.clear();
		try {
			if(inbox != null) {
				// A failure to close is only logged, so the reconnect below still runs.
				inbox.close(false);
			}
		} catch (MessagingException e) {
			Log.e(Constants.LOG_TAG,"EmailService::refresh - Not able to close imap connection." + e.getMessage());
		}
		
		// emailAccount may be null here because earlier failures clear it.
		if(emailAccount != null && connect()) {
			try{
				processMessages(messageToRefresh);
				return true;
			}
			catch(Exception e){
				Log.e(Constants.LOG_TAG,"EmailService::refresh - Error while accessing email acount. " + e.getMessage());
				emailAccount = null;
				inbox = null;
				return false;
			}
		}
		return false;			
	}
	
	
	/**
	 * Appends the next page after the current pivot without reconnecting; it returns false if the
	 * inbox is not open or the read fails.
	 */
	public boolean loadMore(){
		try{
			if(isConnected()){
				processMessages(TOTAL_MESSAGES);
				return true;
			}
		}
		catch(Exception e){
			Log.e(Constants.LOG_TAG,"EmailService::connect - Error while accessing email acount. 02" + e.getMessage());
		}
		return false;
	}

	/**
	 * Maps protocol 1 to pop3 and any other value to imap, and adds the security code to the
	 * scheme, so protocol 0 with security 3 gives "imap+tls". Unknown security codes leave the
	 * scheme plain. It returns false after clearing the account and inbox on failure.
	 */
	private boolean connect(){
		 String protocol = emailAccount.getProtocol() == 1 ?  "pop3" : "imap";
		 String server = emailAccount.getServer();
		 int port = emailAccount.getPort();
		 String userName = emailAccount.getEmail();
		 String password = emailAccount.getPassword();
		 int sec = emailAccount.getSecurity();
		 String security = "";
		 switch(sec)
		  {
		  case 0:
			  security = "";
		      break;
		  case 1:
			  security = "+ssl";
		      break;
		  case 2:
			  security = "+ssl+trustallcerts";
			  break;
		  case 3:
			  security = "+tls";
			  break;
		  case 4:
			  security = "+tls+trustallcerts";
			  break;
		  default:
			  break;
		  }

		 URI uri = null;
		try {
			// The multi-argument URI constructor percent-encodes characters in the user:password
			// part that are not legal there.
			uri = new URI(protocol + security, userName + ":" + password, server, port, null, null, null);
		} catch (URISyntaxException e1) {
			// the full message would contain the URI with the password
			Log.e(Constants.LOG_TAG,"EmailService::connect - Error while accessing email acount. 03" + e1.getReason());
			emailAccount = null;
			inbox = null;
			return false;
		}
		
		try
		{
			if(protocol.equals("imap")) {
				store = ImapStore.newInstance(uri.toString(), this, null);
				TOTAL_MESSAGES = 20;
			} else {
				store = Pop3Store.newInstance(uri.toString(), this, null);
				TOTAL_MESSAGES = 20;
			}
			// Closes the previous inbox before a new one replaces it.
			if(inbox!=null && inbox.isOpen()){
				inbox.close(false);
			}
			// Resets the pivot so that the first page starts from the newest message.
			OFFSET_MESSAGES = 0;
			inbox = store.getFolder("INBOX");
	        inbox.open(Folder.OpenMode.READ_ONLY, null);
	        return true;
		}
		catch(Exception e){
			Log.e(Constants.LOG_TAG,"EmailService::connect - Error while accessing email acount. 03" + e.getMessage());
			emailAccount = null;
			inbox = null;
			return false;
		}
	}
	
	/**
	 * Message numbers run from 1 to total. With 100 messages, a pivot of 0 and a page of 20, init
	 * is 80 and messages 81 to 100 are read; the pivot becomes 20, so the next call reads 61 to
	 * 80. With 15 messages, init clamps to 0 and 1 to 15 are read.
	 */
	private  void processMessages(final int nmessages) throws MessagingException{
		final int total, tot_messages;
		int init;
		int end;
		tot_messages = inbox.getMessageCount();
		Log.d(Constants.LOG_TAG, "EmailService::processMessages - TOTAL:" + tot_messages);
		// An empty inbox adds nothing and leaves the pivot unchanged.
		if(tot_messages <= 0){
			return;
		}
		total = tot_messages;
		
		init = (total - (OFFSET_MESSAGES + nmessages)) >= 0 ? (total - (OFFSET_MESSAGES + nmessages)) : 0;
		Log.d(Constants.LOG_TAG, "EmailService::processMessages - READING: " + (init+1) + " > " + (total - OFFSET_MESSAGES));
		end = (total - OFFSET_MESSAGES) ;
		final Message[] messages = inbox.getMessages(init+1, end, null);
		FetchProfile fp = new FetchProfile();
		// IMAP fetches only envelope and structure, while a POP3 store fetches BODY_SANE instead.
		if(store instanceof ImapStore){
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.STRUCTURE);
		}
		/*POP 3*/
		if(store instanceof Pop3Store ){
			fp.add(FetchProfile.Item.BODY_SANE);
		}

		OFFSET_LIST = emailList.size();
		// Each message of the page is inserted at the same index, ahead of the earlier ones from
		// this fetch. The pivot then advances by the number requested, including messages that
		// failed to process.
		inbox.fetch(messages, fp, new Folder.MessageRetrievalListener() {
			
			@Override
			public void messageRetrieved(Message message) {
				Log.d(Constants.LOG_TAG, "EmailService::processMessages - Processed message: ");
	            final EmailInfo ei;
				try {
					ei = new EmailInfo(message);
					// A message whose processing throws is logged and left out of the list.
					EmailService.this.processMessage(ei);
					/*Update the list*/
					emailList.add(OFFSET_LIST, ei);
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG,"EmailService::processMessages - Error while reading message. " + e.getMessage());
				}
			}
		}, null);
		//Update the pivot
		OFFSET_MESSAGES += messages.length;
	}
	
	/**
	 * For a non-IMAP store it downloads the full body of one message, reporting progress to
	 * tmonitor, and returns a new EmailInfo, or null if the message could not be processed. For
	 * IMAP it returns einfo unchanged.
	 */
	public EmailInfo fetchMessage(EmailInfo einfo, TransferMonitor tmonitor) throws MessagingException{
		//Is the server given by a POP provider?
		if(!(store instanceof ImapStore)){
			FetchProfile fp = new FetchProfile();
			fp.add(FetchProfile.Item.BODY);
			Message[] messages = new Message[1];
			
			messages[0] = einfo.getMessage();
			final List<EmailInfo> l = new ArrayList<EmailInfo>();
			inbox.fetch(messages, fp, new Folder.MessageRetrievalListener() {
				@Override
				public void messageRetrieved(Message message) {
					Log.d(Constants.LOG_TAG, "EmailService.fetchMessage(...).new MessageRetrievalListener() {...}::messageRetrieved" );
			        final EmailInfo ei;
					try {
						ei = new EmailInfo(message);
						EmailService.this.processMessage(ei);
						l.add(ei);
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG,"EmailService.fetchMessage(...).new MessageRetrievalListener() {...}::messageRetrieved - Error while reading message: " + e.getMessage());
					}
				}
			},tmonitor);
			return ((!l.isEmpty()) ? l.get(0) : null);
		} else {
			return einfo;
		}
	}
	
	/*Process each email message*/
	private void processMessage(EmailInfo ei) throws MessagingException{
		// The date comes from the sent date, then the received date, then the internal date. If
		// all are null, the display date is empty and the original date is the current time.
		String date;
		Message message = ei.getMessage();
		
		/*extract the sent date*/
		
		
		if (message.getSentDate() != null) {
    		date = (Utility.isDateToday(message.getSentDate()) ? 
    				mTimeFormat : mDateTimeFormat).format(message.getSentDate());
    		ei.setDate(date);
    		ei.setOriginalDate(message.getSentDate());
        }else if (message.getReceivedDate() != null) {
    		date = (Utility.isDateToday(message.getReceivedDate()) ? 
    				mTimeFormat : mDateTimeFormat).format(message.getReceivedDate());
    		ei.setDate(date);
    		ei.setOriginalDate(message.getReceivedDate());
        }else if (message.getInternalDate() != null) {
    		date = (Utility.isDateToday(message.getInternalDate()) ? 
    				mTimeFormat : mDateTimeFormat).format(message.getInternalDate());
    		ei.setDate(date);
    		ei.setOriginalDate(message.getInternalDate());
        }else {
        	ei.setDate("");
    		ei.setOriginalDate(new Date());
        	
        }
		
        // Sender and TO recipients are turned into friendly display strings.
        String from = Address.toFriendly(message.getFrom());
        String to = Address.toFriendly(message.getRecipients(Message.RecipientType.TO));
        
        ei.setFrom(from);
        ei.setTo(to);
        ei.setSubject(message.getSubject());
        
        
    	final ArrayList<Part> viewables = new ArrayList<Part>();
    	final ArrayList<Part> attachments = new ArrayList<Part>();

        // collectParts splits the message into displayable parts and attachments.
        MimeUtility.collectParts(message, viewables, attachments, null);
           
        // Parts are added in this order: the body part first, then attachments, then viewable
        // parts, the last with show-as-attachment off.
        ei.addPart(extractMessageBodyPart(message));
        /*LIST ALL THE ATTACHEMENTS*/
        int attSize = attachments.size();
        for(int i=0; i < attSize; i++) {
            final Part part = attachments.get(i);
            EmailPart ep = new EmailPart();
            ep.setPart(part);
            ep.setShowAsAttachment(true);
        	ei.addPart(ep);
        }
        /*LIST ALL THE VIEWABLE PARTS*/
        int visSize = viewables.size();
        for(int i=0; i < visSize; i++) {
            final Part part = viewables.get(i);
            EmailPart ep = new EmailPart();
            ep.setPart(part);
            ep.setShowAsAttachment(false);
        	ei.addPart(ep);
        }
	}
	
		 
	/**
	     * Search out the best viewable part for displaying as the body.  Priority is as follows:
	     * 1. View any text/html
	     * 2. Fallback to text/plain
	     * @param message the message to search for a viewable part
	     * @return an EmailPart wrapping the body part of the message; the wrapped part is null if not found 
	     */
	private EmailPart extractMessageBodyPart(Message message) throws MessagingException {
	    	
	        // The part found here may be null if the message has neither type; it is still wrapped
	        // and returned.
	        Part textPart = MimeUtility.findFirstPartByMimeType(message, "text/html");
	        if(textPart == null) {
	        	textPart = MimeUtility.findFirstPartByMimeType(message, "text/plain");
	        }
	        
	        EmailPart ep = new EmailPart();
	        // The body is named with a string resource and flagged to be shown as an attachment.
	        ep.setInternalName(getResources().getString(R.string.email_message_body));
	        ep.setPart(textPart);
	        ep.setShowAsAttachment(true);
	        return ep;
	  }

	/**
	 * Compares the server's message count with the number of loaded entries, and returns false
	 * when the count cannot be read.
	 */
	public boolean hasMoreMessagesToLoad(){
		try {
			return (inbox.getMessageCount() > emailList.size());
		} catch (MessagingException e) {
			Log.e(Constants.LOG_TAG, "EmailService::hasMoreMessagesToLoad - Error while accessing email acount. " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Reports whether the current inbox is open.
	 */
	public boolean isConnected(){
		return inbox.isOpen();
	}
	
	@Override
    public void onDestroy() {
    	// Closes the inbox on shutdown; any exception while closing is only logged.
    	super.onDestroy();
    	try {
    		inbox.close(false);
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "EmailService::onDestroy - There was an error while closing the folder: " + e.getMessage());
		}
    }
	
	
}
