/*
 * Walks an IntStepRange: hasMore says whether nextInt has another value.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntStepIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int next;

    public IntStepIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // When first is above last, the range is empty from the start and the first nextInt
        // throws.
        this.hasMore = first <= last;
        this.next = first;
    }

    public int nextInt() {
        if (!hasMore) throw new NoSuchElementException();
        int value = next;
        // Iteration stops once the next step would pass last: with first 1, last 7 and step 3 it
        // yields 1, 4, 7, and at 7 the sum 10 clears hasMore.
        if (value + step > last) hasMore = false;
        else next = value + step;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        // Boxes the value from nextInt, so it throws NoSuchElementException in the same cases.
        return nextInt();
    }
}
