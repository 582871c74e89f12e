/*
 * Keeps one mail account connection at a time and exposes it to in-process clients through
 * LocalBinder. connectAccount has to come first: connect builds a URI from the account settings
 * and opens the POP3 or IMAP INBOX read-only. processMessages then reads messages in batches from
 * the newest end, turning each into an EmailInfo with a date string, sender, recipients, subject
 * and parts. refresh, loadMore, hasMoreMessagesToLoad and isConnected all work on the inbox and
 * emailList that connectAccount sets up, and the paging counters are static and shared.
 * fetchMessage downloads one full POP3 body on demand. On Android O and later the service runs in
 * the foreground.
 */
package com.ralrolor.eprint.ppl.client.services;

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
import com.android.email.mail.internet.MimeUtility;
import com.android.email.mail.store.ImapStore;
import com.android.email.mail.store.Pop3Store;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.data.email.EmailInfo;
import com.ralrolor.eprint.ppl.client.data.email.EmailPart;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.android.commons.io.TransferMonitor;

public class EmailService extends Service {
    /**
     * This list is what callers read. connectAccount replaces it for a new connection, refresh
     * clears it, and processMessages appends one batch per call.
     */
    private List<EmailInfo> emailList;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Batch size. connect sets it to 20 for both protocols, and it stays 0 until the first
     * connect.
     */
    private static int TOTAL_MESSAGES;
    /**
     * Counts how many messages, counted back from the newest, have already been read. connect
     * resets it to 0 and each batch adds the number of messages it returned.
     */
    private static int OFFSET_MESSAGES;
    /**
     * Insertion index for the batch being fetched, set to the list size just before the fetch.
     */
    private static int OFFSET_LIST;
    private EmailAccount emailAccount;
    /**
     * True only when connectAccount reused an open connection. A fresh connection sets it to
     * false.
     */
    private boolean isCurrentAccount = false;

    private Store store;
    /**
     * Null until connect succeeds. It is set back to null whenever connecting or reading fails.
     */
    private Folder inbox;

    private DateFormat mDateTimeFormat;
    /**
     * processMessage uses the time-only format for today's dates and the date-and-time format
     * otherwise.
     */
    private DateFormat mTimeFormat;

    public List<EmailInfo> getEmailList() {
        return emailList;
    }

