package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of drawable elements (a style's background); subclasses paint the box of width by height
 * at x, y.
 */
public abstract class Renderable
{
    public int borderWidth;
    
    public Renderable()
    {
        borderWidth = 0;
    }
    public abstract void paint(final int x, final int y, final int width, final int height, final Graphics g);
    
    public static boolean isSelectable()
    {
        return false;
    }
}
