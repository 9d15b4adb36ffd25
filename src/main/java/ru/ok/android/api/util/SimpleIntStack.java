/*
 * A stack of ints in an array that starts with 8 slots and doubles when full, so the ninth push
 * copies it into 16 slots.
 */
package ru.ok.android.api.util;

import java.util.Arrays;

/**
 * Growable stack of ints. pop and peek on an empty stack throw IndexOutOfBoundsException.
 */
public final class SimpleIntStack {

    private int[] items = new int[8];
    private int size;

    public void push(int value) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = value;
    }

    public int pop() {
        int value = peek();
        size--;
        return value;
    }

    public int peek() {
        if (size == 0) {
            throw new IndexOutOfBoundsException("Stack is empty");
        }
        return items[size - 1];
    }

    /**
     * Replaces the top value.
     */
    public void popPush(int value) {
        // peek is called only for its empty check, so on an empty stack this throws with the
        // "Stack is empty" message.
        peek();
        items[size - 1] = value;
    }

}
