/*
 * Runs one process-wide SIP engine on a linphone Core that is created, configured and started
 * inside the constructor the first time get() is called. A core listener turns registration and
 * call-state events into Listener callbacks, sent to every registered listener. The same listener
 * drives the Telecom connection in UcConnection.current and switches the Android audio mode in and
 * out of call audio. Public methods register or unregister the single account, place and control
 * calls, route audio, and answer state queries. savedAudioMode and speakerWanted carry audio state
 * from the start of a call to its end.
 */
package pro.buildmanager.ucphone;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

/**
 * In-process, UI-agnostic SIP engine (linphone Core). Registration and calls
 * live here, independent of whether the Dialer Activity is open.
 */
public class SipCore {

    /**
     * Used both for Log calls and as the tag handed to the linphone factory's debug setting.
     */
    private static final String TAG = "UCPHONE-SIP";

    /**
     * Callbacks are invoked from inside the core listener, once per listener for each matching
     * event.
     */
    public interface Listener {
        void onRegistration(boolean ok, String message);
        void onIncomingCall(String caller);
        void onCallEstablished();
        void onCallEnded();
    }

    /**
     * Created lazily by get() and kept for the life of the process.
     */
    private static SipCore instance;

    /**
     * The lock stops two threads from each building a Core, and only the application context is
     * kept, so no Activity is retained.
     */
    public static synchronized SipCore get(Context ctx) {
        if (instance == null) instance = new SipCore(ctx.getApplicationContext());
        return instance;
    }

    private final Context appCtx;
    private final AudioManager audioManager;
    private Core core;
    private CoreListenerStub coreListener;

    // Multi-listener dispatch: addListener() adds, every SIP event fans out
    // to all registered listeners.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * A listener already in the list is not added twice. The copy-on-write list lets the dispatch
     * loops iterate while listeners are added or removed.
     */
    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
    /** Same as addListener(). */
    public void setListener(Listener l) { addListener(l); }

    /**
     * Set true on RegistrationState Ok and false on Cleared or Failed. Other states leave it
     * unchanged, and isRegistered() reads the account state instead.
     */
    private boolean lastRegistered = false;
    /**
     * Audio mode in effect before call audio started, restored by exitCallAudio() when the call
     * ends.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    /**
     * Reset to false when a call ends, so the next call starts on the earpiece.
     */
    private boolean speakerWanted = false;  // remembered user intent across audio-mode changes
    /**
     * Display label of the most recent incoming caller, overwritten on each IncomingReceived.
     */
    private String pendingCaller;

