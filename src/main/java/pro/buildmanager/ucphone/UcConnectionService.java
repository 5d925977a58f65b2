/*
 * Telecom binds to this service after TelecomHelper reports a call, and each create callback
 * builds a new UcConnection. That new connection becomes UcConnection.current and takes the
 * request's address when one is present. It starts as ringing for incoming calls and dialing for
 * outgoing calls. The failure callbacks only log, because no connection is built and
 * UcConnection.current is left unchanged.
 */
package pro.buildmanager.ucphone;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/** Telecom ConnectionService: создаёт системный Connection для входящих и исходящих звонков. */
public class UcConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest req) {
        DebugLog.log("Telecom onCreateIncomingConnection");
        UcConnection c = new UcConnection(getApplicationContext());
        // A null request or address leaves the connection without an address, but it is still
        // returned.
        if (req != null && req.getAddress() != null) {
            c.setAddress(req.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        }
        // The ringing state marks an incoming call that is waiting for onAnswer or onReject.
        c.setRinging();
        return c;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest req) {
        DebugLog.log("Telecom onCreateOutgoingConnection");
        UcConnection c = new UcConnection(getApplicationContext());
        if (req != null && req.getAddress() != null) {
            c.setAddress(req.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        }
        // The dialing state lasts until app code calls markActive or markEnded.
        c.setDialing();
        return c;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest req) {
        // No connection exists at this point, so there is nothing to tear down.
        DebugLog.log("Telecom onCreateIncomingConnectionFailed");
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest req) {
        DebugLog.log("Telecom onCreateOutgoingConnectionFailed");
    }
}
