/*
 * Runs one favorites sync through SyncManager each time the system creates this service; binding
 * is not supported.
 */
package core.primadesk.com.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        startSync();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startSync() {
        SyncManager.getInstance().syncFavorities();
    }
}
