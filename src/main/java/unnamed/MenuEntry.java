package unnamed;

/**
 * A menu entry: its label, its image, its inactive image and its text image ("" for none). The
 * header entry of a menu holds the title, the frame image and, in place of the text image, "list"
 * for list layout.
 */
public final class MenuEntry {
    public String label;
    public String imagePath;
    public String inactiveImagePath;
    public String textImagePath;

    /**
     * Values are stored as given; an empty text image is "", not null.
     */
    public MenuEntry(String label, String imagePath, String inactiveImagePath, String textImagePath) {
        this.label = label;
        this.imagePath = imagePath;
        this.inactiveImagePath = inactiveImagePath;
        this.textImagePath = textImagePath;
    }
}
