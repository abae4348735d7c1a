/*
 * Static helpers that report whether a char, long or int array holds a target value. Each one
 * scans the array linearly and compares with ==. The private constructor blocks instantiation.
 */
package com.jaltatia.utils;

public class ArrayUtils {
    public static boolean contains(final char[] array, final char target) {
        // A null array counts as holding nothing and returns false instead of throwing; an empty
        // array also falls through to false.
        if (array == null) {
            return false;
        }
        for (char value : array) {
            if (value == target)
                return true;
        }
        return false;
    }

    public static boolean contains(final long[] array, final long target) {
        if (array == null) {
            return false;
        }
        for (long value : array) {
            if (value == target)
                return true;
        }
        return false;
    }

    public static boolean contains(final int[] array, final int target) {
        if (array == null) {
            return false;
        }
        for (int value : array) {
            if (value == target)
                return true;
        }
        return false;
    }

    private ArrayUtils() {
    }
}
