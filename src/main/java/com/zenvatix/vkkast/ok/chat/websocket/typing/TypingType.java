/*
 * Pairs each typing state with an integer code and converts codes back to states.
 */
package com.zenvatix.vkkast.ok.chat.websocket.typing;

public enum TypingType {
    INPUT_MESSAGE(0),
    CLEAN_MESSAGE(1),
    FINISH_INPUT_MESSAGE(2);

    final int value;

    TypingType(int value) {
        this.value = value;
    }

    public int getValue(){ return value; }

    public static TypingType fromCode(int value){
        switch (value){
            case 0:
                return INPUT_MESSAGE;
            case 1:
                return CLEAN_MESSAGE;
            // Unknown codes, including negatives and values above 2, fall back to
            // FINISH_INPUT_MESSAGE instead of failing.
            default:
                return FINISH_INPUT_MESSAGE;
        }
    }
}
