package com.Renvomex;

/**
 * Stand-in for the app's string decoder, which is not part of this source. It decodes nothing:
 * it returns data as given.
 */
public class RC4 {
    public static String decry_RC4(String data, String key) {
        return data;
    }
}