    /**
     * The Telecom account is registered before the Core exists, and the listener is attached
     * before core.start(), so events raised from start onward reach it.
     */
    private SipCore(Context ctx) {
        appCtx = ctx.getApplicationContext();
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // Register our self-managed PhoneAccount with Android's Telecom framework.
        TelecomHelper.registerAccount(appCtx);

        Factory factory = Factory.instance();
        factory.setDebugMode(false, TAG);
        // No config file paths are passed, so the core starts from its built-in defaults.
        core = factory.createCore(null, null, ctx);

        // Auto-iterate makes the Core schedule its own iterate() calls, so no caller needs to run
        // a polling loop.
        core.setAutoIterateEnabled(true);
        // Each optional setting has its own try, so a Throwable from one setter skips only that
        // setter and the rest of setup still runs.
        try { core.setKeepAliveEnabled(true); } catch (Throwable ignored) {}
        // TLS server certificate and hostname checks are enabled.
        try { core.verifyServerCertificates(true); } catch (Throwable ignored) {}
        try { core.verifyServerCn(true); } catch (Throwable ignored) {}
        // No media encryption until register() picks TLS, and none required.
        core.setMediaEncryption(MediaEncryption.None);
        core.setMediaEncryptionMandatory(false);
        // Marks the network as reachable, so registration and calls are attempted right away.
        core.setNetworkReachable(true);

        // Disable liblinphone's own ringing; setRing(null) drops the ring file.
        try { core.setNativeRingingEnabled(false); } catch (Throwable ignored) {}
        try { core.setRing(null); } catch (Throwable ignored) {}

        // Audio tuning.
        try { core.setEchoLimiterEnabled(false); } catch (Throwable ignored) {}
        try { core.setEchoCancellationEnabled(true); } catch (Throwable ignored) {}  // keep echo cancellation on
        try { core.setAdaptiveRateControlEnabled(false); } catch (Throwable ignored) {}  // keep fixed rate
        try { core.setAudioAdaptiveJittcompEnabled(false); } catch (Throwable ignored) {} // disable adaptive jitter comp
        try { core.setAgcEnabled(true); } catch (Throwable ignored) {}  // automatic gain control
        try { core.setUseRfc2833ForDtmf(true); } catch (Throwable ignored) {}        // RFC2833 DTMF
        try { core.setUseInfoForDtmf(false); } catch (Throwable ignored) {}          // no SIP INFO too: each digit once
        try { core.enterForeground(); } catch (Throwable ignored) {}
        try { core.setDisableRecordOnMute(false); } catch (Throwable ignored) {}    // don't gate mic on mute
        try { core.setCallkitEnabled(false); } catch (Throwable ignored) {}          // no iOS CallKit on Android

        // Every callback reads or writes the shared audio fields and listener list, so changes
        // here affect all UI and service listeners at once.
        coreListener = new CoreListenerStub() {
            @Override
            public void onAccountRegistrationStateChanged(Core c, Account account, RegistrationState state, String message) {
                Log.i(TAG, "reg state: " + state + " " + message);
                // Only Ok, Cleared and Failed produce a callback. Progress and other states are
                // logged and then dropped.
                if (state == RegistrationState.Ok) {
                    lastRegistered = true;
                    // Fan out to every registered listener.
                    for (Listener l : listeners) l.onRegistration(true, message);
                } else if (state == RegistrationState.Cleared || state == RegistrationState.Failed) {
                    lastRegistered = false;
                    for (Listener l : listeners) l.onRegistration(false, message);
                }
            }

            @Override
            public void onCallStateChanged(Core c, Call call, Call.State state, String message) {
                DebugLog.log("CORE call state: " + state + " (" + message + "), listeners=" + listeners.size());
                switch (state) {
                    case IncomingReceived: {
                        Address addr = call.getRemoteAddress();
                        // prettyCaller() returns the username when there is one, otherwise the
                        // bare URI. The fixed label is used only when the call has no remote
                        // address.
                        pendingCaller = addr != null ? prettyCaller(addr) : "Incoming call";
                        DebugLog.log("CORE incoming from " + pendingCaller + " → dispatch to " + listeners.size() + " listeners");
                        // Telecom is told before the listeners run, so the system call UI exists
                        // by the time the service shows its notification.
                        TelecomHelper.reportIncoming(appCtx, pendingCaller);
                        // Dispatch to all listeners.
                        for (Listener l : listeners) l.onIncomingCall(pendingCaller);
                        break;
                    }
                    case OutgoingProgress:
                        // Mark the Telecom connection as dialing.
                        if (UcConnection.current != null) UcConnection.current.markDialing();
                        break;
                    // Both states reach this branch, so a call that goes Connected and then
                    // StreamsRunning runs enterCallAudio() and onCallEstablished twice. The mode
                    // guard in enterCallAudio() keeps the saved mode from being overwritten the
                    // second time.
                    case Connected:
                    case StreamsRunning:
                        enterCallAudio();
                        if (UcConnection.current != null) UcConnection.current.markActive();
                        DebugLog.log("CORE established, micEnabled=" + c.isMicEnabled()
                                + " inBg=" + c.isInBackground());
                        // Dispatch to all listeners.
                        for (Listener l : listeners) l.onCallEstablished();
                        break;
                    // Call audio is torn down here rather than on Released. Released is ignored
                    // below because it follows End or Error.
                    case End:
                    case Error:
                        exitCallAudio();
                        if (UcConnection.current != null) UcConnection.current.markEnded();
                        for (Listener l : listeners) l.onCallEnded();
                        break;
                    case Released:  // follows End or Error, which ended the call already
                    default:
                        break;
                }
            }
        };
        core.addListener(coreListener);
        // Starting last makes the core begin work with every setting and the listener already in
        // place.
        core.start();
    }

    // ── registration ─────────────────────────────────────────

