/*
 * The integers from first to last inclusive, in steps of step; an empty range when last is below
 * first. Its iterator is an IntStepIterator.
 */
package unnamed;

public final class IntStepRange implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntStepRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public IntStepIterator iterator() {
        return new IntStepIterator(first, last, step);
    }
}
