/*
 * Holds the client's saved preferences and account state, which the Simple XML framework reads and
 * writes as XML through the field annotations. Fields without an annotation (lastSyncAttempt,
 * printSource, showInitialSplash, lock) are not stored, so they take their constructor or
 * initializer values on every read. Server entries live in serverInfoList, and the add, remove,
 * replace and lookup methods change it under one ReentrantLock. Several HPAC and enterprise
 * methods use the ApplicationData singleton to look up server entries or to persist the settings
 * after clearing state. The HPAC password and card id are kept in AES-encrypted form under a seed
 * from SeedManager and are decrypted on each read.
 */
package com.ralrolor.eprint.ppl.client.data.application;

import com.ralrolor.epe.security.network.ServerType;
import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.core.networking.Server;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.hpac.HPACPrinter;
import com.ralrolor.eprint.ppl.client.data.job.PrintSettings;
import com.ralrolor.eprint.ppl.client.util.AES;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Class used to keep the settings relevant to the client application
 *
 * Besides attributes and their respective get/set methods, it also provides
 * basic functionality to iterate, add and remove ServerInfo objects of the collection.
 */
@Root(strict=false)
public class ApplicationSettings
{
    /**
     * Only the deprecated getServer reads this list. Because of required=false, settings documents
     * without this element still load, while documents that carry it fill it in.
     */
    @Deprecated
    @ElementList(required=false)
    private ArrayList<Server> serverList = new ArrayList<Server>();

    // new structure to store servers settings
    @ElementList
    private ArrayList<ServerInfo> serverInfoList;

    /**
     * userAgent is indexed by position as at least six tokens separated by '/' or ';' in
     * getUserAgentOSVersion, replaceUserAgentOSVersion and replaceApplicationVersion. The element
     * is mandatory, so a stored document without it fails to deserialize.
     */
    @Element
    private String userAgent;

    // date stored as a long
    private long lastSyncAttempt = -1;

    /**
     * Like userAgent, enableEnterprise, enableNotifications and lastSync, this element has no
     * required=false, so Simple XML rejects a stored document that lacks it. The optional fields
     * below keep their initializer values when their element is absent.
     */
    @Element
    private boolean enablePPL;

    @Element
    private boolean enableEnterprise;

    @Element
    private boolean enableNotifications;

    @Element (required=false)
    private boolean enableEmailConfirmation;
    
    @Element
    private long lastSync;

    /**
     * Defaults to true, and because the element is optional, a document without it also loads as
     * true.
     */
    @Element (required=false)
    private boolean mDumpPayloads = true;
    
    @Element (required=false)
    private  boolean mSaveLogsFile = false;
    
    @Element(required=false)
    private boolean termsOfUserAccepted;

    @Element(required=false)
    private String applicationVersion;

    /**
     * Stored as given; getDistanceUnit maps anything outside 0, 1 and 2 to 0 when it is read.
     */
    @Element(required=false)
    private int distanceUnit;

    /**
     * printSource and showInitialSplash carry no annotation, so they are never saved and go back
     * to the constructor's null and true after each load.
     */
    private String printSource;
    
    private boolean showInitialSplash;

    @Element(required=false)
    private boolean rateDialogAlreadyShown;

    @Element(required=false)
    private Date rateDialogDateShown;

    /**
     * Turning this off through setHPACEnabled also clears the sign-in attempt flag, the network
     * auto-switch, the card id and the HPAC server SSL state.
     */
    @Element(required=false)
    private boolean enableHpac = false;
    
    @Element(required=false)
    private boolean autoSwitchTTANetwork = false;
    
    @Element(required=false)
    private boolean showHPACIntro = true;
    
    @Element(required=false)
    private boolean hasAuthenticationScreenBeenShown = false;
    
    @Element(required=false)
    private URL hpacServer;
    
    @Element(required=false)
    private String hpacUsername;

    /**
     * Holds the text that AES.encrypt produces in setHPACPassword; getHPACPassword decrypts it on
     * every call.
     */
    @Element(required=false)
    private String hpacPassword;

    @ElementList(required=false)
    private ArrayList<HPACPrinter> hpacPrinterList;
    
    /**
     * Stored encrypted; getHpacUserCardId creates a random UUID here the first time it is read
     * while null.
     */
    @Element(required=false)
    private String hpacUserCardId;
    
