package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that hands painting and keys to the midlet, remapping some device key codes
 * first.
 */
public final class MainCanvas extends Canvas
{
    private MainMidlet2 owner;
    
    public MainCanvas(final MainMidlet2 owner)
    {
        this.owner = owner;
        setFullScreenMode(true);
    }

    public final void paint(final Graphics graphics)
    {
        owner.paint(graphics);
    }

    public final void keyPressed(int keyCode)
    {
        // Both remap sets turn vendor keys into codes -6, -7, -8 and 42. Releases use the same
        // table, so press and release codes match.
        if (owner.remapKeysA)
        {
            if (keyCode == 112)
            {
                keyCode = -6;
            }
            if (keyCode == 113)
            {
                keyCode = -7;
            }
            if (keyCode == 56)
            {
                keyCode = 42;
            }
        }
        
        if (owner.remapKeysB)
        {
            if (keyCode == -10)
            {
                keyCode = -6;
            }
            if (keyCode == -11)
            {
                keyCode = -7;
            }
            if (keyCode == 8)
            {
                keyCode = -8;
            }
        }
        owner.handleKey(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        if (owner.remapKeysA)
        {
            if (keyCode == 112)
            {
                keyCode = -6;
            }
            if (keyCode == 113)
            {
                keyCode = -7;
            }
            if (keyCode == 56)
            {
                keyCode = 42;
            }
        }
        if (owner.remapKeysB)
        {
            if (keyCode == -10)
            {
                keyCode = -6;
            }
            if (keyCode == -11)
            {
                keyCode = -7;
            }
            if (keyCode == 8)
            {
                keyCode = -8;
            }
        }
        
        owner.handleKey(keyCode, getGameAction(keyCode));
    }
}
