/*
 * Declares an abstract class that has no members of its own.
 */
package fi.selbenix.common.utils;

public abstract class UtilsTemplate {
}
