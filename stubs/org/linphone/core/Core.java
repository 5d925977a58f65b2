/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A SIP user agent. The Cores of one process reach each other through REGISTRAR, the server's stand-in. */
public class Core {
    /** Registered identity (user@domain) to the Core registered under it. */
    private static final Map<String, Core> REGISTRAR = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AuthInfo> authInfos = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private Account defaultAccount;
    final List<Call> calls = new ArrayList<>();
    /** Newest first. */
    final List<CallLog> logs = new ArrayList<>();
    private final AudioDevice[] audioDevices = {
        new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker) };
    private AudioDevice output;
    private boolean micEnabled = true;
    private boolean inBackground = true;
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    /** Ways a DTMF digit is sent: RFC 2833 events in the media, SIP INFO requests. */
    boolean rfc2833 = true;
    boolean info = false;

    Core() {}

    // Tuning: nothing here carries media, so these are taken and ignored.
    public void setAutoIterateEnabled(boolean on) {}
    public void setKeepAliveEnabled(boolean on) {}
    public void verifyServerCertificates(boolean on) {}
    public void verifyServerCn(boolean on) {}
    public void setMediaEncryptionMandatory(boolean on) {}
    public void setNetworkReachable(boolean on) {}
    public void setNativeRingingEnabled(boolean on) {}
    public void setRing(String path) {}
    public void setEchoLimiterEnabled(boolean on) {}
    public void setEchoCancellationEnabled(boolean on) {}
    public void setAdaptiveRateControlEnabled(boolean on) {}
    public void setAudioAdaptiveJittcompEnabled(boolean on) {}
    public void setAgcEnabled(boolean on) {}
    public void setDisableRecordOnMute(boolean on) {}
    public void setCallkitEnabled(boolean on) {}
    public void activateAudioSession(boolean on) {}
    public void setPlaybackGainDb(float db) {}
    public void setMicGainDb(float db) {}
    /**
     * Does nothing here, whereas the real Core.start() is what starts the core before it registers
     * or calls; these Cores register and call without it.
     */
    public void start() {}

    public void enterForeground() { inBackground = false; }
    public boolean isInBackground() { return inBackground; }
    public void setMediaEncryption(MediaEncryption e) { mediaEncryption = e; }
    public MediaEncryption getMediaEncryption() { return mediaEncryption; }
    public void setUseRfc2833ForDtmf(boolean on) { rfc2833 = on; }
    public void setUseInfoForDtmf(boolean on) { info = on; }
    public void setMicEnabled(boolean on) { micEnabled = on; }
    public boolean isMicEnabled() { return micEnabled; }
    public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }
    public void setOutputAudioDevice(AudioDevice d) { output = d; }

    public void addListener(CoreListenerStub l) { listeners.add(l); }

    /** Delivers an event to the listeners on the main looper, after the current call returns. */
    void fire(Consumer<CoreListenerStub> event) {
        main.post(() -> { for (CoreListenerStub l : listeners) event.accept(l); });
    }

    // ── accounts ─────────────────────────────────────────────

    public void addAuthInfo(AuthInfo info) { authInfos.put(info.username, info); }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(this, params); }
    public Account[] getAccountList() { return accounts.toArray(new Account[0]); }
    public Account getDefaultAccount() { return defaultAccount; }
    public void setDefaultAccount(Account a) { defaultAccount = a; }

    public void addAccount(Account a) {
        accounts.add(a);
        if (a.params.registerEnabled) register(a);
    }

    public void removeAccount(Account a) {
        unregister(a);
        accounts.remove(a);
        if (defaultAccount == a) defaultAccount = null;
    }

    public void clearAccounts() {
        for (Account a : getAccountList()) removeAccount(a);
    }

    /**
     * Unlike the SDK, which sends a REGISTER to the server and reports the outcome later, this
     * decides at once from local data: no request goes out, the server address is only checked for
     * null, and the password is only checked for being non-empty, never verified.
     */
    void register(Account a) {
        setState(a, RegistrationState.Progress, "Registration in progress");
        Address id = a.params.identity;
        AuthInfo auth = id == null ? null : authInfos.get(id.getUsername());
        if (id == null || id.getUsername() == null) {
            setState(a, RegistrationState.Failed, "No identity to register");
        } else if (a.params.server == null) {
            setState(a, RegistrationState.Failed, "No SIP server address");
        } else if (auth == null || auth.password == null || auth.password.isEmpty()) {
            setState(a, RegistrationState.Failed, "No password for " + id.getUsername());
        } else {
            REGISTRAR.put(id.identity(), this);
            setState(a, RegistrationState.Ok, "Registration successful");
        }
    }

    void unregister(Account a) {
        if (a.state == RegistrationState.None || a.state == RegistrationState.Cleared) return;
        if (a.params.identity != null) REGISTRAR.remove(a.params.identity.identity(), this);
        setState(a, RegistrationState.Cleared, "Unregistered");
    }

    private void setState(Account a, RegistrationState s, String message) {
        a.state = s;
        fire(l -> l.onAccountRegistrationStateChanged(this, a, s, message));
    }

    // ── calls ────────────────────────────────────────────────

    /** "sip:..." as it is; a bare user or number at the default account's domain. */
    public Address interpretUrl(String url) {
        if (url == null || url.isEmpty()) return null;
        if (url.startsWith("sip:")) return Address.parse(url);
        Address id = defaultAccount == null ? null : defaultAccount.params.identity;
        return id == null ? null : Address.parse("sip:" + url + "@" + id.getDomain());
    }

    public Call inviteAddress(Address to) {
        Call call = new Call(this, Call.Dir.Outgoing, to);
        calls.add(call);
        call.set(Call.State.OutgoingInit, "Starting outgoing call");
        call.set(Call.State.OutgoingProgress, "Outgoing call in progress");
        // The callee is looked up only in this process's REGISTRAR instead of being reached over
        // the network as with the SDK, so an identity no Core here registered ends the call at
        // once in Error with "Not Found".
        Core callee = to.getUsername() == null ? null : REGISTRAR.get(to.identity());
        if (callee == null) {
            call.end(Call.State.Error, "Not Found", Call.Status.Aborted);
            call.release();
            return call;
        }
        Call in = new Call(callee, Call.Dir.Incoming, defaultAccount == null ? null : defaultAccount.params.identity);
        call.peer = in;
        in.peer = call;
        callee.calls.add(in);
        call.set(Call.State.OutgoingRinging, "Remote ringing");
        in.set(Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    public Call[] getCalls() { return calls.toArray(new Call[0]); }
    public int getCallsNb() { return calls.size(); }
    public CallLog[] getCallLogs() { return logs.toArray(new CallLog[0]); }

    /** The call neither ringing in nor paused here, else null. */
    public Call getCurrentCall() {
        for (Call c : calls) {
            Call.State s = c.getState();
            if (s != Call.State.IncomingReceived && s != Call.State.Pausing && s != Call.State.Paused) return c;
        }
        return null;
    }
}
