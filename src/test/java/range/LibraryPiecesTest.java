/*
 * Checks stepped IntRange iteration, equality and hashing, the bounds of Table.readShort, and that
 * MapPointJsonEncoder writes decimals with a dot whatever the default locale. Each test builds its
 * own objects; only the locale test changes JVM-wide state, and it restores that state in a
 * finally block.
 */
package range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.junit.Test;

import app.platform.MapPoint;
import app.platform.MapPointJsonEncoder;
import table.Table;
import text.TextCodec;

public class LibraryPiecesTest {

    /**
     * Boxes each element into a List<Object> so that List.equals can compare it with Arrays.asList
     * of ints.
     */
    static List<Object> elements(IntRange range) {
        List<Object> list = new ArrayList<>();
        range.forEach(list::add);
        return list;
    }

    @Test
    public void rangesWalkUpDownAndByStepsToAnAlignedLast() {
        assertEquals(Arrays.asList(1, 4, 7, 10), elements(new IntRange(1, 10, 3)));
        // Steps of 3 from 1 skip the end 9, so iteration stops at 7 and last is expected to be 7,
        // not 9.
        assertEquals(Arrays.asList(1, 4, 7), elements(new IntRange(1, 9, 3)));
        assertEquals(7, new IntRange(1, 9, 3).last);
        IntRange down = new IntRange(10, 0, -3);
        assertEquals(Arrays.asList(10, 7, 4, 1), elements(down));
        assertFalse(down.isEmpty());
        // Ends 0 and 1 both leave 1 as the last element of 10 down by 3, so these ranges must be
        // equal; end 4 leaves 4 as the last element, and that range differs.
        assertEquals(new IntRange(10, 1, -3), down);
        assertFalse(new IntRange(10, 4, -3).equals(down));
        assertEquals(311, down.hashCode());
    }

    @Test
    public void emptyRangesHaveNoElementsAndAreAllEqual() {
        IntRange empty = new IntRange(5, 1, 1);
        assertTrue(empty.isEmpty());
        Iterator<?> iterator = empty.iterator();
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        assertTrue(new IntRange(1, 5, -1).isEmpty());
        assertEquals(new IntRange(1, 5, -1), empty);
        assertEquals(-1, empty.hashCode());
    }

    @Test
    public void aZeroStepIsRefused() {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> new IntRange(1, 5, 0));
        assertEquals("Step must be non-zero.", error.getMessage());
    }

    @Test
    public void readShortReadsInsideTheLimitAndZeroPastIt() {
        Table table = new Table() {
        };
        assertNotNull(TextCodec.instance);
        table.buffer = ByteBuffer.allocate(8).putShort(6, (short) 513);
        table.position = 2;
        table.limit = 5;
        // Offset 4 plus position 2 reaches byte 6, where 513 was written; offset 5 is at limit 5
        // and is expected to read 0.
        assertEquals(513, table.readShort(4));
        assertEquals(0, table.readShort(5));
    }

    @Test
    public void mapPointsBecomeJsonWithADotInAnyLocale() {
        Locale before = Locale.getDefault();
        // GERMANY writes decimals with a comma, so the expected dots show that the encoder ignores
        // the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("{\"lat\":35.70000000,\"lng\":-51.40000000}", new MapPointJsonEncoder().apply(new MapPoint(35.7, -51.4)));
        } finally {
            Locale.setDefault(before);
        }
    }
}