    public EmailService() {
        // Both formats use SHORT style in the locale that is current when the service is
        // constructed.
        mDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT);
        mTimeFormat = DateFormat
                .getTimeInstance(DateFormat.SHORT);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Job processor and Email";
            // The channel must exist before a notification can be built for it on Android O and
            // later.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            // Promotes the service to the foreground with notification id 1, an empty title and
            // empty text. Below O the service stays a plain background service.
            startForeground(1, notification);
        }
    }
    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(Constants.LOG_TAG, "EmailService::onBind");
        // Every bind gets the same LocalBinder, which hands back this instance directly.
        return mBinder;
    }

    public boolean isCurrentAccount() {
        return isCurrentAccount;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public EmailService getService() {
            return EmailService.this;
        }
    }

    /**
     * Reuses the live connection only when the same account object is passed, its INBOX is open
     * and its settings are unchanged. Otherwise it stores the account, starts a new list,
     * reconnects and loads the first batch. The method returns false when connect fails, when
     * reading throws, or when a NullPointerException is caught.
     */
    public boolean connectAccount(EmailAccount account) {

        try {
            // Avoid reconection.
            if (emailAccount == account && inbox != null && inbox.isOpen()
                    && !emailAccount.isSettingsChanged()) {

                isCurrentAccount = true;
                return true;

            } else {

                this.emailAccount = account;
                // Clearing the flag lets the next call with this same account take the reuse
                // branch.
                emailAccount.setSettingsChanged(false);
                emailList = new ArrayList<EmailInfo>();
                isCurrentAccount = false;

                if (this.connect()) {
                    try {
                        // connect has just set TOTAL_MESSAGES, so this first load asks for 20
                        // messages.
                        processMessages(TOTAL_MESSAGES);
                    } catch (Exception ex) {
                        Log.e(Constants.LOG_TAG, "EmailService::connect - Error while accessing email acount 01. "
                                + ex.getMessage());

                        // With no account stored, the next connectAccount call cannot match and
                        // will reconnect.
                        emailAccount = null;
                        inbox = null;
                        return false;
                    }

                    return true;

                } else {
                    return false;
                }
            }

        } catch (NullPointerException ex) {
            Log.e(Constants.LOG_TAG, "EmailService::connect - unplanned nullpointer. " + ex.getMessage());
        }

        Log.e(Constants.LOG_TAG, "EmailService::connectAccount return: false");
        return false;
    }

    /**
     * Reconnects and rereads at least as many messages as were already shown. Returns false if no
     * connection was ever opened or if reconnecting or reading fails.
     */
    public boolean refresh() {
        if (inbox == null) {
            return false;
        }
        // For example, with 45 messages loaded and a batch size of 20, size is 45, so the reload
        // restores all 45.
        int size = emailList.size() > TOTAL_MESSAGES ? emailList.size() : TOTAL_MESSAGES;

        // connect resets OFFSET_MESSAGES to 0, so the reread starts again from the newest message.
        emailList.clear();

        try {
            // A failure to close is only logged, and the reconnect below still happens.
            inbox.close(false);
        } catch (MessagingException e) {
            Log.e(Constants.LOG_TAG, "EmailService::refresh - Not able to close imap connection." + e.getMessage());

        }

        if (this.connect()) {
            try {
                processMessages(size);
            } catch (Exception ex) {
                Log.e(Constants.LOG_TAG, "EmailService::refresh - Error while accessing email acount. "
                        + ex.getMessage());

                emailAccount = null;
                inbox = null;
                return false;
            }

            return true;

        } else {
            return false;
        }

    }

    /**
     * Reads the next older batch after OFFSET_MESSAGES into the same list. Any exception during
     * the read yields false.
     */
    public boolean loadMore() {
        try {
            if (isConnected()) {

                processMessages(TOTAL_MESSAGES);

            } else
                return false;

        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailService::connect - Error while accessing email acount. 02"
                    + ex.getMessage());
            return false;
        }

        return true;
    }

    private boolean connect() {

        URI uri = null;
        String protocol = "";
        String sslSetting = "";

        // protocol 1 is POP3, anything else is IMAP
        if(emailAccount.getProtocol() == 1){
            protocol = "pop3";
        }else{
            protocol = "imap";
        }

        String authHost = emailAccount.getServer();
        int authPort = emailAccount.getPort();
        String authUser = emailAccount.getEmail();
        String authPassword = emailAccount.getPassword();
        int authSSL = emailAccount.getSecurity();

        if(authSSL == 1){
            sslSetting = "+ssl";
        }else if(authSSL == 2){
            sslSetting = "+ssl+trustallcerts";
        }else if(authSSL == 3){
            sslSetting = "+tls";
        }else if(authSSL == 4){
            sslSetting = "+tls+trustallcerts";
        }

        try {

            // This multi-argument URI constructor quotes characters in the user info that are not
            // legal there, such as spaces.
            uri = new URI(protocol + sslSetting, authUser + ":" + authPassword, authHost, authPort, null, null, null);

            if (protocol.equals("imap")) {

                store = ImapStore.newInstance(uri.toString(), this, null);

                TOTAL_MESSAGES = 20;

            } else {

                store = Pop3Store.newInstance(uri.toString(), this, null);

                TOTAL_MESSAGES = 20;

            }

            // The old folder is closed before the field is replaced by the new store's INBOX.
            if (inbox != null && inbox.isOpen()) {

                inbox.close(false);

            }

            OFFSET_MESSAGES = 0;

            inbox = store.getFolder("INBOX");

            // Read-only mode, so reading messages here does not change the mailbox.
            inbox.open(Folder.OpenMode.READ_ONLY, null);

            return true;

        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailService::connect - Error while accessing email acount. 03"
                    + ex.getMessage());
            emailAccount = null;
            inbox = null;
            return false;
        }
    }

    /**
     * Message numbers are 1-based, and each call reads the window just below what earlier calls
     * read. For example, with 50 messages and a size of 20, the first call reads 31 to 50 and the
     * second reads 11 to 30. A third call computes an initialIndex of -10, which is clamped to 0,
     * so it reads 1 to 10.
     */
    private void processMessages(int size) throws MessagingException {

        int total = inbox.getMessageCount();

        Log.d(Constants.LOG_TAG, "EmailService::processMessages - TOTAL:" + total);

        // An empty mailbox adds nothing and leaves the offsets untouched.
        if (total <= 0) {
            return;
        }

        int initialIndex = total - (OFFSET_MESSAGES + size);

        if (initialIndex < 0)
            initialIndex = 0;

        Log.d(Constants.LOG_TAG, "EmailService::processMessages - READING: " + (initialIndex + 1)
                + " > " + (total - OFFSET_MESSAGES));

        Message[] messages = inbox.getMessages((initialIndex + 1), (total - OFFSET_MESSAGES), null);
        FetchProfile fp = new FetchProfile();

        // IMAP loads only envelope and structure here, while POP3 loads BODY_SANE. This is why
        // fetchMessage only downloads bodies for POP3.
        if (store instanceof ImapStore) {

            fp.add(FetchProfile.Item.ENVELOPE);

            fp.add(FetchProfile.Item.STRUCTURE);

        }

        if (store instanceof Pop3Store) {

            fp.add(FetchProfile.Item.BODY_SANE);
        }

        OFFSET_LIST = emailList.size();

        inbox.fetch(messages, fp, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message message) {

                Log.d(Constants.LOG_TAG, "EmailService::processMessages - Processed message: ");

                try {

                    // A message that fails to convert is logged and skipped, and the rest of the
                    // batch continues.
                    EmailInfo messageInfo = new EmailInfo(message);

                    processMessage(messageInfo);

                    // Every message in the batch is inserted at the same index, so each one pushes
                    // the earlier ones back. If messages arrive as A, B, C after 20 existing
                    // entries, positions 20 to 22 hold C, B, A.
                    emailList.add(OFFSET_LIST, messageInfo);

                } catch (Exception ex) {

                    Log.e(Constants.LOG_TAG, "EmailService::processMessages - Error while reading message. "
                            + ex.getMessage());

                }

            }
        }, null);

        // The offset advances by the number of messages actually returned, not by size.
        OFFSET_MESSAGES += messages.length;

    }

    /**
     * For IMAP the input is returned unchanged. For POP3 the full BODY of this one message is
     * fetched into a new EmailInfo, with progress reported to transferMonitor. The result is null
     * if the listener produced nothing, for example because processing threw.
     */
    public EmailInfo fetchMessage(EmailInfo messageInfo, TransferMonitor transferMonitor) throws MessagingException {

        if (store instanceof ImapStore) {

            return messageInfo;
        }

        FetchProfile fp = new FetchProfile();

        fp.add(FetchProfile.Item.BODY);

        Message[] messages = new Message[]{messageInfo.getMessage()};

        // Collects the listener's result, since the anonymous class can only capture final locals.
        final List<EmailInfo> list = new ArrayList<EmailInfo>();

        inbox.fetch(messages, fp, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message message) {

                Log.d(Constants.LOG_TAG,
                        "EmailService.fetchMessage(...).new MessageRetrievalListener() {...}::messageRetrieved");

                try {

                    EmailInfo messageInfo = new EmailInfo(message);

                    processMessage(messageInfo);

                    list.add(messageInfo);

                } catch (Exception ex) {

                    Log.e(Constants.LOG_TAG,
                            "EmailService.fetchMessage(...).new MessageRetrievalListener() {...}::messageRetrieved - Error while reading message: "
                                    + ex.getMessage());

                }

            }
        }, transferMonitor);

        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }

    }

    /**
     * Prefers the sent date and falls back to the received date; with neither, no date is set.
     * Parts are added in a fixed order: the body part, then every attachment, then every viewable
     * part.
     */
    private void processMessage(EmailInfo messageInfo) throws MessagingException {
        Message message = messageInfo.getMessage();

        if (message.getSentDate() != null) {
            // Show only the time for today's messages, date and time otherwise
            String dateString = Utility.isDateToday(message.getSentDate())
                    ? mTimeFormat.format(message.getSentDate()) : mDateTimeFormat.format(message.getSentDate());

            messageInfo.setDate(dateString);

        } else if (message.getReceivedDate() != null) {
            String dateString = Utility.isDateToday(message.getReceivedDate())
                    ? mTimeFormat.format(message.getReceivedDate()) : mDateTimeFormat.format(message
                    .getReceivedDate());

            messageInfo.setDate(dateString);
        }

        messageInfo.setFrom(Address.toFriendly(message.getFrom()));

        messageInfo.setTo(Address.toFriendly(message.getRecipients(Message.RecipientType.TO)));

        messageInfo.setSubject(message.getSubject());

        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();

        //Split the message into viewable parts and attachments
        MimeUtility.collectParts(message, viewables, attachments, null);

        // Takes the first text/html part, or failing that the first text/plain part. The part
        // stays null when the message has neither.
        EmailPart messageBodyPart = extractMessageBodyPart(message);
        messageInfo.addPart(messageBodyPart);


        //Iterate the attachments and add to a list of parts
        int size = attachments.size();

        for (int i = 0; i < size; i++) {

            Part part = attachments.get(i);

            EmailPart emailPart = new EmailPart();

            emailPart.setPart(part);
            emailPart.setShowAsAttachment(true);

            messageInfo.addPart(emailPart);
        }


        //Iterate the viewables and add to a list of parts
        size = viewables.size();

        for (int i = 0; i < size; i++) {

            Part part = viewables.get(i);

            EmailPart emailPart = new EmailPart();

            emailPart.setPart(part);
            emailPart.setShowAsAttachment(false);

            messageInfo.addPart(emailPart);
        }
    }

    private EmailPart extractMessageBodyPart(Message message) throws MessagingException {


        Part part = MimeUtility.findFirstPartByMimeType(message, "text/html");
        if (part == null) {
            part = MimeUtility.findFirstPartByMimeType(message, "text/plain");
        }

        EmailPart emailPart = new EmailPart();

        emailPart.setInternalName(getResources().getString(R.string.email_message_body));
        emailPart.setPart(part);
        // The body entry is flagged like the attachments and carries the localized name from
        // R.string.email_message_body.
        emailPart.setShowAsAttachment(true);


        return emailPart;
    }

    /**
     * True while the server holds more messages than the list. For example, 50 on the server and
     * 40 loaded gives true, and a read error gives false.
     */
    public boolean hasMoreMessagesToLoad() {
        try {

            if (inbox.getMessageCount() > emailList.size()) {
                return true;
            } else {
                return false;
            }

        } catch (MessagingException e) {
            Log.e(Constants.LOG_TAG, "EmailService::hasMoreMessagesToLoad - Error while accessing email acount. "
                    + e.getMessage());
            return false;
        }
    }

    public boolean isConnected() {
        return inbox.isOpen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            // Closing errors of any kind are only logged, so destruction always completes.
            inbox.close(false);

        } catch (Exception e) {

            Log.e(Constants.LOG_TAG,
                    "EmailService::onDestroy - There was an error while closing the folder: " + e.getMessage());

        }
    }
}
