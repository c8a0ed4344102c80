// Stands in for the string-hiding runtime: the real one decodes its hidden string tokens;
// this one decodes nothing and returns each token unchanged.
package com.goggles;

public class Native {
    public static String a(String s) {
        return s;
    }
}