    public void register(String domain, int port, String user, String password, String authId, String transport) {
        try {
            // In factory argument order, user is the username and the user id, authId is the realm
            // and domain is the domain. No precomputed hash is given, so the password is used
            // directly.
            AuthInfo auth = Factory.instance().createAuthInfo(user, user, password, null, authId, domain);
            core.addAuthInfo(auth);

            AccountParams params = core.createAccountParams();
            // The identity host is authId, not the server. User "200" with authId "realm" gives
            // "sip:200@realm".
            Address identity = Factory.instance().createAddress("sip:" + user + "@" + authId);
            params.setIdentityAddress(identity);

            // Transport: "tcp" plain, anything else TLS.
            TransportType t = "tcp".equalsIgnoreCase(transport) ? TransportType.Tcp : TransportType.Tls;
            // Over TLS the call audio is encrypted as well (SRTP, offered but not required).
            core.setMediaEncryption(t == TransportType.Tls ? MediaEncryption.SRTP : MediaEncryption.None);
            // Domain "d" with port 5060 gives "sip:d:5060". The transport is set on the parsed
            // address, not put into the string.
            String serverUri = "sip:" + domain + ":" + port;
            Address server = Factory.instance().createAddress(serverUri);
            if (server != null) server.setTransport(t);
            params.setServerAddress(server);
            params.setRegisterEnabled(true);
            // Re-registration interval requested from the server, in seconds.
            params.setExpires(600);

            // The new account is built before the old ones are removed. The removal loop and
            // clearAccounts() leave it as the only account and the default.
            Account account = core.createAccount(params);
            // Clear any existing accounts before adding the new one.
            for (Account existing : core.getAccountList()) {
                core.removeAccount(existing);
            }
            core.clearAccounts();
            core.addAccount(account);
            core.setDefaultAccount(account);
            Log.i(TAG, "registering " + identity.asString() + " via " + serverUri + " " + t);
        } catch (Throwable e) {
            Log.e(TAG, "register failed", e);
            // Any failure in the steps above is reported to listeners as a failed registration,
            // with the exception message, which may be null.
            for (Listener l : listeners) l.onRegistration(false, e.getMessage());
        }
    }

    /**
     * Disables registration on each account but keeps the accounts. A later register() replaces
     * them.
     */
    public void unregister() {
        try {
            for (Account a : core.getAccountList()) {
                // Each change is made on a clone of the account's params, which is then set back
                // on the account.
                AccountParams p = a.getParams().clone();
                p.setRegisterEnabled(false);
                a.setParams(p);
            }
        } catch (Throwable ignored) {}
    }

    // ── calls ────────────────────────────────────────────────

    public void placeCall(String number) {
        try {
            // ── EMERGENCY HARD BLOCK ──
            // Never place 911/933 over SIP; emergency calls must go through
            // the native dialer.
            if (isEmergencyUri(number)) {
                Log.w(TAG, "refusing to place 911/933 over SIP — emergency must use native dialer");
                return;
            }
            // interpretUrl turns plain numbers into a SIP address. createAddress is tried only
            // when that yields null, and when both fail nothing is dialed.
            Address remote = core.interpretUrl(number);
            if (remote == null) {
                remote = Factory.instance().createAddress(number);
            }
            if (remote != null) {
                core.inviteAddress(remote);
                // Report the outgoing call to Android Telecom.
                String display = remote.getUsername() != null ? remote.getUsername() : number;
                TelecomHelper.reportOutgoing(appCtx, display);
            }
        } catch (Throwable e) { Log.e(TAG, "call failed", e); }
    }

    /** True when the SIP URI carries a 911/933 emergency number. */
    static boolean isEmergencyUri(String uri) {
        // Example: "sip:1911@host" loses "sip:", is cut at '@' to "1911", has its leading 1
        // dropped to "911", and at length 3 passes.
        if (uri == null) return false;
        int at = uri.indexOf('@');
        String rawUser = uri;
        if (uri.startsWith("sip:")) rawUser = uri.substring(4);
        // The '@' test is made on the original string, but the cut is made on rawUser, after any
        // "sip:" prefix has been removed.
        if (at >= 0) {
            int sep = rawUser.indexOf('@');
            if (sep >= 0) rawUser = rawUser.substring(0, sep);
        }
        // Separators are dropped, so "9-1-1" becomes "911" and "(933)" becomes "933".
        String digits = rawUser.replaceAll("[^0-9]", "");
        if (digits.startsWith("1911") || digits.startsWith("1933")) {
            digits = digits.substring(1);  // "1911" → "911"
        }
        if (digits.startsWith("911") || digits.startsWith("933")) {
            // The length cap separates short codes from longer numbers. "933123" (6 digits) is
            // blocked, while "9115551212" (10 digits) is allowed through.
            return digits.length() <= 6;
        }
        return false;
    }

