/*
 * Reads one JSON object that holds every kind of value, taking names and values strictly in
 * document order, then checks that a malformed array ends in JsonSyntaxException.
 */
package ru.ok.android.api.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.StringReader;

public class PlainJsonReaderTest {

    @Test
    public void readsEveryKindOfValue() throws Exception {
        PlainJsonReader reader = new PlainJsonReader(new StringReader("{\"s\": \"a\\\"b\\\\\\u00e9\\n\","
                + " \"n\": 12345678901234567890.50, \"t\": true, \"f\": false, \"z\": null,"
                + " \"skip\": {\"deep\": [1, {\"x\": [null]}]}, \"arr\": [1, [\"x\", {}], -2.5e-3],"
                + " \"obj\": {\"k\": [true, null]}, \"raw\": [ 1 , {\"b\" : \"c\\u0041\"} ]}"));
        reader.beginObject();
        assertEquals("s", reader.name());
        assertEquals("a\"b\\\u00e9\n", reader.stringValue());
        assertEquals("n", reader.name());
        // The number is compared by its text, trailing zero included, so the value must come back
        // exactly as written.
        assertEquals("12345678901234567890.50", reader.numberValue().toString());
        reader.name();
        assertTrue(reader.booleanValue());
        reader.name();
        assertFalse(reader.booleanValue());
        reader.name();
        reader.nullValue();
        assertEquals("skip", reader.name());
        reader.skipValue();
        assertEquals("arr", reader.name());
        assertEquals("[1,[\"x\",{}],-2.5e-3]", reader.arrayValue().toString());
        assertEquals("obj", reader.name());
        JSONObject obj = reader.objectValue();
        assertSame(JSONObject.NULL, obj.getJSONArray("k").get(1));
        assertEquals("raw", reader.name());
        assertEquals("[1,{\"b\":\"c\\u0041\"}]", reader.jsonValue().toString());
        reader.endObject();
        assertEquals(JsonToken.END_DOCUMENT, reader.peek());
        reader.close();
    }

    @Test(expected = JsonSyntaxException.class)
    public void malformedDocumentIsSyntaxError() throws Exception {
        // The array is closed by a brace, so the read must fail rather than return a partial
        // object.
        new PlainJsonReader(new StringReader("{\"a\": [1, 2}")).objectValue();
    }

}
