/*
 * Registers a self-managed phone account with the Android Telecom service and reports incoming and
 * outgoing calls on it, so that Telecom binds to UcConnectionService and asks it for the call's
 * Connection. All three methods share one cached PhoneAccountHandle that points at
 * UcConnectionService. Telecom expects the account to be registered through registerAccount before
 * either report method is used. Every failure, including a missing system service, is caught and
 * logged through DebugLog, so callers never receive an exception.
 */
package pro.buildmanager.ucphone;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/** Регистрирует self-managed PhoneAccount и сообщает Telecom о звонках
 *  (addNewIncomingCall / placeCall). */
public class TelecomHelper {
    private static final String ACCOUNT_ID = "uc_phone_account";
    /**
     * Built on the first call and reused afterwards; only the package of the first context
     * matters, because ComponentName takes its package from that context.
     */
    private static PhoneAccountHandle handle;

    public static PhoneAccountHandle handle(Context ctx) {
        if (handle == null) {
            handle = new PhoneAccountHandle(
                    new ComponentName(ctx, UcConnectionService.class), ACCOUNT_ID);
        }
        return handle;
    }

    public static void registerAccount(Context ctx) {
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            // The label "UC Phone" is the account's display name, and the self-managed capability
            // means the app draws its own call screens while Telecom still coordinates the call.
            PhoneAccount account = PhoneAccount.builder(handle(ctx), "UC Phone")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build();
            // Registering again with the same handle updates the existing account rather than
            // adding a second one.
            tm.registerPhoneAccount(account);
            DebugLog.log("Telecom: PhoneAccount registered");
        } catch (Throwable t) { DebugLog.log("Telecom: registerAccount failed: " + t); }
    }

    /** Сообщить системе о входящем звонке. */
    public static void reportIncoming(Context ctx, String number) {
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            Bundle extras = new Bundle();
            // A null number becomes "unknown", so Telecom receives the address tel:unknown instead
            // of a null address.
            Uri addr = Uri.fromParts("tel", number != null ? number : "unknown", null);
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, addr);
            tm.addNewIncomingCall(handle(ctx), extras);
            DebugLog.log("Telecom: addNewIncomingCall " + number);
        } catch (Throwable t) { DebugLog.log("Telecom: reportIncoming failed: " + t); }
    }

    /** Исходящий звонок через placeCall на нашем PhoneAccount —
     *  система вызовет ConnectionService.onCreateOutgoingConnection. */
    public static void reportOutgoing(Context ctx, String number) {
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            Bundle extras = new Bundle();
            // This extra makes Telecom route the call through the app's own account rather than
            // the default SIM account.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx));
            Uri addr = Uri.fromParts("tel", number != null ? number : "unknown", null);
            tm.placeCall(addr, extras);
            DebugLog.log("Telecom: placeCall (self-managed) " + number);
        } catch (Throwable t) { DebugLog.log("Telecom: reportOutgoing failed: " + t); }
    }
}
