package pro.buildmanager.ucphone;

/** The SIP account the user signs in with on the dialer screen. */
public class Session {
    /** The SIP server's host as typed; blank means the realm's host. */
    public final String server;
    public final String sipUsername;
    public final String sipPassword;
    /** The identity's domain, also the auth realm. */
    public final String sipRealm;

    public Session(String server, String sipUsername, String sipPassword, String sipRealm) {
        this.server = server;
        this.sipUsername = sipUsername;
        this.sipPassword = sipPassword;
        this.sipRealm = sipRealm;
    }

    public String sipDomain() {
        return server == null || server.trim().isEmpty() ? sipRealm : server.trim();
    }
}
