/*
 * Declares an empty abstract class that has no fields or methods.
 */
package fi.selbenix.maggio.reader.view.toc;

public abstract class TocEntryViewHolderMarker {
}
