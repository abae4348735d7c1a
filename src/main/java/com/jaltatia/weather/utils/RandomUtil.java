/*
 * Wraps one shared Random for float and int draws. nextFloatBetween takes its bounds in either
 * order and returns values from the smaller up to, but not including, the larger. nextIntBelow
 * throws for a non-positive bound.
 */
package com.jaltatia.weather.utils;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    public float nextFloatBelow(float f) {
        return random.nextFloat() * f;
    }

    public float nextFloatBetween(float firstNum, float secondNum) {
        float smallerBound = Math.min(firstNum, secondNum);
        float biggerBound = Math.max(firstNum, secondNum);
        return smallerBound + nextFloatBelow(biggerBound - smallerBound);
    }

    public int nextIntBelow(int upper) {
        return random.nextInt(upper);
    }
}
