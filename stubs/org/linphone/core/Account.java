/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

public class Account {
    final Core core;
    AccountParams params;
    RegistrationState state = RegistrationState.None;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public AccountParams getParams() { return params; }
    public RegistrationState getState() { return state; }

    public void setParams(AccountParams p) {
        params = p;
        if (p.registerEnabled) core.register(this); else core.unregister(this);
    }
}
