/*
 * Signals JSON data that cannot be turned into a model, optionally with the underlying cause.
 */
package fi.selbenix.maggio.reader.model;

public class JSONParsingException extends Exception {
    public JSONParsingException(String message) {
        super(message);
    }

    public JSONParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
