package se.pelrabex.mt.ui.navibar;

/**
 * Adapter for {@link UINaviBarListener}
 * 
 */
public class UINaviBarAdapter implements UINaviBarListener {

    /**
     * Every method here does nothing, so a subclass overrides only the events it needs.
     */
    @Override
    public void added(UINaviPanel panel, int position) {
        // No operation
    }

    @Override
    public void removed(UINaviPanel panel, int position) {
        // No operation
    }

    @Override
    public void moved(UINaviPanel panel, int from, int to) {
        // No operation
    }

    @Override
    public void selectionChanged(UINaviPanel newSelection,
            UINaviPanel oldSelection) {
        // No operation
    }

    @Override
    public void visibilityChanged(UINaviPanel panel, boolean isShown) {
        // No operation
    }

}
