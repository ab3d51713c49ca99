package unnamed;

/**
 * A Choice whose value the user edits: check box, drop-down and text input.
 */
public interface EditableChoice extends Choice {
}
