package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A tab of the main screen (statistics, map, menu), shown and fed keys by the TopBar.
 */
public abstract class View {
    public AppCore app;
    /** Screen width and height */
    public int width;
    public int height;

    /**
     * Every tab has to draw itself. Keys are ignored unless a tab overrides the handlers below.
     */
    public abstract void paint(Graphics g);

    /** A key released, with its game action. */
    public void onKeyRelease(int keyCode, int gameAction) {
    }

    /** A key pressed. */
    public void onKeyPress(int keyCode) {
    }
}
