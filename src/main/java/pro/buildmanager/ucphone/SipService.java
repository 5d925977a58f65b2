/*
 * Keeps the process in the foreground while the SIP account is registered, holding a partial wake
 * lock and an ongoing notification. onStartCommand handles START by going foreground, taking the
 * wake lock and adding one SipCore listener for the whole process. STOP releases the lock and
 * stops the service. That listener shows or dismisses the incoming-call notification and swaps the
 * foreground notification between the idle form and a call chip, through the static instance.
 * Notification channels are created in onCreate, before any notification is posted.
 */
package pro.buildmanager.ucphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class SipService extends Service {

    /**
     * Sent by SipManager. A null intent, as on a sticky restart, is treated as START.
     */
    public static final String ACTION_START = "pro.buildmanager.ucphone.START";
    public static final String ACTION_STOP  = "pro.buildmanager.ucphone.STOP";
    /**
     * Low-importance channel used for the idle "Ready for calls" notification.
     */
    public static final String CHANNEL_ONGOING = "uc_ongoing";

    /**
     * Every startForeground call uses this id, so promotion and demotion replace one notification
     * instead of adding another.
     */
    private static final int NOTIF_ID = 4201;

    // Held so the SipCore listener can promote/demote the FGS when a call
    // starts/ends.
    private static SipService instance;

    /**
     * Static, so it outlives any one service instance. After a destroy and restart the listener is
     * not added again, yet it still reaches the new service through instance.
     */
    private static boolean wired = false;  // per-process guard
    private PowerManager.WakeLock wakeLock;

    /**
     * instance is set before any call state can need it, and channels exist before startForeground
     * posts to them.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        createChannels(this);
    }

    /**
     * Runs on each onCallEstablished, possibly several times per call. Reposting under the same id
     * only refreshes the chip.
     */
    private void promoteToCallChip() {
        String caller = SipCore.get(getApplicationContext()).currentCaller();
        Notification chip = IncomingCallManager.buildCallChip(this, caller == null ? "In call" : caller);
        // On Android 10+ try phoneCall|microphone first, then phoneCall only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                          | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                startForeground(NOTIF_ID, chip, types);
                DebugLog.log("SVC promoted FGS to CallStyle chip (phoneCall|MICROPHONE)");
            } catch (Throwable t) {
                DebugLog.log("SVC mic-type promote failed (" + t + ") → phoneCall only");
                try {
                    startForeground(NOTIF_ID, chip, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                    DebugLog.log("SVC promoted FGS to CallStyle chip (phoneCall)");
                } catch (Throwable t2) {
                    DebugLog.log("SVC promoteToCallChip FAILED: " + t2);
                }
            }
        } else {
            // Before Android 10 there are no service types, so the chip is posted as a plain
            // foreground notification.
            try { startForeground(NOTIF_ID, chip); } catch (Throwable t) {}
        }
    }

    /**
     * Returns to the idle notification under the same id. On Android 10+ it keeps the phoneCall
     * type but drops microphone.
     */
    private void demoteFromCallChip() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, buildOngoingNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(NOTIF_ID, buildOngoingNotification());
            }
        } catch (Throwable t) { /* swallow */ }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts deliver a null intent, which this maps to START so the service
        // comes back foreground.
        String action = intent == null ? ACTION_START : intent.getAction();

        if (ACTION_STOP.equals(action)) {
            releaseWakeLock();
            // true removes the notification along with foreground status.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Start as a phoneCall-type foreground service on Android 10+; if
        // that is refused, fall back to a plain foreground service.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, buildOngoingNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                DebugLog.log("SipService startForeground OK (phoneCall)");
            } else {
                startForeground(NOTIF_ID, buildOngoingNotification());
            }
        } catch (Throwable t) {
            DebugLog.log("SipService startForeground(phoneCall) FAILED: " + t + " → plain FGS");
            try {
                startForeground(NOTIF_ID, buildOngoingNotification());
            } catch (Throwable t2) { /* if even plain FGS fails, keep going */ }
        }
        // Guarded inside, so repeated START commands do not stack wake locks.
        acquireWakeLock();

        // Wire SipCore → incoming-call notification.
        wireSipCore();

        // Sticky, so the system recreates the service after killing it.
        return START_STICKY;
    }

    private void wireSipCore() {
        // Only register once per process.
        if (wired) {
            DebugLog.log("SipService.wireSipCore: already wired, skip");
            return;
        }
        wired = true;
        Context ctx = getApplicationContext();
        DebugLog.log("SipService.wireSipCore: adding system listener");
        SipCore.get(ctx).addListener(new SipCore.Listener() {
            @Override public void onRegistration(boolean ok, String msg) {
                DebugLog.log("SVC onRegistration: " + ok + " " + msg);
            }
            // Notification errors are logged and swallowed, so they cannot break SipCore's
            // dispatch to the other listeners.
            @Override public void onIncomingCall(String from) {
                DebugLog.log("SVC onIncomingCall: " + from + " → showing notification");
                try {
                    IncomingCallManager.show(ctx, from);
                    DebugLog.log("SVC IncomingCallManager.show OK");
                } catch (Throwable t) { DebugLog.log("SVC show FAILED: " + t); }
            }
            @Override public void onCallEstablished() {
                DebugLog.log("SVC onCallEstablished → dismiss ring + promote FGS to call chip");
                IncomingCallManager.dismiss(ctx);
                // With no live service, for example after onDestroy, the chip step is skipped, but
                // the dialer is still launched.
                if (instance != null) instance.promoteToCallChip();
                // Bring the in-call DialerActivity to the front.
                try {
                    Intent launch = new Intent(ctx, DialerActivity.class);
                    // NEW_TASK is required when starting from a non-Activity context. SINGLE_TOP
                    // and REORDER_TO_FRONT bring an existing dialer forward instead of stacking a
                    // new one.
                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.startActivity(launch);
                } catch (Throwable t) { DebugLog.log("SVC startActivity FAILED: " + t); }
            }
            // Ringing is dismissed here as well, covering calls that end unanswered.
            @Override public void onCallEnded() {
                DebugLog.log("SVC onCallEnded → demote FGS to idle notification");
                IncomingCallManager.dismiss(ctx);
                if (instance != null) instance.demoteFromCallChip();
            }
        });
    }

    private Notification buildOngoingNotification() {
        Intent open = new Intent(this, DialerActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. UPDATE_CURRENT lets the
        // same request code be reused on each rebuild.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ONGOING)
            .setContentTitle("UC Phone")
            .setContentText("Ready for calls")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private void acquireWakeLock() {
        // A lock that is still held is kept. Only a missing or released lock is replaced.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ucphone:sip");
        // Not reference-counted, so the single release in releaseWakeLock() frees it however often
        // acquire ran.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * Clears instance so the process-wide listener stops promoting or demoting a dead service.
     */
    @Override public void onDestroy() { releaseWakeLock(); instance = null; super.onDestroy(); }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Static so other code can create the channels without a running service. Before Android O
     * there are no channels, and nothing is created.
     */
    static void createChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ongoing = new NotificationChannel(
                CHANNEL_ONGOING, "Service", NotificationManager.IMPORTANCE_LOW);
            ongoing.setDescription("Keeps the phone registered for incoming calls");
            ongoing.setShowBadge(false);
            nm.createNotificationChannel(ongoing);
            // High importance lets incoming-call notifications appear as heads-up alerts.
            nm.createNotificationChannel(new NotificationChannel(IncomingCallManager.CHANNEL_INCOMING,
                "Incoming calls", NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
