/*
 * Application singleton that holds the in-memory client data: directories, services, jobs,
 * settings, email accounts, items and printable contexts. It also runs a server sync and writes
 * that data to storage in the background. checkSync or forceSync decide when a sync runs, and
 * performSync starts the syncThread runnable on its own thread. That runnable calls each activated
 * server, merges the replies into the stored lists, persists them and then signals lockObject.
 * persist hands each write to an AsynchPersister thread, and the ApplicationSettings lock makes
 * those writes run one at a time. Subclasses must use the argument constructor, which records the
 * single instance that getInstance returns.
 */
package com.ralrolor.eprint.ppl.client.data;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrolor.eprint.ppl.client.activities.directory.PrintSettingsReceiver;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.core.networking.AbstractNetworkManager;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationInfo;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccountList;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.data.job.JobList;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;
import com.ralrolor.eprint.ppl.client.data.settings.model.PrintOptions;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.envelope.ItemList;
import com.ralrolor.eprint.ppl.client.operations.sync.SyncEnvelope;
import com.ralrolor.eprint.ppl.client.operations.sync.SyncEnvelopeBody;
import com.ralrolor.eprint.ppl.client.operations.sync.SyncOperation;
import com.ralrolor.eprint.ppl.client.services.GeoLocationService;
import com.ralrolor.eprint.ppl.client.services.GetPrintSettingsService;
import com.ralrolor.eprint.ppl.client.services.JobProcessorService;
import com.ralrolor.eprint.ppl.client.util.Cache;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.HttpUtil;
import com.ralrolor.eprint.ppl.client.util.ImageLoader;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.utils.emailHandling.SeedManager;

