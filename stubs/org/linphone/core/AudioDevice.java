/* Stand-in for the linphone SDK (not served here): only what SipCore calls. */
package org.linphone.core;

public class AudioDevice {
    public enum Type { Earpiece, Speaker }

    private final Type type;

    AudioDevice(Type type) { this.type = type; }

    public Type getType() { return type; }
}
