/*
 * Reports whether a string contains any character from a fixed table. The table is built once in
 * the static initializer from single decimal values and inclusive ranges and stored as 16-bit
 * chars. containsEmoji walks the UTF-16 chars of its input. A surrogate pair is combined into one
 * code point and truncated to 16 bits before the lookup, and only for one band of high surrogates.
 * The same table therefore answers both for plain chars and for that band of supplementary
 * characters. The scan stops at the first hit.
 */
package com.jaltatia.weather.utils;

import java.util.HashSet;
import java.util.Set;

public class EmojiDetector {
    private final static String tag = EmojiDetector.class.getSimpleName();

    /**
     * Holds Character values only, so anything above 0xFFFF can only be represented by its low 16
     * bits. 1801 is just the initial capacity.
     */
    private static Set<Character> emojiCodePoints = new HashSet<>(1801);

    static {
        addCodePoint(emojiCodePoints, 127);
        addCodePoint(emojiCodePoints, 169);
        addCodePoint(emojiCodePoints, 174);
        addCodePoint(emojiCodePoints, 8205);
        addCodePoint(emojiCodePoints, 8252);
        addCodePoint(emojiCodePoints, 8265);
        addCodePoint(emojiCodePoints, 8419);
        addCodePoint(emojiCodePoints, 8482);
        addCodePoint(emojiCodePoints, 8505);
        addCodePointRange(emojiCodePoints, 8596, 8601);
        addCodePointRange(emojiCodePoints, 8617, 8618);
        addCodePointRange(emojiCodePoints, 8986, 8987);
        addCodePoint(emojiCodePoints, 9000);
        addCodePoint(emojiCodePoints, 9096);
        addCodePoint(emojiCodePoints, 9167);
        addCodePointRange(emojiCodePoints, 9193, 9203);
        addCodePointRange(emojiCodePoints, 9208, 9210);
        addCodePoint(emojiCodePoints, 9410);
        addCodePointRange(emojiCodePoints, 9642, 9643);
        addCodePoint(emojiCodePoints, 9654);
        addCodePoint(emojiCodePoints, 9664);
        addCodePointRange(emojiCodePoints, 9723, 9726);
        addCodePointRange(emojiCodePoints, 9728, 9733);
        addCodePointRange(emojiCodePoints, 9735, 9746);
        addCodePointRange(emojiCodePoints, 9748, 9861);
        addCodePointRange(emojiCodePoints, 9872, 9989);
        addCodePointRange(emojiCodePoints, 9992, 10002);
        addCodePoint(emojiCodePoints, 10004);
        addCodePoint(emojiCodePoints, 10006);
        addCodePoint(emojiCodePoints, 10013);
        addCodePoint(emojiCodePoints, 10017);
        addCodePoint(emojiCodePoints, 10024);
        addCodePointRange(emojiCodePoints, 10035, 10036);
        addCodePoint(emojiCodePoints, 10052);
        addCodePoint(emojiCodePoints, 10055);
        addCodePoint(emojiCodePoints, 10060);
        addCodePoint(emojiCodePoints, 10062);
        addCodePointRange(emojiCodePoints, 10067, 10069);
        addCodePoint(emojiCodePoints, 10071);
        addCodePointRange(emojiCodePoints, 10083, 10087);
        addCodePointRange(emojiCodePoints, 10133, 10135);
        addCodePoint(emojiCodePoints, 10145);
        addCodePoint(emojiCodePoints, 10160);
        addCodePoint(emojiCodePoints, 10175);
        addCodePointRange(emojiCodePoints, 10548, 10549);
        addCodePointRange(emojiCodePoints, 11013, 11015);
        addCodePointRange(emojiCodePoints, 11035, 11036);
        addCodePoint(emojiCodePoints, 11088);
        addCodePoint(emojiCodePoints, 11093);
        addCodePoint(emojiCodePoints, 12336);
        addCodePoint(emojiCodePoints, 12349);
        addCodePoint(emojiCodePoints, 12951);
        addCodePoint(emojiCodePoints, 12953);
        addCodePointRange(emojiCodePoints, 61440, 61483);
        addCodePointRange(emojiCodePoints, 61488, 61587);
        addCodePointRange(emojiCodePoints, 61600, 61614);
        addCodePointRange(emojiCodePoints, 61617, 61631);
        addCodePointRange(emojiCodePoints, 61633, 61647);
        addCodePointRange(emojiCodePoints, 61649, 61685);
        addCodePoint(emojiCodePoints, 61743);
        addCodePointRange(emojiCodePoints, 61808, 61809);
        addCodePointRange(emojiCodePoints, 61822, 61823);
        addCodePoint(emojiCodePoints, 61838);
        addCodePointRange(emojiCodePoints, 61841, 61850);
        addCodePointRange(emojiCodePoints, 61926, 61951);
        addCodePointRange(emojiCodePoints, 61953, 61954);
        addCodePoint(emojiCodePoints, 61978);
        addCodePoint(emojiCodePoints, 61999);
        addCodePointRange(emojiCodePoints, 62002, 62010);
        addCodePointRange(emojiCodePoints, 62032, 62033);
        addCodePointRange(emojiCodePoints, 62048, 62053);
        addCodePointRange(emojiCodePoints, 62208, 62781);
        addCodePointRange(emojiCodePoints, 62790, 63055);
        addCodePointRange(emojiCodePoints, 63104, 63188);
        addCodePointRange(emojiCodePoints, 63200, 63212);
        addCodePointRange(emojiCodePoints, 63216, 63225);
        addCodePointRange(emojiCodePoints, 63445, 63448);
        addCodePointRange(emojiCodePoints, 63760, 63802);
        addCodePointRange(emojiCodePoints, 63804, 63806);
        addCodePointRange(emojiCodePoints, 63808, 63813);
        addCodePointRange(emojiCodePoints, 63815, 63856);
        addCodePointRange(emojiCodePoints, 63859, 63862);
        addCodePoint(emojiCodePoints, 63866);
        addCodePointRange(emojiCodePoints, 63868, 63906);
        addCodePointRange(emojiCodePoints, 63920, 63929);
        addCodePointRange(emojiCodePoints, 63936, 63938);
        addCodePointRange(emojiCodePoints, 63952, 63999);
        addCodePointRange(emojiCodePoints, 64096, 64109);
        addCodePointRange(emojiCodePoints, 65038, 65039);
    }

