package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Hands over the manifest of a download once it is known.
 */
public interface ManifestProvider {
    interface Completion {
        /**
         * manifest is null when it could not be had.
         */
        void onComplete(Manifest manifest, boolean success);
    }

    /**
     * Reports through completion, with success false when no manifest could be had.
     */
    void start(Completion completion);

    void cancel();
}
