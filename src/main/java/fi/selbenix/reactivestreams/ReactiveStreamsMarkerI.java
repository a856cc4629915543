package fi.selbenix.reactivestreams;

/**
 * Empty abstract type with no members.
 */
public abstract class ReactiveStreamsMarkerI {
}
