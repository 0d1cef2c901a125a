package com.util;

/** vivo's notch feature class as the device provides it; here it reports a notch. */
public class FtFeature {
    public static boolean isFeatureSupport(int mask) {
        return mask == 0x20;
    }
}
