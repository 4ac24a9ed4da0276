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
            int i = 0;
            // Align the last element so that it is reachable from first by whole steps.
            if (step > 0 ? first < last : first > last) {
                if (step > 0) {
                    int i2;
                    int i3 = last % step;
                    if (i3 < 0) {
                        i3 += step;
                    }
                    if (first % step >= 0) {
                        i = first % step;
                    } else {
                        i = (first % step) + step;
                    }
                    if (i3 - i >= 0) {
                        i2 = i3 - i;
                    } else {
                        i2 = (i3 - i) + step;
                    }
                    last -= i2;
                } else {
                    if (step >= 0) {
                        Logger.argumentError("Step is zero.");
                        throw new RuntimeException();
                    }
                    int i4;
                    int i5 = -step;
                    int i6 = first % i5;
                    if (i6 < 0) {
                        i6 = (first % i5) + i5;
                    }
                    int i7 = last % i5;
                    if (i7 >= 0) {
                        i = last % i5;
                    } else {
                        i = (last % i5) + i5;
                    }
                    if (i6 - i >= 0) {
                        i4 = i6 - i;
                    } else {
                        i4 = (i6 - i) + i5;
                    }
                    last += i4;
                }
            }
            this.last = last;
            this.step = step;
        }
    }

    @Override
    public final Iterator iterator() {
        return new IntRangeIterator(this.first, this.last, this.step);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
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
        return (this.first + ".." + this.last);
    }
}
