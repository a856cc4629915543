/*
 * Empty abstract type in the ads package, with no members or behavior.
 */
package fi.selbenix.ads;

public abstract class AbstractAdsBase {}
