package com.dravirel.sdk.utils;

public class Arrays {
    /**
     * True when value equals one of the entries of arr.
     */
    public static boolean contain(String[] arr, String value) {
        if (arr == null) {
            return false;
        }
        for (String item : arr) {
            if (item != null && item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
