package com.ralrolor.mobileprint;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric's runner, with the one part of the host it leaves out: each test starts in a fresh
 * process. Robolectric creates a new Application for every test but keeps the app's static state,
 * so the process-wide singletons of the app are cleared first (ApplicationData refuses a second
 * instance in one process; the others would hand the next test the previous test's context).
 * The JVM also says what VM it is: Android's, so that Retrofit answers on the main thread as it
 * does on a device.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    private static final String[][] SINGLETONS = {
            {"com.ralrolor.eprint.ppl.client.data.ApplicationData", "mInstance"},
            {"com.ralrolor.eprint.ppl.client.util.ImageLoader", "instance"},
            {"com.ralrolor.eprint.ppl.client.operations.OperationProcessor", "instance"},
            {"com.ralrolor.eprint.ppl.client.core.eventing.EventManager", "instance"},
            {"com.ralrolor.eprint.ppl.client.activities.FileBrowser$PrintList", "instance"},
            {"com.ralrolor.mobileprint.view.activity.FileBrowser$PrintList", "instance"},
            {"com.ralrolor.mobileprint.data.prefs.StorageImpl", "instance"},
            {"com.ralrolor.mobileprint.data.RepositoryImpl", "instance"},
            {"com.ralrolor.mobileprint.utils.LocaleUtils", "instance"},
            {"core.primadesk.com.localfiles.DiskCache", "sInstance"},
            {"core.primadesk.com.datebase.PDFileDao", "instance"},
            {"core.primadesk.com.datebase.DataBaseHelper", "helper"},
            {"core.primadesk.com.network.PrimadeskNetworkManager", "mPrimadeskNetworkManager"},
            {"core.primadesk.com.sync.SyncManager", "syncFavoritiesManager"},
            {"com.ralrolor.eprint.ppl.client.services.JobProcessorService", "opUpload"},
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0], false, loader).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Nor does the new process run the screens and services of the last one.
        for (String running : new String[] {"SERVICES", "controllers"}) {
            Field field = Class.forName("com.ralrolor.mobileprint.AppStart", false, loader).getDeclaredField(running);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
        // The job processor's queue and lock are new too: a worker thread of the last process
        // still uploading takes none of the new process's jobs.
        Class<?> processor = Class.forName("com.ralrolor.eprint.ppl.client.services.JobProcessorService", false, loader);
        for (Object[] fresh : new Object[][] {{"jobQueue", new java.util.LinkedList<>()}, {"lockObject", new Object()}}) {
            Field field = processor.getDeclaredField((String) fresh[0]);
            field.setAccessible(true);
            field.set(null, fresh[1]);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // UserMgr makes its instance, from the new application's preferences, when its class is
        // loaded: a new process makes a new one.
        Field userMgr = Class.forName("core.primadesk.com.user.UserMgr", false, loader).getDeclaredField("sInstance");
        Constructor<?> constructor = userMgr.getType().getDeclaredConstructor();
        constructor.setAccessible(true);
        userMgr.setAccessible(true);
        userMgr.set(null, constructor.newInstance());
    }
}
