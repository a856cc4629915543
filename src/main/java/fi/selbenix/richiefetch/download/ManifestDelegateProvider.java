package fi.selbenix.richiefetch.download;

/**
 * A ManifestProvider whose work is done by a delegate, for a manifest that is given rather than
 * downloaded.
 */
public class ManifestDelegateProvider implements ManifestProvider {
    /**
     * Both calls go straight to the delegate, which alone decides when the completion is called.
     */
    public interface Delegate {
        void start(Completion completion);

        void cancel();
    }

    private final Delegate mDelegate;

    public ManifestDelegateProvider(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void start(Completion completion) {
        mDelegate.start(completion);
    }

    @Override
    public void cancel() {
        mDelegate.cancel();
    }
}