    @Element(required=false)
    private boolean hpacRememberMe;

    @Element(required=false)
    boolean haveAttemptedTouchToSignIn = false;

    @Element(required=false)
    private boolean hpacLoginStatus;
    
    @Element(required=false)
    private boolean hpacDeleteAfter;
    
    /**
     * Can be null, for example after setHPACEnabled(false). setHPACSavedSslState dereferences it,
     * so a state object must be set through setHpacServerSSLState or cleanHPACData before that
     * call.
     */
    @Element(required=false)
   private ServerSslState mHpacServerSslState;

    /**
     * When this is null, getEnterpriseSSLState returns a freshly built default instead of storing
     * one.
     */
    @Element(required=false)
    private ServerSslState enterpriseSSLState;
    
    @Element(required=false)
    private byte[] mKeyStoreValidator;

    // the list of the last jobs chosen to hide
    @ElementList(required=false)
    private Vector<String> jobsHide;

    @Element (required=false)
    private boolean enterpriseUseDefaultPrinter;

    @Element (required=false)
    private PrintSettings lastUsedPrintSettings;

    @Element(required=false)
    private SslType enterpriseSslType;

    // guards access to serverInfoList
    public ReentrantLock lock;

    /**
     * Simple XML's Persister builds instances through this no-argument constructor, so the empty
     * list, the lock and these defaults also apply to every deserialized object before its stored
     * elements are filled in.
     */
    public ApplicationSettings()
    {
        serverInfoList = new ArrayList<ServerInfo>();
        setPrintSource(null);
        lastSync = 0;
        setShowInitialSplash(true);
        // Created here and never serialized, so each loaded instance gets its own lock.
        lock = new ReentrantLock();
    }

    /**
     * Exposes the lock that guards serverInfoList so a caller can hold it across several calls,
     * such as a loop over size() and get(), which do not lock on their own. Because the lock is
     * reentrant, add or remove can be called while holding it.
     */
    public ReentrantLock getLock()
    {
        return lock;
    }

