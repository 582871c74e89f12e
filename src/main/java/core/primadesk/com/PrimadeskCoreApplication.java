package core.primadesk.com;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the document cloud client. Holds the application context for the code that
 * has none of its own, from the moment the application is attached, so content providers and
 * static initialisers that run before onCreate see it too.
 */
public class PrimadeskCoreApplication extends Application {

    private static Context sAppContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sAppContext = this;
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
