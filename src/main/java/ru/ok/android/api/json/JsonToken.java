package ru.ok.android.api.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON lexical token
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER, ElementType.LOCAL_VARIABLE,
        ElementType.METHOD, ElementType.FIELD})
public @interface JsonToken {

    /**
     * End of input.
     */
    int END_DOCUMENT = 0;

    /**
     * <code>{</code>
     */
    int BEGIN_OBJECT = '{';

    /**
     * <code>}</code>
     */
    int END_OBJECT = '}';

    /**
     * <code>[</code>
     */
    int BEGIN_ARRAY = '[';

    /**
     *<code>]</code>
     */
    int END_ARRAY = ']';

    /**
     * <code>"name"</code>
     */
    int NAME = '\'';

    /**
     * <code>"string"</code>
     */
    int STRING = '"';

    /**
     * Number value.
     */
    int NUMBER = '1';

    /**
     * <code>true</code> or <code>false</code>
     */
    int BOOLEAN = 'b';

    /**
     * <code>null</code>
     */
    int NULL = 'n';
}
