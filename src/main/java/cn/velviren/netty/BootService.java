package cn.velviren.netty;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Companion service the connection service binds to while it runs in the foreground; binding
 * creates it, and it hands back a LocalBinder.
 */
public class BootService extends Service {
    private final LocalBinder binder = new LocalBinder();

    /**
     * Hands back the service object itself, so it only works for a caller in the same process.
     */
    public class LocalBinder extends Binder {
        public BootService getService() {
            return BootService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
