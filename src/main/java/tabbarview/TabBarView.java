package tabbarview;

/**
 * The tab bar widget's side of the TabBarControllerHolder: the callback type that a holder of a
 * TabBarController is handed on as. It declares no members.
 */
public final class TabBarView {
    /**
     * Never instantiated; the class only holds the nested interface.
     */
    private TabBarView() {
    }

    /**
     * Declares no methods, so implementing it costs nothing.
     */
    public interface TabBarCallback {
    }
}
