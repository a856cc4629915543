package fi.selbenix.ads;

import fi.selbenix.common.Log;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * A single ad stored under a container directory on disk.
 */
public class Ad {

    static final int UNKNOWN_AD = 0;
    static final int NATIVE_AD = 1;
    static final int MRAID_AD = 2;

    private final String mIdentifier;
    private final URL mRemoteURL;
    private final File mContainerDir;
    private final AdManagerInternal mAdManager;
    private State mState = State.NEW;

    private long mByteSize;

    /**
     * Constructs an instance of a single ad.
     *
     * @param identifier  the identifier
     * @param remoteURL   the remote URL
     * @param containerDir   the container directory in which the ad is saved
     * @param adManager   the ad manager
     */
    public Ad(
            String identifier,
            URL remoteURL,
            File containerDir,
            AdManagerInternal adManager)
    {
        // Only an empty identifier is rejected; a null identifier fails here with a
        // NullPointerException instead.
        if (identifier.length() == 0) {
            throw new IllegalArgumentException("identifier cannot be blank");
        }

        mIdentifier = identifier;
        mRemoteURL = remoteURL;
        mContainerDir = containerDir;
        mAdManager = adManager;
    }

    /**
     * @return a reference to this Ad's ad manager.
     */
    public AdManagerInternal getAdManagerInternal() {
        return mAdManager;
    }

    /**
     * @return The byte size of the ad.
     */
    public long getByteSize() {
        return mByteSize;
    }

    /**
     * @return The container directory.
     */
    public File getContainerDir() {
        return mContainerDir;
    }

    /**
     * @return The directory of this ad.
     */
    public File getDir() {
        // Same path as the parent of getLocalIndex, because both join the container directory and
        // the identifier.
        return new File(mContainerDir, mIdentifier);
    }

    /**
     * @return The identifier.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Gets the ad's local index.html file.
     *
     * @return The ad's local index.html file.
     */
    public File getLocalIndex() {
        return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
    }

    public String getLocalIndexURL(){
        URI uri = getLocalIndex().toURI();
        return uri.getScheme() + "://" + uri.getPath();
    }

    /**
     * Gets the remote URL.
     *
     * @return The remote URL.
     */
    public URL getRemoteURL() {
        return mRemoteURL;
    }

    /**
     * Gets the current state.
     *
     * @return The current state.
     */
    public State getState() {
        return mState;
    }

    /**
     * Gets the temp directory inside the container directory.
     *
     * @return The temp directory.
     */
    public File getTempDir() {
        // One temp directory per container, so every ad in the same container returns the same
        // path.
        return new File(mContainerDir, "RichieTempDir");
    }

    /**
     * Specifies whether this ad is or will be available on disk.
     *
     * @return {@code true} if this ad exists, is being copied or is being downloaded.
     */
    public boolean isOrWillBeAvailableOnDisk() {
        // NEW and DELETED are the only states that count as not available.
        return mState == State.EXISTS ||
                mState == State.COPYING ||
                mState == State.DOWNLOADING;
    }

    /**
     * Sets the byte size.
     *
     * @param byteSize The byte size to set.
     */
    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    /**
     * Sets the state
     *
     * @param state the state to set
     */
    public void setState(State state) {
        Log.debug("Setting state: " + state.toString());
        mState = state;
    }

    @Override
    public String toString() {
        // Uses the identity hash rather than any overridden hashCode, so two ads with equal fields
        // still print differently.
        return "Ad@" + Integer.toHexString(super.hashCode()) + "{ " +
                "identifier='" + getIdentifier() + "', " +
                "url='" + getRemoteURL() + "', " +
                "container='" + getContainerDir() + "'";
    }

    /**
     * The state of an ad.
     */
    public enum State {
        /**
         * Indicates that the ad exists on disk.
         */
        EXISTS,

        /**
         * Indicates that the ad is in the process of being copied.
         */
        COPYING,

        /**
         * Indicates that the ad is in the process of being downloaded.
         */
        DOWNLOADING,

        /**
         * Indicates that the ad has been deleted.
         */
        DELETED,

        /**
         * Indicates that the ad was just instantiated.
         */
        NEW
    }
}
