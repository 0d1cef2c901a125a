/*
 * Thrown by Base64.decode when the input is not valid Base64 text.
 */
package com.evraren.internal.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
