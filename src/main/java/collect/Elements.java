package collect;

/**
 * A collection of elements that can be iterated over.
 */
public interface Elements extends Iterable {
}