    public void answer() {
        // Falls back to the first call when the core has no current call. A ringing call is often
        // not yet current.
        Call call = core.getCurrentCall();
        if (call == null && core.getCalls().length > 0) call = core.getCalls()[0];
        if (call != null) {
            try { call.accept(); } catch (Throwable e) { Log.e(TAG, "answer failed", e); }
        }
    }

    public void decline() {
        // Prefers the call still in IncomingReceived. If declining throws, or no call is found,
        // the call is hung up instead.
        Call call = incomingCall();
        if (call != null) {
            try { call.decline(Reason.Declined); } catch (Throwable e) { hangup(); }
        } else hangup();
    }

    public void hangup() {
        try {
            Call call = core.getCurrentCall();
            // When a current call exists, only it is terminated. Other calls are ended only when
            // there is no current call.
            if (call != null) { call.terminate(); return; }
            for (Call c : core.getCalls()) c.terminate();
        } catch (Throwable e) { Log.e(TAG, "hangup failed", e); }
    }

    /** Put the current call on / off hold. */
    public void setHold(boolean hold) {
        try {
            Call call = core.getCurrentCall();
            // Uses the same current-or-first choice as answer(), so hold acts on the call the UI
            // sees.
            if (call == null && core.getCalls().length > 0) call = core.getCalls()[0];
            if (call == null) return;
            if (hold) call.pause(); else call.resume();
        } catch (Throwable e) { Log.e(TAG, "hold failed", e); }
    }

    /** True when the current call is paused or pausing. */
    public boolean isOnHold() {
        try {
            Call call = core.getCurrentCall();
            if (call == null && core.getCalls().length > 0) call = core.getCalls()[0];
            if (call == null) return false;
            // Pausing counts as on hold, so the UI shows held as soon as the pause starts.
            return call.getState() == Call.State.Paused
                || call.getState() == Call.State.Pausing;
        } catch (Throwable ignored) { return false; }
    }

    /** Mic mute/unmute for the current call. */
    public void setMuted(boolean muted) {
        // The mic switch is core-wide, not per call. enterCallAudio() turns the mic back on when a
        // call is established.
        try { core.setMicEnabled(!muted); } catch (Throwable ignored) {}
    }

    /** Send a DTMF tone on the current call. */
    public void sendDtmf(char digit) {
        try {
            Call call = core.getCurrentCall();
            // Digits go out as RFC 2833 events, as set in the constructor. Without a current call
            // nothing is sent.
            if (call != null) call.sendDtmf(digit);
        } catch (Throwable ignored) {}
    }

    // ── audio routing ────────────────────────────────────────
    private void enterCallAudio() {
        try { core.enterForeground(); } catch (Throwable ignored) {}
        try {
            core.setMicEnabled(true);
            try { core.activateAudioSession(true); } catch (Throwable ignored) {}
            // The mode is saved only when it is not already in-communication. On the second pass,
            // for StreamsRunning after Connected, the pre-call mode is kept.
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                savedAudioMode = audioManager.getMode();
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Reapplying speakerWanted keeps a speaker choice made earlier in the call when the
            // audio is set up again.
            applyAudioRoute(speakerWanted);
            // Both gains are reset to 0 dB on every establishment.
            try { core.setPlaybackGainDb(0f); } catch (Throwable ignored) {}
            core.setMicGainDb(0f);
        } catch (Throwable ignored) {}
    }

    private void exitCallAudio() {
        try {
            // Restores the pre-call mode and forces the earpiece. Clearing speakerWanted means the
            // next call does not inherit the speaker choice.
            audioManager.setMode(savedAudioMode);
            audioManager.setSpeakerphoneOn(false);
            speakerWanted = false;
        } catch (Throwable ignored) {}
    }

