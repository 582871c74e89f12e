package com.ralrolor.mobileprint;

import android.content.pm.PackageManager;

import com.ralrolor.eprint.ppl.client.core.networking.NetworkManager;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.data.job.JobList;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;
import com.ralrolor.eprint.ppl.client.operations.envelope.ItemList;
import com.ralrolor.eprint.ppl.client.util.Cache;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileCache;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.mobileprint.utils.emailHandling.PersistenceManager;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Application subclass that exposes itself through a static accessor and builds the user-agent
 * string for requests. It is the ApplicationData of the legacy print client as well, so both
 * clients share one application object.
 */
public class RalrolorApplication extends ApplicationData {

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static RalrolorApplication app;

    public RalrolorApplication() {
        super("MobilePrint", "MobilePrint", BuildConfig.APPLICATION_ID, new NetworkManager(), SocketFactory.getDefault(),
                (SSLSocketFactory) SSLSocketFactory.getDefault(), NetworkManager.createTrustAllSocketFactory());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate so the base application is set up before anything can
        // reach it through getInstance.
        app = this;
        EmailAccount.setGeneralContext(getApplicationContext());
        com.ralrolor.mobileprint.utils.emailHandling.EmailAccount.setGeneralContext(getApplicationContext());
    }


    public static RalrolorApplication getInstance() {
        return app;
    }

    /**
     * Falls back to "1.0.0" if the package lookup fails; any other Throwable is swallowed silently
     * too.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.LOG_TAG, "AbstractDashboard::onCreate() - Package name not found", e);
        } catch (Throwable th) {
        }
        return "1.0.0";
    }

    public String createUserAgent() {
        return createUserAgent(getVersionName());
    }

    /**
     * Loads the lists and settings that ApplicationData persists. What was never stored starts
     * empty, and the settings start from the base settings of this version.
     */
    @Override
    public void retrieveClasses() {
        PersistenceManager pm = new PersistenceManager(getApplicationContext());
        directoryList = pm.retrieveData(DirectoryList.class);
        serviceList = pm.retrieveData(ServiceList.class);
        jobList = pm.retrieveData(JobList.class);
        itemList = pm.retrieveData(ItemList.class);
        applicationSettings = pm.retrieveData(ApplicationSettings.class);

        if (directoryList == null) {
            directoryList = new DirectoryList();
        }
        if (serviceList == null) {
            serviceList = new ServiceList();
        }
        if (jobList == null) {
            jobList = new JobList();
        }
        if (applicationSettings == null) {
            applicationSettings = createBaseAppSettings(getVersionName());
        }
        // The stored lists are those of the last sync, so nobody waits for a sync that checkSync
        // may find unnecessary. performSync clears this while a new sync runs.
        synced = true;
    }

    @Override
    public Cache createCache(String uri) {
        return new FileCache(getCacheDir(), uri);
    }
}
