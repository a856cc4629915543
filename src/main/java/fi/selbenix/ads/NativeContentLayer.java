package fi.selbenix.ads;

/**
 * A drawn layer of a native ad.
 */
interface NativeContentLayer {
    void dispose();
}
