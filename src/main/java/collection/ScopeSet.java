package collection;

import java.util.LinkedHashSet;

import scope.Scope;

/**
 * A set of scopes in insertion order.
 */
public class ScopeSet extends LinkedHashSet<Scope> {
}
