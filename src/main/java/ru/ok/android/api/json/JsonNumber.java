/*
 * Keeps a JSON number's exact text next to a BigDecimal parsed from it. The Number conversions
 * read the BigDecimal, while toString returns the text unchanged, so "1.50" stays "1.50".
 */
package ru.ok.android.api.json;

import java.math.BigDecimal;

/**
 * A number kept as its text, so no digits are lost; toString gives that text back.
 */
public final class JsonNumber extends Number {

    private final String text;
    private final BigDecimal value;

    private JsonNumber(String text, BigDecimal value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Throws NumberFormatException when the text is not a number.
     */
    public static JsonNumber valueOf(String text) {
        return new JsonNumber(text, new BigDecimal(text));
    }

    @Override
    public int intValue() {
        // BigDecimal.intValue drops the fraction and keeps the low 32 bits, so "1e10" gives
        // 1410065408.
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String toString() {
        return text;
    }

}