import core.primadesk.com.PrimadeskCoreApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public abstract class ApplicationData extends PrimadeskCoreApplication {
    /**
     * Set once by the argument constructor and never cleared, so a second construction in the same
     * process fails.
     */
    private static ApplicationData mInstance;
    protected DirectoryList directoryList;
    protected DirectoryList directorySearchResultCache;
    protected ServiceList serviceList;
    protected ServiceList serviceSearchResultCache;
    protected JobList jobList;
    protected ApplicationSettings applicationSettings;
    protected EmailAccountList emailAccountlist;
    protected ItemList itemList;
    /**
     * Contexts made by the createPrintableDataContext methods; the delete methods clear each
     * context as well as dropping it from this list.
     */
    private final List<PrintableDataContext> printableDataContextList = new ArrayList<>();
    private ApplicationInfo mApplicationInfo;
    private final AbstractNetworkManager mNetworkManager;
    private final SocketFactory mSocketFactory;
    private final SSLSocketFactory mSSLSocketFactory;
    /**
     * Returned when callers pass alwaysTrust; the constructor falls back to mSSLSocketFactory when
     * no such factory is given.
     */
    private final SSLSocketFactory mInsecureSSLSocketFactory;
    private boolean initialized;
    /**
     * False from performSync until the sync runnable ends, then true even if every server call
     * failed; written under lockObject.
     */
    protected boolean synced;
    private final PrintSettingsReceiver onPrintSettingsReceived = new PrintSettingsReceiver();
    /**
     * Monitor for the synced flag; a thread can wait on it and is woken by notifyAll when the sync
     * runnable finishes.
     */
    public final Object lockObject = new Object();

    /**
     * One sync pass over every configured server; performSync runs it on a new thread, and
     * checkSync decides when.
     */
    Runnable syncThread = new Runnable() {
        public void run() {

            // Results from all servers are gathered here and added to the stored lists only after
            // the loop, so a failed server leaves its stored data unchanged.
            DirectoryList tempDirectory = new DirectoryList();
            ServiceList tempServiceList = new ServiceList();
            JobList tempJobList = new JobList();
            // Becomes true as soon as one server returns a 200 reply with a body, and decides
            // whether the gathered lists are stored at all.
            boolean operationSuccesfull = false;

            for (int j = 0; j < applicationSettings.size(); j++) {


                // Call This WebService For Every Different Directory
                ServerInfo srvInfo = applicationSettings.get(j);
                // Servers that are not activated (status other than 1) or have no base URL are
                // skipped and only logged.
                if (srvInfo != null && srvInfo.getActivationStatus() == 1 && srvInfo.getBaseURL() != null && srvInfo.getBaseURL().length() > 0) {

                    // get service list
                    ArrayList<Service> serviceList = new ArrayList<>();
                    if (ApplicationData.this.serviceList != null) {
                        for (Service service : ApplicationData.this.serviceList.getServices()) {
                            if (service != null) {
                                //  if is PPL the service directory can be also a partner
                                if (srvInfo.getType().equalsIgnoreCase("PPL")) {
                                    if (service.getDirectory() != null && service.getDirectory().getType() != null) {
                                        if (service.getDirectory().getType().equalsIgnoreCase("PARTNER") || service.getDirectory().getType().equalsIgnoreCase("PPL")) {
                                            serviceList.add(service);
                                        }
                                    }
                                } else {
                                    if (service.getDirectory() == null) {
                                        Log.e(Constants.LOG_TAG, "ApplicationData::syncThread directory is NULL");
                                    }
                                }
                            } else {
                                Log.e(Constants.LOG_TAG, "ApplicationData.syncThread.new Runnable() {...}::run service is null");
                            }
                        }
                    }

                    SyncOperation operation = new SyncOperation(srvInfo, serviceList);
                    // Coordinates are added only when both the fine and coarse location
                    // permissions are granted and a fresh fix is available.
                    if (ActivityCompat.checkSelfPermission(ApplicationData.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(ApplicationData.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = GeoLocationService.getFreshLocation();
                        if (location != null) {
                            operation.setLatitude(String.valueOf(location.getLatitude()));
                            operation.setLongitude(String.valueOf(location.getLongitude()));
                        }
                    }

                    // Blocking network call on this sync thread; a null result means no connection
                    // and is handled in the last else below.
                    OperationResult result = OperationProcessor.getInstance().process(operation);
                    Log.d(Constants.LOG_TAG, "ApplicationData :: syncing result authorized " + (result != null ? result.isAuthorized() : ("no operation result available")));

                    if (result != null) {
                        ArrayList<Service> servicesListTemp;
                        ArrayList<Directory> directoriesToRemove = new ArrayList<>();
                        ArrayList<Job> jobsToRemove = new ArrayList<>();

                        if (result.getHttpCode() == 200) {

                            SyncEnvelope env = (SyncEnvelope) result.getEnvelope();
                            if (env != null && env.getBody() != null) {
                                // The flag is set before merging, so the commit after the loop
                                // also runs when this reply carries no directories.
                                operationSuccesfull = true;
                                SyncEnvelopeBody body = env.getBody();

                                /** Recovering data that the user could configure
                                 * Print Settings
                                 */
                                for (Directory directory : body.getDirectoryList().getDirectories()) {

                                    // Each synced ENTERPRISE directory starts the print settings
                                    // service, whose reply reaches the registered
                                    // PrintSettingsReceiver.
                                    if (directory.getType().equals("ENTERPRISE")) {
                                        getPrintSettings(directory);
                                    }

                                    for (Directory directory1 : directoryList.getDirectories()) {
                                        if (directory.equals(directory1)) {

                                            // Disclaimers are kept from the stored copy only when
                                            // the directory version did not change, so a new
                                            // version arrives without them.
                                            if (directory.getVersion().equals(directory1.getVersion())) {
                                                //now is good to save disclaimer on directories xml
                                                directory.setDisclaimers(directory1.getDisclaimers());
                                            }
                                        }
                                    }
                                }

                                // Keep the favorites and last use of the stored services
                                servicesListTemp = body.getServiceList().getServices();

                                // Favorite state and last-used time live only on the device, so
                                // they are copied from the matching stored service into the synced
                                // one.
                                for (Service serviceTemp : servicesListTemp) {
                                    for (Service serviceStored : ApplicationData.this.serviceList.getServices()) {
                                        if (serviceTemp.equals(serviceStored)) {
                                            serviceTemp.setFavorite(serviceStored.isFavorite());
                                            serviceTemp.setLastTimeUsed(serviceStored.getLastTimeUsed());
                                        }
                                    }
                                }

                                // An ENTERPRISE sync replaces every stored ENTERPRISE directory; a
                                // PPL sync replaces the stored PARTNER directories and leaves the
                                // rest.
                                if (srvInfo.getType().equalsIgnoreCase("ENTERPRISE")) {

                                    // collect the stored enterprise directories to be replaced
                                    for (Directory dir : directoryList.getDirectories()) {
                                        if (dir.getType().equals("ENTERPRISE")) {
                                            if (env.getBody().getDirectoryList().getEnterpriseDirectory() != null) {
                                                // carry the stored print options over to the synced directory
                                                env.getBody().getDirectoryList().getEnterpriseDirectory().setPrintOptions(dir.getPrintOptions());
                                            }
                                            directoriesToRemove.add(dir);
                                        }
                                    }

                                } else if (srvInfo.getType().equalsIgnoreCase("PPL")) {

                                    // collect the stored partner directories to be replaced
                                    for (Directory dir : directoryList.getDirectories()) {
                                        if (dir.getType().equals("PARTNER")) {
                                            directoriesToRemove.add(dir);
                                        }
                                    }
                                }

                                /**
                                 * Remove the collected directories
                                 */
                                for (Directory dir : directoriesToRemove) {

                                    // we need remove all the jobs for the directories deleted
                                    for (Job job : jobList.getJobs()) {
                                        if (job.getDirectory() != null) {
                                            if (job.getDirectory().equals(dir)) {
                                                jobsToRemove.add(job);
                                            }
                                        }
                                    }

                                    // Remove the directory before add new list;
                                    directoryList.remove(dir);
                                }

                                // Erase the stored copies of the synced services
                                for (Service service : servicesListTemp) {
                                    // Drops the stored copies of services the server returned; the
                                    // fresh copies come back through tempServiceList after the
                                    // loop.
                                    ApplicationData.this.serviceList.remove(service);
                                }

                                // Erase the jobs of the removed directories
                                for (Job job : jobsToRemove) {
                                    jobList.remove(job);
                                }

                                // Create our temp list to store the new ALL of Directory , Service and Jobs (will be stored after all accounts sync)
                                tempDirectory.addAll(body.getDirectoryList());
                                tempJobList.addAll(body.getJobList());
                                tempServiceList.addAll(body.getServiceList());

                            }

                        } else if (result.getHttpCode() == 401 || result.getHttpCode() == 403) {
                            if (HttpUtil.containsData(result)) {
                                SyncEnvelope env = (SyncEnvelope) result.getEnvelope();
                                if (env.getHeader().getGeneral().getInfo().getType().equals("15")) {
                                    Log.e(Constants.LOG_TAG, "ApplicationData:: renew is still needed!");
                                }
                            }

                            if (operation.getServerInfo() != null) {
                                resetAccount(operation.getServerInfo().getType());
                            } else {
                                Log.e(Constants.LOG_TAG, "ApplicationData::enclosing_method is NULL ");
                            }
                        } else {
                            Log.e(Constants.LOG_TAG, "ApplicationData::enclosing_method NOT treated  " + result.getHttpCode());
                        }
                    } else {
                        Log.e(Constants.LOG_TAG, "ApplicationData.syncThread.new Runnable() {...}::run Network error");
                        // If we can't connect to the server lets keep trying to sync
                        getInstance().getApplicationSettings().setLastSyncAttempt(-1L);
                    }

                } else {
                    // Reaching this else with a null srvInfo would throw on getType.
                    Log.d(Constants.LOG_TAG, "ApplicationData:Sync - Directory " + srvInfo.getType() + " don't have valid credentials.Not running sync");
                }
            }

            // Each persist call below starts its own thread, and that thread reads the list as it
            // stands when it runs.
            if (operationSuccesfull) {
                // Store the results if at least one sync succeeded
                directoryList.addAll(tempDirectory);
                persist(PersistenceType.DIRECTORIES);

                jobList.addAll(tempJobList);
                if (jobList.getJobs() != null && !jobList.getJobs().isEmpty()) {
                    // Reverse of the Job natural ordering defined by its compareTo.
                    Collections.sort(jobList.getJobs(), Collections.reverseOrder());
                }

                persist(PersistenceType.JOBS);

                serviceList.addAll(tempServiceList);
                persist(PersistenceType.SERVICES);

                applicationSettings.setLastSync(new Date().getTime());
                persist(PersistenceType.SETTINGS);
            }

            // Runs whatever the outcome, so a thread waiting on lockObject is always released once
            // the pass ends.
            synchronized (lockObject) {
                synced = true;
                lockObject.notifyAll();
            }
        }
    };

    // Asynchronously persists data to persistence layer
    private class AsynchPersister implements Runnable {

        private PersistenceType type;

        public AsynchPersister(PersistenceType type) {
            this.type = type;
            Log.d(Constants.LOG_TAG, "ApplicationData::AsynchPersister - Persisting " + type.toString());
        }

        /**
         * Each persist call makes a new instance, so synchronizing on it does not order separate
         * writes; the settings lock does that.
         */
        public synchronized void run() {
            try {

                PersistenceManager pm = new PersistenceManager(getApplicationContext());
                // lockInterruptibly lets an interrupt abort the wait; any exception from the write
                // is only logged, and the lock is released in finally.
                getInstance().getApplicationSettings().getLock().lockInterruptibly();
                switch (this.type) {
                    case ALL:
                        pm.persistData(DirectoryList.class, getDirectoryList());
                        pm.persistData(ServiceList.class, getServiceList());
                        pm.persistData(JobList.class, getJobList());
                        pm.persistData(ApplicationSettings.class, getApplicationSettings());
                        pm.persistData(EmailAccountList.class, getEmailAccountList());
                        pm.persistData(ItemList.class, getItemList());
                        break;
                    case DIRECTORIES:
                        pm.persistData(DirectoryList.class, getDirectoryList());
                        break;
                    case JOBS:
                        pm.persistData(JobList.class, getJobList());
                        break;
                    case SERVICES:
                        pm.persistData(ServiceList.class, getServiceList());
                        break;
                    case SETTINGS:
                        pm.persistData(ApplicationSettings.class, getApplicationSettings());
                        break;
                    case EMAIL_CONFLIST:
                        pm.persistData(EmailAccountList.class, getEmailAccountList());
                        break;
                    case ITENS:
                        pm.persistData(ItemList.class, getItemList());
                        break;
                    default:
                        break;
                }
            } catch (final Exception e) {
                Log.e(Constants.LOG_TAG, "ApplicationData::AsynchPersister " + e.getMessage());
            } finally {
                getInstance().getApplicationSettings().getLock().unlock();
            }
        }
    }

    public void setDirectoryList(DirectoryList directoryList) {
        this.directoryList = directoryList;
    }

    /**
     * Chooses the variant by comparing the running package name, ignoring case, with two fixed
     * names; any other package gives null.
     */
    public Constants.ApplicationMarketName getCurrentApplicationMarketName() {
        String buildPackageName = getPackageName();
        if (buildPackageName != null) {
            if (buildPackageName.equalsIgnoreCase("com.ralrolor.eprint.ppl.client")) {
                return Constants.ApplicationMarketName.CANONICAL;
            }

            if (buildPackageName.equalsIgnoreCase("com.ralrolor.com.hpeprintservice.good")) {
                return Constants.ApplicationMarketName.GOOD;
            }
        }

        return null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean value) {
        this.initialized = value;
    }

    // Enumerator used in calls to persist
    public static enum PersistenceType {
        ALL, DIRECTORIES, SERVICES, JOBS, SETTINGS, EMAIL_CONFLIST, ITENS
    }

    /**
     * Always throws, so a subclass must call the argument constructor.
     */
    protected ApplicationData() {
        throw new IllegalStateException();
    }

    /**
     * The checks run before mInstance is set, so a failed construction does not block a later one;
     * initAppTags runs only after every check passes.
     */
    protected ApplicationData(String logTag, String apiTag, String appTag, AbstractNetworkManager networkManager, SocketFactory socketFactory, SSLSocketFactory sslSocketFactory, SSLSocketFactory insecureSslSocketFactory) {
        if (mInstance != null) {
            throw new IllegalStateException("Instance already created");
        }

        if (networkManager == null) {
            throw new IllegalArgumentException("networkManager cannot be null");
        }

        if (socketFactory == null) {
            throw new IllegalArgumentException("socketFactory cannot be null");
        }

        if (sslSocketFactory == null) {
            throw new IllegalArgumentException("sslSocketFactory cannot be null");
        }

        mInstance = this;
        mNetworkManager = networkManager;
        mSocketFactory = socketFactory;
        mSSLSocketFactory = sslSocketFactory;
        // With a null insecure factory, calls that ask for alwaysTrust get the normal SSL factory.
        mInsecureSSLSocketFactory = insecureSslSocketFactory != null ? insecureSslSocketFactory : sslSocketFactory;
        Constants.initAppTags(logTag, apiTag, appTag);
    }

    /**
     * Builds the path under external storage and creates the folder on every call; the result of
     * mkdirs is not checked.
     */
    public File getTempDir() {
        File tempDir = new File(Environment.getExternalStorageDirectory(), "/hpeprintservice/temp");
        tempDir.mkdirs();
        return tempDir;
    }

    public boolean isSynced() {
        Log.d(Constants.LOG_TAG, "ApplicationData::isSynced " + synced);
        return synced;
    }

    public static ApplicationData getInstance() {
        return mInstance;
    }

    /**
     * CANONICAL maps to "eprint" and GOOD to "eprintgood"; an unknown package gives null.
     */
    public String getScheme() {
        return getCurrentApplicationMarketName() == Constants.ApplicationMarketName.CANONICAL ?
                "eprint"
                : getCurrentApplicationMarketName() == Constants.ApplicationMarketName.GOOD ?
                "eprintgood" : null;
    }

    /**
     * Returns server info from application setting if present, null otherwise
     */
    public ServerInfo getServerInfoByType(String serverType) {

        ServerInfo serverInfo;
        if (applicationSettings != null) {
            serverInfo = applicationSettings.getServerInfoByType(serverType);
        } else {
            serverInfo = null;
            Log.e(Constants.LOG_TAG, "ApplicationData.getServerInfoByType applicationSettings is null");
        }
        return serverInfo;
    }

    public abstract void retrieveClasses();

    public abstract Cache createCache(String uri);

    /**
     * Every notification of the app is cleared first. PPL and PARTNER both reset the PPL server
     * info, and ENTERPRISE also turns off the enterprise button. An unknown type is only logged.
     * The result is always true.
     */
    public boolean resetAccount(String accountType) {
        Log.d(Constants.LOG_TAG, "ApplicationData::resetAccount " + accountType);
        ApplicationData ad = getInstance();

        if (accountType != null) {
            // Clear notification
            NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            ns.cancelAll();

            if (accountType.equalsIgnoreCase("ENTERPRISE")) {
                if (ad.getServerInfoByType("ENTERPRISE") != null) {
                    ad.getServerInfoByType("ENTERPRISE").resetAccount();
                }
                // Runs even when no enterprise server info exists, and needs application settings
                // to be loaded.
                ad.getApplicationSettings().setButtonEnableEnterprise(false);
            } else if (accountType.equalsIgnoreCase("PPL") || accountType.equalsIgnoreCase("PARTNER")) {
                ServerInfo serverInfo = ad.getServerInfoByType("PPL");
                if (serverInfo != null) {
                    serverInfo.resetAccount();
                }
            } else {
                Log.e(Constants.LOG_TAG, "ApplicationData::resetAccount not found: " + accountType);
            }
        } else {
            Log.e(Constants.LOG_TAG, "ApplicationData::resetAccount Type is null");
        }
        return true;
    }

    public String getUserAgent() {
        return this.getApplicationSettings().getUserAgent();
    }

    /**
     * @param accountType server type
     */
    public String getUsetTag(String accountType) {
        return getServerInfoByType(accountType).getUserTag();
    }

    /**
     * Looks up Constants.supportedLocales entries in which the first two characters are the
     * language and the text from index 3 on is the country. It takes the first entry for the
     * device language, then the first entry from that point on whose country matches. If no
     * language matches, entry 0 is returned.
     */
    public String getLocale() {
        String country = null, language = null;
        try {
            country = Locale.getDefault().getCountry();
            language = Locale.getDefault().getLanguage();
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "ApplicationData::getLocale error : " + ex.getMessage());
        }
        if (country == null) {
            country = "";
        }
        if (language == null) {
            language = "";
        }
        int index = -1;
        int i = 0;
        while (i < Constants.supportedLocales.length) {
            String subLocale = Constants.supportedLocales[i].substring(3);

            if (Constants.supportedLocales[i].substring(0, 2).equalsIgnoreCase(language)) {
                index = i;
                // For example, with language "pt" and country "BR" and entries "pt_PT", "pt_BR",
                // index is first 0 (pt_PT) and then moves to 1 when "BR" matches.
                for (int j = i; j < Constants.supportedLocales.length; j++) {
                    subLocale = Constants.supportedLocales[j].substring(3);
                    if (subLocale.equalsIgnoreCase(country)) {
                        index = j;
                        break;
                    }
                }
                break;
            }
            i++;
        }
        if (index == -1) {
            return Constants.supportedLocales[0];
        } else {
            return Constants.supportedLocales[index];
        }
    }

    public AbstractNetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    /**
     * Plain sockets for non-secure calls; for secure calls alwaysTrust picks the alternate SSL
     * factory, otherwise the default one.
     */
    public final SocketFactory getSocketFactory(boolean isSecure, boolean alwaysTrust) {
        if (isSecure) {
            if (alwaysTrust) {
                return mInsecureSSLSocketFactory;
            }

            return mSSLSocketFactory;
        }

        return mSocketFactory;
    }

    public final SSLSocketFactory getSSLSocketFactory(boolean alwaysTrust) {
        if (alwaysTrust) {
            return mInsecureSSLSocketFactory;
        }

        return mSSLSocketFactory;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // retrieveClasses is a subclass hook that runs before the job processor service starts and
        // the receiver is registered.
        retrieveClasses();
        ImageLoader.init(this);
        // The job processor's thread takes the jobs that addJob queues; on API 26 and later the
        // service puts itself in the foreground.
        ContextCompat.startForegroundService(this, new Intent(this, JobProcessorService.class));

        registerReceiver(onPrintSettingsReceived, new IntentFilter("com.ralrolor.eprint.ppl.client.ACTION_PRINT_SETTINGS_RECEIVED"));

        // getTempDir has just created the folder, so the delete runs whenever mkdirs worked; exec
        // starts rm in a separate process and does not wait for it.
        File tempDir = getTempDir();
        if (tempDir.exists()) {
            String deleteCmd = "rm -r " + tempDir.getPath();
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "ApplicationData::onCreate - Error deleting temporary files." + e.getMessage());
            }
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on devices the receiver
        // normally stays registered while the process lives.
        super.onTerminate();

        if (onPrintSettingsReceived != null) {
            unregisterReceiver(onPrintSettingsReceived);
        }
    }

    /**
     * Starts nothing by itself: an attempt time of -1 makes the next checkSync call sync without
     * the time checks.
     */
    public void forceSync() {
        Log.d(Constants.LOG_TAG, "Applicatiata:forceSync ");
        ApplicationSettings appSettings = getApplicationSettings();

        if (appSettings != null) {
            appSettings.setLastSyncAttempt(-1);
        } else {
            Log.e(Constants.LOG_TAG, "ApplicationData:forceSync error");

        }

    }

    /**
     * Syncs when the last attempt is -1, or when it was over 20 seconds ago and the last
     * successful sync was over 10 minutes ago. The attempt time is recorded before the sync thread
     * starts.
     */
    public void checkSync() {
        Log.d(Constants.LOG_TAG, "ApplicationData:checkSync ");

        ApplicationSettings appSettings = getApplicationSettings();

        if (appSettings != null) {

            final long lastSync = appSettings.getLastSync();
            final long now = new Date().getTime();
            final long lastSyncAttempt = appSettings.getLastSyncAttempt();

            if (lastSyncAttempt > -1) {
                // Example: now 1,000,000 ms, last attempt 970,000 (30 s ago) and last sync 300,000
                // (700 s ago, over 600 s) gives a sync. With a last sync of 500,000 (500 s ago)
                // there is none.
                if (((now - lastSyncAttempt) > 20000) && ((now - lastSync) > (10 * 60 * 1000))) {
                    appSettings.setLastSyncAttempt(now);
                    performSync();
                } else {
                    Log.d(Constants.LOG_TAG, "ApplicationData::checkSync() - Sync not necessary - " + lastSyncAttempt + " " + lastSync + " " + now);
                }
            } else {
                appSettings.setLastSyncAttempt(now);
                performSync();
            }
        } else {
            Log.e(Constants.LOG_TAG, "ApplicationData:checkSync appSettings is null");
        }
    }

    /**
     * Clears synced under the lock before the thread starts, so isSynced reports false until the
     * new pass ends.
     */
    private void performSync() {
        Log.d(Constants.LOG_TAG, "ApplicationData:performSync start");
        synchronized (lockObject) {
            synced = false;
        }
        new Thread(syncThread, "ePrintSync").start();
    }

    public ApplicationSettings getApplicationSettings() {
        if (applicationSettings == null) {
            Log.e(Constants.LOG_TAG, "ApplicationData:getApplicationSettings appSettings is null");
        }
        return applicationSettings;
    }

    /**
     * Defaults: terms not accepted, email confirmation on, and one PPL server info with the base
     * URL from resources and an empty user tag. The sync runnable skips that server until it is
     * activated.
     */
    public ApplicationSettings createBaseAppSettings(String appVersion) {
        Log.e(Constants.LOG_TAG, "ApplicationData:createBaseAppSettings " + appVersion);
        ApplicationSettings settings = new ApplicationSettings();
        settings.setApplicationVersion(appVersion);
        settings.setUserAgent(createUserAgent(appVersion));
        settings.setTermsOfUserAccepted(false);
        settings.setEnableEmailConfirmation(true);

        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setType("PPL");
        serverInfo.setBaseURL(getResources().getString(R.string.base_ppl_url));
        serverInfo.setUserTag("");
        serverInfo.setType("PPL");
        settings.add(serverInfo);

        return settings;
    }

    /**
     * Short-circuits in this order, and the middle check needs application settings to be loaded.
     */
    public boolean isAuthenticatedAny() {
        boolean result = isAuthenticatedEnterprise() || getApplicationSettings().isHPACLogged() || isAuthenticatedPPL();
        Log.d(Constants.LOG_TAG, "ApplicationData::isAuthenticatedAny::returns " + result);

        return result;
    }

    /**
     * Authenticated means a server info of that type exists and its activation status is 1; the
     * enterprise check below uses the same rule.
     */
    public boolean isAuthenticatedPPL() {
        ServerInfo serverInfo = getServerInfoByType("PPL");

        return serverInfo != null && serverInfo.getActivationStatus() == 1;
    }

    public boolean isAuthenticatedEnterprise() {
        ServerInfo serverInfo = getServerInfoByType("ENTERPRISE");
        return serverInfo != null && serverInfo.getActivationStatus() == 1;
    }

    public DirectoryList getDirectoryList() {
        return directoryList;
    }

    public ServiceList getServiceList() {
        return serviceList;
    }

    public JobList getJobList() {
        return jobList;
    }

    public EmailAccountList getEmailAccountList() {
        return emailAccountlist;
    }

    /**
     * The ID is "35" followed by one digit per build property, each being the property length mod
     * 10. For example, a BOARD of length 12 adds the digit 2. The result has the form
     * APPLICATION_ID/android;<os>;<w>x<h>/<id>/<version>.
     */
    public String createUserAgent(String appVersion) {
        // Device dependent digits built from the lengths of the build properties
        String applicationUID = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                + Build.USER.length() % 10;

        Log.d(Constants.LOG_TAG, "ApplicationData::applicationUID variable: " + applicationUID);

        // Get the screen resolution
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
        @SuppressWarnings("deprecation")
        String screenSize = display.getWidth() + "x" + display.getHeight();

        String OSVersion = getOSVersion();

        String osName = "android";

        if (appVersion == null) {
            // A missing version falls back to "1.0.0", so the agent always has a version part.
            appVersion = "1.0.0";
        }

        String userAgent = Constants.APPLICATION_ID + "/" + osName + ";" + OSVersion + ";" + screenSize + "/" + applicationUID + "/" + appVersion;

        Log.d(Constants.LOG_TAG, "ApplicationData::createUserAgent ret: " + userAgent);

        return userAgent;
    }

    /**
     * Returns the Android version, that we can send on user-agent header
     *
     * @return os version
     */
    public String getOSVersion() {
        // Only some characters are allowed, the invalid ones are replaced

        return Build.VERSION.RELEASE.replaceAll("[^\\w\\d\\s\\.-]", "_");

    }

    /**
     * Keeps the Android account entry of the email account list in line with the first Google account of the device
     */
    public void fillEmailAccountList() {

        Log.d(Constants.LOG_TAG, "ApplicationData::fillEmailAccountList ");

        // Does nothing unless the email list exists and SeedManager reports its key store ready.
        ApplicationData app = getInstance();
        EmailAccountList emailAccountList = app.getEmailAccountList();

        final AccountManager manager = AccountManager.get(getApplicationContext());
        final Account[] accounts = manager.getAccountsByType("com.google");

        if (emailAccountList != null && SeedManager.getInstance().isKeyStoreReady()) {

            if (accounts != null && accounts.length > 0) {
                String email = accounts[0].name;
                EmailAccount accountAndroid = emailAccountList.getAndroidAccount();

                // The Android entry is rebuilt only when it is missing or its email differs from
                // the first account, so calling this again with no change writes nothing.
                boolean isDifferent = accountAndroid == null || !accountAndroid.getEmail().equals(email);

                if (isDifferent) {
                    EmailAccount account = new EmailAccount();
                    String accName = Util.getAccountName(email);
                    account.setAccountName(accName);
                    account.setAndroidAccount(true);
                    account.setEmail(email);
                    account.setPassword("");
                    // The new entry has an empty password, port 993, protocol 0, security 1 and
                    // the Gmail IMAP server.
                    account.setPort(993);
                    account.setProtocol(0);
                    account.setSecurity(1);
                    account.setServer("imap.gmail.com");

                    emailAccountList.setAndroidAccount(account);

                    app.persist(PersistenceType.EMAIL_CONFLIST);
                }
            } else {
                // With no Google account on the device, the Android entry is cleared and the list
                // is written, on every call.
                emailAccountList.setAndroidAccount(null);
                app.persist(PersistenceType.EMAIL_CONFLIST);
            }
        }
    }

    /**
     * Adds / Updates ServerInfo on application settings
     */
    public void updateServerInfo(ServerInfo serverInfo) {
        // replaceServerInfo returning false means nothing was replaced, so the info is appended
        // instead.
        if (!applicationSettings.replaceServerInfo(serverInfo)) {
            applicationSettings.add(serverInfo);
        }
    }

    public ServiceList getServiceSearchResultCache() {
        return serviceSearchResultCache;
    }

    public void setServiceSearchResultCache(ServiceList serviceSearchResultCache) {
        this.serviceSearchResultCache = serviceSearchResultCache;
    }

    public DirectoryList getDirectorySearchResultCache() {
        return directorySearchResultCache;
    }

    public void setDirectorySearchResultCache(DirectoryList directorySearchResultCache) {
        this.directorySearchResultCache = directorySearchResultCache;
    }

    // Printable Content support

    public PrintableDataContext createPrintableDataContext() {
        // Clears and drops every existing context first, so only the new one remains; the
        // WithoutClearing variant keeps the others.
        deleteAllPrintableDataContext();
        PrintableDataContext context = new PrintableDataContext();
        printableDataContextList.add(context);

        return context;
    }

    public PrintableDataContext createPrintableDataContextWithoutClearing() {
        PrintableDataContext context = new PrintableDataContext();
        printableDataContextList.add(context);

        return context;
    }

    /**
     * Linear search by id; returns null and logs when no context matches.
     */
    public PrintableDataContext getPrintableDataContext(String id) {
        for (PrintableDataContext item : printableDataContextList) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        Log.e(Constants.LOG_TAG, "ApplicationData::getPrintableDataContext NULL");
        return null;
    }

    public void deletePrintableDataContext(String id) {
        for (PrintableDataContext item : printableDataContextList) {
            if (item.getId().equals(id)) {
                // The loop stops right after removing, so the list is not iterated again after the
                // change, which would throw a ConcurrentModificationException.
                printableDataContextList.remove(item);
                item.clear();
                break;
            }
        }
    }

    public void deleteAllPrintableDataContext() {
        for (PrintableDataContext item : printableDataContextList) {
            if (item != null) {
                item.clear();
            }
        }

        printableDataContextList.clear();
        // Only a hint to the VM, given after the contexts have been cleared.
        System.gc();
    }

    public ItemList getItemList() {
        // Created on first use, so this never returns null.
        if (itemList == null) {
            itemList = new ItemList();
        }

        return itemList;
    }

    /**
     * Returns right away; the write happens later on a new thread. Threads from several calls may
     * start in any order, so a later call can finish first.
     */
    public synchronized void persist(PersistenceType type) {
        Runnable persistThread = new AsynchPersister(type);
        new Thread(persistThread, "ePrintPersister").start();
    }

    public int getDistanceUnit() {

        int result = getApplicationSettings().getDistanceUnit();

        // 0 means no unit has been chosen. In that case 2 is stored in the settings and returned
        // for every country, so later calls read the stored value.
        if (result == 0) {
            // The getDistanceUnit return 0 if we have not set the Distance unit yet.
            String country = Locale.getDefault().getCountry();

            String[] distanceExceptions = {"US", "EN"};

            boolean handled = false;

            for (int i = 0; i < distanceExceptions.length; i++) {
                if (distanceExceptions[i].equalsIgnoreCase(country)) {
                    getApplicationSettings().setDistanceUnit(2);
                    result = 2;
                    handled = true;
                    break;
                }
            }
            if (!handled) {
                getApplicationSettings().setDistanceUnit(2);
                result = 2;
            }

        }

        return result;
    }

    /**
     * A missing stored list is replaced by an empty one. Otherwise removeUnsafe gives the number
     * of accounts it removed, and only a positive count persists the list and stores the
     * preference values.
     */
    public void loadEmailAccounts() {
        Log.d(Constants.LOG_TAG, "ApplicationData::loadEmailAccounts ");
        PersistenceManager pm = new PersistenceManager(getApplicationContext());
        emailAccountlist = pm.retrieveData(EmailAccountList.class);
        int numAccounts = 0;
        if (emailAccountlist == null) {
            emailAccountlist = createBaseEmailAccountList();
        } else {
            numAccounts = emailAccountlist.removeUnsafe();
        }

        if (numAccounts > 0) {
            persist(PersistenceType.EMAIL_CONFLIST);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Saves the count and a display flag; commit writes the preferences synchronously.
            editor.putInt("PREF_NUM_ACCOUNTS_DELETED", numAccounts);
            editor.putBoolean("PREF_DISPLAY_MESSAGE", true);
            editor.commit();
        }
    }

    public void setPrintOptionsForDirectory(PrintOptions printOptions) {

        // A print options object whose directory is not in the list is ignored.
        if (directoryList.get(printOptions.getDirectory()) != null) {
            directoryList.get(printOptions.getDirectory()).setPrintOptions(printOptions);
        }
    }

    private EmailAccountList createBaseEmailAccountList() {
        return new EmailAccountList();
    }

    /**
     * Starts the service that queries the print settings of the directory
     */
    public void getPrintSettings(Directory directory) {

        // The service receives the directory id and its job settings bitmask as extras; its reply
        // comes back through the broadcast that PrintSettingsReceiver is registered for.
        Intent it = new Intent(getApplicationContext(), GetPrintSettingsService.class);
        it.putExtra(".EXTRAS_DIRECTORY_ID", directory.getId());
        it.putExtra(".EXTRAS_DIRECTORY_JOBBITMASK", directory.getJobSettingsBitmask());
        Log.d(Constants.LOG_TAG, ApplicationData.class.getSimpleName() + "::call get print settings service");
        startService(it);
    }

    public void setApplicationSettings(ApplicationSettings applicationSettings) {
        Log.d(Constants.LOG_TAG, "ApplicationData.setApplicationSettings ");
        this.applicationSettings = applicationSettings;
    }

    public ApplicationInfo getmApplicationInfo() {
        // Created on first use, so this never returns null.
        if (mApplicationInfo == null) {
            mApplicationInfo = new ApplicationInfo();
        }

        return mApplicationInfo;
    }
}
