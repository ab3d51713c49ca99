package unnamed;

/**
 * Receiver of an item's command (Item2.container).
 */
public interface ItemParent {
}
