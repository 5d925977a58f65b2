/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

import android.os.SystemClock;

/** One side of a call between two Cores of this process; peer is the other side. */
public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected,
        StreamsRunning, Pausing, Paused, PausedByRemote, Resuming, End, Error, Released
    }
    public enum Dir { Outgoing, Incoming }
    public enum Status { Success, Aborted, Missed, Declined }

    final Core core;
    private final Dir dir;
    private final Address remote;
    Call peer;
    private State state = State.Idle;
    private long connectedAt = -1;
    private AudioDevice output;

    Call(Core core, Dir dir, Address remote) {
        this.core = core;
        this.dir = dir;
        this.remote = remote;
    }

    public State getState() { return state; }
    public Address getRemoteAddress() { return remote; }
    public void setOutputAudioDevice(AudioDevice d) { output = d; }

    /**
     * Linphone accepts over the network and reports the states later as the Core iterates; this
     * stub moves both sides to Connected and StreamsRunning at once.
     */
    public void accept() {
        if (state != State.IncomingReceived) return;
        for (Call c : new Call[] { this, peer }) {
            c.connectedAt = SystemClock.elapsedRealtime();
            c.set(State.Connected, "Connected");
            c.set(State.StreamsRunning, "Streams running");
        }
    }

    public void decline(Reason reason) {
        if (state != State.IncomingReceived) return;
        end(State.End, "Call declined", Status.Declined);
        peer.end(State.Error, reason.name(), Status.Declined);
        release();
        peer.release();
    }

    /**
     * Here both sides reach End and Released immediately, whereas in linphone they arrive
     * asynchronously after SIP signalling.
     */
    public void terminate() {
        if (state == State.Released) return;
        end(State.End, "Call terminated", null);
        if (peer != null) peer.end(State.End, "Call ended by remote", null);
        release();
        if (peer != null) peer.release();
    }

    public void pause() {
        if (state != State.StreamsRunning) return;
        set(State.Pausing, "Pausing call");
        set(State.Paused, "Call paused");
        peer.set(State.PausedByRemote, "Call paused by remote");
    }

    public void resume() {
        if (state != State.Paused) return;
        set(State.Resuming, "Resuming call");
        set(State.StreamsRunning, "Streams running");
        peer.set(State.StreamsRunning, "Streams running");
    }

    /** Each way that the Core has turned on carries its own copy of the digit. */
    public void sendDtmf(char digit) {
        if (peer == null) return;
        if (core.rfc2833) peer.core.fire(l -> l.onDtmfReceived(peer.core, peer, digit));
        if (core.info) peer.core.fire(l -> l.onDtmfReceived(peer.core, peer, digit));
    }

    void set(State s, String message) {
        state = s;
        core.fire(l -> l.onCallStateChanged(core, this, s, message));
    }

    /** Logs the call, then moves it to its last state before Released; status null: from how it went. */
    void end(State s, String message, Status status) {
        if (status == null) {
            status = connectedAt >= 0 ? Status.Success : dir == Dir.Incoming ? Status.Missed : Status.Aborted;
        }
        int duration = connectedAt >= 0 ? (int) ((SystemClock.elapsedRealtime() - connectedAt) / 1000) : 0;
        core.logs.add(0, new CallLog(dir, remote, status, duration));
        set(s, message);
    }

    void release() {
        core.calls.remove(this);
        set(State.Released, "Call released");
    }
}
