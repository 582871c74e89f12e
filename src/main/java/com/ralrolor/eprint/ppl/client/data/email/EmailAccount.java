/*
 * Holds one mail account's settings for XML storage with Simple XML, keeping email, server,
 * password and account name only in encrypted form. Each setter encrypts through
 * getKeyStoreEncryptedValue and marks that field's two flags; each getter decrypts through
 * getDecryptedValue, which picks the key from the KeyStore flag. A field whose encrypted flag is
 * false holds plain text and is encrypted in place on its first read, while setCrypto and
 * setKeyStore move stored fields to the current scheme. SeedManager and the security labels both
 * read the static context given to setGeneralContext.
 */
package com.ralrolor.eprint.ppl.client.data.email;

import android.content.Context;
import android.os.Build;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.AES;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict=false)
@Order(elements={"email", "password", "server", "port", "protocol", "security"})
public class EmailAccount
{
    // Protocol codes equal the indices of getProtocolTypes, so IMAP is 0 in both and POP3 is 1.
    public final static int POP3 = 1;
    public final static int IMAP = 0;
    // Security codes are indices into getSecurityTypes; for example SECURITY_TLS is 3 and labels
    // types[3] "TLS".
    public final static int SECURITY_NONE = 0;
    public final static int SECURITY_SSL = 1;
    public final static int SECURITY_SSL_TRUSTALL = 2;
    public final static int SECURITY_TLS = 3;
    public final static int SECURITY_TLS_TRUSTALL = 4;
    // One context shared by every account; it stays null until setGeneralContext is called.
    private static Context generalContext;
    
    public static String[] getProtocolTypes()
    {
        return new String[]{"IMAP", "POP3"};
    }  
    
    public static String[] getSecurityTypes()
    {    
        // One slot per security code; slots 0, 2 and 4 come from string resources when a context
        // is set, or from fixed English text otherwise, while slots 1 and 3 are always "SSL" and
        // "TLS".
        String[] types = new String[5];

        if(generalContext!=null)
        {
            types[0] = generalContext.getString(R.string.select_secure_connection);
            types[2] = generalContext.getString(R.string.ssl_trustall);
            types[4] = generalContext.getString(R.string.tls_trustall);
        }
        else
        {
            Log.e(Constants.LOG_TAG, "Error on EmailAccount - generalContext not setted");
            types[0] = "Select a secure connection";
            types[2] = "SSL (Trust all certificates)";
            types[4] = "TLS (Trust all certificates)";
        }

        types[1] = "SSL";
        types[3] = "TLS";

        return types;
    }    
    
    // True once the matching field was written by getKeyStoreEncryptedValue; when absent from the
    // XML it stays false and getDecryptedValue uses the seed from Util.
    @Element(required=false)
    private boolean emailEncryptedUsingKeyStore;
    @Element(required=false)
    private boolean serverEncryptedUsingKeyStore;
    @Element(required=false)
    private boolean passwordEncryptedUsingKeyStore;
    @Element(required=false)
    private boolean accountNameEncryptedUsingKeyStore;
    
    //Email encrypted using SeedKey
    @Element(required=false)
    private boolean emailEncrypted;
    @Element
    private String email;
    
    //Server encrypted using SeedKey
    @Element(required=false)
    private boolean serverEncrypted;
    @Element
    private String server;
    
    //Password encrypted using SeedKey
    @Element(required=false)
    private boolean passwordEncrypted;
    @Element(required=false)
    private String password;    
    
    //AccountName encrypted using SeedKey
    @Element(required=false)
    private boolean accountNameEncrypted;
    @Element
    private String accountName;        
    
    @Element
    private int port;
    
    @Element
    private int protocol;

    @Element(required=false)
    private int security;
    
    @Element(required=false)
    private boolean androidAccount;
    // Not annotated, so it is never written to or read from XML.
    private boolean isSettingsChanged;

    // The setters encrypt each value, and the four flags are then forced true; if an encryption
    // throws, that field keeps its earlier value and its getter returns "" or fails to decrypt.
    public EmailAccount(String email, String password, 
            String server, int port, int protocol, int type, String accountName)
    {
        setAccountName(accountName);
        setEmail(email);
        setServer(server);
        setPassword(password);
        setProtocol(protocol);
        setPort(port);
        setSecurity(type);
        setSettingsChanged(true);
        emailEncrypted=true;
        serverEncrypted=true;
        passwordEncrypted=true;
        accountNameEncrypted=true;
    }

