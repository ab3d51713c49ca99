package unnamed;

/**
 * Border of a style (Style.border); width is its thickness in pixels.
 */
public abstract class Border {
    /**
     * Thickness in pixels; 0 until set.
     */
    public int width;
}
