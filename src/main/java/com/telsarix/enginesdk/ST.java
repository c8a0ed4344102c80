/*
 * Declares one public static String array n, which is null until assigned.
 */
package com.telsarix.enginesdk;

public class ST {
    public static String[] n;
}
