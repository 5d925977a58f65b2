/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

/** Callbacks of a Core, delivered on the main looper. */
public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    public void onDtmfReceived(Core core, Call call, int dtmf) {}
}
