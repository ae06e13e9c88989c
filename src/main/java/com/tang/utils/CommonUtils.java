/*
 * Null-safe emptiness checks; null counts as empty for strings and arrays alike.
 */
package com.tang.utils;

public class CommonUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
