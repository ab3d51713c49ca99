package unnamed;

/**
 * A menu entry: name is its label, value its image, label its inactive image and hint its text
 * image ("" for none). The header entry of a menu holds the title, "list" for list layout and the
 * frame image.
 */
public final class FormParam {
    public String name;
    public String value;
    public String label;
    public String hint;

    public FormParam(String name, String value, String label, String hint) {
        this.name = name;
        this.value = value;
        this.label = label;
        this.hint = hint;
    }
}