    public void setSpeaker(boolean on) {
        // The intent is stored before routing, so a later enterCallAudio() reapplies it.
        speakerWanted = on;
        applyAudioRoute(on);
    }

    /**
     * Route audio between earpiece (on=false) and loudspeaker (on=true).
     * When a Telecom connection exists, routing goes through it.
     */
    private void applyAudioRoute(boolean on) {
        if (UcConnection.current != null) {
            UcConnection.current.routeSpeaker(on);
            // Also tell linphone which output AudioDevice to use.
            try {
                // Picks the first device of the wanted type. If none is found, only the Telecom
                // route changes.
                for (AudioDevice d : core.getAudioDevices()) {
                    AudioDevice.Type t = d.getType();
                    if (on && t == AudioDevice.Type.Speaker) {
                        core.setOutputAudioDevice(d);
                        break;
                    }
                    if (!on && t == AudioDevice.Type.Earpiece) {
                        core.setOutputAudioDevice(d);
                        break;
                    }
                }
            } catch (Throwable ignored) {}
            // The Telecom path returns here and leaves the AudioManager mode as it is.
            return;
        }
        // Fallback: no active Telecom connection. Drive liblinphone directly
        // + platform speakerphone.
        try {
            AudioDevice target = null;
            for (AudioDevice d : core.getAudioDevices()) {
                AudioDevice.Type t = d.getType();
                if ((on && t == AudioDevice.Type.Speaker) ||
                    (!on && t == AudioDevice.Type.Earpiece)) {
                    target = d; break;
                }
            }
            if (target != null) {
                Call call = core.getCurrentCall();
                // The device is set on the current call and on the core. The call then switches
                // now, and later calls start on the same device.
                if (call != null) call.setOutputAudioDevice(target);
                core.setOutputAudioDevice(target);
            }
        } catch (Throwable ignored) {}
        try {
            // The mode is forced to in-communication each time, so speakerphone switching takes
            // effect outside a call too.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(on);
        } catch (Throwable ignored) {}
    }

    // ── state queries ────────────────────────────────────────

    public boolean hasCall() {
        // Counts every call the core holds, including ringing and paused ones.
        return core.getCallsNb() > 0;
    }

    public boolean isRinging() {
        for (Call c : core.getCalls()) {
            if (c.getState() == Call.State.IncomingReceived) return true;
        }
        return false;
    }

    /**
     * Uses the same current-or-first choice as answer() and setHold(). Returns null when there is
     * no call or no remote address.
     */
    public String currentCaller() {
        Call call = core.getCurrentCall();
        if (call == null && core.getCalls().length > 0) call = core.getCalls()[0];
        if (call == null) return null;
        Address addr = call.getRemoteAddress();
        return addr != null ? prettyCaller(addr) : null;
    }

    public List<String> recentCalls(int max) {
        List<String> out = new ArrayList<>();
        try {
            // Entries follow the core's log order. The list stops at max, so a max of 0 or less
            // gives an empty list.
            for (CallLog log : core.getCallLogs()) {
                if (out.size() >= max) break;
                Address a = log.getRemoteAddress();
                String dir = log.getDir() == Call.Dir.Incoming ? "in" : "out";
                // Both Missed and Declined map to "missed". Everything else becomes its direction,
                // for example "200|in|42" or "200|missed|0".
                String status = log.getStatus() == Call.Status.Missed ? "missed"
                    : (log.getStatus() == Call.Status.Declined ? "missed" : dir);
                String from = a != null ? prettyCaller(a) : "?";
                out.add(from + "|" + status + "|" + log.getDuration());
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public boolean isRegistered() {
        // Reads the live state of the default account, not lastRegistered. With no account, the
        // answer is false.
        Account a = core.getDefaultAccount();
        RegistrationState s = a == null ? null : a.getState();
        return s == RegistrationState.Ok;
    }

    private Call incomingCall() {
        for (Call c : core.getCalls()) {
            if (c.getState() == Call.State.IncomingReceived) return c;
        }
        // Falls back to the current call, which may be null, when nothing is ringing.
        return core.getCurrentCall();
    }

    private static String prettyCaller(Address addr) {
        String u = addr.getUsername();
        // An empty username counts as missing, so the URI without display name or parameters is
        // used instead.
        return u != null && !u.isEmpty() ? u : addr.asStringUriOnly();
    }
}
