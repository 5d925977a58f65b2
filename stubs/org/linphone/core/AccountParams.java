/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

public class AccountParams {
    Address identity, server;
    boolean registerEnabled;
    int expires;

    public void setIdentityAddress(Address a) { identity = a; }
    public void setServerAddress(Address a) { server = a; }
    public void setRegisterEnabled(boolean on) { registerEnabled = on; }
    public void setExpires(int seconds) { expires = seconds; }

    /**
     * This stub's clone copies only four fields, while linphone's AccountParams carries many more
     * settings.
     */
    @Override public AccountParams clone() {
        AccountParams p = new AccountParams();
        p.identity = identity;
        p.server = server;
        p.registerEnabled = registerEnabled;
        p.expires = expires;
        return p;
    }
}