    /**
     * Private, so the class is used only through its static method.
     */
    private EmojiDetector() {
    }

    /**
     * The cast keeps only the low 16 bits of point. A null set adds nothing.
     */
    private static void addCodePoint(Set<Character> set, int point) {
        if (set != null) {
            set.add((char) point);
        }
    }

    /**
     * Both ends are included, and from greater than to adds nothing.
     */
    private static void addCodePointRange(Set<Character> set, int from, int to) {
        if (set != null) {
            for (int point = from; point <= to; point++) {
                addCodePoint(set, point);
            }
        }
    }

    /**
     * A null input throws NullPointerException from toCharArray. An empty string returns false.
     */
    public static boolean containsEmoji(String input) {
        boolean contains = false;
        char highSurrogate = 0;
        char[] chars = input.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            // A high surrogate in the last position has no partner and is looked up as the raw
            // char. A lone low surrogate is also looked up raw.
            if (c >= 0xd800 && c <= 0xdbff) {
                if (i + 1 < len) {
                    highSurrogate = c;
                    // Consumes the next char as the low half, so the loop resumes after the pair.
                    c = chars[++i];
                    // Combined code point, truncated to a char
                    c = (char) ((highSurrogate - 0xd800) * 0x400 + (c - 0xdc00) + 0x10000);
                    // The table holds only 0x1F000 to 0x1FFFF this way (high surrogates 0xd83c to
                    // 0xd83f); other planes would collide with its entries once truncated.
                    if (highSurrogate < 0xd83c || highSurrogate > 0xd83f) {
                        // Pairs outside the band are skipped entirely and can never count as a
                        // match.
                        continue;
                    }
                }
            }
            if (emojiCodePoints.contains(c)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

}
