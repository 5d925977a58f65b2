/*
 * Represents one call to Telecom. Telecom callbacks (answer, reject, disconnect, abort, hold) are
 * first passed to SipCore and then reflected in the Connection's state. The package-private mark
 * methods and answerFromApp do the reverse, pushing app-side call events into Telecom, and they
 * swallow any exceptions. The static field current points to the most recently built connection,
 * which lets other app code reach the live call.
 */
package pro.buildmanager.ucphone;

import android.content.Context;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

/** Telecom Connection: onAnswer/onReject/onDisconnect управляют звонком через SipCore. */
public class UcConnection extends Connection {

    private final Context ctx;
    /**
     * The constructor always overwrites this field. destroyConn clears it only while it still
     * refers to that instance, so tearing down an older connection cannot clear a newer one.
     */
    static UcConnection current;

    UcConnection(Context ctx) {
        // The application context is kept so the connection does not hold on to the service or
        // activity that created it.
        this.ctx = ctx.getApplicationContext();
        try {
            setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        } catch (Throwable ignored) {}
        setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD
                | Connection.CAPABILITY_MUTE);
        // Telling Telecom this is a VoIP call puts the audio in communication mode instead of the
        // cellular voice path.
        setAudioModeIsVoip(true);
        current = this;
    }

    @Override public void onAnswer() {
        DebugLog.log("Telecom onAnswer");
        // SipCore answers the call before Telecom is told it is active.
        SipCore.get(ctx).answer();
        setActive();
    }

    @Override public void onReject() {
        DebugLog.log("Telecom onReject");
        SipCore.get(ctx).decline();
        // Telecom expects the disconnected state to be set before destroy, so setDisconnected runs
        // before destroyConn.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        destroyConn();
    }

    @Override public void onDisconnect() {
        DebugLog.log("Telecom onDisconnect");
        SipCore.get(ctx).hangup();
        // LOCAL marks a hangup from this device, unlike the REMOTE cause that markEnded uses.
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroyConn();
    }

    @Override public void onHold() {
        SipCore.get(ctx).setHold(true);
        setOnHold();
    }

    @Override public void onUnhold() {
        SipCore.get(ctx).setHold(false);
        setActive();
    }

    /**
     * An abort is handled as a local hangup, so SipCore also hangs up.
     */
    @Override public void onAbort() { onDisconnect(); }

    /** Перенаправить аудио звонка на спикер/наушник. */
    void routeSpeaker(boolean on) {
        int route = on ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE;
        try {
            // If the route change fails, it is only logged and the previous route stays in place.
            setAudioRoute(route);
            DebugLog.log("Telecom setAudioRoute speaker=" + on);
        } catch (Throwable t) { DebugLog.log("Telecom setAudioRoute failed: " + t); }
    }

    /** Ответ из окна приложения: SIP-ответ через SipCore и перевод Connection в активное состояние. */
    void answerFromApp() {
        DebugLog.log("Telecom answerFromApp → setActive");
        SipCore.get(ctx).answer();
        // Unlike onAnswer, a failing setActive here is ignored, and the call has already been
        // answered through SipCore.
        try { setActive(); } catch (Throwable ignored) {}
    }

    void markActive() {
        DebugLog.log("Telecom markActive");
        try { setActive(); } catch (Throwable ignored) {}
    }

    void markRinging() { try { setRinging(); } catch (Throwable ignored) {} }
    void markDialing() { try { setDialing(); } catch (Throwable ignored) {} }

    /**
     * Used when the other party ends the call, so the cause is REMOTE.
     */
    void markEnded() {
        try { setDisconnected(new DisconnectCause(DisconnectCause.REMOTE)); } catch (Throwable ignored) {}
        destroyConn();
    }

    private void destroyConn() {
        try { destroy(); } catch (Throwable ignored) {}
        if (current == this) current = null;
    }
}
