/*
 * Split pane that stacks its two components vertically whenever its width is positive but below
 * threshold. After each orientation flip it resets the divider to the proportional position.
 */
package ralnerex;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JSplitPane;

/** Horizontal catalog paned layout that becomes vertical before columns become cramped. */
public final class CatalogSplit extends JSplitPane {
    /**
     * Pixel width below which panes stack; a width of 0, as before the first layout, keeps them
     * horizontal.
     */
    final int threshold;
    final double proportion;

    public CatalogSplit(Component left, Component right, int threshold, double proportion) {
        super(JSplitPane.HORIZONTAL_SPLIT, left, right);
        this.threshold = threshold;
        this.proportion = proportion;
        // For example, 0.3 gives the left pane 30 percent of the space and of later growth.
        setResizeWeight(proportion);
        setDividerLocation(proportion);
        left.setMinimumSize(new Dimension(150, 80));
        right.setMinimumSize(new Dimension(190, 100));
    }

    @Override public void doLayout() {
        int wanted = getWidth() > 0 && getWidth() < threshold
                ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT;
        // The divider is reset only on a flip, so a user's divider drag survives ordinary resizes.
        if (getOrientation() != wanted) {
            setOrientation(wanted);
            setDividerLocation(proportion);
        }
        super.doLayout();
    }
}
