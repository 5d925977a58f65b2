/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

public class AuthInfo {
    final String username, userid, password, ha1, realm, domain;

    AuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }
}
