/*
 * Immutable progression of ints from first toward last by step, usable in for-each loops. The
 * constructor rejects a zero step and Integer.MIN_VALUE, then moves last onto the progression so
 * that it is the final element actually reached. Emptiness, equality and hashing all derive from
 * the stored first, last and step.
 */
package range;

import java.util.Iterator;

import logging.Logger;

public final class IntRange implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    static {
        new IntRange(1, 0, 1);
    }

    public IntRange(int first, int last, int step) {
        if (step == 0) {
            Logger.argumentError("Step must be non-zero.");
            throw new RuntimeException();
        } else if (step == Integer.MIN_VALUE) {
            Logger.argumentError("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw new RuntimeException();
        } else {
            this.first = first;
            // Align the last element so that it is reachable from first by whole steps.
            if (step > 0 ? first < last : first > last) {
                if (step > 0) {
                    int difference;
                    int firstMod;
                    // The remainders are shifted to be non-negative (-3 % 4 = -3 becomes 1). For
                    // first 1, last 10, step 4: lastMod 2, firstMod 1, difference 1, so last
                    // becomes 9 and the range is 1, 5, 9.
                    int lastMod = last % step;
                    if (lastMod < 0) {
                        lastMod += step;
                    }
                    if (first % step >= 0) {
                        firstMod = first % step;
                    } else {
                        firstMod = (first % step) + step;
                    }
                    if (lastMod - firstMod >= 0) {
                        difference = lastMod - firstMod;
                    } else {
                        difference = (lastMod - firstMod) + step;
                    }
                    last -= difference;
                } else {
                    if (step >= 0) {
                        Logger.argumentError("Step is zero.");
                        throw new RuntimeException();
                    }
                    int difference;
                    int lastMod;
                    // Mirror case for a negative step: for first 10, last 1, step -4, firstMod 2
                    // and lastMod 1 give a difference of 1, so last becomes 2 and the range is 10,
                    // 6, 2.
                    int stepSize = -step;
                    int firstMod = first % stepSize;
                    if (firstMod < 0) {
                        firstMod = (first % stepSize) + stepSize;
                    }
                    int lastRemainder = last % stepSize;
                    if (lastRemainder >= 0) {
                        lastMod = last % stepSize;
                    } else {
                        lastMod = (last % stepSize) + stepSize;
                    }
                    if (firstMod - lastMod >= 0) {
                        difference = firstMod - lastMod;
                    } else {
                        difference = (firstMod - lastMod) + stepSize;
                    }
                    last += difference;
                }
            }
            this.last = last;
            this.step = step;
        }
    }

    @Override
    public final Iterator iterator() {
        // Iteration uses the aligned last value, so it stops exactly on it.
        return new IntRangeIterator(this.first, this.last, this.step);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Any two empty ranges are equal whatever their bounds (5..1 and 9..0 with step 1);
            // otherwise all three fields must match.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                IntRange otherRange = (IntRange) other;
                if (!(this.first == otherRange.first && this.last == otherRange.last && this.step == otherRange.step)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            // Empty ranges share -1 to stay consistent with equals; step isn't hashed, so ranges
            // differing only in step collide but still compare unequal.
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty()  {
        if (this.step > 0 ? this.first > this.last : this.first < this.last) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        // The step isn't shown, so ranges differing only in step print alike.
        return (this.first + ".." + this.last);
    }
}
