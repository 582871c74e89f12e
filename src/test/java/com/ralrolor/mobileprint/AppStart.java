package com.ralrolor.mobileprint;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;
import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.components.AuthenticationBase;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.authentication.OperationUserTagActivate;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.models.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import core.primadesk.com.network.PrimadeskNetworkManager;
import hosts.DeviceKeyStore;
import hosts.docserver.DocServer;
import hosts.portal.PortalServer;
import hosts.printservice.PrintServer;
import hosts.providers.ProviderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for a run: the device's key store, the portal replacement on 127.0.0.1 with
 * the app's stored base URL pointing at it, the launcher activity started from the manifest, and
 * each activity the app starts brought up in turn.
 */
public final class AppStart {

    /** The services the system runs for the app, by class name. */
    private static final Map<String, ServiceController<?>> SERVICES = new LinkedHashMap<>();

    /** The activities started since the launcher, with what drives their lifecycle. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The portal replacement started last, which fetches the document cloud's files for printing. */
    private static PortalServer portal;

    private AppStart() {
    }

    /** Starts the portal replacement and stores its address as the app's portal base URL. */
    public static PortalServer portal() throws Exception {
        return portal(new ProviderServer(0));
    }

    /** The same, the portal serving the Box and Microsoft accounts of that providers' stand-in. */
    public static PortalServer portal(ProviderServer providers) throws Exception {
        DeviceKeyStore.install();
        portal = new PortalServer(0, providers);
        portal.start();
        RepositoryImpl.getInstance(context()).setBaseUrl(portal.baseUrl());
        return portal;
    }

    /** Starts the document cloud stand-in and points the app's document cloud, and the portal started before, at it. */
    public static DocServer documentCloud() throws Exception {
        DocServer docs = new DocServer(0);
        docs.start();
        PrimadeskNetworkManager.setUrl(docs.baseUrl() + DocServer.FOLDER);
        if (portal != null) {
            portal.setDocumentCloud(docs.baseUrl() + DocServer.FOLDER);
        }
        return docs;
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
     * A user of the legacy print service, signed up on this device earlier: the terms accepted,
     * and a user tag of the server of this type ("PPL" or "ENTERPRISE") requested, its activation
     * code mailed to the address and activated through the app's own calls against the
     * replacement, the result stored as the authentication screen stores it. The public server is
     * the replacement through its setting; an enterprise server is stored under the address the
     * user typed, with the outcome of its SSL check (a self-signed certificate) and the user's
     * trust.
     */
    public static void printServiceUser(PrintServer server, String type, String email) {
        DeviceKeyStore.install();
        ApplicationData app = ApplicationData.getInstance();
        ApplicationSettings settings = app.getApplicationSettings();
        settings.setTermsOfUserAccepted(true);
        settings.setEnableNotifications(true);
        ServerInfo serverInfo = app.getServerInfoByType(type);
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
            serverInfo.setType(type);
            serverInfo.setBaseURL(Util.normalizeEnterpriseServer(server.enterpriseUrl()));
            settings.setEnterpriseSSLState(new ServerSslState(new Date(), SavedSslState.user_allowed_always));
            settings.setEnterpriseSslType(SslType.https_self_signed);
        } else {
            serverInfo.setBaseURL(server.baseUrl());
        }
        AuthenticationBase authentication = new AuthenticationBase();
        authentication.userTagRequest(serverInfo);
        serverInfo.setUserEmail(email);
        authentication.activationCodeRequest(serverInfo);
        OperationUserTagActivate activation = new OperationUserTagActivate(serverInfo);
        activation.setActivationCode(server.activationCode(email), null);
        assertEquals(200, OperationProcessor.getInstance().process(activation).getHttpCode());
        serverInfo.setActivationStatus(1);
        app.updateServerInfo(serverInfo);
        settings.setLastSyncAttempt(-1);
        if (type.equals("PPL")) {
            settings.setButtonEnablePPL(true);
        } else {
            settings.setButtonEnableEnterprise(true);
        }
        app.persist(ApplicationData.PersistenceType.SETTINGS);
    }

    /**
     * Runs the main looper until the condition holds: the app's network calls answer on their own
     * threads and post back to it. The first test of a new sandbox also loads the app's classes
     * meanwhile, which on a loaded machine takes some of the minute.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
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

    /** The activity destroyed and made again by the system, as on rotation. */
    public static void recreate(Activity activity) {
        ActivityController<?> controller = controllers.remove(activity);
        controllers.put(controller.recreate().get(), controller);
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

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        }
        waitFor(() -> true);
    }

    /** The message of the alert dialog that is showing, or null when none with a message is. */
    public static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null || message.getText().length() == 0 || dialog instanceof android.app.ProgressDialog
                ? null : message.getText().toString();
    }

    /**
     * Robolectric creates no service that an activity binds: the host's part, the service
     * created and its binder handed to the next bindService.
     */
    public static void bindable(Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), type), service.onBind(new Intent(context(), type)));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Does the system's part for the services the app started or stopped since the last call,
     * which Robolectric only records: a started service is created once and gets each start
     * command; a stopped one is destroyed.
     */
    public static void services() {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = SERVICES.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                SERVICES.put(name, service);
            }
            service.withIntent(intent).startCommand(0, SERVICES.size());
        }
        while ((intent = system.getNextStoppedService()) != null) {
            ServiceController<?> service = SERVICES.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** Destroys the services and screens still running, as the end of the app's process does. */
    public static void stopServices() {
        SERVICES.values().forEach(ServiceController::destroy);
        SERVICES.clear();
        controllers.values().stream().filter(screen -> !screen.get().isDestroyed()).forEach(ActivityController::destroy);
        controllers.clear();
    }
}
