package pro.buildmanager.ucphone;

import android.content.Context;
import android.content.Intent;

/** Convenience wrapper: starts the foreground service and registers the
 *  SIP account. */
public class SipManager {
    public static void startAndRegister(Context ctx, Session s) {
        // Start the service first so SipService's listener is wired.
        Intent svc = new Intent(ctx, SipService.class);
        svc.setAction(SipService.ACTION_START);
        ctx.startForegroundService(svc);

        SipCore.get(ctx).register(s.sipDomain(), 5060, s.sipUsername, s.sipPassword, s.sipRealm, "tcp");
    }

    public static void stop(Context ctx) {
        SipCore.get(ctx).unregister();
        Intent svc = new Intent(ctx, SipService.class);
        svc.setAction(SipService.ACTION_STOP);
        ctx.startService(svc);
    }
}
