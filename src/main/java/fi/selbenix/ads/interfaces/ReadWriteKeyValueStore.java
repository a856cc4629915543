package fi.selbenix.ads.interfaces;

/**
 * String key-value store whose entries expire.
 */
public interface ReadWriteKeyValueStore {
    String get(String key);

    void set(String key, String value);

    /**
     * The entry expires after timeoutInSeconds. Fractions are allowed, so 0.5 is half a second.
     */
    void set(String key, String value, double timeoutInSeconds);
}
