package com.ralrolor.mobileprint;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import hosts.DeviceKeyStore;
import hosts.portal.PortalServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for a run: the device's key store, the portal replacement on 127.0.0.1 with
 * the app's stored base URL pointing at it, the launcher activity started from the manifest, and
 * each activity the app starts brought up in turn.
 */
public final class AppStart {

    /** The activities started since the launcher, with what drives their lifecycle. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private AppStart() {
    }

    /** Starts the portal replacement and stores its address as the app's portal base URL. */
    public static PortalServer portal() throws Exception {
        DeviceKeyStore.install();
        PortalServer portal = new PortalServer(0);
        portal.start();
        RepositoryImpl.getInstance(context()).setBaseUrl(portal.baseUrl());
        return portal;
    }

    /**
     * A sign-in made earlier: the app's own login call against the portal replacement, its token
     * stored as the sign-in screen stores it.
     */
    public static void signedIn(String userName, String password, String organization) {
        RepositoryImpl repository = RepositoryImpl.getInstance(context());
        AtomicReference<Object> answer = new AtomicReference<>();
        repository.login(userName, password, organization, new RepositoryCallback<String>() {
            @Override
            public void onSuccess(String token) {
                answer.set(token);
            }

            @Override
            public void onError(ErrorResult errorResult) {
                answer.set(errorResult);
            }
        });
        waitFor(() -> answer.get() != null);
        assertTrue("login refused: " + answer.get(), answer.get() instanceof String);
        repository.setAuthToken((String) answer.get());
    }

    /**
     * Runs the main looper until the condition holds: the app's network calls answer on their own
     * threads and post back to it.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher activity, run past the splash delay; returns the screen it opens. */
    public static Activity fromLauncher() throws Exception {
        controllers.clear();
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity splash = start(launch);
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(splash);
    }

    /** Brings up the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * A system window over the activity, such as the permission dialog, closed again: the
     * activity pauses and resumes.
     */
    public static void coveredAndUncovered(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /**
     * The device's download manager carries out the downloads asked for so far, as Robolectric's
     * does not: each URL fetched with its request headers into its destination file, marked
     * successful or failed, and ACTION_DOWNLOAD_COMPLETE broadcast with its id.
     */
    public static void downloadsDone() throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() == 200) {
                File file = new File(request.getDestination().getPath());
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                request.setTotalSize(file.length());
                request.setBytesSoFar(file.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
