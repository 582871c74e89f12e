package com.ralrolor.mobileprint;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.email.EmailAccount;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import core.primadesk.com.PrimadeskCoreApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Application subclass that exposes itself through a static accessor and builds the user-agent
 * string for requests.
 */
public class RalrolorApplication extends PrimadeskCoreApplication {

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static RalrolorApplication app;
    /**
     * Zero means no unit has been chosen yet; getDistanceUnit fills it on first read.
     */
    int distanceUnit;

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

    public void setDistanceUnit(int distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    /**
     * When unset, every path through the country check stores 2 and returns 2. Any later non-zero
     * value from setDistanceUnit is returned unchanged.
     */
    public int getDistanceUnit() {
        boolean found = false;
        if (distanceUnit == 0) {

            String country = Locale.getDefault().getCountry();
            String[] miles = new String[]{"US", "EN"};
            for (int counter = 0; counter < miles.length; counter++) {
                if (miles[counter].equalsIgnoreCase(country)) {
                    setDistanceUnit(2);
                    found = true;
                    break;
                }
            }

            if (!found)
                setDistanceUnit(2);

            return 2;
        } else {
            return distanceUnit;
        }
    }

    public ServerInfo getServerInfoByType(String type) {

        ArrayList<ServerInfo> servers=new ArrayList<>();

        for (int counter = 0; counter < servers.size(); counter++) {
            if (((ServerInfo) servers.get(counter)).getType().equals(type)) {
                return (ServerInfo) servers.get(counter);
            }
        }
        return null;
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
        // "35" followed by 13 digits, each the length of one Build field mod 10. For example, a
        // BRAND of "samsung" (7 characters) adds the digit 7.
        String applicationUID = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10) + "";
        Log.d(Constants.LOG_TAG, "ApplicationData::applicationUID variable: " + applicationUID);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        String screenSize = display.getWidth() + "x" + display.getHeight();
        String os_version = getOSVersion();
        String libVersion = getVersionName();
        if (libVersion == null)
            libVersion = "1.0.0";

        // Fields are split by "/" and ";", so the OS version is sanitised first to keep those
        // separators unambiguous.
        String ret = Constants.APPLICATION_ID + "/android;" + os_version + ";" + screenSize + "/" + applicationUID + "/" + libVersion;
        Log.d(Constants.LOG_TAG, "ApplicationData::createUserAgent ret: " + ret);
        return ret;
    }

    private String getOSVersion() {
        // Any character other than a word character, whitespace, dot or hyphen becomes "_", so
        // "13;beta" turns into "13_beta".
        String rv_replaced = Build.VERSION.RELEASE.replaceAll("[^\\w\\d\\s\\.-]", "_");
        return rv_replaced;
    }

}
