/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

public enum MediaEncryption { None, SRTP }
