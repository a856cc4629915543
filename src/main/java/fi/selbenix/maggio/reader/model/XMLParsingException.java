/*
 * A checked exception that carries a message and, optionally, the throwable that caused it.
 */
package fi.selbenix.maggio.reader.model;

public class XMLParsingException extends Exception {
    public XMLParsingException(String message) {
        super(message);
    }

    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
