package unnamed;

/**
 * Border of a style (ScreenElement.node); width is its thickness in pixels.
 */
public abstract class Node {
    public int width;
}
