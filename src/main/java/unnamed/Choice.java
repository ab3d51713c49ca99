package unnamed;

/**
 * A menu entry that can be enabled, activated and labelled.
 */
public interface Choice {
	boolean isSelectable();

	void activate();

	String getLabel();

	String getHint();
}
