/*
 * Stand-in for aSmack's SmackAndroid (org.jivesoftware.smack), which plain Smack lacks: on a JVM
 * host there is nothing to set up, so init does nothing and never throws.
 */
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {
    private static final SmackAndroid INSTANCE = new SmackAndroid();

    private SmackAndroid() {
    }

    public static SmackAndroid init(Context context) {
        return INSTANCE;
    }
}
