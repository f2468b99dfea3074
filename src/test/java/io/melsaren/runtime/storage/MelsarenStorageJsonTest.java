package io.melsaren.runtime.storage;

import org.junit.Test;

import java.util.List;

import static io.melsaren.runtime.storage.MelsarenStorageJson.*;
import static org.junit.Assert.*;

public class MelsarenStorageJsonTest {
    @Test
    public void readsTopLevelKeysOnly() {
        String json = "{\"note\":\"\\\"id\\\":\\\"fake\\\"\", \"nested\":{\"id\":\"inner\",\"n\":1},"
                + "\"list\":[{\"id\":\"x\"},\"id\",3,[{}]],\"id\":\"top\",\"n\":42}";
        assertEquals("top", string(json, "id"));
        assertEquals(42, integer(json, "n", 0));
        assertEquals("", string("{\"nested\":{\"id\":\"inner\"},\"list\":[\"id\",\"x\"]}", "id"));
        assertEquals(List.of("{\"id\":\"x\"}"), objectArray(arrayField(json, "list")));
    }

    @Test
    public void escapesRoundTrip() {
        String text = "quote\" back\\ line\n cr\r tab\t ctl\u0001 slash/ \u00e9";
        assertEquals(text, string("{\"k\":\"" + escape(text) + "\"}", "k"));
        assertEquals("\u00e9/", string("{\"k\":\"\\u00E9\\/\"}", "k"));
    }

    @Test
    public void rejectsTextThatIsNotAJsonObject() {
        String[] bad = {"", "[1]", "\"a\"", "{\"a\":1", "{\"a\":\"b", "{\"a\":1,}", "{\"a\":1} x", "{a:1}",
                "{\"a\":tru}", "{\"a\":01}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}", "{\"a\":[1,}"};
        for (String text : bad) {
            assertEquals(text, "storage.local.invalid_json",
                    assertThrows(MelsarenLocalDatabaseException.class, () -> string(text, "a")).code());
        }
        assertEquals("storage.local.invalid_json",
                assertThrows(MelsarenLocalDatabaseException.class, () -> requireJsonObject("{\"a\":[}", "record")).code());
        assertEquals("storage.local.invalid_json",
                assertThrows(MelsarenLocalDatabaseException.class, () -> requiredString("{\"a\":{}}", "a")).code());
    }
}
