/*
 * Empty abstract marker type; the code shown uses it only as the parameter type of the public
 * constructor of RuleEngine.Function, where callers pass null.
 */
package fi.selbenix.maggio.reader.rendering;

public abstract class ConstructorAccessMarker {}
