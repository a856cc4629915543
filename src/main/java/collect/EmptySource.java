/*
 * Stateless shared source: every child lookup returns itself, and iteration reuses one iterator
 * instance.
 */
package collect;

import iteration.EmptyIterator;

import java.util.Iterator;

public final class EmptySource implements Elements, IndexedSource {

    public static final EmptySource EMPTY = new EmptySource();

    @Override
    public EmptySource child(int index) {
        // Any index, even negative, yields EMPTY.
        return EMPTY;
    }

    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
