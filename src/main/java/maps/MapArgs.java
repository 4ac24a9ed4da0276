/*
 * Builds a HashMap from pairs in argument order, so a repeated key keeps its last value.
 */
package maps;

import java.util.HashMap;

import pairs.KeyValue;

public final class MapArgs {

    public static HashMap mapOf(KeyValue... entries) {
        // Twice the entry count keeps the map under the default 0.75 load factor, so it does not
        // resize while filling.
        HashMap map = new HashMap(entries.length * 2);
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
