/*
 * Stand-in for aSmack's SaslException (org.apache.harmony.javax.security.sasl), which plain Smack
 * lacks; like aSmack's, it is an IOException. Plain Smack reports SASL failures with
 * javax.security.sasl.SaslException instead.
 */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {
    public SaslException(String message) {
        super(message);
    }
}
