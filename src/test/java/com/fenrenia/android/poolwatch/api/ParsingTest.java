/*
 * Checks how UniversalJsonParser flattens JSON into typed path keys, and how a generic pool's
 * request copes with text around the JSON.
 */
package com.fenrenia.android.poolwatch.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.api.GenericApiEntries.Type;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidAPIFormatException;
import com.fenrenia.android.poolwatch.pools.PoolsManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * How downloaded JSON becomes the pool screen's fields.
 */
public class ParsingTest extends AppTest {

    private static void assertEntry(GenericApiEntries entries, String key, Type type, Object value) {
        assertEquals(key, type, entries.getType(key));
        assertEquals(key, value, entries.get(key));
    }

    @Test
    public void objectsAreFlattenedIntoPathKeysWithTheirTypes() throws Exception {
        GenericApiEntries entries = new UniversalJsonParser("{\"a\": {\"b\": [5, {\"c\": \"x\"}, 0.25]}, \"n\": \"42\", "
                + "\"s\": \"1.5\", \"big\": 12345678901, \"t\": true}").getApiEntries();
        // Object members add "." plus the name and array items add "|" plus the index. The keys
        // come back sorted, so .big comes before .n.
        assertEquals(Arrays.asList(".a.b|0", ".a.b|1.c", ".a.b|2", ".big", ".n", ".s", ".t"), entries.getKeys());
        assertEntry(entries, ".a.b|0", Type.Integer, 5);
        assertEntry(entries, ".a.b|1.c", Type.String, "x");
        assertEntry(entries, ".a.b|2", Type.Double, 0.25);
        // 12345678901 is above the int maximum of 2147483647, so it is stored as a Double.
        assertEntry(entries, ".big", Type.Double, 12345678901.0);
        // Numeric strings are converted: "42" becomes Integer 42 and "1.5" becomes Double 1.5.
        assertEntry(entries, ".n", Type.Integer, 42);
        assertEntry(entries, ".s", Type.Double, 1.5);
        assertEntry(entries, ".t", Type.Boolean, true);
    }

    @Test
    public void aTopLevelArrayIsFlattenedAndTextWithoutJsonIsRefused() throws Exception {
        GenericApiEntries entries = new UniversalJsonParser("[1, [true, \"s\"]]").getApiEntries();
        // Keys of a top-level array start at "|" with no leading dot.
        assertEntry(entries, "|0", Type.Integer, 1);
        assertEntry(entries, "|1|0", Type.Boolean, true);
        assertEntry(entries, "|1|1", Type.String, "s");
        // Text with no JSON in it is refused with InvalidAPIFormatException.
        assertThrows(InvalidAPIFormatException.class, () -> new UniversalJsonParser("no json").getApiEntries());
    }

    @Test
    public void textBeforeAndAfterTheBracesIsDroppedAndAnArrayKept() throws Exception {
        AtomicReference<String> json = new AtomicReference<>("callback({\"a\": {\"b\": 1}});");
        int id = addGenericPool("Main", serveJson(json));
        ApiRequest request = new PoolsManager(context).getUserPoolById(id).getApiRequest();
        // The callback( ... ); wrapper around the object is dropped before parsing, leaving the
        // single key .a.b.
        assertEquals(Arrays.asList(".a.b"), request.getData(true).getKeys());
        // The same request downloads again and gets the new body, because serveJson reads it on
        // each request.
        json.set("[{\"w\": \"rig1\"}, {\"w\": \"rig2\"}]");
        assertEquals(Arrays.asList("|0.w", "|1.w"), request.getData(true).getKeys());
    }
}
