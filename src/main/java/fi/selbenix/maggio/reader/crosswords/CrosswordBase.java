/*
 * Declares an empty abstract base type with no members or behavior.
 */
package fi.selbenix.maggio.reader.crosswords;

public abstract class CrosswordBase {
}
