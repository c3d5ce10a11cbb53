/*
 * Abstract VPN service whose subclasses supply startCore and stopCore. onStartCommand and
 * stopProxy wrap those calls in state changes, each sent as a local broadcast carrying the State
 * under proxy_service_state. The static instance is set from onCreate to onDestroy, and getPort
 * reads LeafConfig's current instance only while STARTED.
 */
package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import config.LeafConfig;
import util.SessionInfo;

/** A VPN service that runs a proxy core and broadcasts each change of its state. */
public abstract class ProxyService extends VpnService {
    public enum State { STARTING, STARTED, STOPPING, STOPPED }

    private static ProxyService instance;
    private State state = State.STOPPED;

    public static ProxyService getInstance() {
        return instance;
    }

    public static String getStateAction() {
        return "pro.fenrilio.PROXY_SERVICE_STATE";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check; START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        if (intent.getBooleanExtra("foreground", false)) {
            startForeground(1, buildNotification());
        }
        setState(State.STARTING);
        // startCore runs on this thread, so STARTED is broadcast only after it returns; false
        // broadcasts STOPPED and stops the service.
        if (startCore()) {
            setState(State.STARTED);
        } else {
            setState(State.STOPPED);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public void stopProxy() {
        setState(State.STOPPING);
        stopCore();
        setState(State.STOPPED);
    }

    @Override
    public void onRevoke() {
        // Losing the VPN permission runs the same stop path as a disconnect.
        stopProxy();
    }

    public State getState() {
        return state;
    }

    public int getPort() {
        // Gives 0 both when the state is not STARTED and when the config has no socks inbound.
        return state == State.STARTED ? LeafConfig.getInstance().getSocksPort() : 0;
    }

    public abstract boolean startCore();

    public abstract void stopCore();

    private void setState(State state) {
        this.state = state;
        Intent intent = new Intent(getStateAction()).putExtra("proxy_service_state", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist from Android O on; recreating this one with unchanged values does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "proxy", SessionInfo.getName(), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("proxy");
        }
        return builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(SessionInfo.getName())
                .build();
    }
}
