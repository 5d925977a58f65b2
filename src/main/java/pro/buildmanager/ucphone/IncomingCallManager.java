/*
 * Posts the ringing notification for an incoming call and builds the CallStyle notification for a
 * call in progress. Each of their buttons is a PendingIntent that reopens DialerActivity with an
 * action string for it to carry out. show and dismiss share one notification id, while
 * buildCallChip only returns its Notification for the caller to post.
 */
package pro.buildmanager.ucphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

/** Incoming-call notification (Answer / Decline) and the ongoing-call CallStyle chip. */
public class IncomingCallManager {

    /**
     * DialerActivity.handleAction compares incoming intent actions against these three strings.
     */
    public static final String ACTION_ANSWER  = "pro.buildmanager.ucphone.ANSWER";
    public static final String ACTION_DECLINE = "pro.buildmanager.ucphone.DECLINE";
    public static final String ACTION_HANGUP  = "pro.buildmanager.ucphone.HANGUP";
    public static final String CHANNEL_INCOMING = "uc_incoming";

    /**
     * One fixed id, so a second show replaces the first and dismiss cancels whichever is up.
     */
    private static final int NOTIF_ID = 4202;

    public static void show(Context ctx, String from) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // No action, so it only opens the screen; it serves both as the tap target and as the
        // full-screen intent.
        PendingIntent open = open(ctx, null, 1);
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_INCOMING)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming call")
            .setContentText(from)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller(from),
                open(ctx, ACTION_DECLINE, 2), open(ctx, ACTION_ANSWER, 3)))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setOngoing(true)
            .build();
        nm.notify(NOTIF_ID, n);
    }

    public static void dismiss(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
    }

    public static Notification buildCallChip(Context ctx, String caller) {
        return new NotificationCompat.Builder(ctx, SipService.CHANNEL_ONGOING)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("UC Phone")
            .setContentText(caller)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller(caller), open(ctx, ACTION_HANGUP, 4)))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open(ctx, null, 5))
            .build();
    }

    private static Person caller(String name) {
        return new Person.Builder().setName(name).build();
    }

    /** Opens DialerActivity, which carries out the action. */
    private static PendingIntent open(Context ctx, String action, int requestCode) {
        Intent i = new Intent(ctx, DialerActivity.class).setAction(action);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP hands
        // the intent to a dialer already on top through onNewIntent. Distinct request codes keep
        // the two action-less intents (1 and 5) from sharing one PendingIntent.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, requestCode, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
