/*
 * An iterator that never yields anything. hasNext is always false, next always throws
 * NoSuchElementException, and the private constructor leaves INSTANCE as the only instance.
 */
package iteration;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing; one shared instance.
 */
public final class EmptyIterator implements Iterator<Object> {
    public static final EmptyIterator INSTANCE = new EmptyIterator();

    private EmptyIterator() {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }
}
