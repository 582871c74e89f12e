package com.ralrolor.mobileprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.components.AuthenticationBase;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.models.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import hosts.DeviceKeyStore;
import hosts.portal.PortalServer;
import hosts.printservice.PrintServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
     * stored and the user fetched (which stores the user's e-mail and organization) as the sign-in
     * screen does.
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
        AtomicReference<Object> user = new AtomicReference<>();
        repository.getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User result) {
                user.set(result);
            }

            @Override
            public void onError(ErrorResult errorResult) {
                user.set(errorResult);
            }
        });
        waitFor(() -> user.get() != null);
        assertTrue("user not fetched: " + user.get(), user.get() instanceof User);
    }

    /**
     * A user of the legacy print client who accepted its terms earlier and activated its print
     * service ("PPL", or "ENTERPRISE" at the replacement's enterprise address) with the code the
     * service mailed: the app's own authentication calls against the print service replacement.
     */
    public static ServerInfo activated(PrintServer print, String type, String email) {
        ApplicationData data = ApplicationData.getInstance();
        ApplicationSettings settings = data.getApplicationSettings();
        // Accepting the terms turns notifications on.
        settings.setTermsOfUserAccepted(true);
        settings.setEnableNotifications(true);
        ServerInfo server = data.getServerInfoByType(type);
        if (server == null) {
            server = new ServerInfo();
            server.setType(type);
        }
        server.setBaseURL(type.equals("PPL") ? print.baseUrl() : Util.normalizeEnterpriseServer(print.baseUrl()));
        server.setUserEmail(email);
        AuthenticationBase authentication = new AuthenticationBase();
        authentication.userTagRequest(server);
        authentication.activationCodeRequest(server);
        authentication.usertagActivation(print.activationCode(email), server);
        assertNull("activation refused", print.activationCode(email));
        server.setActivationStatus(ServerInfo.ACTIVATION_STATUS_OK);
        data.updateServerInfo(server);
        if (type.equals("PPL")) {
            settings.setButtonEnablePPL(true);
        } else {
            settings.setButtonEnableEnterprise(true);
        }
        return server;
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

    /**
     * Brings up the activity that the given one started last. Requests for the system's screens
     * (runtime permissions), which name no component of the app, are passed over.
     */
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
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
     * The legacy client's dashboard after the start, as the Home button of every legacy screen
     * opens it (the new client hands files on to those screens).
     */
    public static Dashboard legacyHome() throws Exception {
        fromLauncher();
        return start(new Intent(context(), Dashboard.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** The message of the dialog shown last, answered with a button (DialogInterface.BUTTON_...). */
    public static String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        waitFor(() -> true);
        return message;
    }

    /** Hands the result of a finished activity to the activity that started it for that result. */
    public static void returned(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        waitFor(() -> true);
    }

    /** The position of the row of the list (or grid) that shows the text, or -1. */
    public static int position(AbsListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** Taps the row of the list (or grid) that shows the text. */
    public static void tap(AbsListView list, String text) {
        int position = position(list, text);
        assertTrue("no row shows " + text, position >= 0);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
