/*
 * Yields boxed ints from first toward last in steps of step, stopping exactly at last.
 */
package range;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks from first by step up to and including last, which IntRange has already aligned. */
public final class IntRangeIterator implements Iterator {
    public final int last;
    public final int step;
    public boolean hasNext;
    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // The range is empty when first lies past last in the step's direction, for example first
        // 5, last 1, step 1.
        this.hasNext = step > 0 ? first <= last : first >= last;
        // For an empty range next equals last, so next() takes the last branch and throws.
        this.next = hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Object next() {
        int value = next;
        // The walk ends on equality, which is why last must be aligned: 1 to 7 by 3 yields 1, 4
        // and 7, and then hasNext is false.
        if (value == last) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
