/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() { return INSTANCE; }

    public void setDebugMode(boolean enabled, String tag) {}

    /** A new, independent Core each time; the context is Android's. */
    public Core createCore(String configPath, String factoryConfigPath, Object context) { return new Core(); }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    public Address createAddress(String uri) { return Address.parse(uri); }
}