    //-------------------------------------------------------------------------
    /**
     * Will return the ServerInfo object that has the specified type
     */
    //-------------------------------------------------------------------------
    public ServerInfo getServerInfoByType(String type)
    {
        // A linear scan that returns the first entry whose type equals the argument. If add has
        // put in duplicate types, the later ones are never returned. The entry is handed out after
        // the lock is released, so later changes to it are not guarded.
        lock.lock();
        try
        {
            for(int i = 0; i < serverInfoList.size(); i++)
            {
                ServerInfo si = serverInfoList.get(i);
                if(si.getType().equals(type))
                {
                    return si;
                }
            }
            return null;
        }
        finally
        {
            lock.unlock();
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Will reset and remove the specififed serverInfo
     * @param type
     */
    //-------------------------------------------------------------------------
    public void removeServerInfoByType(String type)
    {
        lock.lock();
        try
        {
            // Works in two passes: every matching entry first has its account reset, then all
            // matches are removed. For types [A, B, A] and type A, both A entries are reset and
            // the list ends as [B].
            for(int i = 0; i < serverInfoList.size(); i++)
            {
                ServerInfo si = serverInfoList.get(i);
                if(si.getType().equals(type))
                {
                    si.resetAccount();
                }
            }
            for(int i = 0; i < serverInfoList.size(); i++)
            {
                ServerInfo si = serverInfoList.get(i);
                if(si.getType().equals(type))
                {
                    serverInfoList.remove(i);
                    // Stepping back keeps the index on the element that shifted into slot i;
                    // without it, the second of two adjacent matches would be skipped.
                    i--;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * @return the pDUserAgent
     */
    public String getUserAgent()
    {
        Log.d(Constants.LOG_TAG, "ApplicationSettings::getPDUserAgent "+ userAgent);
        return userAgent;
    }

    /**
     * @return the OS version token of the user agent
     */
    public String getUserAgentOSVersion()
    {
        // Splits on either ';' or '/' and returns the third token. For "App/1.0;OS9;Dev/Lang/2.3"
        // the tokens are App, 1.0, OS9, Dev, Lang and 2.3, so the result is OS9. A user agent with
        // fewer than three tokens throws ArrayIndexOutOfBoundsException, and a null one throws
        // NullPointerException.
        String tokens[] = userAgent.split("[;/]");
        Log.d(Constants.LOG_TAG, "ApplicationSettings::getUserAgentOSVersion "+ tokens[2]);
        return tokens[2];
    }


    /**
     * @param pDUserAgent
     */
    public void setUserAgent(String pDUserAgent)
    {
        Log.d(Constants.LOG_TAG, "ApplicationSettings::setUserAgent "+ pDUserAgent);
        this.userAgent = pDUserAgent;
    }

    public void replaceUserAgentOSVersion(String newOSVersion)
    {
        // Rebuilds the string from the first six tokens with the fixed separators '/', ';', ';',
        // '/', '/'. Any tokens after the sixth are dropped and the original separators are not
        // kept. For example, "App/1.0;OS9;Dev/Lang/2.3" with "OS10" becomes
        // "App/1.0;OS10;Dev/Lang/2.3". A user agent with fewer than six tokens throws.
        String tokens[] = userAgent.split("[;/]");
        tokens[2] = newOSVersion;

        setUserAgent(tokens[0]+"/"+tokens[1]+";"
                    +tokens[2]+";"
                    +tokens[3]+"/"+tokens[4]+"/"+tokens[5]);
    }

    public boolean add(ServerInfo si)
    {
    	// There is no duplicate check: an entry whose type is already present is appended next to
    	// the existing one.
    	lock.lock();
    	try
    	{
            return serverInfoList.add(si);
    	}
    	finally
    	{
    		lock.unlock();
    	}
    }

    /**
     * Reads serverInfoList without taking the lock; see getLock.
     */
    public int size()
    {
    	return serverInfoList.size();
    }

    public ServerInfo get(int index)
    {
    	return serverInfoList.get(index);
    }

    public boolean replaceServerInfo(ServerInfo si)
    {
        lock.lock();
        try
        {
            // Only the first entry with the same type is replaced, and the new entry is appended
            // at the end rather than put in the old slot, so replacing A in [A, B] gives [B, A'].
            // With no match, nothing is added and false is returned.
            for(int i = 0; i < serverInfoList.size(); i++)
            {
                ServerInfo siH = serverInfoList.get(i);
                if(siH.getType().equals(si.getType()))
                {
                    serverInfoList.remove(i);
                    serverInfoList.add(si);
                    return true;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
        return false;
    }

    public boolean remove(ServerInfo si)
    {
    	lock.lock();
    	boolean removed = false;
    	try
    	{
    		for(int i = 0; i < serverInfoList.size(); i++)
    		{
    			ServerInfo siH = serverInfoList.get(i);
    			// Unlike the other scans, this one skips entries whose type is null. Every entry
    			// of the given type is removed, and the result is true if at least one was
    			// removed.
    			if(siH.getType() != null && siH.getType().equals(si.getType()))
    			{
    				serverInfoList.remove(i);
    				removed = true;
    				i--;
    			}
    		}
    	}
    	finally
    	{
    		lock.unlock();
    	}

    	return removed;
    }


    public void setEnableNotifications(boolean enable)
    {
        // Enable/Disable Notifications
        this.enableNotifications = enable;
    }

    public boolean getEnableNotifications()
    {
        // Enable/Disable Notifications
        return this.enableNotifications;
    }

    public boolean getEnableEmailConfirmation()
    {
        return this.enableEmailConfirmation;
    }

    public void setEnableEmailConfirmation(boolean en)
    {
        this.enableEmailConfirmation = en;
    }

    /**
     * @param lastSync  timestamp of last sync
     */
    public void setLastSync(long lastSync)
    {
        this.lastSync = lastSync;
    }

    /**
     * @return  timestamp of last sync
     */
    public long getLastSync()
    {
        return lastSync;
    }

    public void setButtonEnablePPL(boolean enablePPL)
    {
        this.enablePPL = enablePPL;
    }

    public boolean isButtonEnablePPL()
    {
        return this.enablePPL;
    }

    public void setButtonEnableEnterprise(boolean enableEnterprise)
    {
        this.enableEnterprise = enableEnterprise;
    }

    public boolean isButtonEnableEnterprise()
    {
        return this.enableEnterprise;
    }


    public void setTermsOfUserAccepted(boolean termsOfUserAccepted)
    {
        Log.d(Constants.LOG_TAG, "ApplicationSettings:setTermsOfUserAccepted "+ termsOfUserAccepted);
        this.termsOfUserAccepted = termsOfUserAccepted;
    }

    public boolean isTermsOfUserAccepted()
    {
        return this.termsOfUserAccepted;
    }

    public String getApplicationVersion()
    {
        Log.d(Constants.LOG_TAG, "ApplicationSettings::getApplicationVersion "+ applicationVersion);
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion)
    {
        this.applicationVersion = applicationVersion;
    }

    public void replaceApplicationVersion(String newApplicationVersion)
    {
        // Overwrites the sixth token, which is the last one in the rebuilt layout, and keeps
        // applicationVersion in step. "App/1.0;OS9;Dev/Lang/2.3" with "2.4" becomes
        // "App/1.0;OS9;Dev/Lang/2.4". With fewer than six tokens, this throws before either field
        // changes.
        String tokens[] = userAgent.split("[;/]");
        tokens[5] = newApplicationVersion;

        setUserAgent(tokens[0]+"/"+tokens[1]+";"
                    +tokens[2]+";"
                    +tokens[3]+"/"+tokens[4]+"/"+tokens[5]);

        this.applicationVersion = newApplicationVersion;
    }

    public long getLastSyncAttempt()
    {
        return lastSyncAttempt;
    }

    public void setLastSyncAttempt(long lastSyncAttempt)
    {
        this.lastSyncAttempt = lastSyncAttempt;
    }

    public void setDumpPayloads(boolean dumpPayloads)
    {
        this.mDumpPayloads = dumpPayloads;
    }

    public boolean getDumpPayloads()
    {
        return mDumpPayloads;
    }

    public int getDistanceUnit()
    {
        // A stored 5 returns 0 and a stored 2 returns 2; the field itself keeps whatever was set.
        int unit = distanceUnit;
        // unknown values fall back to 0
        if(unit!=1 && unit!=2 && unit!=0)
        {
            unit=0;
        }
        return unit;
    }

    public void setDistanceUnit(int distanceUnit)
    {
        this.distanceUnit = distanceUnit;
    }

    public String getPrintSource()
    {
        String source = printSource;
        // The constructor leaves this null until setPrintSource is called, so callers get "" plus
        // an error log rather than null.
        if(source==null)
        {
            Log.e(Constants.LOG_TAG, "ApplicationSettings::getPrintSource is NULL !!");
            source = "";
        }
        return source;
    }

    public void setPrintSource(String printSource)
    {
        this.printSource = printSource;
    }
    
    public Vector<String> getJobsHide()
    {
        // Created lazily so callers never get null. The live vector is returned, so adding or
        // removing through it changes what is saved.
        if (jobsHide == null)
            jobsHide = new Vector<String>();
        return jobsHide;
    }

    public void setRateDialogAlreadyShown(boolean rateDialogAlreadyShown)
    {
        this.rateDialogAlreadyShown = rateDialogAlreadyShown;
    }

    public boolean getRateDialogAlreadyShown()
    {
        return this.rateDialogAlreadyShown;
    }

    public void setRateDialogDateShown(Date rateDialogDateShown)
    {
        this.rateDialogDateShown = rateDialogDateShown;
    }

    public Date getRateDialogDateShown()
    {
        return this.rateDialogDateShown;
    }

    public boolean isHPACEnabled()
    {
        return enableHpac;
    }

    public void setHPACEnabled(boolean enable)
    {
        this.enableHpac = enable;
        // Only disabling clears state. Enabling again leaves the username, password and printer
        // list as they were, and a new card id is generated on the next getHpacUserCardId.
        if( ! enable )
        {
            // reset all by forcing the user to sign in again
            haveAttemptedTouchToSignIn = false;
            autoSwitchTTANetwork = false;
            hpacUserCardId = null;
            mHpacServerSslState = null;
        }
    }

    public boolean getAutoSwitchTouchToAuthNetowrk()
    {
        return autoSwitchTTANetwork;
    }

    public void setAutoSwitchTouchToAuthNetowrk(boolean auto)
    {
        autoSwitchTTANetwork = auto;
    }

    public URL getHPACServer()
    {
        return hpacServer;
    }

    public void setHPACServer(URL url)
    {
        this.hpacServer = url;
    }

    public void setHPACUsername(String username)
    {
        Log.d(Constants.LOG_TAG, "ApplicationSettings::setHPACUsername "+username);
        hpacUsername = username;
    }

    public String getHPACUsername()
    {
        return hpacUsername;
    }

    public void setHPACPassword(String password)
    {
        try {
            // The seed is fetched from SeedManager on every call. If encryption throws, the
            // exception is printed and the previously stored value remains.
            byte[] seed = SeedManager.getInstance().getSeed();
            this.hpacPassword = AES.encrypt(seed, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getHPACPassword()
    {
        try {
            byte[] seed = SeedManager.getInstance().getSeed();
            // Decrypts with the current seed; any exception is logged and the method returns null.
            return AES.decrypt(seed, hpacPassword);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Constants.LOG_TAG, "getHPACPassword Not able to decrypt HPAC password");
            return null;
        }
    }

    public ArrayList<HPACPrinter> getHPACPrinterList()
    {
        // Created lazily so the getter never returns null, even after cleanHPACData has called
        // setHPACPrinterList(null).
        if(hpacPrinterList == null)
        {
            // create a new empty list
            hpacPrinterList = new ArrayList<HPACPrinter>();
        }
        return hpacPrinterList;
    }

    public void setHPACPrinterList(ArrayList<HPACPrinter> list)
    {
        hpacPrinterList = list;
    }


    public void setShowHPACIntro(boolean isShow)
    {
        showHPACIntro = isShow;
    }

    public boolean getShowHPACIntro()
    {
        return showHPACIntro;
    }


    public void setHasAuthenticationScreenBeenShown(boolean authenticationShown)
    {
        hasAuthenticationScreenBeenShown = authenticationShown;
    }


    public boolean getHasAuthenticationScreenBeenShown()
    {
        return hasAuthenticationScreenBeenShown;
    }

    public String getHpacUserCardId()
    {
        String hpacUserCardId_decrypted = null;
        try {

            byte[] seed = SeedManager.getInstance().getSeed();
            // generate card id randomly
            if(hpacUserCardId == null)
            {
                // A new random UUID is encrypted and stored once, and later calls decrypt that
                // same stored value, so the id stays the same while the field and seed are
                // unchanged. Any failure, including during generation, returns null.
                hpacUserCardId = AES.encrypt(seed, UUID.randomUUID().toString());
            }
            hpacUserCardId_decrypted = AES.decrypt(seed, hpacUserCardId);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "ApplicationSettings::getHpacUserCardId "+e.getMessage());
            hpacUserCardId_decrypted = null;
        }
        return hpacUserCardId_decrypted;
    }

    public boolean isHpacRememberMe()
    {
        return hpacRememberMe;
    }

    public void setHpacRememberMe(boolean hpacRememberMe)
    {
        this.hpacRememberMe = hpacRememberMe;
    }

    public boolean getHaveAttemptedTouchToSignIn()
    {
        return haveAttemptedTouchToSignIn;
    }

    public void setHaveAttemptedTouchToSignIn(boolean haveAttemptedTouchToSignIn)
    {
        this.haveAttemptedTouchToSignIn = haveAttemptedTouchToSignIn;
    }

    public void setHPACLogged(boolean loginStatus)
    {
        this.hpacLoginStatus = loginStatus;
    }

    public boolean isHPACLogged()
    {
        return this.hpacLoginStatus;
    }

    public void setHpacDeleteAfter(boolean hpacDeleteAfter)
    {
        this.hpacDeleteAfter=hpacDeleteAfter;
    }

    public boolean isHpacDeleteAfter()
    {
        return hpacDeleteAfter;
    }

    public void setHPACSavedSslState(SavedSslState state)
    {
        // Throws NullPointerException if no HPAC state object is set, as is the case after
        // setHPACEnabled(false).
        mHpacServerSslState.setSavedSslState(state);
    }

    public ServerSslState getHpacServerSslState()
    {
        return mHpacServerSslState;
    }

    public void setHpacServerSSLState(ServerSslState hpacServerState)
    {
        mHpacServerSslState = hpacServerState;
    }

    public ServerSslState getEnterpriseSSLState()
    {
        // The default is built anew on each call with the current time and
        // server_trusted_no_prompt and is not stored. Two calls therefore return different
        // objects, and the field stays null.
        if (enterpriseSSLState == null)
            return new ServerSslState(new Date(System.currentTimeMillis()), SavedSslState.server_trusted_no_prompt);
        return enterpriseSSLState;
    }

    public void setEnterpriseSSLState(ServerSslState enterpriseSSLState)
    {
        this.enterpriseSSLState = enterpriseSSLState;
    }

    public void cleanEnterpriseSSLState()
    {
        ApplicationData applicationData = ApplicationData.getInstance();

        // Replaces the state with a no-argument ServerSslState and immediately persists all
        // settings through ApplicationData. After this, getEnterpriseSSLState no longer falls back
        // to its default.
        ServerSslState sslState = new ServerSslState();
        setEnterpriseSSLState(sslState);
        applicationData.persist(ApplicationData.PersistenceType.SETTINGS);
    }

    public void cleanHPACData()
    {
        // Works on the settings instance that ApplicationData holds, not necessarily this object,
        // and persists it once after all the fields are cleared.
        ApplicationSettings applicationSettings = ApplicationData.getInstance().getApplicationSettings();
        
        applicationSettings.setHPACLogged(false);
        applicationSettings.setHpacRememberMe(false);
        applicationSettings.setHPACPassword(null); 
        applicationSettings.setHPACUsername(null);
        applicationSettings.setHPACPrinterList(null);
        ServerSslState sslState = new ServerSslState();
        applicationSettings.setHpacServerSSLState(sslState);
        ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);
    }

    public byte[] getKeyStoreValidator()
    {
        return mKeyStoreValidator;
    }
    
    public void setKeyStoreValidator(byte[] mValidator)
    {
        mKeyStoreValidator = mValidator;
    }

    @Deprecated
    public Server getServer(ServerType serverType)
    {
        // Scans only the deprecated serverList, compares server types with ==, and returns the
        // first match or null.
        for(Server server : serverList)
        {
            if(server.getServerType() == serverType)
            {
                return server;
            }
        }
        return null;
    }

    public boolean isSaveLogsFile()
    {
        return mSaveLogsFile;
    }
    
    public void setSaveLogsFile(boolean saveLogs)
    {
        this.mSaveLogsFile = saveLogs;
    }

    public boolean isShowInitialSplash()
    {
        return showInitialSplash;
    }

    public void setShowInitialSplash(boolean showInitialSplash)
    {
        this.showInitialSplash = showInitialSplash;
    }

    public void setEnterpriseUseDefaultPrinter(boolean enterpriseUseDefaultPrinter)
    {
        this.enterpriseUseDefaultPrinter = enterpriseUseDefaultPrinter;
    }

    public boolean isEnterpriseUseDefaultPrinter()
    {
        return enterpriseUseDefaultPrinter;
    }

    public PrintSettings getLastUsedPrintSettings()
    {
        return lastUsedPrintSettings;
    }

    public void setLastUsedPrintSettings(PrintSettings lastUsedPrintSettings)
    {
        this.lastUsedPrintSettings = lastUsedPrintSettings;
    }

    public void disableEnterprise()
    {
        // The entry is looked up through ApplicationData. Then remove(ServerInfo) drops every
        // entry of that entry's type from this object's list under the lock.
        ServerInfo enterpriseServerInfo = ApplicationData.getInstance().getServerInfoByType("ENTERPRISE");
        if(enterpriseServerInfo != null)
        {
            enterpriseServerInfo.resetAccount();
            remove(enterpriseServerInfo);
        }
        else
        {
            Log.e(Constants.LOG_TAG, "Settings.onCreate(...).new OnClickListener() {...}.onClick(...).new UserMessage() {...}::onClickOK not found enterprise");
        }
        // The default-printer flag is cleared before cleanEnterpriseSSLState persists, so both
        // changes are saved together.
        setEnterpriseUseDefaultPrinter(false);
        cleanEnterpriseSSLState();
    }

    public void setEnterpriseSslType(SslType enterpriseSslType) {
        this.enterpriseSslType = enterpriseSslType;
    }

    public SslType getEnterpriseSslType() {
        return enterpriseSslType;
    }
}
