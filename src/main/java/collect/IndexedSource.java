/*
 * Elements whose nested children are looked up by an integer index.
 */
package collect;

public interface IndexedSource extends Elements {

    Elements child(int index);

}
