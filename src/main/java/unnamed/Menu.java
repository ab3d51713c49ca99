package unnamed;

/**
 * Themed screen of the browser (MenuScreen). An item whose state changed is handed to enqueue and
 * shown at the next paint.
 */
public abstract class Menu extends ThemedScreen {

    public Menu(String title) {
        super(title, null, false);
    }

    /**
     * The item is not kept; the whole screen is repainted.
     */
    public void enqueue(ThemedItem item) {
        repaint();
    }
}
