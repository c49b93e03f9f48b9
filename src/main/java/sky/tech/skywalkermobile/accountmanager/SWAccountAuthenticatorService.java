/*
 * Creates one authenticator when the service is created and returns its binder on every bind, so
 * all bound clients reach that same instance.
 */
package sky.tech.skywalkermobile.accountmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service through which Android reaches the app's account authenticator.
 */
public class SWAccountAuthenticatorService extends Service {

    private SWAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new SWAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
