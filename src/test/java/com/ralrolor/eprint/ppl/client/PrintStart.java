package com.ralrolor.eprint.ppl.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the legacy print jobs: the device's position, the legacy dashboard that the
 * authentication screen opens after the sign-up (its sync runs against the replacement), and files
 * that another app hands to the app's preview, whose print bar opens DirectorySearch.
 */
public final class PrintStart {

    /** Zurich, near the first public service and the enterprise ones. */
    public static final double LATITUDE = 47.37, LONGITUDE = 8.54;

    private PrintStart() {
    }

    /** The device knows its position: the location permissions are granted. */
    public static void located() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /** The services the app started run; with a position, the GPS gives the listeners a fix. */
    public static void services() {
        AppStart.services();
        if (AppStart.context().checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) AppStart.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The legacy dashboard, its sync against the replacement done, the services the app started running. */
    public static Dashboard dashboard() throws Exception {
        // Background data is on, as it is on every device since Android 4
        shadowOf((ConnectivityManager) AppStart.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        Dashboard dashboard = AppStart.start(new Intent(AppStart.context(), Dashboard.class));
        services();
        AppStart.waitFor(() -> ApplicationData.getInstance().isSynced());
        return dashboard;
    }

    /** A file of this many bytes put on the device's storage. */
    public static File file(String name, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        byte[] text = new byte[size];
        Arrays.fill(text, (byte) 'a');
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text);
        }
        return file;
    }

    /**
     * Another app hands the files to this one (one to view, several to send); DirectorySearch
     * opens from the preview's print bar, or at once for what the preview does not show.
     */
    public static DirectorySearch print(File... files) throws Exception {
        Intent intent;
        if (files.length == 1) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(files[0]), "*/*");
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : files) {
                uris.add(Uri.fromFile(file));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        ActivityInfo preview = AppStart.context().getPackageManager()
                .resolveActivity(intent.setPackage(AppStart.context().getPackageName()), 0).activityInfo;
        Activity shown = AppStart.start(intent.setClassName(preview.packageName, preview.name));
        if (!shown.isFinishing()) {
            shown.findViewById(R.id.preview_bottombar).performClick();
        }
        return AppStart.next(shown);
    }

    /** Types a query into the search field of DirectorySearch and presses Enter. */
    public static void find(DirectorySearch search, String query) {
        EditText field = search.findViewById(R.id.DirectorySearchField);
        field.setText(query);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The texts a view shows, one a line, in the order of the screen. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }

    /** The texts of a screen. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The dialog shown last, waited for. */
    public static Dialog dialog() {
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
