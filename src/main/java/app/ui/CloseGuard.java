package app.ui;

/**
 * Asked before a tab closes: the tab closes only when every guard is a leaf (has no work running).
 */
public interface CloseGuard {
    boolean isLeaf();
}
