package unnamed;

/**
 * An item of a page that takes the focus: focus() gives it (and returns true), unfocus() takes it
 * away. getName and getValue are the name=value pair it adds to a form's query.
 */
public interface Choice {
	boolean focus();

	void unfocus();

	String getName();

	String getValue();
}
