/*
 * Holds one AdView in a static field; each setAdview call replaces the previous one.
 */
package com.qq.ads;

public final class AdServiceManager {
    private static AdView adView;

    public static void setAdview(AdView view) {
        adView = view;
    }
}
