package unnamed;

/**
 * Receiver of an item's command (ThemedItem.container).
 */
public interface ItemParent {
}
