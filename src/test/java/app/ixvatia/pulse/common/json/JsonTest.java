/*
 * Json as the API client and the model classes use it.
 */
package app.ixvatia.pulse.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void buildsCompactJsonWithNullsNestingAndOrder() {
        // Keys come out in insertion order, b before a, and the cast picks the Object overload so
        // the null is written as null.
        Json.Obj obj = Json.obj().put("b", 1).put("a", (Object) null).put("list", Json.arr().add("x").add(2.5).add(true))
                .put("o", Json.obj());
        assertEquals("{\"b\":1,\"a\":null,\"list\":[\"x\",2.5,true],\"o\":{}}", obj.toString());
        assertEquals(true, Json.obj().isEmpty());
    }

    @Test
    void readsOneTypedValueAndRefusesWhatIsNotAnObject() {
        // Whole numbers are read as Long, as the list comparison with 1L on the next lines shows.
        Map<String, Object> json = Json.parseObject("{\"n\":7,\"d\":2.9,\"s\":\"x\",\"l\":[1],\"m\":{\"k\":\"v\"}}");
        assertEquals(7, Json.intVal(json, "n"));
        // 2.9 is truncated to 2, not rounded.
        assertEquals(2, Json.intVal(json, "d"));
        // A value of the wrong type reads as null rather than throwing.
        assertNull(Json.intVal(json, "s"));
        assertNull(Json.str(json, "n"));
        assertEquals(List.of(1L), Json.list(json, "l"));
        assertNull(Json.list(json, "m"));
        assertEquals("v", Json.str(Json.map(json, "m"), "k"));
        assertNull(Json.map(json, "absent"));
        // An empty string, an array, a truncated object and a bare string all throw JsonException.
        for (String bad : new String[]{"", "[1]", "{\"a\":", "\"text\""}) {
            assertThrows(Json.JsonException.class, () -> Json.parseObject(bad), bad);
        }
    }
}