    // The setters see empty strings and set the encrypted flags true, so the flags are reset to
    // false afterwards; values filled in later with the flags still false are read as plain text.
    public EmailAccount()
    {
        setAccountName("");
        setEmail("");
        setPassword("");
        setProtocol(IMAP);
        setServer("");
        setPort(0);
        setSettingsChanged(true);
        setSecurity(SECURITY_SSL);
        emailEncrypted=false;
        serverEncrypted=false;
        passwordEncrypted=false;
        accountNameEncrypted=false;
    }

    // A false flag means the stored text is plain, so it is encrypted in place first; a read can
    // therefore change the stored value. Empty storage or a failed decryption gives "".
    public String getEmail()
    {
        if(emailEncrypted==false)
            setEmail(email);

        String ret = "";
        if(this.email==null || this.email.length()==0) return ret;
        try
        {
            ret = getDecryptedValue(this.email, emailEncryptedUsingKeyStore);
        }
        catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailAccount::getEmail "+ex.getMessage());
        }
        return ret;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email)
    {
        // The flag is set for an empty value and after a successful encryption, so "" counts as
        // encrypted. If encryption throws, the previous stored value and the flags stay as they were.
        if(email == null || email.length()==0)
        {
        	emailEncrypted=true;
        	this.email = "";
        	return;
        }
        try
        {
            this.email = getKeyStoreEncryptedValue(email);
            emailEncryptedUsingKeyStore = true;
            emailEncrypted=true;
        }
        catch (Exception ex)
        {
            Log.e(Constants.LOG_TAG, "EmailAccount::setEmail "+ex.getMessage());
        }
    }
    
    public String getEmailFormat()
    {
        String email = getEmail();
        return email.substring( email.indexOf("@")+1 );
    }

    /**
     * @return the server
     */
    public String getServer()
    {
        // Same pattern as getEmail: plain text is encrypted in place first, and empty storage or a
        // failed decryption gives "".
        if(serverEncrypted==false)
            setServer(server);

        String ret = "";
        if(this.server==null || this.server.length()==0) return ret;
        try
        {
            ret = getDecryptedValue(this.server, serverEncryptedUsingKeyStore);
        }
        catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailAccount::getServer "+ex.getMessage());
        }
        return ret;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server)
    {
        if(server == null || server.length()==0)
        {
        	serverEncrypted=true;
        	this.server = "";
        	return;
        }
        try
        {
            this.server = getKeyStoreEncryptedValue(server);
            serverEncryptedUsingKeyStore = true;
            serverEncrypted=true;
        }
        catch (Exception ex)
        {
            Log.e(Constants.LOG_TAG, "EmailAccount::setServer "+ex.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EmailAccount other = (EmailAccount) obj;
        return other.getEmail().equalsIgnoreCase(this.getEmail());

    }

    // On Android 8.1 (API 27) and later this uses SeedManager's seed key; below that, AES with
    // SeedManager's seed. getDecryptedValue falls back to the AES form when the seed key cannot
    // read a value, so values stored before an upgrade to 8.1 stay readable.
    private String getKeyStoreEncryptedValue(String value) throws Exception
    {
        String encryptedValue = null;
        
        SeedManager seedManager = SeedManager.getInstance(generalContext);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)  // Android 8.1
        {
            encryptedValue = seedManager.encryptStringUsingSeedKey(value);
        }
        else
        {
            encryptedValue = AES.encrypt(seedManager.getSeed(), value);
        }
            
        return encryptedValue;
    }
    
    // The flag chooses the key: true uses SeedManager's key or seed, false uses the 16-character
    // seed from Util.
    private String getDecryptedValue(String value, boolean usesKeyStore) throws Exception
    {
        String decryptedValue = null;
        if (usesKeyStore)
        {
            SeedManager seedManager = SeedManager.getInstance(generalContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)  // Android 8.1
            {
                decryptedValue = seedManager.decryptStringUsingSeedKey(value);
            }
            if (decryptedValue == null)  // below 8.1, or stored before an upgrade to it
            {
                decryptedValue = AES.decrypt(seedManager.getSeed(), value);
            }
        }
        else
        {
            decryptedValue = AES.decrypt(Util.getSeedWith16Chars(), value);
        }
        return decryptedValue;
    }    

    /**
     * @param accountName the accountName to set
     */
    public void setAccountName(String accountName)
    {
        if(accountName == null || accountName.length()==0)
        {
        	accountNameEncrypted=true;
        	this.accountName = "";
        	return;
        }
        try
        {
            this.accountName = getKeyStoreEncryptedValue(accountName);
            accountNameEncryptedUsingKeyStore = true;
            accountNameEncrypted=true;
        }
        catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailAccount::setAccountName "+ex.getMessage());
        }
    }

    // Same rules as setEmail, applied to the password field.
    public void setPassword(String password)
    {
        if(password == null || password.length()==0)
        {
        	passwordEncrypted=true;
        	this.password = "";
        	return;
        }
        try
        {
            this.password = getKeyStoreEncryptedValue(password);
            passwordEncryptedUsingKeyStore = true;
            passwordEncrypted=true;
        }
        catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailAccount::setPassword "+ex.getMessage());
        }
    }

    /**
     * @return the accountName
     */
    public String getAccountName()
    {
        // Same pattern as getEmail: plain text is encrypted in place first, and empty storage or a
        // failed decryption gives "".
        if(accountNameEncrypted==false)
            setAccountName(accountName);

        String ret = "";
        if(this.accountName==null || this.accountName.length()==0) return ret;
        try
        {
            ret = getDecryptedValue(this.accountName, accountNameEncryptedUsingKeyStore);
        }
        catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailAccount::getAccountName "+ex.getMessage());
        }
        return ret;
    }  
    
    public String getPassword()
    {
        if(passwordEncrypted==false)
            setPassword(password);

        String ret = "";
        if(this.password==null || this.password.length()==0) return ret;
        try
        {
            // Same pattern as getEmail, applied to the password field.
            ret = getDecryptedValue(password, passwordEncryptedUsingKeyStore);
        }
        catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "EmailAccount::getPassword "+ex.getMessage());
        }
        return ret;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * @return the port
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @param protocol the protocol to set
     */
    public void setProtocol(int protocol)
    {
        this.protocol = protocol;
    }

    /**
     * @return the protocol
     */
    public int getProtocol()
    {
        return protocol;
    }

    public void setSecurity(int security)
    {
        this.security = security;
    }

    public int getSecurity()
    {
        return security;
    }
    
    // Encrypts every field still held as plain text, passing the stored text to its setter as the
    // clear value, and returns true when any field changed, so a caller knows the account should
    // be saved again.
    public boolean setCrypto()
    {
        boolean changedSettings = false;
        if(accountNameEncrypted==false)
        {
            setAccountName(accountName);
            changedSettings = true;
        }
        if(emailEncrypted==false)
        {
            setEmail(email);
            changedSettings = true;
        }
        if(passwordEncrypted==false)
        {
            setPassword(password);
            changedSettings = true;
        }
        if(serverEncrypted==false)
        {
            setServer(server);
            changedSettings = true;
        }

        return changedSettings;
    }    
    
    // Moves every field not yet written by getKeyStoreEncryptedValue to that scheme by decrypting
    // it and setting it again. An empty field never gets its KeyStore flag, so an account with any
    // empty field returns true on every call. A stored value that fails to decrypt is kept as it is.
    public boolean setKeyStore()
    {
        boolean changedSettings = false;
        if(accountNameEncryptedUsingKeyStore==false)
        {
            String value = getAccountName();
            // Because && binds tighter than ||, this reads as "decrypted value is non-empty, or
            // the stored value is already empty"; an empty result from a non-empty stored value is
            // taken as a failed decryption and skipped.
            if(value!=null && value.length()>0 || accountName==null || accountName.length()==0)
            {
                setAccountName(value);
                changedSettings = true;
            }
        }
        if(emailEncryptedUsingKeyStore==false)
        {
            String value = getEmail();
            if(value!=null && value.length()>0 || email==null || email.length()==0)
            {
                setEmail(value);
                changedSettings = true;
            }
        }
        if(passwordEncryptedUsingKeyStore==false)
        {
            String value = getPassword();
            if(value!=null && value.length()>0 || password==null || password.length()==0)
            {
                setPassword(value);
                changedSettings = true;
            }
        }
        if(serverEncryptedUsingKeyStore==false)
        {
            String value = getServer();
            if(value!=null && value.length()>0 || server==null || server.length()==0)
            {
                setServer(value);
                changedSettings = true;
            }
        }

        return changedSettings;
    }    

    // Sets the context used by SeedManager and by the labels of getSecurityTypes for all accounts.
    public static void setGeneralContext(Context aGeneralContext)
    {
        EmailAccount.generalContext = aGeneralContext;
    }

    // EmailAccountList looks for accounts carrying this flag in getAndroidAccount and
    // setAndroidAccount.
    public void setAndroidAccount(boolean androidAccount)
    {
        this.androidAccount = androidAccount;
    }

    public boolean isAndroidAccount()
    {
        return androidAccount;
    }

    public boolean isSettingsChanged()
    {
        return isSettingsChanged;
    }

    public void setSettingsChanged(boolean settingsChanged)
    {
        this.isSettingsChanged = settingsChanged;
    }
}
