/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

/** A parsed "sip:[user@]host[:port]" address. */
public class Address {
    private final String user, host;
    private final int port;
    private TransportType transport;

    private Address(String user, String host, int port) {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    /** Null when the text is no sip: address with a host. */
    static Address parse(String uri) {
        if (uri == null || !uri.startsWith("sip:")) return null;
        String rest = uri.substring(4);
        String user = null;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            user = rest.substring(0, at);
            rest = rest.substring(at + 1);
            if (user.isEmpty()) return null;
        }
        int port = 0;
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            try { port = Integer.parseInt(rest.substring(colon + 1)); } catch (NumberFormatException e) { return null; }
            rest = rest.substring(0, colon);
        }
        if (rest.isEmpty() || !rest.matches("[A-Za-z0-9.\\-]+")) return null;
        return new Address(user, rest, port);
    }

    public void setTransport(TransportType t) { transport = t; }
    public String getUsername() { return user; }
    public String getDomain() { return host; }

    public String asStringUriOnly() {
        return "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "");
    }

    public String asString() {
        return asStringUriOnly() + (transport != null ? ";transport=" + transport.name().toLowerCase() : "");
    }

    /** "user@host", the key the in-process registrar files a Core under. */
    String identity() { return user + "@" + host; }
}
