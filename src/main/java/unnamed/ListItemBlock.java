/*
 * Container for one list item's children, adding nothing to Container.
 */
package unnamed;

/**
 * List item.
 */
public final class ListItemBlock extends Container {

    public ListItemBlock(Container parent) {
        super(parent);
    }
}
