/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

public class CallLog {
    private final Call.Dir dir;
    private final Address remote;
    private final Call.Status status;
    private final int duration;

    CallLog(Call.Dir dir, Address remote, Call.Status status, int duration) {
        this.dir = dir;
        this.remote = remote;
        this.status = status;
        this.duration = duration;
    }

    public Call.Dir getDir() { return dir; }
    public Address getRemoteAddress() { return remote; }
    public Call.Status getStatus() { return status; }
    /** Seconds from connect to end. */
    public int getDuration() { return duration; }
}
