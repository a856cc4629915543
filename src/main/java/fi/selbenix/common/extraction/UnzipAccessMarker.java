/*
 * An empty abstract class whose only member is a no-argument constructor.
 */
package fi.selbenix.common.extraction;

public abstract class UnzipAccessMarker {
    public UnzipAccessMarker() {
    }
}
