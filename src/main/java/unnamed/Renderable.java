package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of drawable elements; subclasses paint within leftBound..rightBound.
 */
public abstract class Renderable
{
    public int borderWidth;
    
    public Renderable()
    {
        borderWidth = 0;
    }
    public abstract void paint(final int x, final int y, final int leftBound, final int rightBound, final Graphics g);
    
    public static boolean isSelectable()
    {
        return false;
    }
}
